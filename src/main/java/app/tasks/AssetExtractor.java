/*
 * Holds what an asset extraction job needs: an executor for posting UI updates, a listener, a
 * name, a target file, and a byte array chosen once by API level at construction. openAssetStream
 * opens an asset as a stream through its file descriptor and reports compressed assets to the
 * listener. notifyListener hands an index and a value to a UiTask posted on the executor.
 */
package app.tasks;

import android.content.res.AssetManager;
import android.os.Build;

import app.billing.AppUtils;

import dispatch.ThreadDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetExtractor {
    public AssetEntry[] entries;
    public byte[] data;
    public boolean loaded = false;
    public final Executor executor;
    public final ExtractListener listener;
    public final String name;
    public final File file;
    public final byte[] keyBytes;

    public AssetExtractor(AssetManager manager, ThreadDispatcher executor, ExtractListener listener, String name, File file) {
        this.executor = executor;
        this.listener = listener;
        this.name = name;
        this.file = file;

        // Only API levels 24 to 33 map to an AppUtils array, and levels that share a case share
        // the array. Any other level leaves keyBytes null, so code reading keyBytes must allow for
        // null.
        byte[] keyBytes;
        if (Build.VERSION.SDK_INT <= 33) {
            switch (Build.VERSION.SDK_INT) {
                case 24:
                case 25:
                    keyBytes = AppUtils.code001;
                    break;
                case 26:
                    keyBytes = AppUtils.code005;
                    break;
                case 27:
                    keyBytes = AppUtils.code009;
                    break;
                case 28:
                case 29:
                case 30:
                    keyBytes = AppUtils.code010;
                    break;
                case 31:
                case 32:
                case 33:
                    keyBytes = AppUtils.code015;
                    break;
                default:
                    keyBytes = null;
                    break;
            }
        } else {
            keyBytes = null;
        }
        this.keyBytes = keyBytes;
    }

    /**
     * Returns null instead of throwing when openFd raises FileNotFoundException, which Android
     * does for assets stored compressed. When the message mentions compressed, onAssetCompressed
     * is called first. Other IOExceptions propagate to the caller.
     */
    public final FileInputStream openAssetStream(AssetManager manager, String assetPath) throws IOException {
        FileInputStream stream = null;
        try {
            stream = manager.openFd(assetPath).createInputStream();
        } catch (FileNotFoundException exception) {
            String message = exception.getMessage();
            if (message != null && message.contains("compressed")) {
                listener.onAssetCompressed();
            }
        }
        return stream;
    }

    /**
     * Builds a UiTask with kind 0 and this extractor as target, so the index and value reach the
     * task on the executor's thread rather than the caller's.
     */
    public final void notifyListener(int index, Serializable value) {
        UiTask task = new UiTask(index, 0, this, value);
        executor.execute(task);
    }
}
