/*
 * Hosts the native-backed OpenGL view as a full activity and routes Android callbacks to it and to
 * an input-tracking sensor object. onCreate reads the mounted expansion path and the obb path from
 * the launching intent's extras and starts a mount if the obb is not mounted yet. It then builds
 * the sensor and the view and sets the view as content. Lifecycle callbacks are forwarded to the
 * view, and key, analog-motion and touch events go to the sensor. onSaveInstanceState keeps the
 * outgoing Bundle so that a later saveStateFunc call can put a byte array into it.
 */
package jp.co.norlelix.android.plandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

//---------------------------------------------------------------
//
// メインアクティビティ
//

public class PlAndroidActivity extends Activity {
	private static final String SUBTAG = "PlAndroidMainActivity";

	private static final String TAG = "PlAndroid";
	private static final boolean Debug = false;
	private static final boolean Verbose = false;
	private static final boolean Info = false;

	private PlAndroidView mView;
	private PlAndroidSensor mSensor;
	private String mObbMountedPath;
	
	/**
	 * When true, BACK is kept from finishing the activity: key-down sends the task to the
	 * background and key-up is swallowed; PlAndroidLib.SetBackKeyIsHome sets it.
	 */
	public boolean bBackIsHome = false;
	
	/**
	 * Static, so it tracks the most recent instance: true from onCreate until onDestroy.
	 */
	public static boolean Opened = false;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		Opened = true;
		
		//オブジェクトの生成
		Intent			intent		;
		Bundle 			bundle		;
		
		intent = this.getIntent();
		if( intent != null ){
			bundle = intent.getExtras();
			if( bundle != null ){
				// Only a present extra replaces the field, so with no "obbMountedPath" it stays
				// null and getObbMountedPath returns null.
				String mountedPath = bundle.getString( "obbMountedPath" );
				if( mountedPath != null ){
					mObbMountedPath = mountedPath;
				}
				Log.w( TAG, SUBTAG+": onCreate(): obbMountedPath=["+mObbMountedPath+"]" );
				
				String 					obbPath;
				obbPath = bundle.getString( "obbPath" );
				Log.w( TAG, SUBTAG+": onCreate(): obbPath=["+obbPath+"]" );
				
				// The mount is asynchronous and its listener only logs the outcome, so onCreate
				// goes on building the view without waiting, and mObbMountedPath is not updated by
				// it.
				StorageManager		sm = (StorageManager)getSystemService( STORAGE_SERVICE );
				if( sm.isObbMounted( obbPath ) ){
					Log.w( TAG, SUBTAG+": onCreate(): mounted!" );
				}else{
					sm.mountObb( obbPath, null, new OnObbStateChangeListener() {
						@Override
						public void onObbStateChange( String path, int state ){
							super.onObbStateChange( path, state );
							if( state == OnObbStateChangeListener.MOUNTED ){
								Log.w( TAG, SUBTAG+": onCreate(): mount OK" );
								}
							else{
								Log.w( TAG, SUBTAG+": onCreate(): mount NG" );
								}
							return;
							}
						});
				}
				
			}
		}

		//タイトルのやつは表示しない
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		// センサー系オブジェクトの生成
		mSensor = new PlAndroidSensor();

		//openglビューの生成
		mView = new PlAndroidView( this, 5, 6, 5, 0, 0, 0 );

		//viewを自分のviewに設定
		setContentView( mView );
		
