package unnamed;

import java.awt.Point;

/**
 * Interface for hooking into and controlling the system
 */
public abstract class HookController {
    /**
     * Public and may be null; implementations check it before each callback.
     */
    public ControllerListener listener;

    public interface ControllerListener {
        /**
         * Gets invoked when a new position was detected, the position can
         * be manipulated before returning.
         * @param x The x-position
         * @param y The y-position
         * @return The adjusted position, or null
         */
        Point onMove(int x, int y, int dx, int dy);

        /**
         * Gets invoked on a mouse-button click
         * @param x The x-position
         * @param y The y-position
         */
        void onButton(int x, int y, int button, boolean pressed);

        /**
         * Gets invoked on a key-press
         * @param x The x-position
         * @param y the y-position
         * @param c The key
         */
        void onKeyChar(int x, int y, char c);

        /**
         * Gets invoked on a key release
         * @param x The x-position
         * @param y the y-position
         */
        void onKeyUp(int x, int y);

        /**
         * Gets invoked on text-input events
         * @param chunk The text to be input
         * @param paste Whether or not the text was pasted
         */
        void onTextInput(String chunk, boolean paste);

        /**
         * Gets invoked on wheel-rotation
         * @param x The x-position
         * @param y The y-position
         * @param rot The rotation-amount
         */
        void onWheel(int x, int y, int rot);

        /**
         * Gets invoked with content to be sent
         *
         * @param payload The content
         */
        void onPayload(ChunkList payload);

        /**
         * Gets invoked when the controller's state changed
         */
        void onRefresh();
    }

    /**
     * Sets the listener to be notified of input events
     *
     * @param listener The listener to notify
     */
    public final void setListener(ControllerListener listener) {
        // Replaces any earlier listener. Only one is kept.
        this.listener = listener;
    }

    /**
     * Invoked when the controller should activate
     */
    public abstract void activate();

    /**
     * Passes a list of possible regions to trigger the edge-detection
     * to the controller.
     *
     * @param regions The possible edges
     */
    public abstract void setRegions(Edges.EdgeOverlap[] regions);

    /**
     * Gets invoked when the remote device wants to take over control
     * @param x The x-position the mouse JUMPED to
     * @param y The y-position the mouse JUMPED to
     */
    public abstract void setPosition(int x, int y);

    /**
     * Remote device has indicated it wants to release
     */
    public abstract void release();

    /**
     * Releases the hooks and windows of the controller
     */
    public abstract void dispose();
}
