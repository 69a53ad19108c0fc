/*
 * Provides a near-invisible, full-screen cage window on one internal screen. It captures local
 * mouse, keyboard, wheel, input-method and drag-and-drop input and reports it to a CageCallback as
 * a virtual cursor position plus events. Each mouse move is measured as an offset from the
 * window's center and offered to clampMove, and the pointer is then warped back to the center, so
 * the next move is measured from the center again. Buttons and moves reach the callback only after
 * a warm-up count of motion events. showCage makes the window visible and activates it, and
 * hideCage cancels pending timers, drops the callback and disposes the window.
 */
package unnamed;

import com.obvivik.deskdockserver.inputhooks.windowinputhook.MacOSCursorHider;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.CharacterIterator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.TransferHandler;

public final class MouseCageWindow extends CageDialog {
	
	/**
	 * One instance serves as the mouse, motion, key, wheel and window listener; it reads and
	 * writes the outer window's state through cage.
	 */
	final class CageInputListener extends InputAdapter {
		private MouseCageWindow cage;

		private CageInputListener() {
			cage = MouseCageWindow.this;
		}

		@Override
		public final void windowDeactivated(WindowEvent context) {
			if (cage.listener != null) {cage.listener.onDeactivate();}
		}
		
		@Override
		public final void mousePressed(MouseEvent e) {
			// clickTimers has buttonCount slots indexed by button number, so higher button numbers
			// are ignored.
			if (e.getButton() >= buttonCount) {return;}
			if (cage.cageActive && cage.listener != null) {
				// Button 1 is forwarded at once. Other buttons wait: if a button is held for 500
				// ms, the timer sends a press and a release with code button+1000. For example,
				// right button 3 held for 600 ms gives 1003 pressed, then 1003 released; released
				// after 200 ms it gives 3 pressed, then 3 released.
				if (e.getButton() == 1) {
					cage.listener.onButton(cage.cursorX, cage.cursorY, e.getButton(), true);
				} else {
					final int button = e.getButton();
					// A second press while a timer is pending for that button does not start
					// another timer.
					if (button < buttonCount && cage.clickTimers[button] == null) {
						cage.clickTimers[button] = new DelayedTask(500, new Runnable() {
                            @Override
							public final void run() {
								cage.listener.onButton(cage.cursorX, cage.cursorY, button + 1000, true);
								cage.listener.onButton(cage.cursorX, cage.cursorY, button + 1000, false);
								cage.clickTimers[button] = null;
							}
						});
						Adb.execute(cage.clickTimers[button]);
					}
				}
			}
		}
		
		@Override
		public final void mouseReleased(MouseEvent e) {
			if (e.getButton() >= buttonCount) {return;}
			if (cage.cageActive && cage.listener != null) {
				// A live timer means the press was short, so a normal click is sent. If the long
				// press already fired, the slot is null and buttons other than 1 send nothing on
				// release.
				if (cage.clickTimers[e.getButton()] != null) {
					cage.clickTimers[e.getButton()].cancel();
					cage.clickTimers[e.getButton()] = null;
					
					cage.listener.onButton(cage.cursorX, cage.cursorY, e.getButton(), true);
					cage.listener.onButton(cage.cursorX, cage.cursorY, e.getButton(), false);
				} else if (e.getButton() == 1) {
					cage.listener.onButton(cage.cursorX, cage.cursorY, e.getButton(), false);
				}
			}
		}
		
		@Override
		public final void mouseDragged(MouseEvent e) {
			moveCursor(e);
		}
		
		@Override
		public final void mouseMoved(MouseEvent e) {
			moveCursor(e);
		}
		
