package unnamed;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client of an existing Synergy/Barrier server: every device rule becomes one client screen,
 * named by the device id and sized in the device's pixels, and the input the server sends to
 * that screen is passed on to the listener.
 */
public final class SynergyClient extends DeviceController {
	/**
	 * Sent in the greeting. PROTOCOL_MINOR also caps the minor agreed in start.
	 */
	private static final int PROTOCOL_MAJOR = 1;
	private static final int PROTOCOL_MINOR = 6;
	// The server sends a keep-alive every 3 s by default; three missed ones mean it is gone.
	private static final int KEEP_ALIVE_MS = 3000;
	private static final int KEEP_ALIVES_UNTIL_DEATH = 3;
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int RETRY_DELAY_MS = 1000;
	/**
	 * Longer lengths read from the socket are rejected before any array is allocated.
	 */
	private static final int MAX_MESSAGE_LENGTH = 4 * 1024 * 1024;
	/**
	 * On 1.6 a 70000-byte clipboard goes out as chunks of 32768, 32768 and 4464 bytes.
	 */
	private static final int CLIPBOARD_CHUNK = 32 * 1024;
	// Clipboard chunk marks of protocol 1.6
	private static final int MARK_START = 1, MARK_CHUNK = 2, MARK_END = 3;

	/** Special key ids (0xEFxx) and the key codes they stand for. */
	private static final int[][] SPECIAL_KEYS = {
			{0xEF08, KeyEvent.VK_BACK_SPACE}, {0xEF09, KeyEvent.VK_TAB}, {0xEF0D, KeyEvent.VK_ENTER},
			{0xEF8D, KeyEvent.VK_ENTER}, {0xEF13, KeyEvent.VK_PAUSE}, {0xEF14, KeyEvent.VK_SCROLL_LOCK},
			{0xEF1B, KeyEvent.VK_ESCAPE}, {0xEFFF, KeyEvent.VK_DELETE}, {0xEF9F, KeyEvent.VK_DELETE},
			{0xEF50, KeyEvent.VK_HOME}, {0xEF95, KeyEvent.VK_HOME}, {0xEF57, KeyEvent.VK_END},
			{0xEF9C, KeyEvent.VK_END}, {0xEF51, KeyEvent.VK_LEFT}, {0xEF96, KeyEvent.VK_LEFT},
			{0xEF52, KeyEvent.VK_UP}, {0xEF97, KeyEvent.VK_UP}, {0xEF53, KeyEvent.VK_RIGHT},
			{0xEF98, KeyEvent.VK_RIGHT}, {0xEF54, KeyEvent.VK_DOWN}, {0xEF99, KeyEvent.VK_DOWN},
			{0xEF55, KeyEvent.VK_PAGE_UP}, {0xEF9A, KeyEvent.VK_PAGE_UP}, {0xEF56, KeyEvent.VK_PAGE_DOWN},
			{0xEF9B, KeyEvent.VK_PAGE_DOWN}, {0xEF63, KeyEvent.VK_INSERT}, {0xEF9E, KeyEvent.VK_INSERT},
			{0xEF61, KeyEvent.VK_PRINTSCREEN}, {0xEF67, KeyEvent.VK_CONTEXT_MENU}};

	/** Set once the fingerprint dialog was shown, so it is shown only once per instance. */
	boolean fingerprintPrompted;

	private final List<SynergySession> sessions = new ArrayList<>();
	private boolean running;
	private String serverAddress;
	private boolean encrypted;

	private final AppPreferences.PrefChangeListener prefListener = new AppPreferences.PrefChangeListener() {
		public void onPreferenceChanged(String key) {
			AppPreferences prefs = AppPreferences.getInstance();
			if ("PREF_KEY_SYNERGY_ENABLED".equals(key)) {
				if (prefs.getBoolean(key))
					beginAll();
				else
					endAll();
			} else if ("PREF_KEY_SYNERGY_SERVER_IP".equals(key) || "PREF_KEY_SYNERGY_ENCRYPTED".equals(key)) {
				// Preferences notify on every put; reconnect only when the value really changed.
				if (prefs.getBoolean("PREF_KEY_SYNERGY_ENABLED") && (!prefs.getString("PREF_KEY_SYNERGY_SERVER_IP").equals(serverAddress)
						|| prefs.getBoolean("PREF_KEY_SYNERGY_ENCRYPTED") != encrypted)) {
					// beginAll reads the address and encryption again, so the next comparison uses
					// the new values.
					endAll();
					beginAll();
				}
			}
		}
	};

