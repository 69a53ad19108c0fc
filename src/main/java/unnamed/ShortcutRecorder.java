package unnamed;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Records a key combination through the global input hook: the combination is every key pressed
 * until all keys are released again. Key codes are jnativehook's, as HotkeyManager compares them.
 */
public final class ShortcutRecorder {

	/** Null until keys have been loaded or recorded. */
	public Set<Integer> savedKeys;

	private JTextField field;
	private JButton button;
	private String buttonText;

	/** True from the button press until the keys are stored; EDT only. */
	private boolean active = false;
	/** True while key events count; read on the hook thread. */
	private volatile boolean recording = false;

	// Only touched on the hook thread while recording
	private Set<Integer> heldKeys = new HashSet<Integer>();
	private Set<Integer> recordedKeys = new HashSet<Integer>();

	private NativeKeyListener keyListener = new NativeKeyListener() {

		public void nativeKeyPressed(NativeKeyEvent e) {
			if (recording) {
				// heldKeys holds the keys down now and recordedKeys every key pressed since start.
				// A key pressed twice counts once.
				heldKeys.add(e.getKeyCode());
				recordedKeys.add(e.getKeyCode());
			}
		}

		public void nativeKeyReleased(NativeKeyEvent e) {
			if (!recording) {
				return;
			}
			heldKeys.remove(e.getKeyCode());
			// Releasing a key held from before recording started finishes nothing
			if (heldKeys.isEmpty() && !recordedKeys.isEmpty()) {
				// Cleared on the hook thread at once so later events are ignored. active stays
				// true until finish runs on the EDT, so start cannot begin again in between.
				recording = false;
				// Copied because the next start clears recordedKeys while the EDT may still hold
				// the set.
				final Set<Integer> keys = new HashSet<Integer>(recordedKeys);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finish(keys);
					}
				});
			}
		}

		public void nativeKeyTyped(NativeKeyEvent e) {
		}
	};

	public ShortcutRecorder(JTextField field, JButton button) {
		this.field = field;
		this.button = button;
		field.setEditable(false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				start();
			}
		});
	}

	/** Shows the saved keys in the field, joined with "+". */
	public void refreshText() {
		String text = "";
		if (savedKeys != null) {
			for (Integer code : savedKeys) {
				if (text.length() > 0) {
					text += "+";
				}
				// HashSet order is arbitrary, so the keys may be listed in any order.
				text += NativeKeyEvent.getKeyText(code);
			}
		}
		field.setText(text);
	}

	private void start() {
		// A second press while recording is ignored
		if (active) {
			return;
		}
		active = true;
		buttonText = button.getText();
		button.setText("Press keys...");
		heldKeys.clear();
		recordedKeys.clear();
		recording = true;
		// Added last, after the sets are cleared and recording is set. finish removes it again.
		InputHook.addKeyListener(keyListener);
	}

	private void finish(Set<Integer> keys) {
		InputHook.removeKeyListener(keyListener);
		active = false;
		savedKeys = keys;
		refreshText();
		button.setText(buttonText);
	}
}
