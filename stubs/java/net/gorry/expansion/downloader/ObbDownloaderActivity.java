/*
 * Replacement for the expansion-file downloader activity, which no registry serves. It answers
 * RESULT_OK when the expansion file already stands where Helpers puts it, with exactly the size
 * asked for. Anything else would need a download, which needs a licence from the Play licensing
 * server: its stand-in here always refuses, so the answer is RESULT_CANCELED.
 */
package net.gorry.expansion.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

public class ObbDownloaderActivity extends Activity {
    private static final String TAG = "ObbDownloader";

    public static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        public XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String fileName = Helpers.getExpansionAPKFileName(this,
                intent.getBooleanExtra("isMain", true), intent.getIntExtra("fileVersion", 0));
        File file = new File(Helpers.generateSaveFileName(this, fileName));
        if (file.isFile() && file.length() == intent.getLongExtra("fileSize", -1)) {
            setResult(RESULT_OK);
        } else {
            // The download needs a licence, and the licensing server's stand-in always refuses.
            Log.w(TAG, file + " is missing or of another size; the download was not licensed");
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
