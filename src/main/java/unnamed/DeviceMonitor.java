/*
 * Ties device connections to the screen layout and to input. A device's handshake stores its
 * DeviceConfig under its Connection and adds it to the ScreenManager and the DeviceController.
 * Only then does its receive loop start, and every later packet from it comes back through
 * onPacket. Pointer and key input from the EdgeController is scaled to the pixels of the device
 * whose screen has control and sent there; the Synergy bridge callbacks instead name their
 * connection directly. The configs map decides clipboard listening and broadcasting. The offers,
 * requests and offered maps carry file transfers between onPacket, register and sendFile.
 */
package unnamed;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Joins the parts: devices found by the DeviceManager become screens of the ScreenManager, the
 * EdgeController's and the Synergy bridge's input goes to the device that has control, clipboard
 * and files travel both ways.
 */
public final class DeviceMonitor implements ScreenBoundsWatcher.BoundsListener, DeviceManager.DeviceListener,
		Connection.PacketListener, HookController.ControllerListener, ScreenManager.ScreenListener,
		DeviceController.ControllerListener, ClipboardWatcher.ClipboardListener, AppPreferences.PrefChangeListener
{
	/** Ctrl+Alt+S, in jnativehook key codes as HotkeyManager compares them. */
	public static final HotkeyManager.Hotkey DEFAULT_SHORTCUT = new HotkeyManager.Hotkey(
			NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_ALT, NativeKeyEvent.VC_S);

	/** IdPacket values: the device's clipboard text, and a file asked for by id. */
	static final int ID_CLIPBOARD = 0;
	static final int ID_FILE = 1;

	/** Wheel turns travel as MouseButtonMessages with these buttons. */
	static final int WHEEL_UP = -1;
	static final int WHEEL_DOWN = -2;

	/**
	 * Callbacks to the user interface; the listener field may be null, and every call site checks
	 * it first.
	 */
	public interface Listener
	{
		void showConfirm(String message, String cancelText, Runnable action);
		/**
		 * Passed on unchanged from the DeviceManager's own onConnectionChanged.
		 */
		void onConnectionChanged(int connected, boolean connect, Device d);
		void onDetectedCountChanged(int detected);
	}

	/** Told when devices come or go; the settings dialog is one. */
	public interface ChangeListener
	{
		void onChanged();
	}

	/** Receives the data of a file asked for with register. */
	public interface FileRegistryListener
	{
		/**
		 * ends is true on the last chunk; the request is dropped just before that call, so no
		 * further data for the url reaches this listener.
		 */
		void onData(String url, byte[] buffer, boolean ends);
		/**
		 * The request is removed before this is called, so the url must be registered again to
		 * retry.
		 */
		void onSupplyFailure(ConfigMessage config);
	}

	public Listener listener;
	/**
	 * Copy-on-write, so notifyChanged iterates a snapshot on the event thread while other threads
	 * add or remove listeners.
	 */
	public final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Gets one rule per device config, added, updated and removed in step with the ScreenManager.
	 */
	public final DeviceController deviceController = new SynergyClient(this);
	public final DeviceManager deviceManager;
	final ScreenManager screenManager = new ScreenManager(this);
	final EdgeController edgeController = new EdgeController();
	private final DataFileManager dataFileManager = new DataFileManager(this);
	/**
	 * Holds one entry per connection that has finished its handshake. The first entry added and
	 * the last entry removed register and unregister the clipboard listener, and its keys are the
	 * targets of every clipboard broadcast.
	 */
	private final Map<Connection, DeviceConfig> configs = new ConcurrentHashMap<>();
	/** Files the devices offered, by id, with the connection to ask. */
	private final Map<String, Connection> offers = new ConcurrentHashMap<>();
	/**
	 * An entry lives from register until the last chunk or a supply failure arrives for its url;
	 * registering the same url again replaces the listener.
	 */
	private final Map<String, FileRegistryListener> requests = new ConcurrentHashMap<>();
	/** Files offered to the devices, by id. */
	private final Map<String, File> offered = new ConcurrentHashMap<>();

	/**
	 * The listeners are wired before the preferences are applied, so the first onPreferenceChanged
	 * call can already reach the edge controller.
	 */
	public DeviceMonitor(Adb adb)
	{
		deviceManager = new DeviceManager(adb);
		deviceManager.listener = this;
		edgeController.setListener(this);
		AppPreferences.getInstance().addChangeListener(this);
		screenManager.setAllowSwitch(!AppPreferences.getInstance().getBoolean("PREF_KEY_DISABLE_BORDER_SWITCH"));
		// Calling the handler directly applies the stored Synergy setting at start through the
		// same path a later change takes: edge controller activated or disposed, regions set.
		onPreferenceChanged("PREF_KEY_SYNERGY_ENABLED");
		bindShortcut();
	}

	public List<DeviceConfig> getDeviceConfigs()
	{
		return new ArrayList<>(configs.values());
	}

	/** Asks the device that offered url for it; its data goes to the listener. */
	public void register(String url, FileRegistryListener listener)
	{
		// Filled from the entry lists that devices send in onPacket.
		Connection source = offers.get(url);
		if (source == null)
		{
			Log.info(this, "No device offers " + url);
			return;
		}
		// The listener is stored before the request goes out, so a reply arriving at once on the
		// receive loop finds it.
		requests.put(url, listener);
		IdPacket request = new IdPacket();
		request.value = ID_FILE;
		request.text = url;
		source.sendPacket(request);
	}

	private void bindShortcut()
	{
		// A missing or unparsable preference gives null here and falls back to DEFAULT_SHORTCUT.
		HotkeyManager.Hotkey hotkey = HotkeyManager.Hotkey.parse(AppPreferences.getInstance().getString("PREF_KEY_SWITCH_SHORTCUT"));
		// Clearing first leaves only one shortcut bound after each preference change.
		HotkeyManager.getInstance().unbindAll();
		HotkeyManager.getInstance().bind(hotkey != null ? hotkey : DEFAULT_SHORTCUT, this::switchScreen);
	}

	/** Hands control to the next screen: the first device, the next one, then the computer. */
	void switchScreen()
	{
		// The next screen is taken before onRefresh, which tells the current device it lost
		// control and resets the current screen.
		Screen next = screenManager.getNextScreen();
		onRefresh();
		if (next == null || next.isInternal())
		{
			edgeController.release();
			return;
		}
		// The cursor goes to the centre of the next screen; for bounds at x 1920, y 0 with size
		// 1080 by 2340 that is 2460, 1170.
		int x = next.bounds.x + next.bounds.width / 2, y = next.bounds.y + next.bounds.height / 2;
		edgeController.setPosition(x, y);
		screenManager.moveCursor(x, y, 0, 0);
	}

	private boolean synergyEnabled()
	{
		return AppPreferences.getInstance().getBoolean("PREF_KEY_SYNERGY_ENABLED");
	}

	/** Edge regions follow the layout; the Synergy bridge replaces them while it runs. */
	private void updateRegions()
	{
		// With Synergy on, an empty region list leaves no edge that hands over control.
		edgeController.setRegions(synergyEnabled() ? new Edges.EdgeOverlap[0] : screenManager.getEdgeOverlaps());
	}

	private void notifyChanged()
	{
		SwingUtilities.invokeLater(() -> {
			for (ChangeListener changeListener : listeners)
				changeListener.onChanged();
		});
	}

	@Override
	public void onPreferenceChanged(String key)
	{
		if ("PREF_KEY_SWITCH_SHORTCUT".equals(key))
			bindShortcut();
		else if ("PREF_KEY_DISABLE_BORDER_SWITCH".equals(key))
			screenManager.setAllowSwitch(!AppPreferences.getInstance().getBoolean(key));
		else if ("PREF_KEY_SYNERGY_ENABLED".equals(key))
		{
			if (synergyEnabled())
				edgeController.dispose();
			else
				edgeController.activate();
			updateRegions();
		}
	}

	// <editor-fold desc="Devices">

	@Override
	public void onBoundsChanged()
	{
		screenManager.rebuildScreens();
		updateRegions();
	}

	@Override
	public void onDeviceCountChanged(int count)
	{
		if (listener != null)
			listener.onDetectedCountChanged(count);
	}

	@Override
	public void onConnectionChanged(int numDevices, boolean connect, Device source)
	{
		if (listener != null)
			listener.onConnectionChanged(numDevices, connect, source);
	}

	@Override
	public void onHandshake(Connection connection, IntQuadMessage config)
	{
		// The stored size is the device's own resolution, which toDevice scales layout coordinates
		// to.
		DeviceConfig deviceConfig = new DeviceConfig(connection, new Dimension(config.width, config.height), config.scale, config.scalePercent);
		// Checked before the put, so only the first device registers the clipboard listener.
		if (configs.isEmpty())
			ClipboardWatcher.addListener(this);
		configs.put(connection, deviceConfig);
		screenManager.addDevice(deviceConfig);
		deviceController.addRule(deviceConfig);
		updateRegions();
		notifyChanged();
		// Set only after the device is in every map, so the first packet finds its config; the
		// loop runs on the shared runner.
		connection.packetListener = this;
		connection.receiveLoop = new ReceiveLoop(connection.transporter, connection);
		Adb.execute(connection.receiveLoop);
	}

	@Override
	public void onConnectionLost(Connection lostConnection)
	{
		// Returns null for a connection never handshaken or already removed, so a second loss
		// report does nothing.
		DeviceConfig config = configs.remove(lostConnection);
		if (config == null)
			return;
		if (configs.isEmpty())
			ClipboardWatcher.removeListener(this);
		// Offers from the lost device are dropped, so register logs instead of asking a gone
		// connection.
		offers.values().removeIf(lostConnection::equals);
		screenManager.removeDevice(config);
		deviceController.removeRule(config);
		updateRegions();
		notifyChanged();
	}

	@Override
	public void onPacket(Connection connection, AppPacket message)
	{
		if (message instanceof IdPacket)
		{
			IdPacket packet = (IdPacket) message;
			// Device clipboard text is set on the computer and also passed to the Synergy client.
			if (packet.value == ID_CLIPBOARD && packet.text != null)
			{
				ClipboardWatcher.setClipboardText(packet.text);
				deviceController.sendMessage(packet.text);
			}
			else if (packet.value == ID_FILE)
				sendFile(connection, packet.text);
		}
		else if (message instanceof IntQuadMessage)
		{
			IntQuadMessage config = (IntQuadMessage) message;
			// A later size or scale change replaces the config under the same connection and
			// updates screen and rule alike.
			DeviceConfig changed = new DeviceConfig(connection, new Dimension(config.width, config.height), config.scale, config.scalePercent);
			configs.put(connection, changed);
			screenManager.updateDevice(changed);
			deviceController.updateRule(changed);
			updateRegions();
			notifyChanged();
		}
		else if (message instanceof DevicePacket)
		{
			DevicePacket packet = (DevicePacket) message;
			// Middle chunks keep the request; the last chunk removes it.
			FileRegistryListener target = packet.lastChunk ? requests.remove(packet.path) : requests.get(packet.path);
			if (target != null)
				target.onData(packet.path, packet.payload, packet.lastChunk);
		}
		else if (message instanceof ConfigMessage)
		{
			FileRegistryListener target = requests.remove(((ConfigMessage) message).url);
			if (target != null)
				target.onSupplyFailure((ConfigMessage) message);
		}
		else if (message instanceof AppPacket.EntryList)
		{
			ChunkList chunks = ((AppPacket.EntryList) message).message.payload;
			// Each offered id maps to the device that offered it; a later offer of the same id
			// overwrites it.
			for (Chunk chunk : chunks.getChunks())
				offers.put(chunk.getUrl(), connection);
			dataFileManager.enqueueBatch(chunks);
		}
	}

	/** Streams a file offered to the devices; the first and last chunks are marked. */
	private void sendFile(final Connection connection, final String id)
	{
		// Only ids put in offered by onPayload are served; a null or unknown id is logged and
		// ignored.
		File file = id == null ? null : offered.get(id);
		if (file == null)
		{
			Log.info(this, "Device asked for a file that was not offered: " + id);
			return;
		}
		FileStreamer streamer = new FileStreamer(file, id);
		streamer.listener = new FileStreamer.StreamCallback()
		{
			@Override
			public void onChunk(FileStreamer stream, byte[] chunk, boolean firstChunk, boolean lastChunk)
			{
				connection.sendPacket(new DevicePacket(file.getName(), id, "", firstChunk, lastChunk, chunk));
			}

			@Override
			public void onError(FileStreamer fileStreamer)
			{
				Log.info(DeviceMonitor.this, "Could not read " + file);
			}
		};
		// An empty file yields no chunk from the streamer, so it is sent as one marked chunk.
		if (file.length() == 0)
			streamer.listener.onChunk(streamer, new byte[0], true, true);
		else
			streamer.start();
	}

	// </editor-fold>

	// <editor-fold desc="Sending to the device that has control">

	private void send(Connection connection, Message message)
	{
		connection.send(message.encode());
	}

	/** Sends to the device whose screen has control; nothing when the computer has it. */
	private ExternalScreen sendToCurrent(Message message)
	{
		ExternalScreen screen = screenManager.getExternalScreen();
		if (screen != null)
			send(screen.config.connection, message);
		return screen;
	}

	/** Layout coordinates to the device's own pixels. */
	private static Point toDevice(ExternalScreen screen, int x, int y)
	{
		// Multiplying before dividing keeps integer precision: a screen at x 1920, 960 wide, for a
		// 1080-pixel device maps x 2400 to 480 × 1080 / 960 = 540.
		return new Point((x - screen.bounds.x) * screen.config.size.width / screen.bounds.width,
				(y - screen.bounds.y) * screen.config.size.height / screen.bounds.height);
	}

	@Override
	public void onScreenChanged(Screen oldScreen, Screen newScreen)
	{
		// The device losing control is told first, then the one gaining it.
		if (oldScreen != null && !oldScreen.isInternal())
			send(((ExternalScreen) oldScreen).config.connection, new FlagMessage(false));
		if (newScreen != null && !newScreen.isInternal())
			send(((ExternalScreen) newScreen).config.connection, new FlagMessage(true));
	}

	@Override
	public void onScreenLost()
	{
		edgeController.release();
	}

	@Override
	public Point onMove(int x, int y, int dx, int dy)
	{
		// A device is only told about a point when moveCursor returns one and a device screen has
		// control; the point goes back to the caller either way.
		Point point = screenManager.moveCursor(x, y, dx, dy);
		ExternalScreen screen = screenManager.getExternalScreen();
		if (point != null && screen != null)
		{
			Point pixel = toDevice(screen, point.x, point.y);
			send(screen.config.connection, new MouseMoveMessage(pixel.x, pixel.y));
		}
		return point;
	}

	@Override
	public void onButton(int x, int y, int button, boolean pressed)
	{
		ExternalScreen screen = screenManager.getExternalScreen();
		if (screen != null)
		{
			Point pixel = toDevice(screen, x, y);
			send(screen.config.connection, new MouseButtonMessage(button, pressed, pixel.x, pixel.y));
		}
	}

	@Override
	public void onWheel(int x, int y, int rot)
	{
		ExternalScreen screen = screenManager.getExternalScreen();
		if (screen != null)
		{
			Point pixel = toDevice(screen, x, y);
			// Any rotation that is not positive, zero included, is sent as WHEEL_DOWN.
			send(screen.config.connection, new MouseButtonMessage(rot > 0 ? WHEEL_UP : WHEEL_DOWN, true, pixel.x, pixel.y));
		}
	}

	/** x carries the key code and y the key location, as the cage passes them. */
	@Override
	public void onKeyChar(int x, int y, char c)
	{
		// Only the key code and character are sent; y is not used.
		sendToCurrent(new KeyMessage(x, c, true));
	}

	@Override
	public void onKeyUp(int x, int y)
	{
		sendToCurrent(new KeyMessage(x, false));
	}

	@Override
	public void onTextInput(String chunk, boolean paste)
	{
		sendToCurrent(new TextContentMessage(chunk, paste));
	}

	@Override
	public void onPayload(ChunkList payload)
	{
		// Chunks named DIRECT stay out of offered, so sendFile will not serve them. Every other
		// chunk's id is taken as a local file path.
		for (Chunk chunk : payload.getChunks())
			if (!"DIRECT".equals(chunk.getName()))
				offered.put(chunk.getUrl(), new File(chunk.getUrl()));
		// The entry list is still built, but with the computer in control it reaches no device.
		if (sendToCurrent(new EntryListMessage(payload)) == null)
			Log.info(this, "Dropped content, but no device has control");
	}

	/** Control went back to the computer: the device that had it is told. */
	@Override
	public void onRefresh()
	{
		// The flag is sent before the reset, while the device that had control can still be found.
		sendToCurrent(new FlagMessage(false));
		screenManager.resetCurrent();
	}

	// </editor-fold>

	// <editor-fold desc="Synergy bridge">

	/** The bridge's confirmation: the message, the cancel text, and what OK runs. */
	@Override
	public void showDialog(String message, String cancelText, Runnable then)
	{
		if (listener != null)
			listener.showConfirm(message, cancelText, then);
	}

	@Override
	public void onClientConnected(Connection connection)
	{
		send(connection, new FlagMessage(true));
	}

	@Override
	public void onClientDisconnected(Connection connection)
	{
		send(connection, new FlagMessage(false));
	}

	@Override
	public void onMouseMove(Connection connection, int pixelX, int pixelY)
	{
		send(connection, new MouseMoveMessage(pixelX, pixelY));
	}

	@Override
	public void onScroll(Connection connection, int pixelX, int pixelY, int howMuch, boolean vertical)
	{
		if (vertical && howMuch != 0)
			send(connection, new MouseButtonMessage(howMuch > 0 ? WHEEL_UP : WHEEL_DOWN, true, pixelX, pixelY));
	}

	@Override
	public void onMouseButton(Connection connection, int pixelX, int pixelY, int button, int action)
	{
		// Action 1 means pressed; every other action is sent as a release.
		send(connection, new MouseButtonMessage(button, action == 1, pixelX, pixelY));
	}

	@Override
	public void onKeyTyped(Connection connection, int keyCode, char keyChar)
	{
		// A typed key has no separate release event, so press and release are sent back to back.
		send(connection, new KeyMessage(keyCode, keyChar, true));
		send(connection, new KeyMessage(keyCode, keyChar, false));
	}

	@Override
	public void onKeyPressed(Connection connection, int keyCode)
	{
		send(connection, new KeyMessage(keyCode, true));
		send(connection, new KeyMessage(keyCode, false));
	}

	@Override
	public void onTextInput(Connection connection, String text, boolean multiline)
	{
		send(connection, new TextContentMessage(text, multiline));
	}

	@Override
	public void onEventReceived(Connection connection, ChunkList chunks)
	{
		send(connection, new EntryListMessage(chunks));
	}

	@Override
	public void onEventSent(Connection connection, ChunkList chunks)
	{
		Log.info(this, "Sent " + chunks.getChunks().size() + " entries to " + connection.getDevice().serial);
	}

	/** The Synergy server's clipboard text goes to every device. */
	@Override
	public void onMessage(String message)
	{
		// Goes through onClipboardChanged, so it reaches every handshaken device.
		onClipboardChanged(message);
	}

	// </editor-fold>

	@Override
	public void onClipboardChanged(String text)
	{
		// Only connections that finished their handshake receive the text.
		for (Connection connection : configs.keySet())
			send(connection, new TextMessage(text));
	}
}
