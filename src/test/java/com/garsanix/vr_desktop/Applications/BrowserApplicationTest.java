/*
 * Opens the browser through the launcher page's Launch message and takes the newest window in the
 * launcher's group as its window. That window's first child holds the controls page and its second
 * child the content session. The test drives the controls page with send(), reads the content
 * session's URI, and calls the content session's navigation delegate directly for load requests,
 * load errors and new sessions, polling the GeckoResult each returns. Each typed load is followed
 * by ten more frames so the navigation and the scripts sent back to the controls page are done
 * before checking.
 */
package com.garsanix.vr_desktop.Applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garsanix.GeckoView.MyGeckoView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate.LoadRequest;
import org.mozilla.geckoview.WebRequestError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.window.AndroidViewWindow;
import app.window.Component;
import app.window.DesktopSurface;
import app.window.FrameBufferedWindow;
import server.AssetRequestHandler;

/** The browser opened from the launcher, driven through its controls page. */
@RunWith(RobolectricTestRunner.class)
public class BrowserApplicationTest extends AppsTestBase {
    private MyGeckoView controls;
    private GeckoSession content;

    @Before
    public void openBrowser() {
        // The launcher asks for the browser by its class name, and the window it opens is added
        // last to the launcher's group.
        send(lm.launcher.view.view, "Launch:com.garsanix.vr_desktop.Applications.BrowserApplication");
        List<Component> group = launcherGroup();
        FrameBufferedWindow window = (FrameBufferedWindow) group.get(group.size() - 1);
        // Child 0 is the controls surface and child 1 the content window; the casts throw if the
        // order differs.
        controls = ((DesktopSurface) window.getChildren().get(0)).view;
        content = ((AndroidViewWindow) window.getChildren().get(1)).view.getSession();
        // The controls page reports its first frame before any URL is sent, as a page would.
        send(controls, "Start drawing frame");
    }

    private void load(String text) {
        send(controls, "Load URL: " + text);
        // Ten frames beyond send()'s own, for the load to reach the content session.
        idle(10);
    }

    @Test
    public void addressesSearchesHistoryBlockedHostsMailErrorsAndPopUps() {
        // Opening the browser sends the controls page its extra UI, styles first, as an innerHTML
        // script.
        assertTrue(scripts(controls).stream().anyMatch(s -> s.startsWith("document.getElementById('extraUiContainer').innerHTML = `<style>")));

        load("example.com");
        assertEquals("http://example.com", content.getCurrentUri());
        assertTrue(scripts(controls).contains("document.getElementById('urlText').value = `http://example.com`"));
        // Text with a space is taken as a search: the words are joined with + in the query, so
        // "cat videos" becomes q=cat+videos.
        load("cat videos");
        assertEquals("https://google.com/search?q=cat+videos", content.getCurrentUri());

        // Back and forward step between the two loads above.
        send(controls, "Go backward");
        assertEquals("http://example.com", content.getCurrentUri());
        send(controls, "Go forward");
        assertEquals("https://google.com/search?q=cat+videos", content.getCurrentUri());

        // The blocked page is served from the app's assets; a blocked address sends the content
        // session to it.
        String blocked = AssetRequestHandler.toAssetUrl("PornBlocking/PornSiteBlocked.html");
        // Ad servers (AdServers.txt) are refused as a link and as a frame of a page too.
        GeckoSession.NavigationDelegate navigation = content.getNavigationDelegate();
        // The results are complete at once, so poll() returns the decision: a listed host is
        // denied as a frame, an ordinary host allowed.
        assertEquals(AllowOrDeny.DENY, navigation.onSubframeLoadRequest(content, new LoadRequest("https://pagead2.googlesyndication.com/ad")).poll());
        assertEquals(AllowOrDeny.ALLOW, navigation.onSubframeLoadRequest(content, new LoadRequest("https://example.com/frame")).poll());
        // A denied top-level link also loads the blocked page, seen after ten frames.
        assertEquals(AllowOrDeny.DENY, navigation.onLoadRequest(content, new LoadRequest("https://doubleclick.net/click")).poll());
        idle(10);
        assertEquals(blocked, content.getCurrentUri());
        // Typed hosts are blocked the same way, whether from the ad list or an adult host.
        load("ads.example.com");
        assertEquals(blocked, content.getCurrentUri());
        load("www.adult-example.com/video");
        assertEquals(blocked, content.getCurrentUri());
        // The address bar shows no address for the blocked page.
        String urlText = null;
        // The last urlText script is the one in effect, and for the blocked page it sets an empty
        // value.
        for (String script : scripts(controls)) {
            if (script.startsWith("document.getElementById('urlText')")) urlText = script;
        }
        assertEquals("document.getElementById('urlText').value = ``", urlText);

        // A mail link in the page and a typed mail address go to the system.
        navigation.onLoadRequest(content, new LoadRequest("mailto:someone@example.com"));
        // A mailto link starts a VIEW activity with the address as its data and is not loaded in
        // the content session.
        Intent mail = Shadows.shadowOf(lm.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:someone@example.com", mail.getDataString());
        // A typed mail address also goes to the system, and the content stays on the blocked page.
        load("mailto:someone@example.org");
        assertEquals("mailto:someone@example.org", Shadows.shadowOf(lm.activity).getNextStartedActivity().getDataString());
        assertEquals(blocked, content.getCurrentUri());

        // The load error yields a data: HTML page that names the error's category and code.
        GeckoResult<String> error = content.getNavigationDelegate().onLoadError(content, "http://nowhere.example", new WebRequestError(37, 3));
        String page = error.poll();
        assertTrue(page.startsWith("data:text/html,"));
        assertTrue(page.contains("ERROR_CATEGORY_NETWORK<br>ERROR_UNKNOWN_HOST"));

        int windows = launcherGroup().size();
        // A pop-up gets a session and its own window in the launcher's group, so the count rises
        // by one.
        GeckoResult<GeckoSession> popUp = content.getNavigationDelegate().onNewSession(content, "http://example.com/popup");
        assertNotNull(popUp.poll());
        assertEquals(windows + 1, launcherGroup().size());
    }
}
