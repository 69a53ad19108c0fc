package unnamed;

/**
 * Controls input devices by coordinating attached handheld devices and the desktop.
 */
public abstract class DeviceController
{
	/**
	 * Callbacks carry the source connection so implementations can tell devices apart.
	 */
	public interface ControllerListener
	{
		/**
		 * then is the action to run after the dialog.
		 */
		void showDialog(String message, String cancelText, Runnable then);
		
		void onClientConnected(Connection connection);
		void onClientDisconnected(Connection connection);
		
		/**
		 * Coordinates are in pixels.
		 */
		void onMouseMove(Connection connection, int pixelX, int pixelY);
		void onScroll(Connection connection, int pixelX, int pixelY, int howMuch, boolean vertical);
		void onMouseButton(Connection connection, int pixelX, int pixelY, int button, int action);
		
		void onKeyTyped(Connection connection, int keyCode, char keyChar);
		void onKeyPressed(Connection connection, int keyCode);
		void onTextInput(Connection connection, String text, boolean multiline);
		
		/**
		 * Event callbacks report the chunk lists received from and sent to a device.
		 */
		void onEventReceived(Connection connection, ChunkList chunks);
		void onEventSent(Connection connection, ChunkList chunks);
		
		// Messages
		void onMessage(String message);
	}
	
	/**
	 * Public and mutable; implementations read it when dispatching events.
	 */
	public ControllerListener listener;
	
	public DeviceController(ControllerListener listener)
	{
		this.listener = listener;
	}
	
	// Internal methods
	/**
	 * Start controlling connected devices.
	 */
	public abstract void start();
	
	/**
	 * Stop controlling.
	 */
	public abstract void stop();
	
	// Rule methods
	/**
	 * Adds a device matching rule to the controller.
	 * @param rule
	 */
	public abstract void addRule(DeviceConfig rule);
	
	/**
	 * Removes a device matching rule from the controller.
	 * @param rule
	 */
	public abstract void removeRule(DeviceConfig rule);
	
	/**
	 * Updates a device matching rule to the controller.
	 * @param rule to update
	 */
	public abstract void updateRule(DeviceConfig rule);
	
	// Message methods
	/**
	 * Sends the specified message to all connected devices.
	 * @param message
	 */
	public abstract void sendMessage(String message);
}
