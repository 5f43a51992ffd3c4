/*
 * Runs the Linux image install end to end under Robolectric, against an in-process HttpServer on
 * loopback that serves the mirror list, the image and empty report replies. Tests steer the mirror
 * through volatile fields (cutAt, hold, mirrorList, etag) and drive the install prompt with
 * awaitPrompt and press. serve records each request, so tests can check resumes by their Range
 * header. buildImage makes a two-member gzip image with a checkpoint entry. Setup clears the
 * static install state and preferences, so each test starts with no image deployed.
 */
package app.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.garsanix.vr_desktop.Applications.AppsTestBase;
import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;
import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.download.ImageExtractor;
import app.download.ReconnectingInputStream;
import app.touch.SettingsStore;

/**
 * The Linux image install, from the launcher's Linux entry, against a mirror on loopback that
 * serves a mirror list and an image in the format ImageExtractor reads.
 */
@RunWith(RobolectricTestRunner.class)
public class LinuxImageInstallTest extends AppsTestBase {
    /**
     * The image's name, its top folder under the files dir, and the name the mirror list gives it.
     */
    static final String IMAGE = "DebianBookworm";
    /**
     * Filled with seeded random bytes in startMirror. Random data barely compresses, so the second
     * gzip member takes up most of the download.
     */
    static final byte[] BIG = new byte[200_000];

    HttpServer server;
    String[] abis;
    /**
     * Rebuilt for each test, and tests may change its bytes before the install starts.
     */
    byte[] image;
    // Requests seen by the mirror: path and Range header.
    final List<String> requests = new CopyOnWriteArrayList<>();
    // The first GET of the image stops after this many bytes (-1: serve it whole)...
    volatile int cutAt = -1;
    // ...and, with hold, waits there for the test instead of dropping the connection.
    volatile CountDownLatch hold;
    /**
     * Read on each request, so a test can swap it between two installs.
     */
    volatile String mirrorList;
    // The image's validator; a Range whose If-Range differs gets the whole image (200).
    volatile String etag = "\"image1\"";

    @Before
    public void startMirror() throws IOException {
        // Seed 1 gives every run the same BIG, so the image size and the cut points repeat.
        new Random(1).nextBytes(BIG);
        // The preferences outlive a test's application (SettingsStore keeps them in a static).
        SettingsStore.prefs.edit().remove("Linux image deployed").remove("Linux deployment checkpoint").commit();
        // The install's singleton and flags are statics that outlive a test, so they are cleared
        // here.
        DeployLinuxImage.instance = null;
        DeployLinuxImage.ready = DeployLinuxImage.started = DeployLinuxImage.mirrorsChecked = false;
        LinuxApplication.instance = null;
        LinuxApplication.retryAfterNanos = 0;
        abis = Build.SUPPORTED_ABIS;
        // The ABI list is pinned to 64-bit ARM and restored in stopMirror.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
        image = buildImage();
        // Port 0 lets the system pick a free port, which is read back for the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The image's length and URL are written into the list, so the size the prompt shows
        // matches the served image.
        mirrorList = "# mirror list\nGarsaNixDesktop\n" + image.length + "\n" + IMAGE + "\n" + base + "/image\n";
        server.createContext("/", this::serve);
        server.start();
        // serve answers the mirror list at /v1.9.4/mirrors64.txt, below this base.
        SettingsStore.putString("Linux mirror base", base + "/v");
        connectNetwork();
    }

