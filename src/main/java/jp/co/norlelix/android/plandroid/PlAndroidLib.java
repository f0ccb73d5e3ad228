/*
 * Bridges Java and the native library: the constructor applies display-cutout and fullscreen
 * window settings to the activity, loads the library, and calls native Construct with the
 * activity, package name and assets. Instance methods then forward window events to native entry
 * points. The static helpers provide sensor snapshots, font measurement and glyph rasterizing,
 * memory figures, version and language info, and intent launches; several are marked as serving
 * native functions. All state is static, so each new instance overwrites the references of the
 * previous one. The static helpers need the constructor to have set me and runtime, and
 * SaveStateFunc needs setPLAndroidActivity to have set me2. The music and sound functions are
 * empty stubs returning fixed values.
 */
package jp.co.norlelix.android.plandroid;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valvirio.secret.R;

import java.util.Locale;

public class PlAndroidLib {
	/**
	 * Codes returned by GetLanguage, which yields only ELANG_JP or ELANG_EN.
	 */
	public static final int ELANG_DEF = 0;
	public static final int ELANG_JP = 1;
	public static final int ELANG_EN = 2;

	private static final String TAG =  "PlAndroidLib";

    private static final boolean D = false;
    private static final boolean V = false;
    private static final boolean VV = false;

    private static final boolean RELEASE = false;
    private static final boolean I = ( RELEASE ) ? ( false ) : ( true );
	private static final String ANDROIDSONAME = "/system/lib/libandroid.so";
	private static final String LIBNAME = "plandroid";

	/**
	 * me, set by the constructor, serves most static helpers; me2 is set only through
	 * setPLAndroidActivity and is used only by SaveStateFunc.
	 */
	private static PlAndroidActivity me = null;
	private static PlAndroidActivity me2 = null;
	private static Runtime		runtime ;
	private static AssetManager	mAssets;
    /**
     * new Handler() binds to the Looper of the thread that initializes this class, so that thread
     * must have one.
     */
    private static Handler	mHandler = new Handler();

	private static PlAndroidSensor mSensor = null;
	private static int mWidth = 0;
	private static int mHeight = 0;
	private static int mIsRetina = 0;

    /**
     * Builds a "File(line): method()" log prefix from a fresh stack trace: index 0 is M itself, so
     * the search starts at the caller and steps past frames whose method name contains '$'.
     */
    private static String M() {
        StackTraceElement[] st = new Exception().getStackTrace();
        int index = 1;
        while( st[index].getMethodName().contains("$") ) index++;
        return st[index].getFileName() + "("+st[index].getLineNumber() + "): "+st[index].getMethodName() + "()";
    }

	//ライブラリをロード
	public PlAndroidLib( PlAndroidActivity me0 ) {
		me = me0;

		// setFullScreen only posts its work through runOnUiThread, which runs it at once only when
		// already on the UI thread, so the flags may be applied after this constructor returns.
		SetDrawNotchArea();
		setFullScreen();

		try {
			System.loadLibrary( LIBNAME );
			if(I)Log.i(TAG,M()+": loaded "+"[lib"+LIBNAME+".so]");
		}
		catch( UnsatisfiedLinkError e ) {
			Log.e(TAG,M()+": cannot load "+"[lib"+LIBNAME+".so]");
			e.printStackTrace();
		}
		catch( Exception e ) {
			Log.e(TAG,M()+": cannot load "+"[lib"+LIBNAME+".so]");
			e.printStackTrace();
		}

		//ランタイム
		runtime = Runtime.getRuntime();

		//ユーティリティ系初期化
		mIsRetina = 0;//デフォルトは0

		mAssets = me.getAssets();
		Construct( me, me.getPackageName(), mAssets );
		return;
	}

	//開放
	public void dispose() {
		Destruct();
		return;
	}

	public void setPLAndroidActivity( PlAndroidActivity me0 ) {
		me2 = me0;
		return;
	}

