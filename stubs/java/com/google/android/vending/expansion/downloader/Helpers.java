/*
 * Replacement for the expansion-file downloader library's Helpers, which no registry serves: the
 * two members that the app calls, giving the documented names and places of expansion files.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    public static String getExpansionAPKFileName(Context context, boolean isMain, int versionCode) {
        return (isMain ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context context, String fileName) {
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        return new File(obbDir, fileName).getPath();
    }
}
