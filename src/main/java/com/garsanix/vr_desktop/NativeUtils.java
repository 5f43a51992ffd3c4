/*
 * Static JNI bridge to the native library "Utils", which loads once when the class is initialised.
 * If that load fails, class initialisation fails and none of these methods can be used.
 */
package com.garsanix.vr_desktop;

import app.touch.AppLog;

public class NativeUtils {
    static {
        System.loadLibrary("Utils");
    }

    /**
     * Public static logging hook using the same tag as the rest of the app, callable from native
     * code through JNI.
     */
    public static void javaLog(String text) {
        AppLog.info("sdf", text);
    }

    public static native boolean nativeSymlink(String target, String symPath);
    public static native String nativeGetProcessCommand(int pid);
    public static native String nativeGetProcessCommandTruncated(int pid);
    public static native String nativeGetProcessExecutable(int pid);
    public static native int[] nativeGetMyProcesses();
    public static native boolean nativeChmod(String filePath, int mode);
    public static native void nativeKillProcess(int pid);
    public static native int nativeSetThreadAffinity(int affinity, int nativeThreadId);
    public static native int  nativeGetNumCPUs();
    public static native long nativeGetTotalSwapMemory();
    public static native int nativeReplaceInFile(String filepath, String target, String replacement);
    public static native int nativeSetEnv(String key, String value, boolean overwrite);
    /**
     * createPipe, openFD, readFromFD, writeToFD and closeFD work on plain integer descriptors,
     * which callers must release themselves through closeFD.
     */
    public static native boolean createPipe(String filePath);
    public static native void    closeFD(int fd);
    public static native String    readFromFD(int fd);
    public static native void    writeToFD(int fd, String data);
    public static native int    openFD(String path, boolean writeSide);
}
