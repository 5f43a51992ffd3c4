/*
 * Window lifecycle callbacks where only initialize is required and handleInput defaults to not
 * handled.
 */
package app.bridge;

import app.input.KeyEventHolder;

public interface WindowEvents {
	default void onStart() {}
	default void onStop() {}

	default boolean handleInput(KeyEventHolder event) { return false; }

	void initialize();
}