	public SynergyClient(ControllerListener listener) {
		super(listener);
	}

	/**
	 * A second start does nothing. The preference listener is added once, and sessions begin only
	 * when Synergy is enabled.
	 */
	public final synchronized void start() {
		if (running)
			return;
		running = true;
		AppPreferences.getInstance().addChangeListener(prefListener);
		if (AppPreferences.getInstance().getBoolean("PREF_KEY_SYNERGY_ENABLED"))
			beginAll();
	}

	public final synchronized void stop() {
		// Cleared first, so a preference change handled after this cannot begin sessions again.
		running = false;
		AppPreferences.getInstance().removeChangeListener(prefListener);
		endAll();
	}

	private synchronized void beginAll() {
		if (!running)
			return;
		serverAddress = AppPreferences.getInstance().getString("PREF_KEY_SYNERGY_SERVER_IP");
		encrypted = AppPreferences.getInstance().getBoolean("PREF_KEY_SYNERGY_ENCRYPTED");
		for (SynergySession session : sessions)
			session.begin();
	}

	private synchronized void endAll() {
		for (SynergySession session : sessions)
			session.end();
	}

	public final synchronized void addRule(DeviceConfig rule) {
		SynergySession session = new SynergySession(this, rule);
		sessions.add(session);
		// A rule added while stopped or disabled still gets its session, which begins with the
		// next beginAll.
		if (running && AppPreferences.getInstance().getBoolean("PREF_KEY_SYNERGY_ENABLED"))
			session.begin();
	}

	public final synchronized void removeRule(DeviceConfig rule) {
		SynergySession session = find(rule);
		if (session != null) {
			session.end();
			sessions.remove(session);
		}
	}

	/**
	 * Announces the rule's new size to the server when the session is connected.
	 */
	public final synchronized void updateRule(DeviceConfig rule) {
		SynergySession session = find(rule);
		if (session == null)
			return;
		// Replaced before sendInfo so the new size is announced, here and on later QINF messages.
		session.endpoint = rule;
		if (session.connection.ready) {
			try {
				session.sendInfo();
			} catch (IOException e) {
				Log.info(this, "Could not send screen info for " + rule.getName() + ": " + e.getMessage());
				// Closing the socket makes the worker's blocked read fail, which leads to the
				// usual reconnect.
				session.connection.close();
			}
		}
	}

	/**
	 * Rules are matched by the identity of their connection, not by equals.
	 */
	private SynergySession find(DeviceConfig rule) {
		for (SynergySession session : sessions)
			if (session.endpoint.connection == rule.connection)
				return session;
		return null;
	}

	/**
	 * Takes over the server's clipboard with the given text, through every connected session.
	 */
	public final synchronized void sendMessage(String message) {
		for (SynergySession session : sessions) {
			if (!session.connection.ready)
				continue;
			try {
				session.connection.sendClipboard(message, session.seqNum);
			} catch (IOException e) {
				Log.info(this, "Could not send clipboard for " + session.endpoint.getName() + ": " + e.getMessage());
				session.connection.close();
			}
		}
	}

