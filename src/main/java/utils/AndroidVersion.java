/*
 * Static helpers with no shared state; each reads platform services or the value it is given, so
 * they can be called in any order.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/** Version, storage and formatting helpers shared by the screens and the receiver. */
public abstract class AndroidVersion {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty name rather than an exception, so the about text
            // then shows no version.
            return "";
        }
    }

    public static String getMimeType(Context context, File file) {
        // The extension comes from the file URI string and is lowercased, so "photo.JPG" looks up
        // "jpg". An unknown or missing extension falls back to the generic binary type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    /** Incoming files are written here first, then moved into the receiver's root. */
    public static File getDownloadDirectory(Context context) {
        return context.getCacheDir();
    }

    public static boolean isAtLeastHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Makes sure the Downloads root that receiving writes into exists. */
    public static void prepareStorage(Context context) {
        // mkdirs returns false when the folder already exists, and the result is not used here.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    /** 512 gives "512 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB". */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Dividing once before the loop makes KB the first unit. The loop stops at TB, so a larger
        // size is shown as several thousand TB.
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The default locale decides the decimal mark, so 1536 may show as "1,5 KB" in some
        // locales.
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }
}
