package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Thin wrapper over one named SharedPreferences file. Getters return the given default when a key
 * is absent, and each put commits its own edit synchronously.
 */
public final class SharedPrefs {
	private SharedPreferences prefs = null;

	public SharedPrefs(Context context, String name, int mode) {
		this.prefs = context.getSharedPreferences(name, mode);
		Log.d("SharedPrefs", "SharedPrefs init:" + name);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return this.prefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return this.prefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return this.prefs.getLong(key, defValue);
	}

	public String getString(String key, String defValue) {
		return this.prefs.getString(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// commit writes before returning, but its success flag is discarded, so callers cannot
		// tell whether a write failed.
		this.prefs.edit().putBoolean(key, value).commit();
	}

	public void putInt(String key, int value) {
		this.prefs.edit().putInt(key, value).commit();
	}

	public void putLong(String key, long value) {
		this.prefs.edit().putLong(key, value).commit();
	}

	public void putString(String key, String value) {
		this.prefs.edit().putString(key, value).commit();
	}
}
