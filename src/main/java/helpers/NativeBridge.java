/*
 * WindowEvents implementation whose initialize does nothing.
 */
package helpers;

import app.bridge.WindowEvents;

/**
 * Window events of an application that needs none of them.
 */
public class NativeBridge implements WindowEvents {
	@Override
	public void initialize() {}
}
