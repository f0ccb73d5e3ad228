/*
 * A GL surface view that is its own renderer. It builds the engine wrapper on the UI thread before
 * the GL thread exists, then passes surface size, frames and pause or resume to it. The activity's
 * other lifecycle hooks go straight to static engine calls. When the surface is created, it
 * records whether the driver offers the blend-subtract extension.
 */
package jp.co.norlelix.android.plandroid;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//---------------------------------------------------------------
//
// openglビュー: エンジン(PlAndroidLib)を生成して描画スレッドから駆動する
//

public class PlAndroidView extends GLSurfaceView implements GLSurfaceView.Renderer {
	//glBlendEquationOES を提供する拡張
	private static final String BLEND_SUBTRACT = "GL_OES_blend_subtract";

	private final PlAndroidActivity mActivity;
	private final PlAndroidLib mLib;
	/**
	 * Written on the GL thread in onSurfaceCreated and read through glesIsBlendEquationOES. It
	 * stays false until a surface has been created.
	 */
	private boolean mBlendEquationOES = false;

	public PlAndroidView( PlAndroidActivity activity, int red, int green, int blue, int alpha, int depth, int stencil ) {
		super( activity );
		mActivity = activity;

		//UIスレッドでsetContentViewより前に生成する(Handler, ノッチ設定のため)
		mLib = new PlAndroidLib( activity );
		mLib.setPLAndroidActivity( activity );
		mLib.setSensorState( activity.getSensorState() );

		setEGLConfigChooser( red, green, blue, alpha, depth, stencil );
		// This must come after setEGLConfigChooser, because GLSurfaceView throws if a config
		// chooser is set once a renderer exists.
		setRenderer( this );
	}

	//描画スレッド: コンテキスト生成
	@Override
	public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
		String extensions = gl.glGetString( GL10.GL_EXTENSIONS );
		// A null extension string counts as no support, and so does a list without the name. For
		// example, "GL_OES_blend_equation_separate GL_OES_texture_npot" gives false.
		mBlendEquationOES = ( extensions != null ) && extensions.contains( BLEND_SUBTRACT );
	}

	//描画スレッド: サイズ変更
	@Override
	public void onSurfaceChanged( GL10 gl, int width, int height ) {
		mActivity.setWidthHeight( width, height );
		mLib.OpenWindow( width, height );
	}

	//描画スレッド: 1フレーム
	@Override
	public void onDrawFrame( GL10 gl ) {
		mActivity.updateSensorState();
		PlAndroidLib.OnFrame();
	}

	@Override
	public void onResume() {
		super.onResume();
		mLib.ResumeWindow();
	}

	@Override
	public void onPause() {
		// This mirrors onResume: the engine is suspended while the GL thread is still running, and
		// resumed only after that thread restarts.
		mLib.SuspendWindow();
		super.onPause();
	}

	public void onMyStart() {
		PlAndroidLib.OnStart();
	}

	public void onMyStop() {
		PlAndroidLib.OnStop();
	}

	public void onMyRestart() {
		PlAndroidLib.OnRestart();
	}

	public void onMySaveState() {
		PlAndroidLib.OnSaveState();
	}

	public void onMyWindowFocusChanged( boolean hasFocus ) {
		//フォーカスが戻ったらフルスクリーンをかけ直す
		if( hasFocus ) {
			PlAndroidLib.setFullScreen( mActivity );
		}
	}

	public void dispose() {
		mLib.CloseWindow();
		mLib.dispose();
	}

	public boolean glesIsBlendEquationOES() {
		return mBlendEquationOES;
	}
}
