/*
 * Static helpers called directly from the rest of the app: device facts, asset and file input and
 * output, a plain HTTP GET, process launching with streamed output, byte formatting and a
 * package-name licence check. Only the two public orientation fields hold state. Most failures are
 * printed and turned into null, -1 or a silent return instead of being thrown.
 */
package app.cache;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Static helpers for device facts, assets and the screen orientation.
 */
public final class AppSupport {
    /** The activity's requested orientation as first seen by VrScene.setOrientation; -1 until then. */
    public static int requestedOrientation = -1;

    /** The screen is turned half a turn; shaders draw upside down to match. */
    public static boolean rotated180;

    /** orientation is an ActivityInfo.SCREEN_ORIENTATION_* value, as the settings store it. */
    public static void applyOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static String getLanguageCode(Context context) {
        // The first locale is the user's top preference; only its language part is returned, e.g.
        // "en" for en-US.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage();
    }

    /** Maker and model, e.g. "Samsung SM-G965F". */
    public static String getDeviceModel() {
        // Null Build fields become empty strings, so the text never contains "null".
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Only the first letter is upper-cased, with ROOT so the result does not depend on the
        // device locale; e.g. "samsung" becomes "Samsung".
        if (!manufacturer.isEmpty())
            manufacturer = manufacturer.substring(0, 1).toUpperCase(Locale.ROOT) + manufacturer.substring(1);
        return manufacturer + " " + model;
    }

