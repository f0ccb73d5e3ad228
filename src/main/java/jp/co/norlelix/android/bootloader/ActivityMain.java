/*
 * Starts the app. It unpacks a bundled archive, gets storage read permission and runs an
 * expansion-file downloader activity. Once the downloader reports success, it mounts the OBB image
 * and hands the paths to PlAndroidActivity. Control moves through request codes: permission
 * results come back to onRequestPermissionsResult, downloader results to onActivityResult, and
 * each code picks the next step. The first downloader run is a check run; its success starts a
 * second, plain run, and only the plain run's success leads to mounting. The mounted path lives in
 * a static field, so it is shared by every instance and is not tied to one activity object.
 */
package jp.co.norlelix.android.bootloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.example.utils.UnzipAssets;
import com.valvirio.secret.R;

import java.util.ArrayList;

import jp.co.norlelix.android.plandroid.EventListner;
import jp.co.norlelix.android.plandroid.PlAndroidActivity;
import jp.co.norlelix.android.plandroid.PlAndroidObb;

import net.gorry.expansion.downloader.ObbDownloaderActivity;

public class ActivityMain extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, and a result
     * for ACTIVITY_MAIN simply finishes this activity.
     */
    private static final int ACTIVITY_MAIN = 3;
    private static final int ACTIVITY_OBB_DOWNLOADER_ACTIVITY = 1;
    private static final int ACTIVITY_OBB_DOWNLOADER_ACTIVITY_CHECK = 2;
    private static final String LOG_TAG = "bootloader";
    /**
     * Permission request codes; launchPermissionSuccess maps each one to the step that follows a
     * grant.
     */
    private static final int PERMISSION_REQUEST_CODE = 6502;
    private static final int PERMISSION_SDCARDACCESS_CODE = 9801;
    /**
     * All four flags chain back to VERBOSE, so with it false NO_OBB is false too and bootProcess
     * always goes to the downloader; they are boxed Booleans that unbox in the if tests.
     */
    private static final Boolean VERBOSE = false;
    private static final Boolean DEBUG = VERBOSE;
    private static final Boolean INFO = DEBUG;
    private static final Boolean NO_OBB = INFO;
    /**
     * Written by the mount listener and also passed in as the path when mounting.
     */
    static String mMountedPath;
    /**
     * This activity, kept for use as the Context in intents, dialogs and permission calls,
     * including from inside the anonymous listeners.
     */
    private Activity me;
    private boolean mBootEms2Menu;
    private boolean mGetItemInfo;
    private String mItemCode;

    // Returns "File(line): method()" of the first caller frame that is not a synthetic/inner method.
    private static String callerLocation() {
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        // Index 0 is callerLocation's own frame, so the search starts at the frame that called it.
        int i = 1;
        while (stackTrace[i].getMethodName().contains("$")) {
            i++;
        }
        return stackTrace[i].getFileName() + "(" + stackTrace[i].getLineNumber() + "): " + stackTrace[i].getMethodName() + "()";
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Runs before super.onCreate and before the Opened check, so the archive is unpacked even
        // when this launch finishes at once.
        UnzipAssets.releaseData(this, "data.zip");
        super.onCreate(bundle);
        this.me = this;
        // If PlAndroidActivity is already open, this launch just closes instead of starting the
        // boot chain again.
        if (PlAndroidActivity.Opened) {
            finish();
            return;
        }
        // With the permission already held this goes straight to bootProcess; otherwise a dialog
        // asks for it first.
        requestPermission_SDCARDACCESS();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void bootProcess() {
        // With NO_OBB false this branch, which would start PlAndroidActivity with empty OBB paths,
        // is skipped.
        if (NO_OBB) {
            Intent intent = new Intent(this.me, PlAndroidActivity.class);
            intent.putExtra("obbMountedPath", "");
            intent.putExtra("obbPath", "");
            startActivity(intent);
            finish();
            return;
        }
        // The check run's result decides in onActivityResult whether a plain run or the permission
        // dialog follows.
        callObbDownloaderActivity(true);
    }

    public void launchPermissionSuccess(int requestCode) {
        // PERMISSION_REQUEST_CODE runs the downloader (non-check), PERMISSION_SDCARDACCESS_CODE the
        // boot process. Other codes do nothing.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            if (requestCode == PERMISSION_SDCARDACCESS_CODE) {
                bootProcess();
                return;
            }
            return;
        }
        callObbDownloaderActivity(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied result is anything but PERMISSION_GRANTED. An empty permissions array, as from a
        // cancelled request, leaves granted true and proceeds as if allowed.
        boolean granted = true;
        for (int index = 0; index < permissions.length; index++) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (!granted) {
            finish();
        } else {
            launchPermissionSuccess(requestCode);
        }
    }

    /**
     * Repeats the steps of requestPermission_SDCARDACCESS but with PERMISSION_REQUEST_CODE, so a
     * grant leads to a plain downloader run. It is reached when the check run is cancelled.
     */
    public void requestPermissionDlg() {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.dialog_request_permission_app));
        final ArrayList<String> arrayList = new ArrayList<>();
        String permission;
        // Above API 18, reading external storage is what gets requested; on older releases the
        // write permission is asked for instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            permission = "android.permission.READ_EXTERNAL_STORAGE";
        } else {
            permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        }
        if (PermissionChecker.checkSelfPermission(this.me, permission) != PermissionChecker.PERMISSION_GRANTED) {
            arrayList.add(permission);
            sb.append(getString(R.string.dialog_request_permission_write_external_storage));
        }
        // When nothing is missing, no dialog is shown and the success step runs at once, inside
        // this call.
        if (arrayList.isEmpty()) {
            launchPermissionSuccess(PERMISSION_REQUEST_CODE);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.me);
        builder.setMessage(sb.toString());
        // The request is sent only from the OK button, and its result then arrives in
        // onRequestPermissionsResult with this code.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String[] permissions = arrayList.toArray(new String[arrayList.size()]);
                ActivityCompat.requestPermissions(ActivityMain.this.me, permissions, PERMISSION_REQUEST_CODE);
            }
        });
        builder.show();
    }

    /**
     * Asks for storage access at startup; its code makes launchPermissionSuccess continue with
     * bootProcess once access is granted.
     */
    public void requestPermission_SDCARDACCESS() {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.dialog_request_permission_app));
        final ArrayList<String> arrayList = new ArrayList<>();
        String permission;
        // Uses the same API-level choice of permission as requestPermissionDlg.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            permission = "android.permission.READ_EXTERNAL_STORAGE";
        } else {
            permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        }
        if (PermissionChecker.checkSelfPermission(this.me, permission) != PermissionChecker.PERMISSION_GRANTED) {
            arrayList.add(permission);
            sb.append(getString(R.string.dialog_request_permission_write_external_storage));
        }
        if (arrayList.isEmpty()) {
            launchPermissionSuccess(PERMISSION_SDCARDACCESS_CODE);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.me);
        builder.setMessage(sb.toString());
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String[] permissions = arrayList.toArray(new String[arrayList.size()]);
                ActivityCompat.requestPermissions(ActivityMain.this.me, permissions, ActivityMain.PERMISSION_SDCARDACCESS_CODE);
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (VERBOSE) {
            Log.v(LOG_TAG, callerLocation() + ": requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Non-check run: OK mounts and launches, cancel exits. Check run: OK reruns the downloader
        // as a non-check run, cancel shows the permission dialog. ACTIVITY_MAIN exits.
        if (requestCode == ACTIVITY_OBB_DOWNLOADER_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                callMainActivity();
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode != ACTIVITY_OBB_DOWNLOADER_ACTIVITY_CHECK) {
            if (requestCode == ACTIVITY_MAIN) {
                if (VERBOSE) {
                    Log.v(LOG_TAG, callerLocation() + ": ACTIVITY_MAIN");
                }
                finish();
            }
        } else {
            if (resultCode == RESULT_OK) {
                callObbDownloaderActivity(false);
            }
            if (resultCode == RESULT_CANCELED) {
                // A cancelled check run goes back to asking for storage permission, under the code
                // that makes a grant start a plain downloader run.
                requestPermissionDlg();
            }
        }
    }

    /**
     * Fills the downloader's extras from Config: the main-file flag, size, version and license
     * key, with file writing off and OBB-image mode on.
     */
    private void callObbDownloaderActivity(boolean check) {
        Intent intent = new Intent(this.me, ObbDownloaderActivity.class);
        intent.putExtra("isMain", Config.xAPKFile.mIsMain);
        intent.putExtra("fileSize", Config.xAPKFile.mFileSize);
        intent.putExtra("fileVersion", Config.xAPKFile.mFileVersion);
        intent.putExtra("key", Config.BASE64_PUBLIC_KEY);
        intent.putExtra("writeFile", false);
        intent.putExtra("isObbImage", true);
        // The check flag selects the request code, which chooses the branch in onActivityResult:
        // true gives the check code, false the plain one.
        startActivityForResult(intent, check ? ACTIVITY_OBB_DOWNLOADER_ACTIVITY_CHECK : ACTIVITY_OBB_DOWNLOADER_ACTIVITY);
    }

    /**
     * With mount true, the OBB is mounted from mMountedPath, and the listener receives the mounted
     * and OBB paths. If launch is set, the listener stores the path, starts PlAndroidActivity with
     * both paths and finishes this activity. With mount false, the OBB is unmounted instead.
     */
    public void ObbMount(boolean mount, final boolean launch) {
        if (mount) {
            PlAndroidObb.ObbMount(this, mMountedPath, new EventListner() {
                @Override
                public void call(String mountedPath, String obbPath) {
                    if (launch) {
                        Intent intent = new Intent(ActivityMain.this.me, PlAndroidActivity.class);
                        // Stored in the static field before it is put into the intent, so the path
                        // stays reachable after this activity finishes.
                        ActivityMain.mMountedPath = mountedPath;
                        intent.putExtra("obbMountedPath", ActivityMain.mMountedPath);
                        intent.putExtra("obbPath", obbPath);
                        ActivityMain.this.startActivity(intent);
                        ActivityMain.this.finish();
                    }
                }
            });
            return;
        }
        PlAndroidObb.ObbUnMount(this);
    }

    /**
     * Called only after a plain downloader run returns RESULT_OK.
     */
    private void callMainActivity() {
        ObbMount(true, true);
    }
}
