package unnamed;

import com.github.kwhat.jnativehook.mouse.NativeMouseEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseMotionListener;

import java.awt.MouseInfo;

/**
 * Watches the mouse for the cursor reaching an edge region of a screen.
 */
public final class BorderHook {

    /** The edge regions that trigger the listener */
    Edges.EdgeOverlap[] regions;
    /** Handler notified when an edge region is reached */
    BorderListener listener;

    /**
     * Latches after a hit so the listener fires once per arrival at an edge. It resets only after
     * a move outside every edge region.
     */
    private boolean fired = false;

    /**
     * Notified when the cursor reaches an edge region
     */
    public interface BorderListener {
        void onEdgeHit(Screen screen, int type, int x, int y);
    }

    public void install() {
        // Clears any regions set before install. The owner must assign regions afterwards for
        // edges to be detected.
        this.regions = null;
        InputHook.addMouseMotionListener(motionListener);
    }

    /**
     * Function for the edge-detection
     */
    NativeMouseMotionListener motionListener = new NativeMouseMotionListener() {

        /**
         * Invoked when the mouse's position changes.
         *
         * @param nativeEvent the nativeEvent Object
         */
        @Override
        public void nativeMouseMoved(NativeMouseEvent nativeEvent)  {
            boolean lingering = false;

            // Detect the screen we're in
            Screen display;
            try {
                // Events arriving while the pointer device cannot be resolved are dropped without
                // touching fired.
                display = new InternalScreen(MouseInfo.getPointerInfo().getDevice());
            } catch (Exception e) {
                return;
            }

            // Check for hovering at any border
            if (regions == null) return;

            for (Edges.EdgeOverlap overlap : regions) {
                if (!display.equals(overlap.screen)) continue;
                // Edge codes are 1 top, 2 right, 4 bottom, 8 left. The hot zone is 2 pixels deep,
                // and the position along the edge must lie strictly between start and end.
                if (overlap.edge == Edges.Side.Left && nativeEvent.getX() < (overlap.screen.bounds.x + 2) && (nativeEvent.getY() > overlap.start && nativeEvent.getY() < overlap.end)) {
                    // Invoke only for rising edges
                    if (null != listener && !fired) {
                        listener.onEdgeHit(overlap.screen, overlap.edge, nativeEvent.getX(), nativeEvent.getY());
                        fired = true;
                    }

                    // Assert we're still hovering
                    lingering = true;
                    continue;
                }
                if (overlap.edge == Edges.Side.Right && nativeEvent.getX() > (overlap.screen.getRight() - 2) && (nativeEvent.getY() > overlap.start && nativeEvent.getY() < overlap.end)) {
                    // Invoke only for rising edges
                    if (null != listener && !fired) {
                        listener.onEdgeHit(overlap.screen, overlap.edge, nativeEvent.getX(), nativeEvent.getY());
                        fired = true;
                    }

                    // Assert we're still hovering
                    lingering = true;
                    continue;
                }
                if (overlap.edge == Edges.Side.Top && nativeEvent.getY() < (overlap.screen.bounds.y + 2) && (nativeEvent.getX() > overlap.start && nativeEvent.getX() < overlap.end)) {
                    // Invoke only for rising edges
                    if (null != listener && !fired) {
                        listener.onEdgeHit(overlap.screen, overlap.edge, nativeEvent.getX(), nativeEvent.getY());
                        fired = true;
                    }

                    // Assert we're still hovering
                    lingering = true;
                    continue;
                }
                if (overlap.edge == Edges.Side.Bottom && nativeEvent.getY() > (overlap.screen.getBottom() - 2) && (nativeEvent.getX() > overlap.start && nativeEvent.getX() < overlap.end)) {
                    // Invoke only for rising edges
                    if (null != listener && !fired) {
                        listener.onEdgeHit(overlap.screen, overlap.edge, nativeEvent.getX(), nativeEvent.getY());
                        fired = true;
                    }

                    // Assert we're still hovering
                    lingering = true;
                }
            }

            // Release only if the mouse does not hover any edge anymore
            if (!lingering) {
                // Release
                fired = false;
            }
        }

        @Override
        public void nativeMouseDragged(NativeMouseEvent nativeMouseEvent) {
            // Detect the screen we're in
            Screen display = null;
            try {
                display = new InternalScreen(MouseInfo.getPointerInfo().getDevice());
            } catch (Exception e) {
                return;
            }

            // Check for hovering at any border
            boolean lingering = false;
            if (regions == null) return;

            for (Edges.EdgeOverlap overlap : regions) {
                if (!display.equals(overlap.screen)) continue;
                if (overlap.edge == Edges.Side.Left && nativeMouseEvent.getX() < (overlap.screen.bounds.x + 2) && (nativeMouseEvent.getY() > overlap.start && nativeMouseEvent.getY() < overlap.end)) {
                    // Invoke only for rising edges
                    if (null != listener && !fired) {
                        listener.onEdgeHit(overlap.screen, overlap.edge, nativeMouseEvent.getX(), nativeMouseEvent.getY());
                        fired = true;
                    }

                    // Assert we're still hovering
                    lingering = true;
                    continue;
                }
                if (overlap.edge == Edges.Side.Right && nativeMouseEvent.getX() > (overlap.screen.getRight() - 2) && (nativeMouseEvent.getY() > overlap.start && nativeMouseEvent.getY() < overlap.end)) {
                    // Invoke only for rising edges
                    if (null != listener && !fired) {
                        listener.onEdgeHit(overlap.screen, overlap.edge, nativeMouseEvent.getX(), nativeMouseEvent.getY());
                        fired = true;
                    }

                    // Assert we're still hovering
                    lingering = true;
                    continue;
                }
                if (overlap.edge == Edges.Side.Top && nativeMouseEvent.getY() < (overlap.screen.bounds.y + 2) && (nativeMouseEvent.getX() > overlap.start && nativeMouseEvent.getX() < overlap.end)) {
                    // Invoke only for rising edges
                    if (null != listener && !fired) {
                        listener.onEdgeHit(overlap.screen, overlap.edge, nativeMouseEvent.getX(), nativeMouseEvent.getY());
                        fired = true;
                    }

                    // Assert we're still hovering
                    lingering = true;
                    continue;
                }
                if (overlap.edge == Edges.Side.Bottom && nativeMouseEvent.getY() > (overlap.screen.getBottom() - 2) && (nativeMouseEvent.getX() > overlap.start && nativeMouseEvent.getX() < overlap.end)) {
                    // Invoke only for rising edges
                    if (null != listener && !fired) {
                        listener.onEdgeHit(overlap.screen, overlap.edge, nativeMouseEvent.getX(), nativeMouseEvent.getY());
                        fired = true;
                    }

                    // Assert we're still hovering
                    lingering = true;
                }
            }

            // Release only if the mouse does not hover any edge anymore
            if (!lingering) {
                // Release
                fired = false;
            }
        }
    };
}
