package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Implements a lock file mechanism that allows invocations of an application 
 * to detect duplicate instances.
 */
public final class InstanceLock
{
	/**
	 * The lock file lives in the JVM temp directory, so only instances sharing that directory see
	 * each other's lock.
	 */
	private static final String lockPath = System.getProperty("java.io.tmpdir") + File.separator + "deskdock.lock";
	private static final File lockFile = new File(lockPath);
	
	private static boolean locked = false;
	
	private static boolean acquireLock() throws IOException
	{
		// If the ADB server is already running, any stale lock file is removed and the start is
		// always allowed.
		if (Adb.isRunning())
		{
			try { lockFile.delete(); } catch (Exception e) { }
			return true;
		}
		if (locked)
			return true;
		else
		{
			// An existing file means another instance holds the lock; it is deleted so the next
			// start succeeds even if that instance died without cleanup.
			if (lockFile.exists())
			{
				// Seems like we're running already
				try { lockFile.delete(); } catch (Exception e) { }
				return false;
			}
			
			lockFile.createNewFile();
			// Both the hook and deleteOnExit remove the file on a normal JVM exit; neither runs if
			// the process is killed.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run()
				{
					// Ensure the lock file is always deleted on exit
					try { lockFile.delete(); } catch (Exception e) { }
				}
			});
			lockFile.deleteOnExit();
			locked = true;
			return true;
		}
	}
	
	/**
	 * Checks whether a lock has already been acquired and returns true,
	 * indicating that a duplicate instance exists, or sets a lock and 
	 * returns false to indicate that this is the first start.
	 * @return true if running, false otherwise
	 */
	public static boolean isAlreadyRunning()
	{
		try
		{
			if (!acquireLock())
				return true;
			else
				return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Let it run in this case
			return false;
		}
	}
	
	/**
	 * Releases the lock.
	 */
	public static void releaseLock()
	{
		try { lockFile.delete(); } catch (Exception e) { }
	}
}
