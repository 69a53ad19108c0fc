/*
 * Maps global key combinations to actions through a native keyboard hook. bind stores a binding
 * and registers the listener on first use. The listener tracks the key codes currently held, and
 * on each key release it fires every binding whose key set exactly equals the held set. unbindAll
 * clears the bindings and detaches the listener, so a later bind attaches it again.
 */
package unnamed;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HotkeyManager {

	public static final class Hotkey {
		public Set<Integer> keyCodes;

		public Hotkey(Set<Integer> keys) {
			this.keyCodes = keys;
		}

		public Hotkey(Integer... keys) {
			this.keyCodes = new HashSet<Integer>(Arrays.asList(keys));
		}

		/**
		 * Parses a string representation of keys.
		 * 
		 * @see #toString()
		 */
		public static Hotkey parse(String string) {
			if (string == null) {
				return null;
			}
			// For example, "29,42,x,-3" yields {29, 42}: entries that fail to parse or are
			// negative are skipped, and a null or all-invalid string returns null.
			String[] keyCodeStrings = string.split(",");
			Set<Integer> keys = new HashSet<Integer>();
			for (int i = 0; i < keyCodeStrings.length; i++) {
				Integer keyCode = -1;
				try {
					keyCode = Integer.parseInt(keyCodeStrings[i]);
				} catch (Exception ignore) {
				}
				if (keyCode >= 0) {
					keys.add(Integer.parseInt(keyCodeStrings[i]));
				}
			}
			if (keys.size() > 0) {
				return new Hotkey(keys);
			}
			return null;
		}

		@Override
		public String toString() {
			String keysString = "";
			// The order follows HashSet iteration, not the order in which the keys were given.
			for (Integer id : keyCodes) {
				if (keysString.length() > 0) {
					keysString += ",";
				}
				keysString += id;
			}
			return keysString;
		}

		@Override
		public int hashCode() {
			return keyCodes.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof Hotkey)) {
				return false;
			}
			Hotkey hotkey = (Hotkey) obj;
			return hotkey.keyCodes.equals(keyCodes);
		}
	}

	private static HotkeyManager instance;

	public static HotkeyManager getInstance() {
		if (instance == null) {
			instance = new HotkeyManager();
		}
		return instance;
	}

	// Bound on the application thread, read on the native hook thread.
	Map<Hotkey, HotkeyAction> bindings = new ConcurrentHashMap<Hotkey, HotkeyAction>();

	private HotkeyManager() {
	}

	/** Set to true if registerHook has been called. */
	private boolean hooked = false;

	private NativeKeyListener keyListener = new NativeKeyListener() {

		private Set<Integer> pressedKeys = new HashSet<Integer>();

		public void nativeKeyPressed(NativeKeyEvent e) {
			pressedKeys.add(e.getKeyCode());
		}

		public void nativeKeyReleased(NativeKeyEvent e) {
			// Matching runs before the released key is removed, so holding 29 and 42 and releasing
			// 42 checks the set {29, 42}; any extra held key prevents a match.
			for (Hotkey hotkey : bindings.keySet()) {
				boolean pressed = pressedKeys != null
						&& pressedKeys.equals(hotkey.keyCodes);
				if (pressed) {
					bindings.get(hotkey).trigger();
				}
			}
			pressedKeys.remove(e.getKeyCode());
		}

		@Override
		public void nativeKeyTyped(NativeKeyEvent e) {
		}

	};

	private void registerHook() {
		InputHook.addKeyListener(keyListener);
		hooked = true;
	}

	private void unregisterHook() {
		InputHook.removeKeyListener(keyListener);
		hooked = false;
	}

	/**
	 * Binding an equal key set again replaces its action, since Hotkey equality and hash come only
	 * from the key set.
	 */
	public void bind(Hotkey keys, HotkeyAction action) {
		bindings.put(keys, action);
		if (!hooked) {
			registerHook();
		}
	}

	public void unbindAll() {
		bindings.clear();
		unregisterHook();
	}

	public interface HotkeyAction {
		void trigger();
	}

}
