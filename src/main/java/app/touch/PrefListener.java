/*
 * Callback whose execute gets no value, only the notice itself.
 */
package app.touch;

/**
 * Told when the settings key it was added for (SettingsStore.addListener) is written.
 */
public interface PrefListener
{
	void execute();
}