    /** The asset's text as UTF-8, or null when it cannot be read. */
    public static String readAssetAsString(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks and does not close it; closing stays with the
     * caller.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The device and app facts that open each report, as HTML. */
    public static String buildSupportReport(Context context, boolean unused) {
        // The lines are wrapped in pre and split with br so they read as separate lines in an HTML
        // view.
        return "<pre>App version: 1.9.4-nightly<br>Device: " + getDeviceModel()
                + "<br>Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
                + "<br>Language: " + getLanguageCode(context) + "</pre>";
    }

    /** Where an asset folder is copied in the app's cache, e.g. apps/pdf gives <cache>/apps/pdf. */
    public static java.io.File getCachedFile(Context context, String assetPath) {
        // Only builds the path; nothing is checked or created on disk.
        return new java.io.File(context.getCacheDir(), assetPath);
    }

    /** Copies an asset folder, or a single asset, with everything below it to destPath. */
    public static void copyAssetFolder(android.content.res.AssetManager assets, String assetPath, String destPath) {
        try {
            // An asset path with no children is treated as a single file, and a null list is
            // handled the same way.
            String[] names = assets.list(assetPath);
            if (names == null || names.length == 0) {
                java.io.File dest = new java.io.File(destPath);
                dest.getParentFile().mkdirs();
                try (InputStream in = assets.open(assetPath); java.io.FileOutputStream out = new java.io.FileOutputStream(dest)) {
                    out.write(readAll(in));
                }
                return;
            }
            new java.io.File(destPath).mkdirs();
            for (String name : names) copyAssetFolder(assets, assetPath + "/" + name, destPath + "/" + name);
        } catch (IOException e) {
            // Every recursive call catches its own error, so a failed entry does not stop its
            // siblings, and the caller is never told.
            e.printStackTrace();
        }
    }

    public static void writeTextFile(String text, String path) {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Total RAM in bytes. */
    public static long getTotalRam(Context context) {
        android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
        ((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * Licence gate: the running package is not the one this code was built as,
     * i.e. a repackaged copy.
     */
    public static boolean isCracked(Context context) {
        // R's package is nom.vrd, so an app installed under the id nom.vrd gets false and any
        // other id gets true.
        return !context.getPackageName().equals(nom.vrd.R.class.getPackage().getName());
    }

    /** Licence gate: false lets AppTask 8 end the activity. */
    public static boolean checkAccess(Activity activity) {
        return !isCracked(activity);
    }

    // Linux: sizes, files, commands and the mirror list.

    /** A byte count for people, e.g. 1536 gives "1.5 KB" and 3000000000 gives "2.8 GB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or TB is reached; e.g. 2^50 bytes gives
        // "1024.0 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps a dot as the decimal point on every device; e.g. 2007 bytes gives "2.0
        // KB".
        return String.format(java.util.Locale.US, "%.1f %s", value, units[unit]);
    }

    /** The body of a GET answered with 200, or null on any other answer or error. */
    public static String fetchUrlBody(int timeoutMs, String url) {
        java.net.HttpURLConnection connection = null;
        try {
            connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Any code other than 200, including other 2xx codes such as 204, gives null.
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (connection != null) connection.disconnect();
        }
    }

    /** The device's main ABI, e.g. "arm64-v8a". */
    public static String getNativeLibArch(Context context) {
        return android.os.Build.SUPPORTED_ABIS.length == 0 ? null : android.os.Build.SUPPORTED_ABIS[0];
    }

    /** The file's text, or null when it can't be read. */
    public static String readFileAsString(String path) {
        // Unlike readAssetAsString, a failure is not logged.
        try (InputStream in = new java.io.FileInputStream(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes a file, or a folder with everything in it; links are removed, not followed. */
    public static void deleteRecursively(String path) {
        java.io.File file = new java.io.File(path);
        // A symbolic link to a folder is not descended into, so only the link is deleted and the
        // target's contents stay.
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            String[] names = file.list();
            if (names != null) for (String name : names) deleteRecursively(path + "/" + name);
        }
        // Runs after the children are gone, because File.delete removes a folder only when it is
        // empty.
        file.delete();
    }

    /**
     * Runs a command and waits for it: the sink (may be null) gets the process, each line of its
     * output (stderr merged) and the result. env is added to this process's environment, or replaces
     * it when clearEnvironment is set; input, when given, is written to the command's stdin.
     * Returns the exit code, or -1 when the command could not run.
     */
    public static int runCommand(String[] argv, String cwd, java.util.Map env, boolean clearEnvironment, String input, app.touch.LogSink sink) {
        String command = String.join(" ", argv);
        try {
            // With stderr merged, one reader drains both streams, so the process cannot block on
            // an unread error pipe.
            ProcessBuilder builder = new ProcessBuilder(argv).redirectErrorStream(true);
            if (cwd != null) builder.directory(new java.io.File(cwd));
            // Clearing comes before putAll, so with clearEnvironment set the command sees only
            // env.
            if (clearEnvironment) builder.environment().clear();
            if (env != null) builder.environment().putAll(env);
            Process process = builder.start();
            if (sink != null) sink.onStarted(process);
            if (input != null) process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
            // Stdin is closed even when there is no input, so a command that reads it gets end of
            // input instead of waiting.
            process.getOutputStream().close();
            try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Output is read to its end before waitFor, so a command that prints a lot is not
                // stalled on a full pipe.
                for (String line; (line = reader.readLine()) != null; ) {
                    if (sink != null) sink.onOutput(line);
                }
            }
            int code = process.waitFor();
            if (sink != null) sink.onResult(command, code == 0);
            return code;
        } catch (Exception e) {
            // Also covers failing to start and being interrupted while waiting; the sink still
            // gets a failed result.
            app.touch.AppLog.error("sdf", "Couldn't run " + command + ": " + e);
            if (sink != null) sink.onResult(command, false);
            return -1;
        }
    }

    /** runCommand on a new thread of the group (null: the current thread's group). */
    public static void runCommandAsync(final String[] argv, final String cwd, final java.util.Map env, ThreadGroup group, final app.touch.LogSink sink) {
        // Returns at once, so the result only reaches the sink; the thread name uses argv[0], so
        // argv must not be empty.
        new Thread(group, () -> runCommand(argv, cwd, env, false, null, sink), "runCommandAsync " + argv[0]).start();
    }
}