	// ノッチエリア表示設定を適用するかを確認して、するなら
	public void SetDrawNotchArea()
	{
		// Reads me, so it depends on the constructor having assigned it first; display cutout mode
		// exists from API 28 (P), and older devices keep their default.
		final Activity activity = me;

		// 最低OS情報確認
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			return;
		}

		// 設定
		activity.getWindow().getAttributes().layoutInDisplayCutoutMode =
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	}

	// フルスクリーン
	public void setFullScreen()
	{
		setFullScreen(me);
	}
	public static void setFullScreen(final Activity act)
	{
		//runOnUiThreadはメインスレッド(GUIスレッド)にdelayなしで実行できる。
		//runOnUiThreadを使う場合はcontextから、post/postDelayedを使う場合はViewから呼ぶ事。
		act.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				View decorView = act.getWindow().getDecorView();
				// The decor view is cast to FrameLayout so that its children can receive the same
				// flags.
				FrameLayout layout = (FrameLayout) decorView;

				int flags = 0;

				// Flags by API level: 19 and up add IMMERSIVE_STICKY to hiding status and
				// navigation bars; 16 to 18 hide both bars without it; 14 and 15 hide only
				// navigation; 13 and below leave flags at 0.
				if ( android.os.Build.VERSION.SDK_INT > 18 ) {
					flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						  | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ;
				} else if ( android.os.Build.VERSION.SDK_INT > 15 ) {
					flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						  | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				}  else if ( android.os.Build.VERSION.SDK_INT > 13 ) {
					//layoutをふさぐよ
					flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				}
				// Every flag combination above is positive, so 0 means no branch matched and
				// nothing is applied.
				if( flags > 0 ) {
					decorView.setSystemUiVisibility( flags );

					//viewにも設定しなければならないみたい
					try {
						// Any failure while setting the children's flags is only logged at debug
						// level.
						int max = layout.getChildCount();
						for( int i = 0; i < max; i++ ) {
							View v = layout.getChildAt( i );
							v.setSystemUiVisibility( flags );
						}
					}
					catch( Exception e ) {
						Log.d( TAG, e.getMessage() );
					}
				}

				return;
			}
		} );
		
		return;
	}

	//ネイティブ関数とのインターフェース
	public native static void Construct( Activity me, String packagename, AssetManager assets );
	public native static void Destruct();

	//1フレーム分の処理
	public native static int OnFrame();
	public native static void OnOpenWindow( int w, int h );
	public native static void OnResumeWindow();
	public native static void OnSuspendWindow();
	public native static void OnCloseWindow();
	//lifecycle
	public native static void OnStart();
	public native static void OnRestart();
	public native static void OnStop();
	public native static void OnSaveState();
	public native static void OnLoadState( byte[] bytes, int count );

	//バックキーイベント処理
	public native static int OnPushBackButton();

	//情報
	public native static int GetFrameRate();

	//ミュージック関連
	public static int MusicLoad( String filename ) { return 0; }
	/**
	 * These music and sound entries do nothing, MusicLoad always hands back 0 and SoundLoad always
	 * -1, so callers get fixed ids and nothing is played.
	 */
	public static void MusicRelease( int id ) {}
	public static void MusicPlay( int id, int count ) {}
	public static void MusicStop( int id ) {}
	public static void MusicPause( int id, int count ) {}

	//サウンド関連
	public static int SoundLoad( String filename ) { return -1; }
	public static void SoundRelease( int id ) {}
	public static void SoundPlay( int id, int count ) {}
	public static void SoundStop( int id ) {}
	public static void SoundPause( int id, int pause ) {}
	public static void SoundLibInit() {}
	public static void SoundLibRelease() {}
	public static void SoundLibPause( int pause ) {}


	//センサーの値を格納voidでもいいけど、固定長で引き渡す。
	public static void GetSensorStateFunc( int[] values ) {//intポインタの次元数が不明
		// values must hold at least 37 ints: 0-3 key bits, 4-14 touch summary and bounds, 15-30
		// start then move x and y for four pointers, 31-34 two analog sticks, 35-36 debug; with no
		// sensor the array is left as it was.
		if( mSensor != null ) {
			values[  0 ] = mSensor.key_now_b;
			values[  1 ] = mSensor.key_last_b;
			values[  2 ] = mSensor.key_on_b;
			values[  3 ] = mSensor.key_off_b;
			//
			values[  4 ] = mSensor.touch_ptr_max;
			values[  5 ] = mSensor.touch_count;
			values[  6 ] = mSensor.touch_last_ptr;
			values[  7 ] = mSensor.touch_now_b;
			values[  8 ] = mSensor.touch_last_b;
			values[  9 ] = mSensor.touch_on_b;
			values[ 10 ] = mSensor.touch_off_b;
			values[ 11 ] = mSensor.touch_moving_b;
			values[ 12 ] = mSensor.touch_move_b;
			values[ 13 ] = mSensor.touch_max_x;
			values[ 14 ] = mSensor.touch_max_y;
			//
			values[ 15 ] = mSensor.touch_start_x[0];
			values[ 16 ] = mSensor.touch_start_x[1];
			values[ 17 ] = mSensor.touch_start_x[2];
			values[ 18 ] = mSensor.touch_start_x[3];
			values[ 19 ] = mSensor.touch_start_y[0];
			values[ 20 ] = mSensor.touch_start_y[1];
			values[ 21 ] = mSensor.touch_start_y[2];
			values[ 22 ] = mSensor.touch_start_y[3];
			//
			values[ 23 ] = mSensor.touch_move_x[0];
			values[ 24 ] = mSensor.touch_move_x[1];
			values[ 25 ] = mSensor.touch_move_x[2];
			values[ 26 ] = mSensor.touch_move_x[3];
			values[ 27 ] = mSensor.touch_move_y[0];
			values[ 28 ] = mSensor.touch_move_y[1];
			values[ 29 ] = mSensor.touch_move_y[2];
			values[ 30 ] = mSensor.touch_move_y[3];
			//
			values[ 31 ] = mSensor.analog_stick_x[0];
			values[ 32 ] = mSensor.analog_stick_x[1];
			values[ 33 ] = mSensor.analog_stick_y[0];
			values[ 34 ] = mSensor.analog_stick_y[1];
			//
			values[ 35 ] = mSensor.debug[0];
			values[ 36 ] = mSensor.debug[1];

		}
		return;
	}
	public void setSensorState( PlAndroidSensor mS ) {
		mSensor = mS;
		return;
	}

	public void OpenWindow( int width, int height ) {
		// The size is stored before native code is told about the new window.
		mWidth = width;
		mHeight = height;
		OnOpenWindow( width, height );
		return;
	}
	public void ResumeWindow() {
		OnResumeWindow();
		return;
	}
	public void SuspendWindow() {
		OnSuspendWindow();
		return;
	}
	public void CloseWindow() {
		OnCloseWindow();
		return;
	}

	//ダブルバッファ用状態保存
	public static void SaveStateFunc( byte[] bytes ) {
		if( bytes != null ) {
			// A null byte array is ignored; otherwise me2 must already be set through
			// setPLAndroidActivity.
			me2.saveStateFunc( bytes );
		}
		return;
	}

	//フォント関連

	public static int FontHeightFunc( int lang, int fontsize, String text ) {
		// Height uses the default paint's metrics, -top + bottom truncated to int; for example top
		// -20.5 and bottom 5.2 give 25.
		Paint paint = new Paint();

		paint.setTextSize( fontsize );

        paint.setAntiAlias( true );

		//	高さ
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int h = (int)( -metrics.top + metrics.bottom );

		return 0 + h;
	}

	public static int FontWidthFunc( int lang, int fontsize, String text ) {
		Paint paint = new Paint();

		paint.setTextSize( fontsize );

        paint.setAntiAlias( true );

		//	幅
		int w = (int)paint.measureText( text );

		return w;
	}

	//フォント関連
	//文字列を描画して、指定位置から画像データへコピーする
	public static void FontDrawStringToImageFunc( int[] data, int w, int h, int stride, int fontsize, int offx, int offy, int r, int g, int b, int a, String str ) {
		// Renders str into a scratch w by h bitmap, then copies it into data (row length w) at
		// offx, offy, clipped to the target. Each copied pixel keeps the rendered alpha and takes
		// r, g, b as its colour.
		Bitmap bmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );

		Canvas c = new Canvas( bmp );

		Paint paint = new Paint();

		paint.setTextSize( fontsize );

        paint.setAntiAlias( true );

		paint.setARGB( a, r, g, b );

		Paint.FontMetrics metrics = paint.getFontMetrics();

		int data_h;     //高さ
		data_h = (int)( -metrics.top + metrics.bottom );

		// A baseline of -ascent puts the top of the ascent at row 0 of the bitmap.
		c.drawText( str, 0, -metrics.ascent - 0, paint );

		// Rounding up keeps the last partly covered column; rows in pixels are ww apart, matching
		// the stride passed to getPixels.
		int ww = (int)Math.ceil( paint.measureText( str ) );	//描画幅

		int[] pixels = new int[ ww *   data_h ];
		int pixels_w = ww;	//読み出し画像の幅

		bmp.getPixels( pixels, 0, ww, 0, 0, Math.min( ww, w ), Math.min( data_h, h ) );
		bmp.recycle();

		//とりあえず画像にはコピーする.
		//画像の幅の最大値チェック
		if( ww > w - offx ) ww = w - offx;
		if( data_h > h - offy ) data_h = h - offy;

		//着色色
		int col = ( r << 16 ) | ( g << 8 ) | ( b << 0 );

		//アルファだけ残して着色しながらコピー
		for( int iy = 0; iy < data_h; iy++ ) {
			int inPos10 = iy * pixels_w;
			int outPos10 = ( iy + offy ) * w + offx;
			for( int ix = 0; ix < ww; ix++ ) {
				//ピクセル書き込み
				int color = pixels[ inPos10 ];
				color &= 0xff000000;
				color |= col;
				data[ outPos10 ] = color;
				//
				inPos10++;
				outPos10++;
			}
		}

		return;
	}

	public static void setRetina( int isRetina ) {
		mIsRetina = isRetina;
		return;
	}

	public static int isRetina() {
		return mIsRetina;
	}

	//ほかの関数
	public static int GetLanguage() {
			// Only a default locale equal to Locale.JAPAN (ja_JP) gives ELANG_JP; plain "ja" or
			// any other locale gives ELANG_EN.
			int ret = ELANG_EN;
			Locale locale;
			locale = Locale.getDefault();
			if( Locale.JAPAN.equals( locale ) ) ret = ELANG_JP;
			return ret;
	}

	public static int ExecApp( String appPackage, String appClass ) {
		//call intent
		try
		{
			// Starts an explicit component in a new task; only ActivityNotFoundException is
			// caught, and the result is 0 either way.
			Intent intent = new Intent( Intent.ACTION_MAIN );
			intent.setClassName( appPackage, appClass );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			me.startActivity( intent );
		}
		catch( ActivityNotFoundException e )
		{
			e.printStackTrace();
		}
		return 0;
	}

	public static String GetObbMountedPath() {
		return me.getObbMountedPath();
	}

	public static int DeviceTotalMemoryKB() {
		// Bytes are divided by 1024 with truncation and then narrowed to int.
		return (int)( runtime.totalMemory() / 1024 );
	}
	public static int DeviceFreeMemoryKB() {
		return (int)( runtime.freeMemory() / 1024 );
	}
	public static int DeviceMaxMemoryKB() {
		return (int)( runtime.maxMemory() / 1024 );
	}

	public static int NativeTotalMemoryKB() {
		// These figures come from the native heap via android.os.Debug, not from the Java runtime.
		return (int)( Debug.getNativeHeapSize() / 1024 );
	}
	public static int NativeFreeMemoryKB() {
		return (int)( Debug.getNativeHeapFreeSize() / 1024 );
	}

	//アプリのバージョン情報(ネイティブ側の DeviceGetAppVersionNameLength(), DeviceGetAppVersionName(), DeviceGetAppVersionCode() 関数用)
	public static String GetAppVersionName() {
		PackageManager	pm					;
		String			versionname			;
		PackageInfo		info				;
		pm = me.getPackageManager();
		versionname = "";
		try {
			// If the package is not found, versionname stays the empty string.
			info = pm.getPackageInfo( me.getPackageName(), PackageManager.GET_ACTIVITIES );
			versionname = info.versionName;
		} catch( PackageManager.NameNotFoundException e ) {
		}
		return versionname;
	}
	public static int GetAppVersionCode() {
		PackageManager	pm					;
		int				versioncode			;
		PackageInfo		info				;
		pm = me.getPackageManager();
		versioncode = 0;
		try {
			info = pm.getPackageInfo( me.getPackageName(), PackageManager.GET_ACTIVITIES );
			// If the package is not found, versioncode stays 0.
			versioncode = info.versionCode;
		} catch( PackageManager.NameNotFoundException e ) {
		}
		return versioncode;
	}

	//ローカルプッシュ関係(ネイティブ側の DeviceLocalPushSetDate() , DeviceLocalPushCancel() 関数用)
	public static int LocalPushSetDate( int year, int month, int day, int hour, int minute, int second, int badge, String message, String action, String iconname, String packagename, String classname ) {
		int res = 1;
		//いまのところ未使用なので何もしないよ
		return res;
	}
	public static int LocalPushCancel( int badge ) {
		int res = 1;
		//いまのところ未使用なので何もしないよ
		return res;
	}

	//端末の言語情報(ネイティブ側の GetDeviceLanguage() 関数用)
	public static int GetDeviceLanguage() {
		// The language resource string must parse as an integer, otherwise NumberFormatException
		// is thrown.
		return Integer.parseInt( me.getResources().getString( R.string.language ) );
	}


	public static int IsGLESBlendEquationOES()		{
		return( me.glesIsBlendEquationOES() ? 1 : 0 );
	}

	public static int IsDeviceAndroidTV()
	{
		UiModeManager manager = (UiModeManager)me.getSystemService(Context.UI_MODE_SERVICE);
		int mode = manager.getCurrentModeType();

		// Masking keeps only the type bits of the current mode, so 1 means a television UI mode
		// and anything else 0.
		return ( mode & Configuration.UI_MODE_TYPE_MASK ) == Configuration.UI_MODE_TYPE_TELEVISION
			? 1
			: 0;
	}

	public static int SetBackKeyIsHome( int param )
	{
		// Any nonzero param turns the back-as-home mode on; the result is always 1.
		if( param != 0 ) {
			me.bBackIsHome = true;
		}
		else {
			me.bBackIsHome = false;
		}

		return 1;
	}

	public static int OpenBrowser( String url )// ブラウザを開く( iOS Safari, Android ブラウザ版 )
	{
		// ブラウザに渡す
		Intent intent = new Intent();
		intent.setAction( Intent.ACTION_VIEW );
		// A URL that no installed app can handle gives ActivityNotFoundException, which is caught;
		// 0 is returned in both cases.
		intent.setData( Uri.parse( url ) );
		try
		{
			me.startActivity( intent );
		}
		catch( ActivityNotFoundException e )
		{
			e.printStackTrace();
		}

		return 0;
	}
}
