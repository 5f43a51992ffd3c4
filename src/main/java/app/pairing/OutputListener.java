/*
 * Receives lines of command output and a signal when the command ends.
 */
package app.pairing;

public interface OutputListener {
    /**
     * Ignoring output is the default, so an implementer only has to provide onFinished.
     */
    default void onOutput(String str) {
    }

    void onFinished();
}
