/*
 * Copies each entry of a zip stored in the app's assets into the app's internal files folder,
 * creating folders as needed. Any I/O failure stops the copy part way through, and it is logged
 * rather than thrown.
 */
package com.example.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipAssets {
    private static final String LOG_TAG = "UnzipAssets";

    /**
     * Writes each entry of the zip asset under the app's files folder. Called before
     * super.onCreate, so a failure is only logged.
     */
    public static void releaseData(Context context, String assetName) {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Entry names are taken as paths relative to the files folder, so an entry
                // "a/b.txt" is written to files/a/b.txt.
                File file = new File(context.getFilesDir(), entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry may come before its folder entry, or with no folder entry at all,
                // so the parent folders are made here.
                file.getParentFile().mkdirs();
                // FileOutputStream replaces any existing file of that name with the entry's bytes.
                try (OutputStream out = new FileOutputStream(file)) {
                    // The zip stream reads only the current entry and returns -1 at its end, which
                    // ends this loop.
                    for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "cannot release " + assetName, e);
        }
    }
}