		return;
	}

	//Start
	@Override
	public void onStart() {
		super.onStart();
		mView.onMyStart();
		return;
	}

	//Resume
	@Override
	protected void onResume() {
		//まずはsuperのonResumeを呼び出す
		super.onResume();

		//glsurfaceviewの場合には下のonResumeを呼び出さなければライフサイクルに死亡フラグが立ってしまう.
		if ( mView != null ){
			mView.onResume();
		}
		return;
	}

	//Pause
	@Override
	protected void onPause() {
		//glsurfaceviewの場合には下のonPauseを呼び出さなければライフサイクルに死亡フラグが立ってしまう.
		if ( mView != null ){
			mView.onPause();
		}

		//最後に呼び出す
		super.onPause();
		return;
	}

	//Stop
	@Override
	public void onStop() {
		if( mView != null ){
			mView.onMyStop();
		}
		super.onStop();
		return;
	}

	//Restart
	@Override
	protected void onRestart() {
		super.onRestart();

		if( mView != null ){
			mView.onMyRestart();
		}
	}

	//savestate
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		// mSaveBundle stays null until this runs with a non-null bundle; saveStateFunc writes into
		// whatever bundle was kept last.
		super.onSaveInstanceState( outState );
		if( outState != null ){
			mSaveBundle = outState;
			if( mView != null ){
				mView.onMySaveState();
			}
		}
	}

	//restorestate(未使用)
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	//Destroy
	@Override
	protected void onDestroy() {
		if( mView != null ){
			// The view is disposed and nulled first, so the null guards in later callbacks such as
			// onStop or onWindowFocusChanged skip it.
			mView.dispose();
			mView = null;
		}
		Opened = false;
		
		// An empty Intent with RESULT_OK is what any activity that started this one for a result
		// receives.
		setResult( Activity.RESULT_OK,new Intent() );

		//obbアンマウント
		PlAndroidObb.ObbUnMount( this );

		// スーパークラスのメソッド呼び出し
		super.onDestroy();

		return;
	}

	@Override
	public synchronized void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ){
		if( mView != null ){
			mView.onMyWindowFocusChanged( hasFocus );
		}
		super.onWindowFocusChanged( hasFocus );
		return;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		int meta = event.getMetaState();

		// BACK is intercepted unless the meta state is exactly ALT alone; for example meta 0
		// enters, META_ALT_ON skips straight to the sensor.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			if( meta != KeyEvent.META_ALT_ON ) {
				if(bBackIsHome == true)
				{
					// 遷移しないで
					moveTaskToBack(true);

					// Consuming the key-down keeps both the sensor and the default finish-on-back
					// handling from seeing it.
					return true;
				}
			}
		}

		//センサーオブジェクトのinputイベントで処理
		if( mSensor != null ) { if( mSensor.handleKey( event ) > 0 ) return true; }

		//親(activity)のハンドラ呼び出し
		return super.onKeyDown( keyCode, event );
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		int meta = event.getMetaState();

		// Mirrors onKeyDown so the matching key-up of an intercepted BACK also never reaches
		// super.onKeyUp.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			if( meta != KeyEvent.META_ALT_ON ) {
				if(bBackIsHome == true)
				{
					// ホーム画面に遷移しないで
					return true;
				}
			}
		}

		//センサーオブジェクトのinputイベントで処理
		if( mSensor != null ) { if( mSensor.handleKey( event ) > 0 ) return true; }

		//親(activity)のハンドラ呼び出し
		return super.onKeyUp( keyCode, event );
	}

	/**
	 * True only when a sensor exists and reports 0 or more for the event; otherwise false lets the
	 * framework keep dispatching it.
	 */
	@Override
	public boolean onGenericMotionEvent( MotionEvent event ) {
		// センサー系の更新があるなら
		return( mSensor != null ) && ( mSensor.handleAnalogKey( event ) >= 0 );
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		//センサーオブジェクトのmotionイベントで処理
		if( mSensor == null ) return false;
		mSensor.handleMotion( event );

		// Every touch is consumed once a sensor exists, whatever handleMotion did with it.
		return true;
	}

	//幅高さの書き込み.
	//位置はviewから直接もらう
	public void setWidthHeight( int w, int h ) {
		// Sets the sensor's bounds to w by h and its origin to the view's position in the window;
		// getLocationInWindow fills coords with x then y, and mView must be non-null.
		if( mSensor == null ) return;
		mSensor.setMaxXY( w, h );
		//viewからウィンドウ内の座標をもらう
		int[] coords = new int[2];
		mView.getLocationInWindow( coords );
		mSensor.setPosXY( coords[0], coords[1] );
		return;
	}

	//センサー系の情報をアップデート
	public void updateSensorState() {
		if( mSensor == null ) return;
		mSensor.updateInput();
		return;
	}

	//センサー系の情報を引き渡し
	public PlAndroidSensor getSensorState() {
		return mSensor;
	}

	//状態復帰用のセーブを行う.
	private Bundle			mSaveBundle	;
	public boolean saveStateFunc( byte[] data ) {
		// Requires onSaveInstanceState to have run so mSaveBundle is set, and a non-null data
		// since its length is logged; the result is always true.
		mSaveBundle.putByteArray( "savedData", data );
		Log.w( TAG, SUBTAG+": saveStateData(): "+String.format( "save state data: %dbytes", data.length ) );
		return true;
	}

	//obbのマウントされたパス情報を取得
	public String getObbMountedPath() {
		Log.w( TAG, SUBTAG+": getObbMountedDataPath(): path=["+mObbMountedPath+"]" );
		return mObbMountedPath;
	}

	//GLES_BlendEquationOES関数の有無を確認
	public boolean glesIsBlendEquationOES(){

		// Requires mView, which is null after onDestroy.
		return mView.glesIsBlendEquationOES();
	}
}
