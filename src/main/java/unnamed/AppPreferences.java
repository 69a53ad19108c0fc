/*
 * Keeps the application's settings in the Java Preferences user node for this package, behind one
 * lazily created shared instance that getInstance returns. Typed put methods write a value and
 * then tell every registered PrefChangeListener which key changed. Typed get methods return a
 * fixed default for keys that are missing. On the first call, getInstance writes the first-start
 * defaults and runs version migration before handing out the instance.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

public final class AppPreferences {

	/**
	 * Backed by the per-user node for this package, so values persist for the current OS user
	 * across runs.
	 */
	public Preferences prefs;
	private static AppPreferences instance;
	/**
	 * Listeners called by notifyListeners after every put, in the order they were added.
	 */
	private List<PrefChangeListener> listeners = new ArrayList<>();

	private AppPreferences() {
		prefs = Preferences.userNodeForPackage(this.getClass());
	}

	/**
	 * Called only from getInstance, when PREF_KEY_STARTED_BEFORE is not yet set; each put here
	 * also notifies listeners.
	 */
	private void setDefaults() {
		putInt("PREF_KEY_DEFAULT_ATTACH", Edges.Side.Right);
		putInt("PREF_KEY_DEFAULT_ALIGN", Edges.Side.Bottom);
		putString("PREF_KEY_DATA_PATH", defaultDataPath());
		putInt("PREF_KEY_SWITCH_DELAY", 6);
		putString("PREF_KEY_SWITCH_SHORTCUT", DeviceMonitor.DEFAULT_SHORTCUT.toString());	
	}

	private static String defaultDataPath() {
		return new File(System.getProperty("user.home"), "DeskDock/").getPath();
	}

	/**
	 * The steps are cumulative by stored version: from 0 both blocks run, from 10 only the second
	 * block runs, and from 15 or above neither runs.
	 */
	private void migrate(int from) {
		if (from < 7) {
			putString("PREF_KEY_DATA_PATH", defaultDataPath());
			putInt("PREF_KEY_SWITCH_DELAY", 6);
		}
		if (from <  15) {
			putString("PREF_KEY_SYNERGY_SERVER_IP", "localhost");
			putString("PREF_KEY_SYNERGY_FINGERPRINT", "");
			putBoolean("PREF_KEY_SYNERGY_ENABLED", false);
		}
	}

	public final static AppPreferences getInstance() {			
		if (instance == null) {
			instance = new AppPreferences();
			// First start writes defaults; the migration branch runs whenever the stored version is
			// lower (a missing version reads as 0), so on the first start too, which stores the
			// version and keeps later starts from resetting the user's settings.
			if (!instance.getBoolean("PREF_KEY_STARTED_BEFORE")) {
				instance.putBoolean("PREF_KEY_STARTED_BEFORE", true);
				instance.setDefaults();
			}
			// Whenever the stored version is below the current code, the two Synergy flags below
			// are rewritten on every such upgrade, not only on the first start.
			if (instance.getInt("PREF_LAST_VERSION") < AppInfo.getVersionCode()) {
				instance.migrate(instance.getInt("PREF_LAST_VERSION"));
				instance.putInt("PREF_LAST_VERSION", AppInfo.getVersionCode());
				instance.putBoolean("PREF_KEY_SYNERGY_ENCRYPTED", true);
				instance.putBoolean("PREF_KEY_SYNERGY_REVERSE_SCROLLING", false);
			}
		}
		return instance;
	}

	public interface PrefChangeListener {
		void onPreferenceChanged(String key);
	}

	public final void addChangeListener(PrefChangeListener listener) {
		// A listener is notified once, however often it is added.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public final void removeChangeListener(PrefChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Iterates a copy, so a listener may add or remove listeners inside its callback without
	 * breaking the loop; null entries are skipped.
	 */
	private void notifyListeners(String key) {
		for (PrefChangeListener listener : new ArrayList<>(listeners)) {
			if (listener != null) {listener.onPreferenceChanged(key);};
		}
	}

	public final void putString(String key, String value) {
		prefs.put(key, value); 
		notifyListeners(key); 
	}

	public final String getString(String key) {
		return prefs.get(key, "");
	} 

	public final void putInt(String key, int value) {
		prefs.putInt(key, value);
		notifyListeners(key);
	}

	/**
	 * Preferences.getInt also returns the default 0 when the stored text cannot be parsed as an
	 * int.
	 */
	public final int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public final void putBoolean(String key, boolean value) {
		prefs.putBoolean(key, value);
		notifyListeners(key);
	}

	public final boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public final void putByteArray(String key, byte[] value) {
		prefs.putByteArray(key, value);
		notifyListeners(key);
	}

	/**
	 * A missing key, or a value that Preferences cannot decode as Base64, yields an empty array
	 * rather than null.
	 */
	public final byte[] getByteArray(String key) {
		return prefs.getByteArray(key, new byte[] {});
	}

}
