/*
 * Works out the folders the Linux environment uses under the app's private files folder, and keeps
 * the two host lists that addresses are checked against. init must run before the path getters,
 * since they build on filesDir and commonDir, which stay null until then. isBlockedHost answers
 * false while domainFilterInstance is null.
 */
package app.billing;

import android.content.Context;
import android.os.Environment;

import com.garsanix.vr_desktop.NativeUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Where the Linux parts live in the app's files folder: the images (files/<name>) and the common
 * folder with the host binaries (bin), their libraries (lib), a home, a temporary folder and a
 * prefix (usr) for the X server's data.
 */
public final class AppUtils {
    public static File filesDir;
    public static File commonDir;
    public static File prefixDir;
    public static File externalStorageDir;
    public static File[] externalStorageDirs;
    // Set once the render services' notification channel exists.
    public static boolean channelCreated;

    /** Safe to call again: the folders are worked out from the context each time. */
    public static void init(Context context) {
        filesDir = context.getFilesDir();
        commonDir = new File(filesDir, "common");
        prefixDir = new File(commonDir, "usr");
        externalStorageDir = Environment.getExternalStorageDirectory();
        // Further volumes (SD cards) besides the primary one.
        File[] dirs = context.getExternalFilesDirs(null);
        ArrayList<File> others = new ArrayList<>();
        // Index 0 is the primary volume, already covered by externalStorageDir, so only later
        // entries are kept. Null entries, which the platform returns for unavailable volumes, are
        // skipped.
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null) {
                others.add(dirs[i]);
            }
        }
        // Callers get null rather than an empty array when there are no further volumes.
        externalStorageDirs = others.isEmpty() ? null : others.toArray(new File[0]);
    }

    public static String getFilePath(String name) {
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String getCommonHPath() {
        return new File(commonDir, "home").getAbsolutePath();
    }

    public static String getBinDir() {
        return new File(commonDir, "bin").getAbsolutePath();
    }

    public static String getLibDir() {
        return new File(commonDir, "lib").getAbsolutePath();
    }

    public static String getTmpDir() {
        return new File(commonDir, "tmp").getAbsolutePath();
    }

    /** Links the host binary name from the bin folder into dir, replacing an older link. */
    public static void symlinkLibs(String name, String dir) {
        File link = new File(dir, name);
        // The old entry is deleted first so the new link can take its place.
        link.delete();
        NativeUtils.nativeSymlink(getBinDir() + "/" + name, link.getAbsolutePath());
    }

    /** Hosts of ad servers (AdServers.txt); LaunchActivity loads it. */
    public static ui.support.MultiRoleDelegate domainFilter;
    /** Blocked hosts and pages (the PornBlocking lists); LaunchActivity loads it. */
    public static ui.support.MultiRoleDelegate domainFilterInstance;

    /**
     * An address with a scheme the browser takes as it is, e.g. "https://example.com" or
     * "mailto:someone@example.com"; "example.com" is none.
     */
    public static boolean isWebUrl(String url) {
        String lower = url.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://") || isMailto(url);
    }

    public static boolean isMailto(String url) {
        return url.toLowerCase(java.util.Locale.ROOT).startsWith("mailto:");
    }

    /**
     * Whether the address's host, one of its parent domains, or the page itself (host and path) is
     * in the blocked lists (the ad servers' list holds hosts only). For example, a listed
     * "example.com" blocks "http://www.example.com/a".
     */
    public static boolean isBlockedHost(String url) {
        if (domainFilterInstance == null) return false;
        java.util.Set set = (java.util.Set) domainFilterInstance.delegate;
        java.util.Set adServers = (java.util.Set) domainFilter.delegate;
        android.net.Uri uri = android.net.Uri.parse(url);
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(java.util.Locale.ROOT);
        String path = uri.getPath();
        // The host-plus-path entry is checked only for a path longer than "/", so a page entry
        // like "example.com/a" never matches the site root.
        if (path != null && path.length() > 1 && set.contains(host + path)) return true;
        for (String domain = host; ; domain = domain.substring(domain.indexOf('.') + 1)) {
            if (set.contains(domain) || adServers.contains(domain)) return true;
            if (domain.indexOf('.') < 0) return false;
        }
    }
}
