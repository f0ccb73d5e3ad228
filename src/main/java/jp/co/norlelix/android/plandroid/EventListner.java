/*
 * Callback given an obb file's mount point and its path.
 */
package jp.co.norlelix.android.plandroid;

//obbマウント完了の通知
public interface EventListner {
	void call( String mountedPath, String obbPath );
}
