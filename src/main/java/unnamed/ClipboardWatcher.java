/*
 * Shares the system clipboard's text and reports its changes to listeners by polling. The first
 * registered listener starts a ClipboardPoller through Adb.execute, and removing the last listener
 * cancels it. Every 700 ms the poller compares the clipboard with its previous read. When non-null
 * text differs, it calls each listener on the poller's thread.
 */
package unnamed;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ClipboardWatcher {
	// Added and removed on other threads while the poller goes through it.
	private static List<ClipboardListener> listeners = new CopyOnWriteArrayList<ClipboardListener>();
	private static ClipboardPoller poller = new ClipboardPoller();

	public static void setClipboardText(String text) {
		StringSelection s = new StringSelection(text);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(s, s);
	}

	/**
	 * Returns null when the clipboard holds no string flavor, cannot be read, or no display is
	 * available.
	 */
	public static String getClipboardText() {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			return (String) clipboard.getData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (HeadlessException ignored) {
			return null;
		}
	}

	public static void addListener(ClipboardListener l) {
		listeners.add(l);
		// The size is checked right after the add, so only the step from zero to one listener
		// starts polling; later listeners share the running poller.
		if (listeners.size() == 1)
			Adb.execute(poller);
	}

	public static void removeListener(ClipboardListener l) {
		listeners.remove(l);
		if (listeners.size() == 0) {
			poller.cancel();
		}
	}

	public interface ClipboardListener {
		public void onClipboardChanged(String text);
	}

	static final class ClipboardPoller extends InterruptibleTask {
		private String lastText;

		public final void doWork() {
			lastText = getClipboardText();
			while (!isCancelled()) {
				String text = getClipboardText();
				if (text != null && !text.equals(lastText)) {
					if (listeners != null) {
						for (ClipboardListener l : listeners)
							l.onClipboardChanged(text);
					}
				}

				// lastText also takes null reads, so a change from "a" to unreadable and back to
				// "a" reports "a" again.
				lastText = text;
				try {
					Thread.sleep(700);
				} catch (InterruptedException cancelled) {
					// Cancelled while waiting: a later add starts the poller again.
					return;
				}
			}
		}
	}
}
