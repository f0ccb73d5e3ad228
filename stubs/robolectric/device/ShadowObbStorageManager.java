/*
 * Stand-in for the device's OBB mounting, which Robolectric lacks: a shadow of StorageManager,
 * registered in robolectric.properties. Mounting an existing file reports MOUNTED and gives a
 * folder as its mounted path; a missing file, or one mounted already, reports an error;
 * unmounting forgets the file.
 */
package device;

import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
    private final Map<String, String> mounted = new HashMap<>();

    // Every context's manager uses the application's table, as every app shares the system's.
    private static Map<String, String> mounts() {
        StorageManager manager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        return ((ShadowObbStorageManager) Shadow.extract(manager)).mounted;
    }

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        File file = new File(rawPath);
        if (!file.isFile()) {
            listener.onObbStateChange(rawPath, OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT);
            return true;
        }
        if (mounts().containsKey(rawPath)) {
            listener.onObbStateChange(rawPath, OnObbStateChangeListener.ERROR_ALREADY_MOUNTED);
            return true;
        }
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "obb/" + file.getName());
        folder.mkdirs();
        mounts().put(rawPath, folder.getPath());
        // The listener runs before returning; Android calls it later.
        listener.onObbStateChange(rawPath, OnObbStateChangeListener.MOUNTED);
        return true;
    }

    @Implementation
    protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener) {
        mounts().remove(rawPath);
        // Reports UNMOUNTED even for a path never mounted, where Android reports
        // ERROR_NOT_MOUNTED.
        listener.onObbStateChange(rawPath, OnObbStateChangeListener.UNMOUNTED);
        return true;
    }

    @Implementation
    protected boolean isObbMounted(String rawPath) {
        return mounts().containsKey(rawPath);
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        return mounts().get(rawPath);
    }
}
