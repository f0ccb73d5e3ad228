/*
 * Mounts and unmounts the app's expansion obb through StorageManager. Both methods build the file
 * path from the expansion downloader's Helpers using the main flag and file version in
 * Config.xAPKFile, so they always target the same file. ObbMount passes the mounted directory and
 * the obb path to the given EventListner, and ObbUnMount unmounts the file only when it is
 * mounted, ignoring the result.
 */
package jp.co.norlelix.android.plandroid;

import android.app.Activity;
import android.content.Context;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;

import jp.co.norlelix.android.bootloader.Config;

public class PlAndroidObb {
	private static final String			LOG_TAG						= "PlAndroidObb";
	private static final Boolean		V							= false;
	private static final Boolean		D							= V;
	private static final Boolean		I							= D;

	/**
	 * Starts at index 1, the caller, and skips frames whose method name contains '$' to name the
	 * real calling method.
	 */
	private static String M() {
		StackTraceElement[] st = new Exception().getStackTrace();
		int index = 1;
		while( st[index].getMethodName().contains("$") ) index++ ;
		return  st[index].getFileName() + "("+st[index].getLineNumber() + "): "+st[index].getMethodName() + "()";
	}

	//--------------------------------------------------
	//
	public static void ObbMount( final Activity act, String mountedPath, final EventListner cb ) {
		final String	obbPath					= Helpers.generateSaveFileName( act,
			Helpers.getExpansionAPKFileName( act, Config.xAPKFile.mIsMain, Config.xAPKFile.mFileVersion )
		);

		if( V ) Log.v( LOG_TAG, M()+": obbPath=["+obbPath+"]" );

		final StorageManager	sm						= (StorageManager)act.getSystemService( Context.STORAGE_SERVICE );
		if( D ) Log.e( LOG_TAG, M()+": Mount obb..." );

		// The callback runs at once only when the file is already mounted and mountedPath is
		// non-null; it is then passed on as given.
		if( sm.isObbMounted( obbPath )&&mountedPath!=null ){
			if( D ) Log.e( LOG_TAG, M()+": isObbMounted = true, Launch" );
			cb.call( mountedPath, obbPath );
			}
		else	{
			if( D ) Log.e( LOG_TAG, M()+": isObbMounted = false" );
			// When mounted, now or already, the callback gets the path StorageManager reports; on
			// any other state it is never called.
			sm.mountObb( obbPath, null, new OnObbStateChangeListener(){
				@Override
				public void onObbStateChange( String path, int state ) {
					super.onObbStateChange( path, state );
					if( state== OnObbStateChangeListener.MOUNTED || state== OnObbStateChangeListener.ERROR_ALREADY_MOUNTED ){
						if( D ) Log.e( LOG_TAG, M()+": ObbMounted = OK.["+path+"]" );
						// The mounted directory is looked up by obbPath, the file path, not by the
						// listener's path argument.
						cb.call( sm.getMountedObbPath( obbPath ), obbPath );
						}
					else	{
						if( D ) Log.e( LOG_TAG, M()+": path=["+path+"], state="+state );
					}
				}
			} );
		}
	}

	public static void ObbUnMount( Activity act ) {
		String	obbPath					= Helpers.generateSaveFileName( act,
			Helpers.getExpansionAPKFileName( act, Config.xAPKFile.mIsMain, Config.xAPKFile.mFileVersion ) 
		);

		if( V ) Log.v( LOG_TAG, M()+": obbPath=["+obbPath+"]" );

		StorageManager	sm						= (StorageManager)act.getSystemService( Context.STORAGE_SERVICE );
		if( sm.isObbMounted( obbPath ) ) {
			// Unmounts without force; the listener only calls super, so the outcome is not
			// checked.
			sm.unmountObb( obbPath, false, new OnObbStateChangeListener() {
				@Override
				public void onObbStateChange( String path, int state ) {
					super.onObbStateChange( path, state );
				}
			} );
		}
	}
}
