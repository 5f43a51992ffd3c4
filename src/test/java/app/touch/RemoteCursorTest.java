/*
 * Connects a loopback socket to the remote cursor server started on the base class's free port and
 * checks its line protocol. A "move dx dy" line shifts the cursor by its deltas, press and release
 * lines show and hide the cursor, "ping" is answered with "pong", and a line split across two
 * reads is joined. A client that stops sending is dropped with a toast. The server reads on its
 * own thread and its effects reach the main looper, so every check first sleeps and runs frames
 * through settle.
 */
package app.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.input.InputTestBase;

/**
 * A companion on this machine connects to the remote cursor's TCP port (from
 * Settings_Remote_Cursor_TCP_Port) and sends its lines.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCursorTest extends InputTestBase {

    /**
     * Polls the server's connected flag every 10 ms, up to 200 times (about 2 s), because the
     * server accepts on its own schedule after the socket connects.
     */
    private Socket connect() throws Exception {
        Socket client = new Socket(InetAddress.getLoopbackAddress(), tcpPort);
        for (int i = 0; i < 200 && !ic.cursorTcpServer.connected; i++) {
            Thread.sleep(10);
        }
        assertTrue(ic.cursorTcpServer.connected);
        return client;
    }

    /** Lets the lines arrive and runs what the server posted to the main thread. */
    private void settle() throws Exception {
        // Twenty rounds of a 20 ms sleep followed by one frame: the sleep lets the server thread
        // read, and the frame runs what it posted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void aLineThatComesInTwoPartsIsReadWhole() throws Exception {
        try (Socket client = connect()) {
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            float x0 = ic.pointerController.position.x;
            float y0 = ic.pointerController.position.y;
            // The second part comes after the server's read timeout.
            out.print("move 1");
            out.flush();
            // Waits 200 ms so the first part sits unfinished in the server across at least one
            // read timeout.
            Thread.sleep(200);
            out.println("5 4");
            settle();
            // "move 1" and "5 4" must join as "move 15 4": x rises by 15 and y falls by 4 because
            // y counts from the bottom. Had the parts been read as two lines, neither would give
            // these deltas.
            assertEquals(x0 + 15, ic.pointerController.position.x, 0.01f);
            assertEquals(y0 - 4, ic.pointerController.position.y, 0.01f);
        }
    }

    @Test
    public void companionLinesMoveAndClickTheCursorAndASilentOneTimesOut() throws Exception {
        try (Socket client = connect()) {
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            float x0 = ic.pointerController.position.x;
            float y0 = ic.pointerController.position.y;
            out.println("move 15 4");
            settle();
            assertEquals(x0 + 15, ic.pointerController.position.x, 0.01f);
            assertEquals(y0 - 4, ic.pointerController.position.y, 0.01f);
            out.println("press 1");
            settle();
            // A press shows the cursor; the release below hides it again.
            assertTrue(ic.pointerController.visible);
            out.println("release 1");
            out.println("ping");
            settle();
            assertFalse(ic.pointerController.visible);
            assertEquals(3, ic.inputMode);
            // The reply to ping arrives as its own line on the client's input stream.
            assertEquals("pong", in.readLine());

            // Then the companion goes silent.
            long end = System.currentTimeMillis() + BaseConnection.TIMEOUT_MS + 2000;
            while (System.currentTimeMillis() < end && ic.cursorTcpServer.connected) {
                Thread.sleep(50);
                idle();
            }
            idle(5);
            assertTrue(toasts.toString(), toasts.contains("Remote not responding"));
            // A read of -1 is end of stream: the server has closed its side of the socket.
            assertEquals(-1, client.getInputStream().read());
        }
    }
}
