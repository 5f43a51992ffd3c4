// Stands in for GeckoView (org.mozilla.geckoview.GeckoSession). No page is fetched or run: the
// session records the addresses it is asked to load and the delegates set on it, and calls them as
// a browser would around a load, on the main looper: the load request, the location change, the
// history flags, the page start, the connection of the messaging content script, the page stop.
// Its pan-zoom controller and text input pass a view's motion and key events on toward the page.
package org.mozilla.geckoview;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession implements Parcelable {
    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;

            public LoadRequest(String uri) {
                this.uri = uri;
            }
        }

        default void onLocationChange(GeckoSession session, String url) {
        }

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {
        }

        default void onCanGoForward(GeckoSession session, boolean canGoForward) {
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }
    }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {
        }

        default void onFullScreen(GeckoSession session, boolean fullScreen) {
        }

        default void onMetaViewportFitChange(GeckoSession session, String viewportFit) {
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }
    }

    public interface TextInputDelegate {
        default void restartInput(GeckoSession session, int reason) {
        }

        default void showSoftInput(GeckoSession session) {
        }

        default void hideSoftInput(GeckoSession session) {
        }

        default void updateSelection(GeckoSession session, int selStart, int selEnd, int compositionStart, int compositionEnd) {
        }

        default void updateExtractedText(GeckoSession session, ExtractedTextRequest request, ExtractedText text) {
        }

        default void updateCursorAnchorInfo(GeckoSession session, CursorAnchorInfo info) {
        }
    }

    public interface SelectionActionDelegate {
    }

    public final GeckoSessionSettings settings;
    // Addresses of the pages loaded, oldest first; historyIndex is the current one (-1: none).
    public final List<String> history = new ArrayList<>();
    public int historyIndex = -1;
    private String pendingUri;
    private GeckoRuntime runtime;
    private NavigationDelegate navigationDelegate;
    private ContentDelegate contentDelegate;
    private ProgressDelegate progressDelegate;
    private Autofill.Delegate autofillDelegate;
    private SelectionActionDelegate selectionActionDelegate;
    private final SessionTextInput textInput = new SessionTextInput(this);
    private final CompositorController compositorController = new CompositorController();
    private final PanZoomController panZoomController = new PanZoomController();
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController(this);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings;
    }

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
        String uri = pendingUri;
        pendingUri = null;
        if (uri != null) {
            startLoad(uri);
        }
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public void close() {
        runtime = null;
        webExtensionController.disconnect();
    }

    /** Stand-in only: a page has been loaded and not closed. */
    boolean isPageLoaded() {
        return runtime != null && historyIndex >= 0;
    }

    /** Stand-in only: the address of the current page, or null. */
    public String getCurrentUri() {
        return historyIndex >= 0 ? history.get(historyIndex) : null;
    }

    public void loadUri(String uri) {
        if (runtime == null) {
            pendingUri = uri;    // Loaded once the session is opened
            return;
        }
        startLoad(uri);
    }

    private void startLoad(String uri) {
        handler.post(() -> {
            NavigationDelegate delegate = navigationDelegate;
            GeckoResult<AllowOrDeny> decision = delegate == null ? null
                    : delegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
            if (decision == null) {
                commit(uri, true);
            } else {
                decision.accept(answer -> {
                    if (answer != AllowOrDeny.DENY) {
                        handler.post(() -> commit(uri, true));
                    }
                });
            }
        });
    }

    public void reload() {
        if (historyIndex >= 0) {
            String uri = history.get(historyIndex);
            handler.post(() -> commit(uri, false));
        }
    }

    public void stop() {
    }

    public void goBack() {
        if (historyIndex > 0) {
            historyIndex--;
            String uri = history.get(historyIndex);
            handler.post(() -> commit(uri, false));
        }
    }

    public void goForward() {
        if (historyIndex < history.size() - 1) {
            historyIndex++;
            String uri = history.get(historyIndex);
            handler.post(() -> commit(uri, false));
        }
    }

    private void commit(String uri, boolean newEntry) {
        if (runtime == null) {
            return;
        }
        if (newEntry) {
            while (history.size() > historyIndex + 1) {
                history.remove(history.size() - 1);
            }
            history.add(uri);
            historyIndex = history.size() - 1;
        }
        NavigationDelegate navigation = navigationDelegate;
        if (navigation != null) {
            navigation.onLocationChange(this, uri);
            navigation.onCanGoBack(this, historyIndex > 0);
            navigation.onCanGoForward(this, historyIndex < history.size() - 1);
        }
        if (progressDelegate != null) {
            progressDelegate.onPageStart(this, uri);
        }
        webExtensionController.connect();
        if (progressDelegate != null) {
            // Every load here succeeds: onPageStop always gets true and onLoadError is never
            // called, unlike in GeckoView.
            progressDelegate.onPageStop(this, true);
        }
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    /**
     * The content, autofill and selection-action delegates are only stored here and are never
     * called, unlike in GeckoView.
     */
    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public void setAutofillDelegate(Autofill.Delegate delegate) {
        autofillDelegate = delegate;
    }

    public void setSelectionActionDelegate(SelectionActionDelegate delegate) {
        selectionActionDelegate = delegate;
    }

    public SessionTextInput getTextInput() {
        return textInput;
    }

    public PanZoomController getPanZoomController() {
        return panZoomController;
    }

    public CompositorController getCompositorController() {
        return compositorController;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    public GeckoDisplay acquireDisplay() {
        // A new display comes back on every call, while GeckoView throws IllegalStateException if
        // a display is already acquired and not released.
        return new GeckoDisplay(this);
    }

    /** Nothing is rendered, so a page point is the same screen point. */
    public void getPageToScreenMatrix(Matrix matrix) {
        matrix.reset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written here, so a parceled session carries none of its state, while GeckoView's
     * session writes its state into the parcel.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
