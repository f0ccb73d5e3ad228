/*
 * Holds the license key and the expansion-file description that callObbDownloaderActivity sends to
 * the downloader.
 */
package jp.co.norlelix.android.bootloader;

import net.gorry.expansion.downloader.ObbDownloaderActivity;

public class Config {
    public static final String BASE64_PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
    public static final ObbDownloaderActivity.XAPKFile xAPKFile = new ObbDownloaderActivity.XAPKFile(true, 201906071, 37066806);
}
