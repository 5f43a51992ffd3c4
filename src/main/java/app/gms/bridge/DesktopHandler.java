/*
 * Plays one of two roles chosen by the constructor. One role is an installer that extracts a Linux
 * image stream with progress reporting; the other is a small HTTP server whose thread starts
 * during construction. stop either closes the server socket or runs handle on the scene
 * dispatcher. parseRequest splits a raw request into method, path and version. handleRequest
 * answers GET through handle cast to RequestHandler, returning a 404 or 200 response.
 */
package app.gms.bridge;

import androidx.fragment.app.MultiRoleHolder;
import androidx.lifecycle.MultiRoleProvider;
import app.billing.EglBaseImpl;
import app.bridge.ErrorDialog;
import app.deploy.ProgressUpdater;
import app.download.ImageExtractor;
import app.download.VrScene;
import app.touch.AppLog;
import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import server.Header;
import server.RequestHandler;
import ui.support.MultiRoleDelegate;

/**
 * Kind picks the role and what handle, target and active hold. Kind 2 keeps its constructor
 * arguments for the Linux image install, kind 3 starts the local HTTP server thread.
 */
public final class DesktopHandler
{
    // what handle, target and active hold depends on kind
    public final int kind;
    public Object handle;
    public Object target;
    public boolean active;

    /**
     * The deployer, scene and mirror flag go into target, handle and active; installLinuxImage
     * reads them back from those fields.
     */
    public DesktopHandler(DeployLinuxImage deployer, VrScene scene, boolean mirror)
    {
        this.kind = 2;
        this.target = deployer;
        this.handle = scene;
        this.active = mirror;
    }

    /**
     * handle and active are set before the thread starts, so the server task sees both already
     * initialised.
     */
    public DesktopHandler(ThreadGroup threadGroup)
    {
        this.kind = 3;
        this.handle = new MultiRoleDelegate(this);
        this.active = true;

        new Thread(threadGroup, new androidx.lifecycle.MultiRoleTask(this, 13), "httpServerThread").start();
    }

    public final void stop() {

        // Kind 3 closes the ServerSocket held in target; every other kind runs handle on the scene
        // dispatcher. Both branches clear active first.
        switch(this.kind) {
            case 3:
                this.active = false;
                try {

                    ((ServerSocket)this.target).close();
                }
                catch (Exception e) {

                    // A failure to close is only printed; stop still returns normally.
                    e.printStackTrace();
                }
                break;
            default:
                this.active = false;
                VrScene.dispatcher.runNow((Runnable) this.handle);
                break;
        }
    }

    public final boolean installLinuxImage(InputStream stream)
    {
        var deployer = (DeployLinuxImage)this.target;
        var scene = (VrScene)this.handle;
        var mirror = this.active;

        String[] mirrors = DeployLinuxImage.MIRROR_URLS;

        long startTime = System.nanoTime();

        int downloadSuccess;
        try{
            String basePath = deployer.host.activity.getFilesDir().getAbsolutePath();
            // The prefix length is the files-directory path length plus the mirror data length
            // plus one; for example, a 20-character path and 10-character mirror data give 31.
            int prefixLength = basePath.length() + deployer.mirrorData.length() + 1;
            // The new extractor is stored on the deployer before extract runs; a return value of 2
            // marks failure, as the check below shows.
            downloadSuccess = (deployer.downloader = new ImageExtractor()).extract(stream,basePath,
                                new ProgressUpdater(deployer, mirror, scene, stream, prefixLength));

        } catch (Exception e) {
            e.printStackTrace();
            String exceptionMessage = e.getMessage();
            // A message starting with "Wrong signature" returns false at once, with no dialog and
            // no timing log; any other exception counts as a result of 2.
            if (exceptionMessage != null && exceptionMessage.startsWith("Wrong signature"))
            {
             return false;
            }
            downloadSuccess = 2;
        } finally {
            // The mirror-checked flag is reset on success, on exception and on the early false
            // return alike.
            DeployLinuxImage.mirrorsChecked = false;
        }

        // A result of 2 shows a one-button failure dialog through the deployer's prompt; other
        // results show nothing here.
        if(downloadSuccess == 2){
            String message = "Something went wrong. Sorry!";
            ErrorDialog dialog = deployer.prompt;
            dialog.title = "Installing Linux: failed!";
            dialog.message = message;
            dialog.setSize(460, 165);
            dialog.addButton("Ok");
            deployer.updatePrompt(dialog);
        }

        // Elapsed nanoseconds are truncated to whole seconds, then split; for example, 125.7
        // seconds gives 2 minutes, 5 seconds.
        int seconds = (int)((System.nanoTime() - startTime)/1000000000L);
        int minutes = seconds / 60;
        seconds = seconds % 60;
        String timeString = "Took: " + minutes + " minutes, " + seconds +" seconds.";

        AppLog.error("sdf", timeString);

        // true is returned both on success and after the failure dialog; only the signature error
        // returns false.
        return true;
    }

    public final MultiRoleProvider handleRequest(EglBaseImpl req) {
        // Only the exact string "GET" is served; any other method, including lowercase "get",
        // throws RuntimeException, and a null method throws NullPointerException from the switch.
        final String CASE_STRING = (String) req.method;
        String response;
                    switch (CASE_STRING) {
                        case "GET":
                            // A null lookup result gives a 404 page with the path HTML-escaped;
                            // otherwise the holder's l bytes become the 200 body. Headers end with
                            // a blank line built from bare newlines.
                            final MultiRoleHolder ci = ((RequestHandler)handle).respond((String) req.path);

                            if (ci == null) {
                                response = "<h1>404, resource: "+escapeHtml((String) req.path)+" not found!</h1>";
                                return new MultiRoleProvider
                                        (this, "HTTP/1.1 404 Not Found\nServer: Sample Host\n\n", response.getBytes());
                            } else {
                                return new MultiRoleProvider
                                        (this, "HTTP/1.1 200 OK\nServer: Sample Host\n\n", (byte[]) ci.l);
                            }

                        default:
                            throw new RuntimeException("Unsupported request method");

                    }

    }

    /**
     * null is returned as null. Five characters are replaced; for example, "<a&b>" becomes
     * "&lt;a&amp;b&gt;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int j = 0; j < text.length(); j++) {
            char c = text.charAt(j);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    public final EglBaseImpl parseRequest(String rawRequest) {
        // Rows are split on "\n" only, so any "\r" stays at the end of each row. The start line
        // needs three space-separated parts, or indexing throws ArrayIndexOutOfBoundsException.
        String[] rows = rawRequest.split("\n");
        String[] startLineArray = rows[0].split(" ");
        String method = startLineArray[0];
        String requestedFile = startLineArray[1];
        String httpVersion = startLineArray[2];
        List<Header> headerList = new ArrayList<>();
        int i = 1;
        int headerIndex;
        Header[] headers;
        // Header rows are read until the first blank row or the end of input, and each one adds an
        // empty Header. A row without a colon gives an index of -1, which makes substring throw.
        while ((i < rows.length && !rows[i].trim().isEmpty())) {
            headerIndex = rows[i].indexOf(':');
            // header name and value are split off but not kept
            rows[i].substring(0, headerIndex);
            rows[i].substring(headerIndex + 1);
            headerList.add(new Header());
            i++;
        }
        headers = headerList.toArray(new Header[0]);
        return new EglBaseImpl(this,method,requestedFile,httpVersion,headers);
    }


}
