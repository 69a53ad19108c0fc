/*
 * Logs the screen list, primary screen, resolution, virtual desktop and total bounds, then runs a
 * calibration dialog on each screen in turn. A separate static check reports translucency support
 * for the default screen device.
 */
package unnamed;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.List;

public class ScreenInfoLogger {

  public static boolean isTranslucencySupported(final GraphicsDevice.WindowTranslucency translucencyKind) {

    final GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
    final GraphicsDevice gd = g.getDefaultScreenDevice();

    // Determine if the GraphicsDevice supports translucency.
    return gd.isWindowTranslucencySupported(translucencyKind);

  }

  public void logScreens() {

    final List<Screen> screens = ScreenService.getInstance().getScreens();
    Log.info(this, "Screens: " + screens);
    Log.info(this, "Primary: " + Adb.getPrimaryScreen());
    Log.info(this, "Resolution: " + ScreenService.getInstance().getResolution());
    Log.info(this, "Virtual Desktop: " + Adb.getVirtualDesktop());
    Log.info(this, "Total Bounds: " + Adb.getTotalBounds());
    for (final Screen screen : screens) {
      // The cast relies on the service being an AwtScreenService, whose getScreens builds only
      // InternalScreen instances.
      final CalibrationDialog d = new CalibrationDialog((InternalScreen) screen);
      d.calibrate();
    }
  }

}
