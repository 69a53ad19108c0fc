/*
 * Provides a borderless-capable, non-modal dialog bound to one InternalScreen that filters its own
 * mouse and window events before passing them on. It registers one internal mouse listener and one
 * internal window listener with AWT, and it overrides addMouseListener and addWindowListener so
 * that callers' listeners sit behind these filters instead of being registered directly. The
 * active flag gates mouse presses and releases. activate moves the real pointer to the dialog's
 * placement point and sets active on the event thread, and a window deactivation clears it.
 * Presses and releases within 500 ms of the last activate are dropped.
 */
package unnamed;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class CageDialog extends JDialog {
	

	/**
	 * Package-private gate for forwarding presses and releases. It is set by activate's queued
	 * task or by a release while inactive, and it is cleared on window deactivation.
	 */
	boolean active = false;
	private MouseListener mouseListener;
	/**
	 * Stays null until the first addWindowListener call, which is why each dispatch below checks
	 * for null.
	 */
	private List<WindowListener> windowListeners;
	private long lastShowTime = 0;
	private InternalScreen screen;

	public CageDialog(InternalScreen screen) {
		// Has no owner frame, an empty title and no modality, and is created on the screen's
		// GraphicsConfiguration so the dialog opens on that monitor.
		super((JFrame)null, "", false, screen.getConfiguration());
		this.screen = screen;
		// Uses super because this class's addMouseListener only stores a delegate.
		super.addMouseListener(new MouseListener() {
			
			@Override public final void mouseClicked(MouseEvent e) {}
			@Override public final void mousePressed(MouseEvent e) {
				// For example, after activate at t=1000 ms, a press at t=1300 is dropped and a
				// press at t=1600 is forwarded.
				if (System.currentTimeMillis() - lastShowTime < 500) {return;}
				if (active && mouseListener != null) {mouseListener.mousePressed(e);}
			}
			@Override public final void mouseReleased(MouseEvent e) {
				if (System.currentTimeMillis() - lastShowTime < 500) {return;}
				if (active && mouseListener != null) {mouseListener.mouseReleased(e);}
				// A release while inactive arms the dialog without forwarding that release.
				if (!active) {active = true;}	
			}
			@Override public final void mouseEntered(MouseEvent e) {
				// Entering with the left button up while inactive triggers activate; otherwise,
				// including while dragging, the event goes to the delegate.
				if (!active && (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK ) == 0) {
					activate();	
				} else {
					if (mouseListener != null) {mouseListener.mouseEntered(e);}
				}
			}
			@Override public final void mouseExited(MouseEvent e) {
				if (mouseListener != null) {mouseListener.mouseExited(e);}
			}
		});
		
		super.addWindowListener(new WindowListener() {
			
			@Override
			public final void windowOpened(WindowEvent context) {
				if (windowListeners != null && windowListeners.size() > 0) {
					// Dispatches over a copy, so a listener can remove itself during the callback.
					List<WindowListener> listeners = new ArrayList<>(windowListeners);
					for (WindowListener listener : listeners) {listener.windowOpened(context);}
				}
			}
			
			@Override
			public final void windowClosing(WindowEvent context) {
				if (windowListeners != null && windowListeners.size() > 0) {
					List<WindowListener> listeners = new ArrayList<>(windowListeners);
					for (WindowListener listener : listeners) {listener.windowClosing(context);}
				}
			}
			
			@Override
			public final void windowClosed(WindowEvent context) {
				if (windowListeners != null && windowListeners.size() > 0) {
					List<WindowListener> listeners = new ArrayList<>(windowListeners);
					for (WindowListener listener : listeners) {listener.windowClosed(context);}
				}
			}
			
			@Override
			public final void windowIconified(WindowEvent context) {
				if (windowListeners != null && windowListeners.size() > 0) {
					List<WindowListener> listeners = new ArrayList<>(windowListeners);
					for (WindowListener listener : listeners) {listener.windowIconified(context);}
				}		
			}
			
			@Override
			public final void windowDeiconified(WindowEvent context) {
				if (windowListeners != null && windowListeners.size() > 0) {
					List<WindowListener> listeners = new ArrayList<>(windowListeners);
					for (WindowListener listener : listeners) {listener.windowDeiconified(context);}
				}		
			}
			
			@Override
			public final void windowActivated(WindowEvent context) {
				if (windowListeners != null && windowListeners.size() > 0) {
					List<WindowListener> listeners = new ArrayList<>(windowListeners);
					for (WindowListener listener : listeners) {listener.windowActivated(context);}
				}
			}
			
			@Override
			public final void windowDeactivated(WindowEvent context) {
				// Cleared before forwarding, so window listeners already see the dialog as
				// inactive.
				active = false;
				if (windowListeners != null && windowListeners.size() > 0) {
					List<WindowListener> listeners = new ArrayList<>(windowListeners);
					for (WindowListener listener : listeners) {listener.windowDeactivated(context);}
				}
			}
		});
	}

	/**
	 * The pointer jump happens at once, but active becomes true only in a task queued on the event
	 * thread, so events already queued still see the earlier value.
	 */
	public final  void activate() {
		setAlwaysOnTop(true);
		lastShowTime = System.currentTimeMillis();
		
		ScreenService.getInstance().moveMouse(screen, getPlacementPoint());
		SwingUtilities.invokeLater(new Runnable() {
			@Override public final void run() {
				active = true;
			}
		});
	} 
	
	/**
	 * The preference defaults to false when unset, which selects screen coordinates.
	 */
	public final Point getPlacementPoint() {
		if (AppPreferences.getInstance().getBoolean("PREF_KEY_LOCAL_COORDINATES")) {
			return getLocalCenter();
		} else {
			return getScreenCenter();
		}
	}
	
	
	public final Point getScreenCenter() {
		// For example, bounds at (1920,0) with size 1281x1024 give 1920+640.5 = 2560.5, which
		// truncates to 2560, and 0+512 = 512.
		return new Point((int)(getBounds().x + getWidth()/2f), (int)(getBounds().y + getHeight()/2f));
	}
	
	public Point getLocalCenter() {
		return new Point((int)(getWidth()/2f), (int)(getHeight()/2f));
	}
	
	/**
	 * Replaces rather than adds: only the last listener passed is kept, and it receives only what
	 * the internal filter forwards.
	 */
	@Override
	public void addMouseListener(MouseListener listener) {
		mouseListener = listener;
	}
	
	@Override
	public void addWindowListener(WindowListener listener) {
		if (windowListeners == null) {
			windowListeners = new ArrayList<>();
		}
		windowListeners.add(listener);
	}
	
	@Override
	public synchronized void removeWindowListener(WindowListener listener) {
		if (windowListeners != null) {
			windowListeners.remove(listener);
		}
	}
}
