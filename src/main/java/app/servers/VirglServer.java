/*
 * Shared state with no logic: DEFAULT is the one instance, and VirglExitHandler fills in process
 * once the server starts.
 */
package app.servers;

/**
 * The virgl_test_server shared by the Linux sessions with hardware acceleration: refCount counts
 * the sessions using it, process is the running server.
 */
public final class VirglServer {
    public static final VirglServer DEFAULT = new VirglServer();

    public int refCount;
    public Process process;
}
