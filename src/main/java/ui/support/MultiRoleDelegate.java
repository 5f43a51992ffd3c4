/*
 * One class plays several unrelated roles, chosen by constructor and recorded in kind. delegate
 * holds each role's state: a Rect pool, a string map, a string set or an owner object. Each
 * interface method switches on kind, and kinds it does not serve get nothing done, null or false.
 * Methods that cast delegate, such as obtain and loadSetFromAssets, need an instance of their own
 * role.
 */
package ui.support;

import android.content.Context;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import androidx.fragment.app.MultiRoleHolder;
import app.download.BoundsProvider;
import app.window.FrameBufferedWindow;
import app.window.RenderableWindow;
import app.window.TextureComponent;
import server.RequestHandler;

/**
 * The app's merged helper. Its roles, by constructor:
 * (16, 0): a pool of Rects (delegate, the first used of them in use) that releaseAll empties;
 * (17, 0): a map (delegate) of virtual asset files, path to content;
 * (Context, asset): a set (delegate) of the lines of asset files;
 * (owner, kind): a role of the owner's kind (3: the asset server's handler until one is set;
 * 20: the output of the PulseAudio daemon, owner an app.servers.PulseServer).
 */
public final class MultiRoleDelegate implements Runnable, RequestHandler, BoundsProvider, app.touch.LogSink {
    /**
     * Decides which branch each interface method takes. 1 marks the set built from assets.
     */
    public final int kind;
    /**
     * Typed only as Object; each method casts it to whatever its kind stores.
     */
    public Object delegate;
    /**
     * The pool's in-use count: Rects below this index are handed out, and those at or above it are
     * free for reuse.
     */
    public int used;

    public MultiRoleDelegate(int kind, int used) {
        this.kind = kind;
        this.used = used;
        // Any kind other than 16 gets a HashMap, so (17, 0) yields the virtual file map.
        this.delegate = kind == 16 ? new ArrayList<Rect>() : new HashMap<String, String>();
    }

    public MultiRoleDelegate(Context context, String asset) {
        this.kind = 1;
        this.delegate = new HashSet<String>();
        // The set is filled at once. An unreadable asset leaves it empty, and only the stack trace
        // is printed.
        loadSetFromAssets(context, asset);
    }

    public MultiRoleDelegate(Object owner, int kind) {
        this.kind = kind;
        this.delegate = owner;
    }

    /** The asset server's handler until LaunchActivity sets the real one. */
    public MultiRoleDelegate(Object server) {
        // Kind 3 makes the always-null respond answer the server's handler.
        this(server, 3);
    }

    /** Adds each non-empty line of the asset to the set; a missing asset adds nothing. */
    public final void loadSetFromAssets(Context context, String asset) {
        HashSet<String> set = (HashSet<String>) delegate;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(asset)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Lines are trimmed, so surrounding spaces do not make near-duplicates, and the
                // set merges exact duplicates.
                line = line.trim();
                if (!line.isEmpty()) set.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A Rect from the pool, marked in use until releaseAll. */
    public final Rect obtain() {
        ArrayList<Rect> rects = (ArrayList<Rect>) delegate;
        // The list grows only when every pooled Rect is handed out. For example, with 2 pooled and
        // used = 2, a third Rect is added and used becomes 3. Reused Rects are not reset, so they
        // still hold their old bounds.
        if (used == rects.size()) rects.add(new Rect());
        return rects.get(used++);
    }

    public final void releaseAll() {
        // Rects stay pooled for the next obtain calls, and their contents remain until the callers
        // overwrite them.
        used = 0;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                break;
        }
    }

    /** Kind 20 keeps the daemon's process on its PulseServer. */
    @Override
    public final void onStarted(Process process) {
        // The process is stored on the owning server so it can reach the daemon. onResult clears
        // it when the command ends.
        if (kind == 20) ((app.servers.PulseServer) delegate).process = process;
    }

    @Override
    public final void onOutput(String line) {
        if (kind == 20) app.touch.AppLog.debug("sdf", "pulseaudio: " + line);
    }

    @Override
    public final void onResult(String command, boolean success) {
        // Cleared whatever success says, so a finished daemon always leaves the field null.
        if (kind == 20) ((app.servers.PulseServer) delegate).process = null;
    }

    /** Kind 3 serves nothing: every request gets the not-found answer. */
    @Override
    public final MultiRoleHolder respond(String path) {
        return null;
    }

    @Override
    public final boolean isActive() {
        switch (kind) {
            // 21: a framebuffered window whose last render drew something into its target.
            case 21:
                // A non-empty tmpRect left by the last render counts as active.
                return !((FrameBufferedWindow) delegate).tmpRect.isEmpty();
            // 22: a texture window that got a new frame.
            case 22:
                return ((TextureComponent) delegate).textureChanged;
            default:
                return false;
        }
    }

    @Override
    public final Rect getBounds() {
        switch (kind) {
            case 21:
            case 22:
                // Both kinds are cast to RenderableWindow for the shared bounds and visibility
                // checks.
                return ((RenderableWindow) delegate).getBounds();
            default:
                return null;
        }
    }

    @Override
    public final boolean isEnabled() {
        switch (kind) {
            case 21:
            case 22:
                return ((RenderableWindow) delegate).isShown();
            default:
                return false;
        }
    }
}
