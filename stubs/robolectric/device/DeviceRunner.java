/*
 * The start: plays the device's part for the app under Robolectric and prints what each screen
 * shows. It creates the launcher activity from the manifest, copies the expansion file given as
 * -Dobb=FILE to where the app looks for it, allows the permission prompt, starts each activity that
 * the app starts and hands back each result, then does what the GL thread would on the game screen
 * (a 1280x720 surface and a few frames) and closes it. Not a test: surefire does not run it.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.view.ViewGroup;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import jp.co.norlelix.android.bootloader.Config;
import jp.co.norlelix.android.plandroid.PlAndroidActivity;
import jp.co.norlelix.android.plandroid.PlAndroidView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceRunner {
    private static final int FRAMES = 3;

    private static void say(String line) {
        System.out.println("[device] " + line);
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        say("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launcher: " + launch.getComponent().getClassName());
        Activity main = start(launch).get();

        String obbPath = Helpers.generateSaveFileName(app,
                Helpers.getExpansionAPKFileName(app, Config.xAPKFile.mIsMain, Config.xAPKFile.mFileVersion));
        String obb = System.getProperty("obb", "");
        if (obb.isEmpty()) {
            say("no expansion file given; the app looks for it at " + obbPath);
        } else {
            new File(obbPath).getParentFile().mkdirs();
            Files.copy(new File(obb).toPath(), new File(obbPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            say("copied " + obb + " to " + obbPath);
        }

        ShadowActivity device = shadowOf(main);
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                say("dialog: " + shadowOf(dialog).getMessage().toString().replace('\n', ' '));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The system's permission prompt, answered as a user who allows it.
                device.getNextStartedActivityForResult();
                ShadowActivity.PermissionsRequest request = device.getLastRequestedPermission();
                say("permission request " + request.requestCode + " " + Arrays.toString(request.requestedPermissions) + ": allowed");
                shadowOf(app).grantPermissions(request.requestedPermissions);
                main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                continue;
            }
            // Robolectric lists every start here; a plain startActivity has request code -1.
            ShadowActivity.IntentForResult started = device.getNextStartedActivityForResult();
            if (started == null) {
                break;
            }
            if (started.requestCode < 0) {
                say("mounted path: " + started.intent.getStringExtra("obbMountedPath"));
                play(start(started.intent), started.intent.getStringExtra("obbPath"));
                continue;
            }
            Activity activity = start(started.intent).get();
            int result = shadowOf(activity).getResultCode();
            say("request " + started.requestCode + " " + activity.getClass().getSimpleName() + ": result "
                    + (result == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ObbDownloader")) {
                say("downloader: " + item.msg);
            }
            ShadowLog.clear();
            device.callOnActivityResult(started.requestCode, result, shadowOf(activity).getResultIntent());
        }
        say(main.getClass().getSimpleName() + (main.isFinishing() ? " closed" : " still open"));
    }

    private static void play(ActivityController<? extends Activity> controller, String obbPath) {
        PlAndroidActivity game = (PlAndroidActivity) controller.get();
        PlAndroidView view = (PlAndroidView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        say("game screen: " + game.getClass().getSimpleName() + " showing " + view.getClass().getSimpleName()
                + ", obb mounted at " + game.getObbMountedPath());
        // The device's GL: there is no GPU here, so every call does nothing and returns nothing.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
        view.onSurfaceCreated(gl, null);
        view.onSurfaceChanged(gl, 1280, 720);
        for (int frame = 0; frame < FRAMES; frame++) {
            view.onDrawFrame(gl);
        }
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        say("drew " + FRAMES + " frames; engine state: " + new String(state.getByteArray("savedData")));
        controller.pause().stop().destroy();
        StorageManager storage = game.getSystemService(StorageManager.class);
        say("game screen closed; obb " + (storage.isObbMounted(obbPath) ? "still mounted" : "unmounted"));
    }
}
