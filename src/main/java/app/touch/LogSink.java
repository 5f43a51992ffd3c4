/*
 * Callback for a command run; onStarted has an empty default, so implementers need only onOutput
 * and onResult.
 */
package app.touch;

/**
 * Gets what a command run by AppSupport.runCommand/runCommandAsync does: the started process,
 * each line of its output, then the command and whether it succeeded.
 */
public interface LogSink {
	default void onStarted(Process process) {
	}

	void onOutput(String line);

	void onResult(String command, boolean success);
}
