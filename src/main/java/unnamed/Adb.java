package unnamed;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the adb tool for device listing and port forwarding, and holds the shared background runner
 * and the screen helpers.
 */
public final class Adb
{
	/** Runs every background task; its threads keep the program alive until quit. */
	private static final ExecutorService runner = Executors.newCachedThreadPool();

	/** Set once an Adb of this process has started the adb server itself. */
	private static boolean serverStarted = false;

	private final String path;
	private final boolean daemonRunning;

	/**
	 * Starts the adb server unless one already answers on its port (adb's own
	 * ANDROID_ADB_SERVER_PORT, else 5037).
	 */
	public Adb(String path)
	{
		this.path = path;
		boolean started = false;
		// A connection that opens means a server already answers on the port; a refused one lands
		// in the catch and starts one. The variable must hold a number, or NumberFormatException
		// leaves the constructor.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(),
				Integer.parseInt(System.getenv().getOrDefault("ANDROID_ADB_SERVER_PORT", "5037"))))
		{
			Log.info(this, "adb server already running");
		}
		catch (IOException notRunning)
		{
			try
			{
				run("start-server");
				started = true;
			}
			catch (IOException e)
			{
				Log.info(this, "Could not start adb server: " + e);
			}
		}
		// False both when a server was already running and when start-server failed.
		daemonRunning = started;
		// Static and never cleared: once any instance started the server, later ones that find it
		// running keep the flag true.
		serverStarted |= started;
	}

	/** True when this run started the adb server. */
	public final boolean isDaemonRunning()
	{
		return daemonRunning;
	}

	/**
	 * Lists the devices of "adb devices -l" that are ready ("device"); offline and unauthorized
	 * ones are left out until adb has them back.
	 */
	public final List<Device> listDevices() throws IOException
	{
		List<Device> devices = new ArrayList<>();
		for (String line : run("devices", "-l").split("\n"))
		{
			// The header "List of devices attached" has "of" as its second token, and blank lines
			// have one token, so only lines like "emulator-5554 device product:x" pass.
			String[] tokens = line.trim().split("\\s+");
			Device device = tokens.length > 1 && tokens[1].equals("device") ? Device.parse(line.trim()) : null;
			// A line Device.parse returns null for is skipped.
			if (device != null)
				devices.add(device);
		}
		return devices;
	}

	/** Forwards the local TCP port to the remote address on the device; false when adb fails. */
	public final boolean forward(Device device, int localPort, String remote)
	{
		try
		{
			run("-s", device.serial, "forward", "tcp:" + localPort, remote);
			return true;
		}
		catch (IOException e)
		{
			Log.info(this, "Could not forward port " + localPort + ": " + e.getMessage());
			return false;
		}
	}

	/** Removes the forward of the local port; a port that was never forwarded is ignored. */
	public final void releasePort(Device device, int localPort)
	{
		try
		{
			// Failures are swallowed, including adb's error for a port that has no forward.
			run("-s", device.serial, "forward", "--remove", "tcp:" + localPort);
		}
		catch (IOException ignored)
		{
		}
	}

	/** Notes the package name of the app a device runs in the log. */
	public final void setPackageName(Device device, String packageName)
	{
		Log.info(this, "Package of " + device.serial + ": " + packageName);
	}

	/** Runs adb with the arguments and returns its output; a non-zero exit throws. */
	private String run(String... args) throws IOException
	{
		List<String> command = new ArrayList<>(Arrays.asList(args));
		command.add(0, path);
		// stderr is merged so a failure message carries adb's own error text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output;
		// Output is read to the end before waitFor, so adb never blocks on a full pipe while this
		// thread waits for it to exit.
		try (InputStream in = process.getInputStream())
		{
			output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try
		{
			if (process.waitFor() != 0)
				throw new IOException("adb " + String.join(" ", args) + " failed: " + output.trim());
		}
		catch (InterruptedException e)
		{
			// The adb process is killed so none outlives the interrupted call.
			process.destroy();
			throw new IOException("Interrupted while running adb");
		}
		return output;
	}

	/** Runs the task on the shared background runner. */
	public static void execute(Runnable task)
	{
		runner.execute(task);
	}

	/**
	 * True while an adb server started by this process runs, so a lock file seen then is stale.
	 */
	public static boolean isRunning()
	{
		return serverStarted;
	}

	/** True when the JVM runs with a debugger agent. */
	public static boolean isDebugging()
	{
		String arguments = ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
		return arguments.contains("-agentlib:jdwp") || arguments.contains("-Xdebug");
	}

	/**
	 * True when the minor part of os.version, 16 in 10.16, is at least the given one.
	 */
	public static boolean isSupportedVersion(int minor)
	{
		String[] versions = System.getProperty("os.version").split("\\.");
		try
		{
			// Example: "10.16" gives 16. "11" has no minor part and gives false, as does a part
			// like "0a".
			return versions.length > 1 && Integer.parseInt(versions[1]) >= minor;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Hidden strings are not decoded in this build: without their key the result is always
	 * empty.
	 */
	public static String decode(int[] data)
	{
		return "";
	}

	/** The adb binary found on the PATH, or null. */
	public static String findOnPath()
	{
		String systemPath = System.getenv("PATH");
		if (systemPath == null)
			return null;
		// The first matching directory wins; a file that exists but is not executable is passed
		// over.
		for (String dir : systemPath.split(File.pathSeparator))
		{
			File candidate = new File(dir, getBinaryName());
			if (candidate.isFile() && candidate.canExecute())
				return candidate.getPath();
		}
		return null;
	}

	public static String getBinaryName()
	{
		return OsUtil.isWindows() ? "adb.exe" : "adb";
	}

	/**
	 * One chunk per regular file, offered under its absolute path as id.
	 */
	public static ChunkList filesToChunks(List<File> files)
	{
		ChunkList chunks = new ChunkList();
		for (File file : files)
		{
			if (!file.isFile())
				continue;
			// Names with no known extension fall back to application/octet-stream; directories and
			// missing files were skipped above.
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			chunks.addChunk(new Chunk(file.getName(), mimeType != null ? mimeType : "application/octet-stream",
					file.getAbsolutePath(), file.length()));
		}
		return chunks;
	}

	/** Bounds of the default screen. */
	public static Rectangle getPrimaryScreen()
	{
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
	}

	/** Union of the bounds of every configuration of every screen device. */
	public static Rectangle getVirtualDesktop()
	{
		// Starting from the empty rectangle at 0,0 keeps the origin inside the result even when
		// every screen lies elsewhere; with no devices the result is 0,0,0,0.
		Rectangle result = new Rectangle();
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
			for (GraphicsConfiguration configuration : device.getConfigurations())
				result = result.union(configuration.getBounds());
		return result;
	}

	/** Union of the bounds of the screens the screen service reports. */
	public static Rectangle getTotalBounds()
	{
		// Starting from null, the first screen's bounds seed the union, so the origin is not
		// pulled in; no screens gives an empty rectangle.
		Rectangle result = null;
		for (Screen screen : ScreenService.getInstance().getScreens())
			result = result == null ? new Rectangle(screen.bounds) : result.union(screen.bounds);
		return result == null ? new Rectangle() : result;
	}
}
