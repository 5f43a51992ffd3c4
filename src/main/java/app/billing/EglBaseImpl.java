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
    public Object surface;
    public Object egl;

    /**
     * The Xvfb window's input thread: once a frame, FrameCallback posts the window's queued input
     * (processEvents) to it.
     */
    public EglBaseImpl(app.desktop.input.XvfbWindow window, app.download.VrScene scene, androidx.fragment.app.i_2 app) {
        this.owner = window;
        this.surface = window;
        final app.touch.LooperThread thread = new app.touch.LooperThread(com.garsanix.vr_desktop.Applications.Linux.LinuxApplication.threadGroup, "XvfbInputThread");
        thread.start();
        this.egl = thread;
        scene.modeListeners.add(new app.desktop.input.FrameCallback(this));
    }

    public EglBaseImpl(Object server, String method, String path, String version, server.Header[] headers) {
        this.owner = server;
        this.method = method;
        this.path = path;
        this.version = version;
        this.headers = headers;
    }
}
