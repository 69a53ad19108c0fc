/*
 * Tracks the attached devices, lays their screens out around the host's screens, and moves a
 * virtual cursor across the combined layout. Each added DeviceConfig is copied into a map keyed by
 * device id. Every add, update or removal rebuilds the screen list: one ExternalScreen per config
 * is placed by ArrangementEngine, optionally guided by a saved profile, the host screens are
 * appended, and the current screen is cleared. moveCursor applies relative movement, scaling it on
 * external screens, and reports screen changes to the listener. Every public method is
 * synchronized on the manager, so listener callbacks run while its lock is held.
 */
package unnamed;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScreenManager
{
    /**
     * onScreenChanged fires from moveCursor when the cursor crosses into another screen.
     * onScreenLost fires from removeDevice when the device behind the current screen goes away.
     */
    public interface ScreenListener {

        void onScreenChanged (Screen oldScreen, Screen newScreen);
        void onScreenLost ();
    }

    private ScreenListener listener;
    /**
     * Keyed by device id and holding the copies made by addDevice; the ExternalScreens built in
     * rebuildScreens refer to these same objects.
     */
    private Map<String, DeviceConfig> deviceConfigs = new HashMap<>();
    /**
     * External screens come first, then the host screens; findScreenAt and getNextScreen depend on
     * this order.
     */
    private List<Screen> screens = new ArrayList<>();
    /**
     * Holds raw movement that scaled to zero on an external screen and carries it into the next
     * call, so slow motion is not lost.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private Screen currentScreen;
    private boolean allowSwitch = true;

    public ScreenManager (ScreenListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns null when no config with the connection's device id has been added.
     */
    private DeviceConfig findConfig (Connection connection)
    {
        return this.deviceConfigs.get(connection.getDevice().deviceId);
    }

    public final synchronized void addDevice (DeviceConfig config)
    {
        // A second add for the same device id replaces the stored copy.
        this.deviceConfigs.put(config.getName(), new DeviceConfig(config));
        this.rebuildScreens();
    }

    public final synchronized void updateDevice (DeviceConfig config)
    {
        DeviceConfig existing = this.findConfig(config.connection);
        if(existing != null)
        {
            // copyFrom keeps the stored connection. The rebuild is needed because each
            // ExternalScreen's size is computed only when it is constructed.
            existing.copyFrom(config);
            this.rebuildScreens();
        } else {
            Log.info(this, "Device to update not found: " + config.getName());
        }

    }

    public final synchronized void removeDevice (DeviceConfig config)
    {
        DeviceConfig existing = this.findConfig(config.connection);
        if(existing != null) {
            this.deviceConfigs.remove(config.getName());
            if(this.currentScreen != null && !this.currentScreen.isInternal()) {
                ExternalScreen device = (ExternalScreen)this.currentScreen;
                // rebuildScreens builds screens from the map's values, so the screen's config and
                // the stored copy are the same object, and reference equality finds the screen of
                // the removed device.
                if(device.config.equals(existing)) {
                    this.currentScreen = null;
                    this.listener.onScreenLost();
                }
            }
        }

        // Runs even when the device was not found, which also clears the current screen.
        this.rebuildScreens();
    }

    public final synchronized void rebuildScreens ()
    {
        this.screens.clear();
        List configScreens = new ArrayList<>();
        for (DeviceConfig config : this.deviceConfigs.values()) {
            // Every external screen starts at the origin; the arranger sets its real position.
            configScreens.add(new ExternalScreen(config, new Point(0, 0)));
        }

        ProfileStore store = ProfileStore.getInstance();
        ScreenService service = ScreenService.getInstance();
        // A saved profile is looked up for this combination of host screens and devices; without
        // one, layoutMap stays null.
        DisplayLayout layout = store.findMatchingProfile(service.getScreens(), new ArrayList(this.deviceConfigs.values()));

        Map layoutMap = null;

        if(layout != null) {
            layoutMap = layout.lookup;
        }

        // The default attach and align preferences are read on each rebuild, so changes to them
        // take effect at the next device change.
        ArrangementEngine arranger = new ArrangementEngine(AppPreferences.getInstance().getInt("PREF_KEY_DEFAULT_ATTACH"), AppPreferences.getInstance().getInt("PREF_KEY_DEFAULT_ALIGN"));
        this.screens = arranger.arrange(ScreenService.getInstance().getScreens(), configScreens, layoutMap);

        // The arranger's result is extended in place, so it must be a modifiable list; host
        // screens end up after the external ones.
        this.screens.addAll(ScreenService.getInstance().getScreens());
        // Clearing the current screen here does not notify the listener.
        this.currentScreen = null;
    }

    /**
     * Example with screens [ExtA, ExtB, Host]: no current screen gives ExtA, current ExtA gives
     * ExtB, and current Host, the last entry, gives null. Null is also returned when there are no
     * devices or when the current screen is not in the list.
     */
    public final synchronized Screen getNextScreen ()
    {
        if(this.deviceConfigs.size() == 0) {
            return null;
        } else {
            if(this.currentScreen == null) {
                for (Screen screen : this.screens) {
                    if(!screen.isInternal()) {
                        return screen;
                    }
                }
            }

            boolean foundCurrent = false;

            for (Screen compare : this.screens) {
                if(compare.equals(this.currentScreen)) {
                    foundCurrent = true;
                } else if(foundCurrent) {
                    return compare;
                }
            }

            if(foundCurrent) {
                return null;
            } else {
                return null;
            }
        }
    }

    /**
     * With switching off, moveCursor clamps the cursor inside the current screen instead of moving
     * it to another one.
     */
    public final synchronized void setAllowSwitch (boolean allow)
    {
        this.allowSwitch = allow;
    }

    /**
     * Lists each place where an arranged external screen shares an edge with a host screen. Each
     * record names the host screen, the side of it that is touched, and the shared span. Example:
     * a host at 0,0 sized 1920x1080 and an external at 1920,100 sized 800x600 give side Right with
     * a span from 100 to 700.
     */
    public final synchronized Edges.EdgeOverlap[] getEdgeOverlaps ()
    {
        List<Screen> screens = ScreenService.getInstance().getScreens();
        List<Edges.EdgeOverlap> result = new ArrayList<>();

        for (Screen screen : this.screens) {
            if(!screen.isInternal()) {
                for (Screen compare : screens) {
                    boolean found = false;
                    if((screen.bounds.y == compare.getBottom() && screen.overlapsHorizontally(compare, true))
                            || (screen.getRight() == compare.bounds.x && screen.overlapsVertically(compare, true))
                            || (screen.getBottom() == compare.bounds.y && screen.overlapsHorizontally(compare, true))
                            || (screen.bounds.x == compare.getRight() && screen.overlapsVertically(compare, true))) {
                        found = true;
                    }

                    if(found) {
                        // Side of the compared screen that touches the external screen
                        int edge = 0;
                        // Sides are tested in the order Top, Right, Bottom, Left, and the first
                        // match wins. This matters for screens touching only at a corner, which
                        // pass the inclusive overlap test and are recorded with start equal to
                        // end.
                        if(compare.bounds.y == screen.getBottom()) {
                            edge = Edges.Side.Top;
                        } else if(compare.getRight() == screen.bounds.x) {
                            edge = Edges.Side.Right;
                        } else if(compare.getBottom() == screen.bounds.y) {
                            edge = Edges.Side.Bottom;
                        } else if(compare.bounds.x == screen.getRight()) {
                            edge = Edges.Side.Left;
                        }

                        int startPx;
                        int endPx;
                        if(edge == Edges.Side.Left) {
                            startPx = Math.max(screen.bounds.y, compare.bounds.y);
                            endPx = Math.min(screen.getBottom(), compare.getBottom());
                        } else if(edge == Edges.Side.Right) {
                            startPx = Math.max(screen.bounds.y, compare.bounds.y);
                            endPx = Math.min(screen.getBottom(), compare.getBottom());
                        } else {
                            startPx = Math.max(screen.bounds.x, compare.bounds.x);
                            endPx = Math.min(screen.getRight(), compare.getRight());
                        }

                        result.add(new Edges.EdgeOverlap(compare, edge, startPx, endPx));
                    }
                }
            }
        }

        Edges.EdgeOverlap[] overlaps = new Edges.EdgeOverlap[result.size()];
        result.toArray(overlaps);
        return overlaps;
    }

    private Screen findScreenAt (int x, int y)
    {
        // The first containing screen wins, so where an external screen and a host screen overlap,
        // the external one is found.
        for (Screen screen : this.screens) {
            if(screen.contains(x, y)) {
                return screen;
            }
        }

        return null;
    }

    public final synchronized ExternalScreen getExternalScreen ()
    {
        // Returns null both when there is no current screen and when the current screen is a host
        // screen.
        return this.currentScreen == null?null:(!this.currentScreen.isInternal()?(ExternalScreen)this.currentScreen:null);
    }

    /**
     * Returns the new absolute cursor position, possibly clamped, or null when neither the current
     * screen nor any other screen holds the target point.
     */
    public final synchronized Point moveCursor (int startX, int startY, int deltaX, int deltaY)
    {
        if(this.currentScreen != null && !this.currentScreen.isInternal()) {
            // Scale the delta for the external screen, keeping movement that rounds to zero
            ExternalScreen external = (ExternalScreen)this.currentScreen;
            // Example at scalePercent 30: deltaX 1 rounds 0.3 to 0 and is stored in offsetX. The
            // next deltaX 1 gives round(2 × 0.3) = 1, which moves one pixel and resets offsetX to
            // 0.
            int scaledX = Math.round((deltaX + this.offsetX) * (external.config.scalePercent / 100.0F));
            int scaledY = Math.round((deltaY + this.offsetY) * (external.config.scalePercent / 100.0F));
            if(scaledX == 0) {
                this.offsetX += deltaX;
            } else {
                this.offsetX = 0;
            }

            if(scaledY == 0) {
                this.offsetY += deltaY;
            } else {
                this.offsetY = 0;
            }

            deltaX = scaledX;
            deltaY = scaledY;
        }

        int newX = startX + deltaX;
        int newY = startY + deltaY;
        // Staying within the current screen needs no lookup and no listener call.
        if(this.currentScreen != null && this.currentScreen.contains(newX, newY)) {
            return new Point(newX, newY);
        }

        Screen newScreen = this.findScreenAt(newX, newY);
        if(this.currentScreen == null && newScreen == null) {
            Log.info(this, "No new and current screen for coordinates (" + newX + "," + newY + ")");
            Log.info(this, "Pos is " + startX + ", " + startY + "; delta:" + deltaX + "," + deltaY);
            for (Screen screen : this.screens) {
                Log.info(this, "Have screen: " + screen);
            }

            return null;
        }

        // This branch sees a null newScreen only when a current screen exists, because the case
        // where both are null returned above. Clamping keeps right and bottom at the last pixel
        // inside and puts left and top one pixel in: with x 0 and width 1920, 1925 becomes 1919
        // and -3 becomes 1.
        if(!this.allowSwitch && this.currentScreen != null || newScreen == null) {
            // Keep the cursor inside the current screen
            Screen constraining = this.currentScreen;
            Point point = new Point(newX, newY);
            Rectangle area = constraining.bounds;
            if(point.x >= area.getX() + area.getWidth()) {
                point.x = (int)(area.getX() + area.getWidth() - 1.0D);
            }

            if(point.x < area.getX()) {
                point.x = (int)(area.getX() + 1.0D);
            }

            if(point.y >= area.getY() + area.getHeight()) {
                point.y = (int)(area.getY() + area.getHeight() - 1.0D);
            }

            if(point.y < area.getY()) {
                point.y = (int)(area.getY() + 1.0D);
            }

            return point;
        }

        // The listener runs before currentScreen is updated, so it receives the old screen, which
        // is null on the first move after a rebuild or reset.
        this.listener.onScreenChanged(this.currentScreen, newScreen);
        this.currentScreen = newScreen;
        return new Point(newX, newY);
    }

    public final synchronized void resetCurrent ()
    {
        // The next moveCursor then picks its screen by position alone.
        this.currentScreen = null;
    }
}
