/*
 * Measures how far the pointer lands from the center of one screen, so that calibrate can return a
 * list of offsets. The dialog fills the screen's bounds and shows a CalibrationPanel. Motion
 * events are ignored until the first mouse release. After that, each move or drag records its
 * distance from the center and sends the pointer back to the center through ScreenService.
 * calibrate blocks its caller on the measurements list until finish notifies it at 200 samples or
 * the 10 s wait runs out.
 */
package unnamed;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

public final class CalibrationDialog extends JDialog {
    private InternalScreen screen;
    /**
     * Samples in arrival order; the list is also the monitor that calibrate waits on and finish
     * notifies.
     */
    private List<ScreenOffset> measurements = new ArrayList<ScreenOffset>();
    private CalibrationPanel panel = new CalibrationPanel();
    /**
     * Set by the first mouse release; until then motion events record nothing.
     */
    private boolean released = false;

    public CalibrationDialog(InternalScreen screen) {
        super((JFrame) null, "", false, screen.getConfiguration());
        this.screen = screen;
        setBounds(screen.bounds);
        Log.info(this, "Starting measurement for screen " + screen);
        Log.info(this, "Local Center is at " + localCenter());
        Log.info(this, "Global Center is at " + globalCenter());

        setResizable(false);
        setUndecorated(true);
        setContentPane(panel);
        addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
                // Converts the event to screen coordinates and subtracts the screen's center: with
                // bounds x 1920 and width 1280 (center 2560), an e.getX() of 650 gives offsetX
                // 1920 + 650 - 2560 = 10.
                int offsetX = (int) (getBounds().getX() + e.getX() - globalCenter().getX());
                int offsetY = (int) (getBounds().getY() + e.getY() - globalCenter().getY());
                if (released) {
                    Log.info(CalibrationDialog.this, "Moved at " + e.getX() + ", " + e.getY());
                    Log.info(CalibrationDialog.this, "Moved at (screen) " + e.getXOnScreen() + ", " + e.getYOnScreen());
                    ScreenOffset offset = new ScreenOffset(offsetX, offsetY);
                    measurements.add(offset);
                    Log.info(CalibrationDialog.this, "Measurement for screen " + screen + " : " + offset);

                    if (isVisible()) {
                        try {
                            // Moving the pointer back to the center after every sample makes the
                            // next event measure its displacement from the same point; the
                            // preference chooses whether the center is given relative to the
                            // dialog or to the whole desktop.
                            ScreenService.getInstance().moveMouse(screen, (AppPreferences.getInstance().getBoolean("PREF_KEY_LOCAL_COORDINATES")) ? localCenter() : globalCenter());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    // Reaching exactly 200 triggers finish, which wakes calibrate before its
                    // timeout.
                    if (measurements.size() == 200) {
                        finish();
                    }
                }
            }

            public void mouseMoved(MouseEvent e) {
                // Same computation as mouseDragged, so drags and plain moves both count as
                // samples.
                int offsetX = (int) (getBounds().getX() + e.getX() - globalCenter().getX());
                int offsetY = (int) (getBounds().getY() + e.getY() - globalCenter().getY());
                if (released) {
                    Log.info(CalibrationDialog.this, "Moved at " + e.getX() + ", " + e.getY());
                    Log.info(CalibrationDialog.this, "Moved at (screen) " + e.getXOnScreen() + ", " + e.getYOnScreen());
                    ScreenOffset offset = new ScreenOffset(offsetX, offsetY);
                    measurements.add(offset);
                    Log.info(CalibrationDialog.this, "Measurement for screen " + screen + " : " + offset);

                    if (isVisible()) {
                        try {
                            ScreenService.getInstance().moveMouse(screen, (AppPreferences.getInstance().getBoolean("PREF_KEY_LOCAL_COORDINATES")) ? localCenter() : globalCenter());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (measurements.size() == 200) {
                        finish();
                    }
                }
            }
        });

        addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {}

            public void mousePressed(MouseEvent e) {
                Log.info(CalibrationDialog.this, "Pressed at " + e.getX() + ", " + e.getY());
                Log.info(CalibrationDialog.this, "Pressed at (screen) " + e.getXOnScreen() + ", " + e.getYOnScreen());
            }

            public void mouseReleased(MouseEvent e) {
                Log.info(CalibrationDialog.this, "Released at " + e.getX() + ", " + e.getY());
                // Step 2 makes the panel swap its instruction text on the repaint below.
                released = true;
                panel.step = 2;
                panel.validate();
                panel.repaint();
            }

            public void mouseEntered(MouseEvent e) {}
            public void mouseExited(MouseEvent e) {}
        });
    }

    public final List<ScreenOffset> calibrate() {
        // This call returns at once because the dialog is created non-modal (the false passed to
        // super).
        setVisible(true);
        try {
            // Place the pointer slightly off the center
            ScreenService.getInstance().moveMouse(screen, new Point(localCenter().x + 10, localCenter().y + 10));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // wait needs the list's monitor; finish, called from the motion listener meanwhile,
            // ends the wait early with its notify.
            synchronized (measurements) {
                // Maximum of 10 seconds waiting
                measurements.wait(10000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs even when the 200-sample finish already ran; it hides the dialog again, and a
        // notify with no waiter has no effect.
        finish();

        return measurements;
    }

    private void finish() {
        addMouseMotionListener(null);
        setVisible(false);
        synchronized (measurements) {
            measurements.notify();
        }
    }

    private Point globalCenter() {
        // Halves as a float and then truncates: width 1281 at x 0 gives 640.
        return new Point((int) (getBounds().x + getWidth() / 2F), (int) (getBounds().y + getHeight() / 2F));
    }

    private Point localCenter() {
        return new Point((int)(getWidth() / 2F), (int)(getHeight() / 2F));
    }

    public final String toString() {
        return "Calibration";
    }

    /**
     * Pixel offsets from the center, fixed at construction and exposed only through toString for
     * logging.
     */
    public static final class ScreenOffset {
        private int xError;
        private int yError;

        public ScreenOffset(int xOffsetError, int yOffsetError) {
            xError = xOffsetError;
            yError = yOffsetError;
        }

        public final String toString() {
            return "xError: " + xError + "; yError: " + yError;
        }
    }
}
