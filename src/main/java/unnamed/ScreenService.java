/*
 * Abstract screen and mouse service whose single instance is an AwtScreenService created when this
 * class initializes, so every getInstance call returns that same object.
 */
package unnamed;

import java.awt.Point;
import java.util.List;

public abstract class ScreenService {

	private static ScreenService instance = new AwtScreenService();

	public static ScreenService getInstance() {
		return instance;
	}

	public abstract List<Screen> getScreens();

	public abstract int getResolution();

	public abstract Screen getPointerScreen();

	public abstract void moveMouse(Screen screen, Point point);

	public abstract void clickAt(Screen screen, Point point);

	public abstract void pressButton(Screen screen);

	public abstract void releaseButton(Screen screen);

}
