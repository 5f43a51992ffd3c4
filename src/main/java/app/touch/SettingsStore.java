/*
 * Wraps one SharedPreferences file with static getters and setters plus per-key listener lists.
 * init must run first, as every accessor reads prefs; each put applies its value, then notifies
 * that key's listeners.
 */
package app.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.HashMap;
import java.util.List;

public abstract class SettingsStore
{
	public static SharedPreferences prefs;
	public static final androidx.lifecycle.MultiRoleRegistry listeners = new androidx.lifecycle.MultiRoleRegistry();

	public static boolean getBoolean(String key, boolean default_)
	{
		return prefs.getBoolean(key, default_);
	}

	public static float getFloat(String key, float default_)
	{
		return prefs.getFloat(key, default_);
	}

	public static int getInt(String key, int default_)
	{
		return prefs.getInt(key, default_);
	}

	public static void init(Context context)
	{
		// Repeat calls keep the first prefs instance.
		if (prefs == null)
		{
			/* Allow reading the preferences file from disk on the UI
			   thread. */
			StrictMode.ThreadPolicy thisThreadPolicy = StrictMode.allowThreadDiskReads();
			try
			{
				prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
			}
			finally
			{
				// Restores the policy in effect before the disk-read allowance, even if loading
				// throws.
				StrictMode.setThreadPolicy(thisThreadPolicy);
			}

		}
	}

	/**
	 * Creates the key's list on first use through ListFactory, then appends the listener.
	 */
	public static void addListener(String key, PrefListener listener)
	{
		((List) listeners.listenersByKey.computeIfAbsent(key, new ListFactory())).add(listener);
	}

	public static void putBoolean(String key, boolean value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		// apply updates the in-memory values at once and writes to disk in the background, so
		// notified listeners already read the new value.
		editor.apply();
		listeners.notifyListeners(key);
	}

	public static void putFloat(String key, float value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(key, value);
		editor.apply();
		listeners.notifyListeners(key);
	}

	/**
	 * Unlike the other setters, the value comes before the key.
	 */
	public static void putInt(int value, String key)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
		listeners.notifyListeners(key);
	}

	public static void putString(String key, String value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
		listeners.notifyListeners(key);
	}

	public static void removeListener(String key, PrefListener listener)
	{
		HashMap map = listeners.listenersByKey;
		List list = (List) map.get(key);
		if (list != null)
		{
			list.remove(listener);
			// Removes one occurrence and drops the key once its list is empty, so the map keeps no
			// empty lists.
			if (list.isEmpty()) map.remove(key);
		}
	}
}
