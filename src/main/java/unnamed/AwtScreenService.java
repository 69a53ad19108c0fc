/*
 * Implements ScreenService on top of java.awt: screens come from the local graphics environment,
 * and mouse input goes through each InternalScreen's Robot. On Windows, a WindowsMouseInfoSaver is
 * created once in the constructor and wraps every move, saving mouse settings before the Robot
 * moves the pointer and restoring them afterwards. clickAt moves first and clicks only when that
 * wrapped move reports success, while pressButton and releaseButton act at the current pointer
 * position.
 */
package unnamed;

import com.obvivik.deskdockserver.utils.WindowsMouseInfoSaver;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;

public final class AwtScreenService extends ScreenService {

	private WindowsMouseInfoSaver mouseSaver;

	public AwtScreenService() {
		if (OsUtil.isWindows()) {
			mouseSaver = new WindowsMouseInfoSaver();
			Log.info(this, "Using WindowsMouseInfoSaver");
		}
	}

	@Override
	public List<Screen> getScreens() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		List<Screen> screens = new ArrayList<Screen>();
		for (GraphicsDevice gd : gs) {
			// Only raster screens are kept; printer and image-buffer devices are skipped.
			if (gd.getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
				screens.add(new InternalScreen(gd));
			}
		}
		return screens;
	}

	@Override
	public int getResolution() {
		return Toolkit.getDefaultToolkit().getScreenResolution();
	}

	@Override
	public Screen getPointerScreen() {
		// Builds a fresh InternalScreen for the device under the pointer on each call.
		return new InternalScreen(MouseInfo.getPointerInfo().getDevice());
	}

	@Override
	public void moveMouse(Screen screen, Point point) {
		try {
			// Because of the cast, any Screen that is not an InternalScreen throws
			// ClassCastException.
			moveMouseSafely(((InternalScreen) screen).getRobot(), point);
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when saving or restoring the mouse settings fails; if saving fails, the
	 * pointer is not moved at all.
	 */
	private boolean moveMouseSafely(Robot robot, Point point) {
		if (null == mouseSaver) {
			if (OsUtil.isWindows()) {
				// There should have been a WindowsMouseInfoSaver
				Log.info(this, "WARNING: No Mouse Info Saver although on Windows!");
			}
			// Just move if no WindowsMouseInfoSaver
			robot.mouseMove(point.x, point.y);
			return true;
		}

		if (mouseSaver.saveMouseInfo()) {
			robot.mouseMove(point.x, point.y);
			// Restore settings, e.g. MouseSpeed
			if (!mouseSaver.restoreMouseInfo()) {
				Log.info(this, "WARNING: Could not restore Mouse Info!");
				return false;
			}
		} else {
			Log.info(this, "WARNING: Could not save Mouse Info!");
			return false;
		}

		return true;
	}

	@Override
	public void clickAt(Screen screen, Point point) {
		Robot robot;
		try {
			robot = ((InternalScreen) screen).getRobot();
			if (moveMouseSafely(robot, point)) {
				robot.mousePress(InputEvent.BUTTON1_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_MASK);
			}
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pressButton(Screen screen) {
		Robot robot;
		try {
			robot = ((InternalScreen) screen).getRobot();
			robot.mousePress(InputEvent.BUTTON1_MASK);
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void releaseButton(Screen screen) {
		Robot robot;
		try {
			robot = ((InternalScreen) screen).getRobot();
			robot.mouseRelease(InputEvent.BUTTON1_MASK);
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

}
