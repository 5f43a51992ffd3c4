/*
 * Launches the file manager through the launcher page's message, finds its page in the newest
 * window of the launcher group, and drives it with the same text messages its page sends. The
 * page's answers are read back as the scripts the app ran on it. lastList picks the newest
 * updateFilesList call, and newestWindowUrl reads the URL loaded in one child of the newest
 * window, which is how prompts and viewers are checked after each message. The initialization
 * message comes first, before any path change.
 */
package com.garsanix.vr_desktop.Applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsanix.GeckoView.MyGeckoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.window.AndroidViewWindow;
import app.window.Component;
import app.window.FrameBufferedWindow;

/** The file manager opened from the launcher, driven through its page. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerApplicationTest extends AppsTestBase {

    /**
     * Scans the recorded scripts from the end so the latest listing wins; with no listing yet it
     * returns an empty string, so a contains check fails with that empty text as its message.
     */
    private String lastList(MyGeckoView page) {
        List<String> scripts = scripts(page);
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).startsWith("updateFilesList(`")) return scripts.get(i);
        }
        return "";
    }

    /**
     * Reads the window added last; callers look at child 0 for prompts and child 1 for opened
     * files.
     */
    private String newestWindowUrl(int view) {
        List<Component> group = launcherGroup();
        FrameBufferedWindow window = (FrameBufferedWindow) group.get(group.size() - 1);
        return ((AndroidViewWindow) window.getChildren().get(view)).view.getSession().currentUrl;
    }

    @Test
    public void listsChangesPathGoesUpAndOpensFilesByKind() throws Exception {
        File dir = new File(lm.activity.getFilesDir(), "run");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        // Created as doc, notes, data, yet the listing below expects data.bin, doc.pdf, notes.txt,
        // so the listing comes sorted by name.
        for (String name : new String[] {"doc.pdf", "notes.txt", "data.bin"}) new File(sub, name).createNewFile();

        send(lm.launcher.view.view, "Launch:com.garsanix.vr_desktop.Applications.FileManagerApplication");
        List<Component> group = launcherGroup();
        MyGeckoView page = ((AndroidViewWindow) ((FrameBufferedWindow) group.get(group.size() - 1)).getChildren().get(0)).view;
        send(page, "FileManager initialized");
        // The first listing names the run folder, so it starts above run.
        assertTrue(lastList(page), lastList(page).contains("\"run\""));

        send(page, "Change path: " + sub.getAbsolutePath());
        assertTrue(lastList(page), lastList(page).contains("\"files\":[\"data.bin\",\"doc.pdf\",\"notes.txt\"]"));
        send(page, "Go up");
        assertTrue(lastList(page), lastList(page).contains("\"folders\":[\"sub\"]"));

        // A folder that cannot be listed gets a prompt and the listing stays.
        String listing = lastList(page);
        send(page, "Change path: " + new File(dir, "missing").getAbsolutePath());
        assertEquals(PromptApplication.PAGE_URL, newestWindowUrl(0));
        assertEquals(listing, lastList(page));

        send(page, "Open file: " + sub.getAbsolutePath() + "/doc.pdf");
        File viewer = new File(lm.activity.getCacheDir(), "apps/pdf");
        // A PDF opens in the viewer under the cache folder, and the file's URL reaches it through
        // the garsanixMod.js file written there, not through the window's URL.
        assertEquals("file://" + viewer.getPath() + "/index.html", newestWindowUrl(1));
        assertEquals("window.garsanixPdfUrl = 'file://" + sub.getAbsolutePath() + "/doc.pdf';",
                new String(Files.readAllBytes(new File(viewer, "web/garsanixMod.js").toPath()), StandardCharsets.UTF_8));

        send(page, "Open file: " + sub.getAbsolutePath() + "/notes.txt");
        // A text file opens directly at its own file URL.
        assertEquals("file://" + sub.getAbsolutePath() + "/notes.txt", newestWindowUrl(1));

        send(page, "Open file: " + sub.getAbsolutePath() + "/data.bin");
        // A kind with no viewer gets a prompt instead of a window.
        assertEquals(PromptApplication.PAGE_URL, newestWindowUrl(0));
    }
}
