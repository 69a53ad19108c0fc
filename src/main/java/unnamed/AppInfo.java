package unnamed;

import com.obvivik.deskdockserver.Main;

import java.io.File;
import java.net.URLDecoder;

/**
 * Provides information about the application for instance the version and build.
 */
public class AppInfo
{
	/**
	 * Returns the path of the JAR file that is running, if the program is executed using an
	 * executable JAR that contains its resources.
	 * @return JAR file
	 */
	public static File getJarFile()
	{
		String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		File result = null;
		try
		{
			// The code source location is URL-encoded, so spaces and similar characters are
			// decoded here; a plus sign in it stands for itself, not for a space.
			result = new File(URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (result == null)
		{
			Log.info(AppInfo.class, "Could not get jar file");
		}
		return result;
	}
	
	/**
	 * Returns the version code of this version.
	 * @return version code
	 */
	public static int getVersionCode()
	{
		// Must be raised for each release; the update check compares against this number.
		return 19;
	}
	
	/**
	 * Returns the name of the program.
	 * @return name
	 */
	public static String getProgramName()
	{
		return StringResources.getString("PROGRAM_NAME_KEY") + " 1.3.1";
	}
	
	/**
	 * Gets notified on new versions.
	 *
	 */
	public interface UpdateListener
	{
		/**
		 * Called when a new version is available
		 * @param message update message
		 */
		void onUpdate(String message);
	}
	
	/**
	 * Checks for updates and notifies the specified listener if there is an update. It gets that
	 * information from an update file online.
	 * @param listener
	 */
	public static void checkForUpdates(final UpdateListener listener)
	{
		new UpdateChecker(listener).start();
	}
	
	static final class UpdateChecker extends Thread
	{
		private UpdateListener listener;
		
		public UpdateChecker(UpdateListener listener)
		{
			this.listener = listener;
		}
		
		@Override
		public final void run()
		{
			// Check for updates
			try
			{
				// The update file has the form "<version code>:<message>"
				String updateUrl = "https://files.updates.example/DeskDockServer/DeskDockServer_Update.txt";
				String updateInfo = ProfileStore.readUrl(updateUrl); 
				
				// Any malformed or empty response, including "" from readUrl, throws and is
				// ignored below.
				int sep = updateInfo.indexOf(":");
				int updateVersionCode = Integer.parseInt(updateInfo.substring(0, sep));
				String info = updateInfo.substring(sep + 1).trim();

				// Only a strictly greater online version code triggers the listener, which runs on
				// this background thread.
				if (updateVersionCode > AppInfo.getVersionCode())
				{
					// There's an update online; notify the listener
					listener.onUpdate(info);
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
