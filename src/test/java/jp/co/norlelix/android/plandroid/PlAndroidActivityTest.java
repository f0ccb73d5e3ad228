/*
 * Robolectric tests of the game activity and its engine wrapper. open builds the activity with
 * fixed obb extras and keeps its controller, so the After method can pause, stop and destroy it; a
 * test that closes the activity itself clears the field. view finds the PlAndroidView as the first
 * child of the content view. engineState reads the engine's summary text from the savedData bytes
 * written when instance state is saved. The tests cover full-screen flags, lifecycle calls
 * reaching the engine, key, touch and hat input, surface size, device facts, and starting other
 * apps or a browser.
 */
package jp.co.norlelix.android.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlAndroidActivityTest {
    /**
     * Null when no activity is open or a test has already destroyed it, and close then does
     * nothing.
     */
    private ActivityController<PlAndroidActivity> controller;

    private PlAndroidActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlAndroidActivity.class)
                .putExtra("obbMountedPath", "/mnt/obb/game")
                .putExtra("obbPath", "/sdcard/main.obb");
        controller = Robolectric.buildActivity(PlAndroidActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void close() {
        if (controller != null) {
            // Tearing down in lifecycle order runs the activity's destroy, which clears the static
            // Opened flag before the next test.
            controller.pause().stop().destroy();
        }
    }

    private PlAndroidView view() {
        return (PlAndroidView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private String engineState() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The engine's state is text stored as bytes under savedData, and the tests match its
        // start or its end.
        return new String(state.getByteArray("savedData"));
    }

    // A GL whose only answer is the given extension list.
    private static GL10 gl(String extensions) {
        // Every method on this GL returns the string. That is enough because onSurfaceCreated
        // makes just one GL call, glGetString.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> extensions);
    }

    @Test
    public void opensFullScreenViewAndLifecycleReachesEngine() {
        PlAndroidActivity game = open();
        assertEquals(PlAndroidView.class, view().getClass());
        assertEquals("/mnt/obb/game", PlAndroidLib.GetObbMountedPath());
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        View decor = game.getWindow().getDecorView();
        // Masking compares only the four full-screen bits, so any other visibility bits do not
        // matter.
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
        // The flags are cleared and focus is regained, which checks that the focus change applies
        // full screen again.
        decor.setSystemUiVisibility(0);
        game.onWindowFocusChanged(true);
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // Trace of the expected list: setup gives Construct OnStart OnResumeWindow. Pause and stop
        // add OnSuspendWindow OnStop. Restart and resume add OnRestart OnStart OnResumeWindow.
        // engineState's save adds OnSaveState.
        controller.pause().stop().restart().resume();
        assertTrue(engineState().endsWith("calls=Construct OnStart OnResumeWindow OnSuspendWindow OnStop"
                + " OnRestart OnStart OnResumeWindow OnSaveState"));
        assertTrue(PlAndroidActivity.Opened);
        // The test closes the activity itself and clears controller, so close does not tear it
        // down a second time.
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(PlAndroidActivity.Opened);
    }

    @Test
    public void keysTouchesAndHatReachEngineAndBackGoesHome() {
        PlAndroidActivity game = open();
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords hat = new MotionEvent.PointerCoords();
        hat.setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
        assertTrue(game.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {hat},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        // After the hat, whose centred Y axis releases up and down.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        // A single touch at (30, 40).
        assertTrue(game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0)));

        // One frame moves the pending input into the state that GetSensorStateFunc reads. A null
        // GL is accepted because onDrawFrame never uses it, and entries 15 and 19 then hold the
        // touch's x and y.
        view().onDrawFrame(null);
        int[] values = new int[37];
        PlAndroidLib.GetSensorStateFunc(values);
        assertEquals(30, values[15]);
        assertEquals(40, values[19]);
        // Up is bit 0, the hat's right is bit 3.
        assertTrue(engineState().startsWith("window=0x0 frames=1 keys=9 touches=1 "));

        // With back set to act as home, back moves the task behind others instead of finishing the
        // activity.
        PlAndroidLib.SetBackKeyIsHome(1);
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(game).isTaskMovedToBack());
        assertFalse(game.isFinishing());
    }

    @Test
    public void surfaceSizeReachesEngineAndSavedState() {
        open();
        // The 1280x720 size reaches the engine through OpenWindow, while the frame count stays 0
        // because no frame has been drawn.
        view().onSurfaceChanged(null, 1280, 720);
        assertTrue(engineState().startsWith("window=1280x720 frames=0 "));
    }

    @Test
    public void deviceFacts() {
        PlAndroidActivity game = open();
        // ja_JP gives Japanese but plain ja, with no country, gives English, so GetLanguage also
        // depends on the country. GetDeviceLanguage ignores the default locale: it answers English
        // here and Japanese under the ja resource qualifier.
        Locale.setDefault(Locale.JAPAN);
        assertEquals(PlAndroidLib.ELANG_JP, PlAndroidLib.GetLanguage());
        Locale.setDefault(Locale.JAPANESE);
        assertEquals(PlAndroidLib.ELANG_EN, PlAndroidLib.GetLanguage());
        assertEquals(PlAndroidLib.ELANG_EN, PlAndroidLib.GetDeviceLanguage());
        assertEquals("3.3.0", PlAndroidLib.GetAppVersionName());
        assertEquals(202003062, PlAndroidLib.GetAppVersionCode());
        // Maximum heap in KB, truncated by integer division.
        assertEquals((int) (Runtime.getRuntime().maxMemory() / 1024), PlAndroidLib.DeviceMaxMemoryKB());

        assertEquals(0, PlAndroidLib.IsDeviceAndroidTV());
        // Changing the UI mode turns the TV answer from 0 to 1 without reopening the activity, so
        // the mode is checked again on each call.
        shadowOf(game.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(1, PlAndroidLib.IsDeviceAndroidTV());

        // The first list lacks GL_OES_blend_subtract and gives 0. The second includes it and gives
        // 1.
        view().onSurfaceCreated(gl("GL_OES_blend_equation_separate GL_OES_texture_npot"), null);
        assertEquals(0, PlAndroidLib.IsGLESBlendEquationOES());
        view().onSurfaceCreated(gl("GL_OES_blend_equation_separate GL_OES_blend_subtract"), null);
        assertEquals(1, PlAndroidLib.IsGLESBlendEquationOES());
    }

    @Test
    @Config(qualifiers = "ja")
    public void deviceLanguageFollowsJapaneseResources() {
        open();
        assertEquals(PlAndroidLib.ELANG_JP, PlAndroidLib.GetDeviceLanguage());
    }

    @Test
    public void execAppAndOpenBrowserStartActivities() {
        PlAndroidActivity game = open();
        // With checkActivities on, Robolectric throws when no activity resolves an intent. Both
        // calls still return 0 instead of throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(0, PlAndroidLib.ExecApp("com.example.missing", "com.example.missing.Main"));
        assertEquals(0, PlAndroidLib.OpenBrowser("https://example.com/news"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        PlAndroidLib.ExecApp("com.example.other", "com.example.other.Main");
        Intent app = shadowOf(game).getNextStartedActivity();
        assertEquals("com.example.other.Main", app.getComponent().getClassName());
        // The other app is started in a new task, and that is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, app.getFlags());

        assertEquals(0, PlAndroidLib.OpenBrowser("https://example.com/news"));
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/news"), browser.getData());
    }
}