		private void moveCursor(MouseEvent e) {
			++moveCount;
			// The window origin plus the event position gives the screen position, and subtracting
			// the center gives the delta. For example, with a 1920x1080 window at (0,0), an event
			// at (965,537) gives dx=5 and dy=-3.
			int dx = (int) (cage.getBounds().getX() + e.getX() - cage.getScreenCenter().getX());
			int dy = (int) (cage.getBounds().getY() + e.getY() - cage.getScreenCenter().getY());
			if (dx != 0 || dy != 0) {
				if (cage.cageActive && cage.listener != null) {
					// A null result leaves the virtual cursor unchanged.
					Point accept =cage.listener.clampMove(cage.cursorX, cage.cursorY, dx, dy);
					if (accept != null) {
						cage.cursorX = accept.x;
						cage.cursorY = accept.y;
					}
				}

				if (cage.isVisible()) {
					try {
						ScreenService.getInstance().moveMouse(cage.screen, cage.getPlacementPoint());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			
			// Every motion event counts, even with zero delta. With switchDelay 6, the 7th event
			// arms the cage after its own delta was skipped, so the 8th is the first move that is
			// forwarded.
			if (!cage.cageActive && cage.moveCount > cage.switchDelay) {
				cage.cageActive = true;
			}
		}
		
		@Override
		public final void mouseWheelMoved(MouseWheelEvent e) {
			// Not gated by cageActive. The rotation is negated, so a wheel rotation of 1 is sent
			// as direction -1.
			if (cage.listener != null) {
				cage.listener.onWheel(cage.cursorX, cage.cursorY, -e.getWheelRotation());
			}
		}
		
		@Override
		public final void keyTyped(KeyEvent e) {
			// Printable characters without Ctrl, Meta or AltGr are sent here as a character plus
			// key-up, using the code and location saved by keyPressed. keyPressed and keyReleased
			// send nothing for them, and send only the other keys.
			if (cage.listener != null && ChunkList.isPrintable(e.getKeyChar()) && (e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK | InputEvent.ALT_GRAPH_MASK)) <= 0) {
				cage.listener.onKeyChar(cage.lastKeyCode, cage.lastKeyLocation, e.getKeyChar());
				cage.listener.onKeyUp(cage.lastKeyCode, cage.lastKeyLocation);
			}
		}

		@Override
		public final void keyPressed(KeyEvent e) {
			// Applies the code saved by hideCage to the next press or release that arrives with
			// code 0. The saved code is then discarded either way.
			if (pendingKeyCode > 0 && e.getKeyCode() == 0) {
				e.setKeyCode(pendingKeyCode);
			}
			pendingKeyCode = -1;
	
			// Records held keys, so hideCage can see which single key is still down.
			cage.pressedKeys.add(e.getKeyCode());
			cage.lastKeyCode = e.getKeyCode();
			cage.lastKeyLocation = e.getKeyLocation();
			
			if (cage.listener != null && (!ChunkList.isPrintable(e.getKeyChar()) || (e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK | InputEvent.ALT_GRAPH_MASK)) > 0)) {
				cage.listener.onKeyChar(e.getKeyCode(), e.getKeyLocation(), e.getKeyChar());
			}
		}
		
		@Override
		public final void keyReleased(KeyEvent e) {
			if (pendingKeyCode > 0 && e.getKeyCode() == 0) {
				e.setKeyCode(pendingKeyCode);
			}
			pendingKeyCode = -1;
	
			cage.pressedKeys.remove(e.getKeyCode());
			
			if (cage.listener != null && (!ChunkList.isPrintable(e.getKeyChar()) || (e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK | InputEvent.ALT_GRAPH_MASK)) > 0)) {
				cage.listener.onKeyUp(e.getKeyCode(), e.getKeyLocation());
			}
		}
	}

