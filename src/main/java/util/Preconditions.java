/*
 * Static helpers for outgoing server reports and for Base64 text. sendPending wraps each report in
 * a ServerCall and runs it either inline or on a new thread in threadGroup. The two codec methods
 * convert between UTF-8 text and Base64.
 */
package util;

import app.download.ReportCallback;
import app.download.ServerCall;

/**
 * Process-wide statics: the app's thread group and the sending of reports to the app's server.
 */
public final class Preconditions {
    /** The group of the app's threads; LaunchActivity.onCreate sets it from MyApplication. */
    public static ThreadGroup threadGroup;

    /** An event report: sent on its own thread, nobody waits for the answer. */
    public static void sendReport(String tag, String action, String data) {
        // tag is not passed on. isGet is false and no callback is given.
        sendPending(action, data, false, false, null);
    }

    /**
     * Sends data to the server's action (given encoded, as ServerCall takes it). With wait the
     * call runs on the calling thread (a crash report must leave before the process ends);
     * otherwise on a new thread of the app's group.
     */
    public static void sendPending(String action, String data, boolean isGet, boolean wait, ReportCallback callback) {
        ServerCall call = new ServerCall(action, data, isGet, callback);
        // If threadGroup is still null, the new thread joins the creating thread's group.
        if (wait)
            call.run();
        else
            new Thread(threadGroup, call, "reportThread").start();
    }

    /**
     * The arguments of a guest's "unproot" message (BackgroundTask 4): each is UTF-8 text in Base64,
     * so it can hold the spaces and "_" that separate the message's parts.
     */
    public static String[] decodeArgs(String[] encoded) {
        String[] decoded = new String[encoded.length];
        // DEFAULT decoding accepts line breaks. A malformed entry makes Base64.decode throw
        // IllegalArgumentException, which ends the whole decode.
        for (int i = 0; i < encoded.length; i++)
            decoded[i] = new String(android.util.Base64.decode(encoded[i], android.util.Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8);
        return decoded;
    }

    /** UTF-8 text as Base64 on one line, as the pages' atob reads it. */
    public static String toBase64(String text) {
        // NO_WRAP keeps the output on one line; for example, "hi" becomes "aGk=".
        return android.util.Base64.encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }
}