	/**
	 * Builds one message: the 4-byte code (or greeting) followed by the arguments, whose sizes are
	 * given by the characters of format: '1', '2' and '4' for integers, 's' for a length-prefixed
	 * String or byte array.
	 */
	static byte[] pack(String code, String format, Object... args) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			// Integers are written big-endian and cut to the width of their format character. Any
			// other character takes the length-prefixed path. An empty code adds no bytes.
			// Example: pack("DMMV", "22", 5, 7) gives 8 bytes.
			out.write(code.getBytes(StandardCharsets.US_ASCII));
			for (int i = 0; i < format.length(); i++) {
				Object arg = args[i];
				switch (format.charAt(i)) {
				case '1': out.writeByte((Integer) arg); break;
				case '2': out.writeShort((Integer) arg); break;
				case '4': out.writeInt((Integer) arg); break;
				default:
					byte[] data = arg instanceof String ? ((String) arg).getBytes(StandardCharsets.UTF_8) : (byte[]) arg;
					out.writeInt(data.length);
					out.write(data);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return buffer.toByteArray();
	}

	private static byte[] readString(ByteBuffer buffer) {
		// A 4-byte big-endian length, then that many bytes from the current position.
		byte[] data = new byte[buffer.getInt()];
		buffer.get(data);
		return data;
	}

	/**
	 * One client screen: the link to the server for one device rule.
	 */
	static final class SynergySession {
		final SynergyClient client;
		DeviceConfig endpoint;
		final SynergyConnection connection = new SynergyConnection(this);
		Thread workerThread;
		Thread reconnectThread;
		final Runnable connectTask = new Runnable() {
			public void run() {
				work();
			}
		};

		/**
		 * Written under the session lock. work also reads it without the lock.
		 */
		private volatile boolean active;
		private boolean entered;
		private int x, y;
		/**
		 * Set by CINN on the worker thread and read by sendMessage on other threads.
		 */
		volatile int seqNum;
		private ByteArrayOutputStream clipboardData;

		SynergySession(SynergyClient client, DeviceConfig endpoint) {
			this.client = client;
			this.endpoint = endpoint;
		}

		/**
		 * At most one reconnect thread is started per active period. A repeated begin is ignored.
		 */
		final synchronized void begin() {
			if (active)
				return;
			active = true;
			reconnectThread = new Thread(new SynergyConnectTask(this));
			reconnectThread.start();
		}

		final void end() {
			// Threads are interrupted and forgotten under the lock, so each sees on its next check
			// that it is no longer current.
			synchronized (this) {
				active = false;
				if (reconnectThread != null)
					reconnectThread.interrupt();
				if (workerThread != null)
					workerThread.interrupt();
				reconnectThread = null;
				workerThread = null;
			}
			// Called outside the session lock: start holds the connection lock while it takes the
			// session lock, so taking them in the other order here could deadlock.
			connection.close();
		}

		/** True while the calling thread is the session's current reconnect thread. */
		final synchronized boolean isCurrentConnector() {
			return active && Thread.currentThread() == reconnectThread;
		}

		final void sendInfo() throws IOException {
			int width = endpoint.size.width, height = endpoint.size.height;
			// origin, size, obsolete warp zone size, cursor position
			connection.write(pack("DINF", "2222222", 0, 0, width, height, 0, width / 2, height / 2));
		}

		/**
		 * Message loop of a connected session. When the link is lost it closes the socket and,
		 * unless the session was stopped, retries through a new reconnect thread.
		 */
		private void work() {
			boolean current;
			synchronized (this) {
				current = active && Thread.currentThread() == workerThread;
			}
			// A worker that is no longer current closes the socket and exits without scheduling a
			// retry.
			if (!current) {
				connection.close();
				return;
			}
			try {
				// Ends only through an IOException: a timeout, a closed socket, or an error
				// message from handle.
				while (true)
					handle(connection.read());
			} catch (IOException e) {
				if (active)
					Log.info(this, "Synergy connection " + endpoint.getName() + " lost: " + e.getMessage());
			}
			connection.close();
			// Reports the pointer leaving when the link drops while it is on this screen.
			if (entered) {
				entered = false;
				client.listener.onClientDisconnected(endpoint.connection);
			}
			try {
				Thread.sleep(RETRY_DELAY_MS);
			} catch (InterruptedException e) {
				// An interrupt here comes from end, so no retry follows.
				return;
			}
			synchronized (this) {
				// Only the current worker of an active session starts the next reconnect thread.
				if (active && Thread.currentThread() == workerThread) {
					reconnectThread = new Thread(new SynergyConnectTask(this));
					reconnectThread.start();
				}
			}
		}

		private void handle(byte[] message) throws IOException {
			if (message.length < 4)
				throw new IOException("message too short");
			String code = new String(message, 0, 4, StandardCharsets.US_ASCII);
			// The wrapped buffer keeps the array's absolute positions, so reads begin at index 4.
			ByteBuffer data = ByteBuffer.wrap(message, 4, message.length - 4);
			ControllerListener listener = client.listener;
			Connection device = endpoint.connection;
			switch (code) {
			case "CALV":
				connection.write(pack("CALV", ""));
				break;
			case "QINF":
				sendInfo();
				break;
			case "CROP":
				// Resets the read timeout to three default keep-alives, 9000 ms.
				connection.setKeepAlive(KEEP_ALIVE_MS);
				break;
			case "DSOP":
				Long heartbeat = ((OffsetTableBlock) OffsetTableBlock.read(data)).offsets.get("HART");
				if (heartbeat != null)
					connection.setKeepAlive(heartbeat.intValue());
				break;
			case "CINN":
				x = data.getShort();
				y = data.getShort();
				// Coordinates are signed 16-bit. The sequence number is kept for clipboard
				// messages.
				seqNum = data.getInt();
				entered = true;
				listener.onClientConnected(device);
				listener.onMouseMove(device, x, y);
				break;
			case "COUT":
				if (entered) {
					// The leave is reported only once, even if the link drops later.
					entered = false;
					listener.onClientDisconnected(device);
				}
				break;
			case "DMMV":
				x = data.getShort();
				y = data.getShort();
				listener.onMouseMove(device, x, y);
				break;
			case "DMRM":
				// Relative moves are added to the last position and clamped. Example: at x 5 a
				// delta of -20 gives 0, and on a 1080-wide screen x stays at or below 1079.
				x = Math.max(0, Math.min(endpoint.size.width - 1, x + data.getShort()));
				y = Math.max(0, Math.min(endpoint.size.height - 1, y + data.getShort()));
				listener.onMouseMove(device, x, y);
				break;
			case "DMDN":
			case "DMUP":
				// The button is one byte. The last argument is 1 for press and 0 for release.
				listener.onMouseButton(device, x, y, data.get(), code.equals("DMDN") ? 1 : 0);
				break;
			case "DMWM":
				// Protocol 1.3 and later send a horizontal and a vertical delta, older ones only one.
				int xDelta = data.remaining() >= 4 ? data.getShort() : 0;
				int yDelta = data.getShort();
				// The preference flips both deltas. Vertical is reported before horizontal.
				int sign = AppPreferences.getInstance().getBoolean("PREF_KEY_SYNERGY_REVERSE_SCROLLING") ? -1 : 1;
				if (yDelta != 0)
					listener.onScroll(device, x, y, sign * yDelta, true);
				if (xDelta != 0)
					listener.onScroll(device, x, y, sign * xDelta, false);
				break;
			case "DKDN":
			case "DKRP":
				// Unsigned 16-bit id. Repeats type the key again, and DKUP releases are ignored.
				typeKey(data.getShort() & 0xFFFF);
				break;
			case "DCLP":
				receiveClipboard(data);
				break;
			case "CIAK":
			case "CNOP":
			case "CCLP":
			case "CSEC":
			case "DKUP":
				break;
			case "EICV":
				// Error and bye messages end the loop through IOException, so a reconnect follows
				// after the delay.
				throw new IOException("incompatible server protocol " + data.getShort() + "." + data.getShort());
			case "EBSY":
				throw new IOException("screen name " + endpoint.getName() + " is already in use");
			case "EUNK":
				throw new IOException("screen name " + endpoint.getName() + " is unknown to the server");
			case "EBAD":
				throw new IOException("server reported a protocol error");
			case "CBYE":
				throw new IOException("server closed the connection");
			default:
				Log.debug(this, "Ignored Synergy message " + code);
			}
		}

		private void typeKey(int keyId) {
			ControllerListener listener = client.listener;
			// Ids from 0x20 up to below 0xE000, except 0x7F, are the character itself.
			if (keyId >= 0x20 && keyId < 0xE000 && keyId != 0x7F) {
				char ch = (char) keyId;
				listener.onKeyTyped(endpoint.connection, KeyEvent.getExtendedKeyCodeForChar(ch), ch);
			} else if (keyId >= 0xEFAA && keyId <= 0xEFB9) {
				// keypad operators and digits follow the order of their characters
				char ch = (char) (keyId - 0xEF80);
				// Example: 0xEFB1 - 0xEF80 = 0x31, the character '1'.
				listener.onKeyTyped(endpoint.connection, KeyEvent.getExtendedKeyCodeForChar(ch), ch);
			} else if (keyId >= 0xEFBE && keyId <= 0xEFC9) {
				// 0xEFBE gives F1 and 0xEFC9 gives F12.
				listener.onKeyPressed(endpoint.connection, KeyEvent.VK_F1 + keyId - 0xEFBE);
			} else {
				// Ids found in neither the ranges nor the table are dropped.
				for (int[] key : SPECIAL_KEYS)
					if (key[0] == keyId)
						listener.onKeyPressed(endpoint.connection, key[1]);
			}
		}

		/**
		 * Collects the server's clipboard (from protocol 1.6 on it comes in chunks) and passes
		 * its text on. Only the clipboard proper (id 0) is used, not the X11 primary selection.
		 */
		private void receiveClipboard(ByteBuffer data) {
			int id = data.get();
			// The 4-byte value after the id is skipped.
			data.getInt();
			byte[] content;
			if (connection.minor >= 6) {
				int mark = data.get();
				byte[] chunk = readString(data);
				// START opens a buffer, CHUNK appends and END delivers. Chunks without a START,
				// and unknown marks, are dropped.
				if (mark == MARK_START) {
					clipboardData = new ByteArrayOutputStream();
					return;
				} else if (mark == MARK_CHUNK) {
					if (clipboardData != null)
						clipboardData.write(chunk, 0, chunk.length);
					return;
				} else if (mark != MARK_END || clipboardData == null) {
					return;
				}
				content = clipboardData.toByteArray();
				// Reset so a later END without a START delivers nothing.
				clipboardData = null;
			} else {
				content = readString(data);
			}
			if (id != 0)
				return;
			// count, then per format: format id (0 = text), size, data
			ByteBuffer formats = ByteBuffer.wrap(content);
			int count = formats.getInt();
			// Only the first text format is passed on. Other formats are skipped by their length.
			for (int i = 0; i < count; i++) {
				int format = formats.getInt();
				byte[] value = readString(formats);
				if (format == 0) {
					client.listener.onMessage(new String(value, StandardCharsets.UTF_8));
					return;
				}
			}
		}
	}

	/**
	 * The socket of one session, plain or TLS.
	 */
	static final class SynergyConnection {
		private final SynergySession session;
		private Socket socket;
		private DataInputStream input;
		private OutputStream output;
		private final Object writeLock = new Object();
		/** Greeting used by the server, "Synergy" or "Barrier". */
		private String greeting;
		int minor;
		volatile boolean ready;

		SynergyConnection(SynergySession session) {
			this.session = session;
		}

		/**
		 * Connects and exchanges the greeting; returns the SHA-256 fingerprint of the server's
		 * certificate, or "" without encryption.
		 */
		final String start(boolean encrypted, int port, String host) throws IOException {
			// Any earlier socket is closed first, so a session holds at most one.
			close();
			Socket plain = new Socket();
			Socket s = plain;
			String fingerprint = "";
			try {
				plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
				plain.setTcpNoDelay(true);
				// Three default keep-alives, 9000 ms, until the server sets its own rate.
				plain.setSoTimeout(KEEP_ALIVE_MS * KEEP_ALIVES_UNTIL_DEATH);
				if (encrypted) {
					// With true, closing the TLS socket also closes the plain one under it.
					SSLSocket ssl = (SSLSocket) trustAll().getSocketFactory().createSocket(plain, host, port, true);
					s = ssl;
					ssl.startHandshake();
					fingerprint = fingerprint(ssl.getSession().getPeerCertificates()[0]);
				}
				synchronized (this) {
					// The socket is stored only while this thread is still the session's
					// connector, so a stopped session never gets a live socket.
					if (!session.isCurrentConnector()) {
						// ends the connect task, which retries only while not interrupted
						Thread.currentThread().interrupt();
						throw new InterruptedIOException("session stopped");
					}
					socket = s;
					input = new DataInputStream(s.getInputStream());
					output = s.getOutputStream();
				}
				byte[] hello = read();
				greeting = new String(hello, 0, Math.min(7, hello.length), StandardCharsets.US_ASCII);
				// The 7-byte greeting is followed by a 2-byte major and a 2-byte minor, so at
				// least 11 bytes are needed.
				if (hello.length < 11 || !(greeting.equals("Synergy") || greeting.equals("Barrier")))
					throw new IOException("unexpected greeting from server");
				ByteBuffer version = ByteBuffer.wrap(hello, 7, 4);
				int major = version.getShort();
				// A newer server major uses this client's minor. Otherwise the lower minor of the
				// two is used, e.g. 4 for a 1.4 server.
				minor = major > PROTOCOL_MAJOR ? PROTOCOL_MINOR : Math.min(version.getShort(), PROTOCOL_MINOR);
				write(pack(greeting, "22s", PROTOCOL_MAJOR, PROTOCOL_MINOR, session.endpoint.getName()));
			} catch (IOException e) {
				// Closing s covers a socket not yet stored, and close clears the stored one.
				s.close();
				close();
				throw e;
			}
			// Set only after the reply, so sendMessage and updateRule do not write earlier.
			ready = true;
			Log.info(this, "Connected to Synergy server " + host + ":" + port + " as " + session.endpoint.getName());
			return fingerprint;
		}

		final synchronized void close() {
			ready = false;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			socket = null;
		}

		/**
		 * Sets the server's keep-alive rate; after three missed keep-alives the server counts as
		 * lost. A rate of 0 or less disables the timeout.
		 */
		final synchronized void setKeepAlive(int rate) throws IOException {
			if (socket != null)
				socket.setSoTimeout(rate > 0 ? rate * KEEP_ALIVES_UNTIL_DEATH : 0);
		}

		final byte[] read() throws IOException {
			DataInputStream in;
			// The stream is taken under the lock but read outside it, so close on another thread
			// can end a blocked read.
			synchronized (this) {
				in = input;
				if (socket == null)
					throw new IOException("not connected");
			}
			int length = in.readInt();
			if (length < 0 || length > MAX_MESSAGE_LENGTH)
				throw new IOException("bad message length " + length);
			byte[] message = new byte[length];
			in.readFully(message);
			return message;
		}

		final void write(byte[] message) throws IOException {
			OutputStream out;
			synchronized (this) {
				out = output;
				if (socket == null)
					throw new IOException("not connected");
			}
			// Keeps the length and body of one message together when threads write at once.
			synchronized (writeLock) {
				DataOutputStream data = new DataOutputStream(out);
				data.writeInt(message.length);
				data.write(message);
				data.flush();
			}
		}

		/**
		 * Grabs the server's clipboard and sends the text as its new content.
		 */
		final void sendClipboard(String text, int seqNum) throws IOException {
			// one format: text (0), then its length-prefixed UTF-8 data
			byte[] all = pack("", "44s", 1, 0, text);
			// write takes writeLock again. Java monitors are reentrant, so the whole clipboard
			// sequence goes out with no other message in between.
			synchronized (writeLock) {
				write(pack("CCLP", "14", 0, seqNum));
				if (minor < 6) {
					write(pack("DCLP", "14s", 0, seqNum, all));
					return;
				}
				// START carries the total size as decimal text, e.g. "70000".
				write(pack("DCLP", "141s", 0, seqNum, MARK_START, Integer.toString(all.length)));
				for (int offset = 0; offset < all.length; offset += CLIPBOARD_CHUNK) {
					byte[] chunk = Arrays.copyOfRange(all, offset, Math.min(all.length, offset + CLIPBOARD_CHUNK));
					write(pack("DCLP", "141s", 0, seqNum, MARK_CHUNK, chunk));
				}
				write(pack("DCLP", "141s", 0, seqNum, MARK_END, ""));
			}
		}

		private static SSLContext trustAll() throws IOException {
			// The server's self-signed certificate is checked by its fingerprint instead.
			TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] {trustAll}, null);
				return context;
			} catch (Exception e) {
				throw new IOException("TLS unavailable: " + e.getMessage());
			}
		}

		/** SHA-256 of the DER encoding, as upper-case hex bytes separated by ':'. */
		static String fingerprint(Certificate certificate) throws IOException {
			try {
				StringBuilder result = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
					if (result.length() > 0)
						result.append(':');
					// Example: the bytes 0x0A and 0xFF give "0A:FF".
					result.append(String.format("%02X", b));
				}
				return result.toString();
			} catch (Exception e) {
				throw new IOException("Could not read server certificate: " + e.getMessage());
			}
		}
	}
}