	private static final int buttonCount = MouseInfo.getNumberOfButtons();
	private MouseCageWindow.CageInputListener inputListener = new MouseCageWindow.CageInputListener();
	public MouseCageWindow.CageCallback listener;
	private int switchDelay = 6;
	/**
	 * Static, so a code saved while hiding one cage reaches key events in the next cage instance.
	 */
	private static int pendingKeyCode = -1;
	public InternalScreen screen;
	private MacOSCursorHider cursorHider;
	private InterruptibleTask[] clickTimers = new InterruptibleTask[buttonCount];
	/**
	 * Virtual cursor on the remote side; it changes only through clampMove's accepted point.
	 */
	public int cursorX;
	public int cursorY;
	private int lastKeyCode = 0;
	private int lastKeyLocation = 0;
	private boolean cageActive = false;
	private int moveCount = 0;
	private Set<Integer> pressedKeys = new HashSet<>();
	/**
	 * Set by the first canImport of a drag and cleared by importData. While it is set, showCage's
	 * delayed activate is skipped.
	 */
	boolean dropPending = false;
	private InputMethodListener inputMethodListener = new InputMethodListener() {
		@Override
		public final void inputMethodTextChanged(InputMethodEvent event) {
			// Copies exactly the committed count of characters. For example, if 2 of 3 composed
			// characters are committed, a two-character string is sent with isCommitted true.
			if (event.getCommittedCharacterCount() > 0) {
				StringBuilder b = new StringBuilder();
				int cc = event.getCommittedCharacterCount();
				for (char c = event.getText().first(); cc-- > 0; c= event.getText().next()) {
					b.append(c);
				}
				String t = b.toString();
				if (listener != null) {listener.onTextInput(t, true);}
			} else {
				StringBuilder b = new StringBuilder();
				// A cancelled composition comes without text and clears it.
				for (char c = event.getText() == null ? CharacterIterator.DONE : event.getText().first(); c != CharacterIterator.DONE; c= event.getText().next()) {
					b.append(c);
				}
				String t = b.toString();
				if (listener != null) {listener.onTextInput(t, false);}
			}
		}
		
		@Override
		public final void caretPositionChanged(InputMethodEvent event) {
			System.out.println(event);
		}
	};
	
	public MouseCageWindow(InternalScreen configuration) {
		super(configuration);
		if (OsUtil.isMac()) {cursorHider = new MacOSCursorHider();}
		// A missing preference reads as 0, which falls back to 6 motion events.
		switchDelay = AppPreferences.getInstance().getInt("PREF_KEY_SWITCH_DELAY");
		if (switchDelay == 0) {switchDelay = 6;}

		this.screen = configuration;
		// Covering the whole screen keeps the pointer inside the window between warps.
		setBounds(configuration.bounds);
		setResizable(false);
		setUndecorated(true);
		setFocusTraversalKeysEnabled(false);
		// A new ARGB image is fully transparent, so this cursor hides the pointer over every layer
		// of the window.
		BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		Cursor blank =Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(0, 0), "blank cursor");
		getContentPane().setCursor(blank);
		setCursor(blank);
		getRootPane().setCursor(blank);
		if (OsUtil.isMac()) {
			setOpacity(0.1f);
			setBackground(new Color(255, 255, 255, 0));
		} else if (OsUtil.isWindows()) {
			setOpacity(0.1f);
			setBackground(new Color(255, 255, 255, 10));
		} else {
			try	{
				// Determine what the GraphicsDevice can support.		
				if (ScreenInfoLogger.isTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
					setOpacity(0.0f);
				} else if (ScreenInfoLogger.isTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
					Log.info(this, "WARNING: System does not support opacity, but perpixel translucency");
					setBackground(new Color(255,255,255,10));
				} else  {
					Log.info(this, "WARNING: System does not support any translucency");
				}
			} catch (Exception e) {
				Log.info(this, "WARNING: Exception while trying to make window translucent: " + e);
			}
		}
		
		// addMouseListener and addWindowListener pass through CageDialog's overrides: mouse events
		// arrive only after its 500 ms and active filtering. Motion, key and wheel listeners
		// register directly with AWT.
		addMouseListener(inputListener);
		addMouseMotionListener(inputListener);
		addKeyListener(inputListener);
		addMouseWheelListener(inputListener);
		addWindowListener(inputListener);
		