    /** The device is online (Robolectric's default network is not connected). */
    private void connectNetwork() {
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) controller.get().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopMirror() {
        // Releases any serve call still waiting on hold before the server stops.
        if (hold != null) hold.countDown();
        server.stop(0);
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Recorded as "path range", for example "/image bytes=1000-", or "/image null" when there
        // is no Range.
        requests.add(path + " " + range);
        if (path.equals("/v1.9.4/mirrors64.txt")) {
            reply(exchange, 200, mirrorList.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/image")) {
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            // Range is read as "bytes=N-": substring(6) skips "bytes=" and the trailing "-" is
            // dropped, so "bytes=1000-" gives 1000. A Range without If-Range resumes. A mismatched
            // If-Range, or no Range at all, starts at 0.
            int from = range == null || (ifRange != null && !ifRange.equals(etag)) ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            if (from > 0) exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (image.length - 1) + "/" + image.length);
            exchange.getResponseHeaders().add("ETag", etag);
            // The length announced is what remains from the offset. For example, from = 1000 on a
            // 5000-byte image gives status 206 with 4000 bytes.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, image.length - from);
            OutputStream out = exchange.getResponseBody();
            int cut = cutAt;
            if (from == 0 && cut > 0) {
                // Only the first full GET is cut. cutAt goes back to -1, so every later request is
                // served whole.
                cutAt = -1;
                // Fewer bytes than announced are written, so closing the exchange ends the
                // response early and the client sees a broken download.
                out.write(image, 0, cut);
                out.flush();
                if (hold != null) {
                    try {
                        // Blocks this server thread until the test counts down, which keeps the
                        // download stalled mid-stream.
                        hold.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                exchange.close();
                return;
            }
            out.write(image, from, image.length - from);
            out.close();
        } else {
            // The reports of download start, resume and completion.
            reply(exchange, 200, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // Length -1 tells HttpServer there is no body, which is the path an empty report reply
        // takes.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    // ---- the image: signature, version, uncompressed size, then gzip members of entries ----

    static void putInt(ByteArrayOutputStream out, int v) {
        // Little-endian, low byte first: 0x12345678 is written as 78 56 34 12.
        for (int i = 0; i < 32; i += 8) out.write(v >> i);
    }

    static void putLong(ByteArrayOutputStream out, long v) {
        for (int i = 0; i < 64; i += 8) out.write((int) (v >> i));
    }

    /**
     * An entry header: the flags, then the UTF-8 name preceded by its byte length.
     */
    static void name(ByteArrayOutputStream out, int flags, String name) {
        putInt(out, flags);
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        putInt(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    static void file(ByteArrayOutputStream out, String name, byte[] data) {
        // A file entry: flags 0644 (an octal mode), an 8-byte zero, the data length and the data.
        name(out, 0644, name);
        putLong(out, 0);
        putInt(out, data.length);
        out.write(data, 0, data.length);
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    /** Folders, a symlink and a small file; then a checkpoint entry opening a second member with a big file. */
    static byte[] buildImage() throws IOException {
        byte[] signature = "OrbitSuite".getBytes(StandardCharsets.UTF_8);
        byte[] version = "1.9.4".getBytes(StandardCharsets.UTF_8);
        // Signature, 4-byte version length, version and 8-byte size. With a 10-byte signature and
        // the 5-byte version, that is 27 bytes.
        int headerLength = signature.length + 4 + version.length + 8;

        ByteArrayOutputStream first = new ByteArrayOutputStream();
        // 0x400 together with mode 0755 marks a folder, and each parent comes before its children.
        name(first, 0x400 | 0755, IMAGE);
        name(first, 0x400 | 0755, IMAGE + "/etc");
        name(first, 0x400 | 0755, IMAGE + "/GarsaNix");
        file(first, IMAGE + "/etc/hosts", "127.0.0.1 localhost\n".getBytes(StandardCharsets.UTF_8));
        // 0x200 marks the symlink entry, which is followed by its target's length and bytes.
        name(first, 0x200, IMAGE + "/bin");
        byte[] target = "usr/bin".getBytes(StandardCharsets.UTF_8);
        putInt(first, target.length);
        first.write(target, 0, target.length);
        byte[] firstMember = gzip(first.toByteArray());

        // The header length plus the first member's uncompressed content, which is where the
        // second member's content starts in the uncompressed stream.
        long checkpointAt = headerLength + first.size();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        // 0x1000 marks the checkpoint entry, and two 8-byte offsets follow it.
        putInt(second, 0x1000);
        putLong(second, checkpointAt + 12);
        // headerLength + firstMember.length is where the second gzip member starts in the
        // downloaded file.
        putLong(second, headerLength + firstMember.length);
        file(second, IMAGE + "/GarsaNix/big", BIG);
        byte[] secondMember = gzip(second.toByteArray());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(signature, 0, signature.length);
        putInt(out, version.length);
        out.write(version, 0, version.length);
        // Equals headerLength + first.size() + second.size(), so the header is counted too.
        putLong(out, checkpointAt + second.size());
        out.write(firstMember, 0, firstMember.length);
        out.write(secondMember, 0, secondMember.length);
        return out.toByteArray();
    }

    // ---- the program's side ----

    /** Waits (running the main looper) until the install prompt shows a title starting so. */
    private void awaitPrompt(String title) throws InterruptedException {
        // Up to 3000 rounds of 5 ms, about 15 s plus looper time, before failing with the last
        // title seen.
        for (int i = 0; i < 3000; i++) {
            DeployLinuxImage deploy = DeployLinuxImage.instance;
            // A prefix match, so any text after the expected start does not matter.
            if (deploy != null && deploy.dialog != null && deploy.dialog.title.startsWith(title)) return;
            idle();
            Thread.sleep(5);
        }
        DeployLinuxImage deploy = DeployLinuxImage.instance;
        throw new AssertionError("no prompt " + title + ", last: " + (deploy == null || deploy.dialog == null ? null : deploy.dialog.title));
    }

    /** The user opens Linux from the launcher, which calls getInstance until it gets a window. */
    private void openLinux() {
        // As LauncherApplication.launch reaches the class by name: no window until the image is in.
        assertNull(LinuxApplication.getInstance(lm.scene));
    }

    /** The user presses a button of the install prompt: its page sends the label. */
    private void press(String label) {
        // Pages send a button's label after "Prompt: ". This sends that message straight to the
        // prompt's view.
        send(DeployLinuxImage.instance.view.view, "Prompt: " + label);
    }

    /** The prompt's answer has run: the install is over until Linux is opened again. */
    private void awaitClosed() throws InterruptedException {
        // Gives the prompt's answer about 5 s to clear the singleton.
        for (int i = 0; i < 1000 && DeployLinuxImage.instance != null; i++) {
            idle();
            Thread.sleep(5);
        }
        assertNull(DeployLinuxImage.instance);
    }

    private File imageDir() {
        return new File(controller.get().getFilesDir(), IMAGE);
    }

    @Test
    public void continueDownloadsAndExtractsTheImageResumingACutConnection() throws Exception {
        // Half the image arrives, then the connection drops, so the install has to resume with a
        // Range.
        cutAt = image.length / 2;
        openLinux();
        awaitPrompt("Installing Linux: WARNING");
        // The prompt shows the size from the mirror list, formatted and in bold.
        assertTrue(DeployLinuxImage.instance.dialog.message.contains("<strong>" + app.cache.AppSupport.formatBytes(image.length) + "</strong>"));
        press("Continue");
        awaitPrompt("Installing Linux: installation complete!");

        assertEquals("127.0.0.1 localhost\n", new String(Files.readAllBytes(new File(imageDir(), "etc/hosts").toPath()), StandardCharsets.UTF_8));
        assertEquals("usr/bin", Files.readSymbolicLink(new File(imageDir(), "bin").toPath()).toString());
        assertTrue(java.util.Arrays.equals(BIG, Files.readAllBytes(new File(imageDir(), "GarsaNix/big").toPath())));
        assertTrue(SettingsStore.getBoolean("Linux image deployed", false));
        // The cut connection was taken up again where it broke.
        assertTrue(requests.toString(), requests.contains("/image bytes=" + image.length / 2 + "-"));
    }

    @Test
    public void aStoppedDownloadResumesFromItsCheckpoint() throws Exception {
        // The mirror stalls in the middle of the big file, after the checkpoint entry.
        cutAt = image.length - BIG.length / 2;
        hold = new CountDownLatch(1);
        openLinux();
        awaitPrompt("Installing Linux: WARNING");
        press("Continue");
        awaitPrompt("Installing Linux: downloading");
        // Waits until the checkpoint preference exists, so Stop comes after a checkpoint was
        // saved.
        for (int i = 0; i < 3000 && SettingsStore.prefs.getString("Linux deployment checkpoint", null) == null; i++) {
            idle();
            Thread.sleep(5);
        }
        press("Stop");
        // Releases the stalled server thread after Stop, so the held connection ends.
        hold.countDown();
        awaitPrompt("Installing Linux: paused");
        press("Later");
        awaitClosed();
        assertFalse(SettingsStore.getBoolean("Linux image deployed", false));
        String checkpoint = SettingsStore.prefs.getString("Linux deployment checkpoint", null);
        assertTrue(checkpoint, checkpoint.contains("compressedStreamOffset:"));
        // Extracts the number after "compressedStreamOffset:" from the stored text, which has to
        // end that field with ";".
        long resumeAt = Long.parseLong(checkpoint.replaceAll(".*compressedStreamOffset:(\\d+);.*", "$1"));

        // Cleared so the next check sees only the second install's requests.
        requests.clear();
        openLinux();
        awaitPrompt("Installing Linux: WARNING");
        press("Continue");
        awaitPrompt("Installing Linux: installation complete!");
        // The second install asks for the image from the saved offset, not from 0.
        assertTrue(requests.toString(), requests.contains("/image bytes=" + resumeAt + "-"));
        assertTrue(java.util.Arrays.equals(BIG, Files.readAllBytes(new File(imageDir(), "GarsaNix/big").toPath())));
        assertTrue(SettingsStore.getBoolean("Linux image deployed", false));
    }

    @Test
    public void aBadImageOrADeadMirrorShowsItsErrorPrompt() throws Exception {
        // Overwriting the first byte breaks the image's signature.
        image[0] = 'X';
        openLinux();
        awaitPrompt("Installing Linux: WARNING");
        press("Continue");
        awaitPrompt("Installing Linux: servers not reachable");
        assertFalse(SettingsStore.getBoolean("Linux image deployed", false));

        press("OK");
        awaitClosed();
        // A list the install cannot read leads to the other error prompt when Linux is opened
        // next.
        mirrorList = "not a mirror list\n";
        openLinux();
        awaitPrompt("Installing Linux: no internet?");
    }

    @Test
    public void aFileThatCannotBeWrittenFailsTheInstall() throws Exception {
        // A folder left where the image has a file.
        assertTrue(new File(imageDir(), "etc/hosts").mkdirs());
        openLinux();
        awaitPrompt("Installing Linux: WARNING");
        press("Continue");
        awaitPrompt("Installing Linux: failed!");
        assertFalse(SettingsStore.getBoolean("Linux image deployed", false));
    }

    @Test
    public void anImageCutInItsHeaderFails() throws Exception {
        // The download ends after the signature and half the version's length.
        byte[] head = java.util.Arrays.copyOf(image, 12);
        // The 12 bytes are the 10-byte signature and 2 of the 4 version-length bytes. extract
        // returns 2 for them.
        assertEquals(2, new ImageExtractor().extract(new ByteArrayInputStream(head), imageDir().getPath(), new ProgressUpdater(null, false, null, null, 0)));
    }

    @Test
    public void aResumeAfterTheImageChangedFailsAndCloses() throws Exception {
        // A download 1000 bytes into the image reconnects after the mirror's image changed.
        ReconnectingInputStream stream = new ReconnectingInputStream(new String[0], image.length, null);
        stream.url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/image");
        // The stream acts as if 1000 bytes had already been read under the old ETag.
        stream.bytesRead = 1000;
        stream.etag = "\"image1\"";
        // From now on the mirror answers an If-Range of "image1" with status 200 from byte 0.
        etag = "\"image2\"";
        // Every attempt gets the new image from its start, which cannot follow the old bytes.
        assertFalse(stream.reconnect(2));
        stream.close();
    }
}
