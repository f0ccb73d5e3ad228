/*
 * Robolectric tests of the launcher activity's boot path. They cover the crash-report session, the
 * release of assets/data.zip, the early close when the game is already open, the
 * storage-permission dialog, the downloader runs under request codes 2 and 1, and the obb mount
 * handed to the game activity. Helpers build the activity through setup and pop the newest
 * start-for-result to check that it is the downloader. They can also run that downloader under
 * Robolectric and feed its result back through onActivityResult. placeObb puts a file of a chosen
 * length where the downloader looks.
 */
package jp.co.norlelix.android.bootloader;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import com.example.utils.UnzipAssets;
import com.google.android.vending.expansion.downloader.Helpers;
import com.valvirio.secret.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import jp.co.norlelix.android.plandroid.PlAndroidActivity;

import net.gorry.expansion.downloader.ObbDownloaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * The application is built from the manifest, so it is the app's own Application subclass.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start, postCreate, resume and visible, so everything the activity does on
     * launch has happened by the time this returns.
     */
    private static ActivityMain open() {
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    // Checks that the newest start is the downloader, and gives its request code.
    private static int downloaderRequest(Activity main) {
        // Each call pops one start from Robolectric's queue, so the next call sees the start that
        // follows.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ObbDownloaderActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.requestCode;
    }

    // Runs the downloader that main started and hands its result back; gives that result.
    private static int runDownloader(Activity main, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The downloader is built from the started intent, so it sees the extras main passed. Its
        // result code is read once setup returns.
        Activity downloader = Robolectric.buildActivity(ObbDownloaderActivity.class, started.intent).setup().get();
        int result = shadowOf(downloader).getResultCode();
        // Null data means main receives only the result code.
        shadowOf(main).callOnActivityResult(requestCode, result, null);
        return result;
    }

    private String placeObb(long size) throws IOException {
        // Main-file name for version 201906071. The expansion test gets RESULT_OK from both runs
        // only if this is the path the downloader checks.
        String path = Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 201906071));
        new File(path).getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // setLength gives the file exactly that many bytes without writing content, and its
            // length is what the downloader's size check reads.
            file.setLength(size);
        }
        return path;
    }

    @Test
    public void appStartsCrashSessionAndLauncherOpens() {
        assertTrue(app instanceof MyApplication);
        // The session line must be the first log entry under this tag.
        assertEquals("session started: com.valvirio.secret", ShadowLog.getLogsForTag("SmartBeat").get(0).msg);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityMain.class.getName(), launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        assertFalse(main.isFinishing());
    }

    @Test
    public void releasesDataZipAndOnlyLogsAMissingArchive() throws IOException {
        // Opening the activity is what extracts assets/data.zip, and the test then reads back the
        // extracted text.
        open();
        File released = new File(app.getFilesDir(), "data.txt");
        assertEquals("Game data released from assets/data.zip.\n", new String(Files.readAllBytes(released.toPath())));

        // Opening a missing asset throws an IOException, which releaseData logs with its own
        // message instead of passing on.
        UnzipAssets.releaseData(app, "missing.zip");
        assertEquals("cannot release missing.zip", ShadowLog.getLogsForTag("UnzipAssets").get(0).msg);
    }

    @Test
    public void closesAtOnceWhileGameIsOpen() {
        // Opened is static, so the finally block resets it even when an assertion fails, keeping
        // it from affecting later tests.
        PlAndroidActivity.Opened = true;
        try {
            assertTrue(open().isFinishing());
            // No dialog was shown: the activity closes before it asks for the permission.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            PlAndroidActivity.Opened = false;
        }
    }

    @Test
    public void permissionDialogGrantRunsCheckAndDenyCloses() {
        ActivityMain main = open();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message is two string resources joined with nothing between them.
        assertEquals(app.getString(R.string.dialog_request_permission_app)
                + app.getString(R.string.dialog_request_permission_write_external_storage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the click's handling runs before the permission request is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(9801, request.requestCode);
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Granting under code 9801 starts the downloader with request code 2. A later denial under
        // the same code closes main.
        main.onRequestPermissionsResult(9801, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertEquals(2, downloaderRequest(main));
        assertFalse(main.isFinishing());
        main.onRequestPermissionsResult(9801, request.requestedPermissions, new int[] {PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void heldPermissionSkipsTheDialog() {
        // With the permission already held, main goes straight to the downloader.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        ActivityMain main = open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, downloaderRequest(main));
    }

    @Test
    public void downloaderResultsTakeTheirRoutes() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        ActivityMain main = open();
        assertEquals(2, downloaderRequest(main));
        // Request 2 answered OK leads to request 1, and so does request 2 cancelled. Only request
        // 1 cancelled closes main.
        shadowOf(main).callOnActivityResult(2, RESULT_OK, null);
        assertEquals(1, downloaderRequest(main));
        shadowOf(main).callOnActivityResult(2, RESULT_CANCELED, null);
        assertEquals(1, downloaderRequest(main));
        assertFalse(main.isFinishing());
        shadowOf(main).callOnActivityResult(1, RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void expansionFileIsMountedForTheGameAndUnmountedAfter() throws IOException {
        // The file must have exactly the length main asks the downloader to check, or that run
        // answers RESULT_CANCELED.
        String obbPath = placeObb(37066806);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        ActivityMain main = open();
        // Request 2 and then request 1 both answer OK. Only after that is the obb mounted and the
        // game started.
        assertEquals(RESULT_OK, runDownloader(main, 2));
        assertEquals(RESULT_OK, runDownloader(main, 1));

        // The game's start carries the mount point and the obb path as extras, and main finishes
        // itself after starting it.
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(PlAndroidActivity.class.getName(), game.getComponent().getClassName());
        StorageManager storage = app.getSystemService(StorageManager.class);
        assertTrue(new File(game.getStringExtra("obbMountedPath")).isDirectory());
        assertEquals(storage.getMountedObbPath(obbPath), game.getStringExtra("obbMountedPath"));
        assertEquals(obbPath, game.getStringExtra("obbPath"));
        assertTrue(main.isFinishing());

        // Destroying the game activity unmounts the obb.
        Robolectric.buildActivity(PlAndroidActivity.class, game).setup().destroy();
        assertFalse(storage.isObbMounted(obbPath));

        // Mounted already, with no mounted path remembered: the game still starts.
        storage.mountObb(obbPath, null, new OnObbStateChangeListener() {});
        ActivityMain.mMountedPath = null;
        // The mount point handed to the game comes from StorageManager's answer, since the
        // remembered field was cleared.
        main.ObbMount(true, true);
        assertEquals(storage.getMountedObbPath(obbPath), shadowOf(main).getNextStartedActivity().getStringExtra("obbMountedPath"));
    }

    @Test
    public void missingExpansionFileLaunchesNothing() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        ActivityMain main = open();
        // Request 1 answers OK with no obb file in place: nothing new is started and main stays
        // open.
        shadowOf(main).callOnActivityResult(1, RESULT_OK, null);
        // The newest start is still the downloader's check run.
        assertEquals(2, downloaderRequest(main));
        assertFalse(main.isFinishing());
    }
}