		setTransferHandler(new TransferHandler() {
			@Override
			public final boolean canImport(TransferSupport support) {
				// On Linux, drops are refused. Only the first canImport call of a drag schedules
				// the two screen callbacks; later calls while a drop is pending just accept.
				if (OsUtil.isLinux()) {return false;}
				
				if (dropPending) {
					return true;
				} else {
					dropPending = true;
				}
				
				// release the screen, then grab it again shortly after
				ProfileStore.runAfterDelay(50, new Runnable() {
					@Override
					public final void run() {
						ScreenService.getInstance().releaseButton(screen);
					}
				});
				
				ProfileStore.runAfterDelay(100, new Runnable() {
					@Override
					public final void run() {
						ScreenService.getInstance().pressButton(screen);
					}
				});
				
				return true;
			};
			
			@Override
			public final boolean importData(TransferSupport support) {
				// A string flavor is preferred over a file list when both are offered. Outside
				// Linux this returns true even when neither flavor matches or reading fails.
				if (!OsUtil.isLinux()) {
					dropPending = false;
					try	{
						if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
							String s = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
							listener.onStringDropped(s);
						} else if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
							@SuppressWarnings("unchecked")
							List<File> files = (List<File>)support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
							listener.onFilesDropped(files);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				} else {return false;}
			};
		});
		
		// Lets IME composition reach inputMethodListener, and getInputMethodRequests places the
		// candidate window at the screen center.
		enableInputMethods(true);
		addInputMethodListener(inputMethodListener);
	}

	public final void hideCage() {
		// Only exactly one held key is carried over; with none or several keys held, nothing is
		// saved and the set is kept.
		if (pressedKeys.size() == 1) {
			pendingKeyCode = pressedKeys.iterator().next();
			pressedKeys.clear();
		}

		try {Thread.sleep(10);} catch (InterruptedException e) {}
		
		// Reverses the hiding done in showCage on macOS.
		if (OsUtil.isMac()) {cursorHider.setCursorHidden(false);}
		
		// Cleared before hiding so no events reach the callback after the cage is gone; pending
		// long-press timers are cancelled for the same reason.
		for (InterruptibleTask timer : clickTimers) {if (timer != null) {timer.cancel();}}
		listener = null; 
		
		setVisible(false);
		dispose();
		
	}

	/**
	 * The delayed activate warps the pointer to the center and arms the dialog, unless a drag
	 * started in the first 50 ms.
	 */
	public final void showCage() {
		if (OsUtil.isMac()) {cursorHider.setCursorHidden(true);}
		setVisible(true);
		setAlwaysOnTop(true);
		
		ProfileStore.runAfterDelay(50, new Runnable() {
			@Override public final void run() {
				if (!dropPending) {
					activate();
				}
			}
		});
	}

	@Override
	public final String toString() {
		return "MouseCageWindow";
	}
	
	/**
	 * Reports a zero-size rectangle at the screen center so the IME window opens there, and
	 * reports no committed text and offset 0.
	 */
	@Override
	public final InputMethodRequests getInputMethodRequests() {
		return new InputMethodRequests() {
			@Override
			public final Rectangle getTextLocation(TextHitInfo offset) {
				return new Rectangle(getScreenCenter().x, getScreenCenter().y, 0, 0);
			}

			@Override
			public final TextHitInfo getLocationOffset(int x, int y) {
				return TextHitInfo.afterOffset(0);
			}

			@Override
			public final int getInsertPositionOffset() {
				return 0;
			}

			@Override
			public final AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex, Attribute[] attributes) {
				return null;
			}

			@Override
			public final int getCommittedTextLength() {
				return 0;
			}

			@Override
			public final AttributedCharacterIterator cancelLatestCommittedText(Attribute[] attributes) {
				return null;
			}

			@Override
			public final AttributedCharacterIterator getSelectedText(Attribute[] attributes) {
				return null;
			}
		};
	}
	
	public interface CageCallback {
		void onButton(int cursorX, int cursorY, int button, boolean pressed);
		void onWheel(int cursorX, int cursorY, int direction);
		void onKeyChar(int keyCode, int keyLocation, char keyChar);
		/**
		 * called for both individual or commited (eg composed) text
		 * isCommited = direct characters, or commited compositions (like composed umlauts or chinese characters)
		 * !isCommited = uncommited composition input
		 * */
		void onTextInput(String input, boolean isCommitted);
		void onKeyUp(int keyCode, int keyLocation);
		void onDeactivate();
		void onStringDropped(String text);
		void onFilesDropped(List<File> files);
		/**
		 * Receives the current cursor and the raw delta, and returns the new cursor or null to
		 * leave it unchanged.
		 */
		Point clampMove(int originX, int originY, int dx, int dy);
	}

}
