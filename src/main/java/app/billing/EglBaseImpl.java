/*
 * Holds one of two unrelated sets of fields, and which set is filled depends on the constructor
 * that ran. The first set is a parsed asset-server request (method, path, version, headers). The
 * second is an Xvfb window with a started input thread and a FrameCallback registered on the
 * scene. The owner field always holds the first constructor argument, so it is the server in one
 * role and the window in the other. The fields of the unused role stay null.
 */
package app.billing;

/**
 * A merged holder. Role with the (server, method, path, version, headers) constructor: one request
 * to the local asset server, as DesktopHandler.parseRequest reads it.
 */
public final class EglBaseImpl {
    public final Object owner;
    public Object method;
    public Object path;
    public Object version;
    public Object headers;

    // Role with the (window, scene, app) constructor: the Xvfb window and its input thread.
    public Object window;
    public Object inputThread;
    public app.desktop.input.FrameCallback callback;

    /**
     * The Xvfb window's input thread: once a frame, FrameCallback posts the window's queued input
     * (processEvents) to it. XvfbFrameSource.release2 removes the callback and ends the thread.
     */
    public EglBaseImpl(app.desktop.input.XvfbWindow window, app.download.VrScene scene, androidx.fragment.app.MultiRoleHolder app) {
        this.owner = window;
        this.window = window;
        final app.touch.LooperThread thread = new app.touch.LooperThread(com.garsanix.vr_desktop.Applications.Linux.LinuxApplication.threadGroup, "XvfbInputThread");
        thread.start();
        this.inputThread = thread;
        // Built only after inputThread is assigned, because the callback is handed this holder and
        // by then the holder already carries a running thread.
        this.callback = new app.desktop.input.FrameCallback(this);
        scene.modeListeners.add(callback);
    }

    public EglBaseImpl(Object server, String method, String path, String version, server.Header[] headers) {
        this.owner = server;
        this.method = method;
        this.path = path;
        this.version = version;
        this.headers = headers;
    }
}
