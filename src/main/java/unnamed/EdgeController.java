package unnamed;

import java.awt.Point;
import java.io.File;
import java.util.List;

/**
 * Hands the pointer to a remote device when the cursor hits a configured screen edge. Local cursor
 * positions are shifted by offsetX/offsetY into device space while the cage popup is open.
 */
public class EdgeController
        extends HookController
        implements BorderHook.BorderListener, MouseCageWindow.CageCallback, AppPreferences.PrefChangeListener {

    private BorderHook           borderHook;
    private Edges.EdgeOverlap[]  regions;
    int                          offsetX, offsetY;
    MouseCageWindow              popup;
    long                         lastEventTime = 0;

    {
        // Registers on every instance, so the border hook follows the preference until dispose;
        // activate registers it again.
        AppPreferences.getInstance().addChangeListener(this);
    }

    /**
     * Invoked when the controller should activate
     */
    @Override
    public void activate() {
        // Installs the border hook unless the preference disables it.
        AppPreferences.getInstance().addChangeListener(this);
        toggleBorder();
    }

    /**
     * Passes a list of possible regions to trigger the edge-detection
     * to the controller.
     *
     * @param regions The possible edges
     */
    @Override
    public void setRegions(Edges.EdgeOverlap[] regions) {
        this.regions = regions;
        
        if (borderHook != null) {
            // Keeps an already-installed hook in step with the stored regions.
            borderHook.regions = regions;
        }
    }

    /**
     * Gets invoked when the remote device wants to take over control
     * @param x The x-position the mouse JUMPED to
     * @param y The y-position the mouse JUMPED to
     */
    @Override
    public void setPosition(int x, int y) {
        // Show the cage on the screen holding the pointer
        showPopup(ScreenService.getInstance().getPointerScreen());

        offsetX = 0;
        offsetY = 0;
        // The offsets are reset first so that later moves report the cursor position unshifted.
        popup.cursorX = x;
        popup.cursorY = y;
    }

    /**
     * Remote device has indicated it wants to release
     */
    @Override
    public void release() {
        if (popup != null) {
            // Hand the cursor back at the cage's placement point
            commitPopup((int)popup.getPlacementPoint().getX(), (int)popup.getPlacementPoint().getY());
            if (listener != null) listener.onRefresh();
        }
    }

    /**
     * Releases the hooks and windows of the controller
     */
    @Override
    public void dispose() {
        // Close the cage window if it is open.
        if (popup != null) {
            // Once the popup is hidden and cleared, commitPopup and release become no-ops.
            popup.getLocalCenter();
            popup.setVisible(false);
            popup = null;
        }

        // Remove the border hook if it is installed, and stop following the preference.
        AppPreferences.getInstance().removeChangeListener(this);
        if (null != borderHook) {
            InputHook.removeMouseMotionListener(borderHook.motionListener);
            borderHook = null;
        }
    }

    /**
     * Creates the cage only once; while a popup is open, repeated edge hits or take-over requests
     * reuse it.
     */
    void showPopup(Screen display) {
        if (popup == null) {
            popup = new MouseCageWindow((InternalScreen)display);
            popup.listener = this;
            popup.showCage();
        }
    }

    private void commitPopup(int x, int y) {
        if (popup != null) {
            popup.getLocalCenter();
            popup.hideCage();
            // The timestamp starts the 100 ms window in onEdgeHit, which keeps the returning
            // cursor from retriggering an edge hit at once; it is set before the cursor moves.
            lastEventTime = System.currentTimeMillis();
            ScreenService.getInstance().moveMouse(popup.screen, new Point(x, y));
            popup = null;

            if (listener != null) listener.onRefresh();
        }
    }

    private void toggleBorder() {
        // shouldCapture is true unless the disable flag is set; an installed hook counts as
        // capturing.
        boolean shouldCapture = !AppPreferences.getInstance().getBoolean("PREF_KEY_DISABLE_BORDER_SWITCH");
        boolean isCapturing   = borderHook != null;

        if (shouldCapture == isCapturing) {
            // Nothing to do
            return;
        }

        if (shouldCapture) {
            // install() clears the hook's regions, so the stored ones are handed over after it.
            borderHook = new BorderHook();
            borderHook.listener = this;
            borderHook.install();
            if (regions != null) {
                borderHook.regions = regions;
            }
        } else {
            InputHook.removeMouseMotionListener(borderHook.motionListener);
            borderHook = null;
        }
    }

    @Override
    public void onPreferenceChanged(String name) {
        if ("PREF_KEY_DISABLE_BORDER_SWITCH".equals(name)) {
            toggleBorder();
        }
    }

    // <editor-fold desc="Border Events">

    /**
     * Invoked when the mouse-cursor reaches an edge region
     *
     * @param screen The Screen the cursor is located at
     * @param edge   The Edge the cursor hit
     */
    @Override
    public void onEdgeHit(Screen screen, int edge, int clickedX, int clickedY) {
        // Ignore edge hits for a short time after control came back
        if ((System.currentTimeMillis() - lastEventTime) < 100) return;

        // Activate Controller
        offsetX = clickedX;
        // The offset starts one pixel past the hit edge, outside the local screen. For a right
        // edge with bounds x=0 and width 1920, offsetX becomes 1921.
        offsetY = clickedY;
        if (edge == Edges.Side.Top) {
            // Top edge
            offsetY = screen.bounds.y - 1;
        } else if (edge == Edges.Side.Right) {
            // Right edge
            offsetX = screen.bounds.x + screen.bounds.width + 1;
        } else if (edge == Edges.Side.Bottom) {
            // Bottom edge
            offsetY = screen.bounds.y + screen.bounds.height + 1;
        } else if (edge == Edges.Side.Left) {
            // Left edge
            offsetX = screen.bounds.x - 1;
        }
        showPopup(screen);
    }

    @Override
    public Point clampMove(int cursorX, int cursorY, int unclampedX, int unclampedY) {
        if (popup == null) {
            return new Point(cursorX, cursorY);
        } else if (listener != null) {
            // The listener works in device coordinates, so the offsets are added here and removed
            // again from the result.
            Point target = listener.onMove(offsetX+cursorX, offsetY+cursorY, unclampedX, unclampedY);

            // Remote has signaled it's 'up'
            if (target == null) {
                // A null result tells the caller that the remote has released the pointer.
                return null;
            }

            // We have to translate the device points
            Point translated = new Point(target.x - offsetX, target.y - offsetY);

            // Back inside any local screen?
            boolean escaped = false;
            for (Screen screen : ScreenService.getInstance().getScreens()) {
                if (screen.bounds.contains(target)) {
                    escaped = true;
                    break;
                }
            }

            // Once the target lies inside any local screen, control returns there and the popup
            // closes.
            if (escaped) commitPopup(target.x, target.y);
            return translated;
        }

        // With the popup open but no listener set, the method also returns null.
        return null;
    }

    @Override
    public void onButton(int cursorX, int cursorY, int button, boolean pressed) {
        if (listener != null) {
            listener.onButton(offsetX+cursorX, offsetY+cursorY, button, pressed);
        }
    }

    @Override
    public void onKeyChar(int cursorX, int cursorY, char keyCode) {
        if (listener != null) {
            // Unlike button and wheel events, key positions pass through without the offset.
            listener.onKeyChar(cursorX, cursorY, keyCode);
        }
    }

    @Override
    public void onKeyUp(int cursorX, int cursorY) {
        if (listener != null) {
            listener.onKeyUp(cursorX, cursorY);
        }
    }

    @Override
    public void onTextInput(String text, boolean paste) {
        if (listener != null) {
            listener.onTextInput(text, paste);
        }
    }

    @Override
    public void onWheel(int cursorX, int cursorY, int wheelAmt) {
        if (listener != null) {
            listener.onWheel(offsetX+cursorX, offsetY+cursorY, wheelAmt);
        }
    }

    @Override
    public void onDeactivate() {
        release();
    }

    @Override
    public void onFilesDropped(List<File> files) {
        if (listener != null) {
            ChunkList payload = Adb.filesToChunks(files);
            listener.onPayload(payload);
        }
    }

    @Override
    public void onStringDropped(String text) {
        if (listener != null) {
            ChunkList payload = new ChunkList();
            // Dropped text travels as a single plain-text chunk named "DIRECT".
            payload.addChunk(new Chunk("DIRECT", "text/plain", text));
            listener.onPayload(payload);
        }
    }
    // </editor-fold>
}
