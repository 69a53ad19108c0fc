package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Load, save and evaluate display layout profiles.
 */
public class ProfileStore
{
	/**
	 * Tries to find and return a port that is free at the time of calling.
	 * The port is obtained by creating and immediately closing a temporary socket instance.
	 * @return a free port number or 0 if the operation fails
	 */
	public static int findFreePort()
	{
		// The port is free only at the moment of the call; another process may take it before the
		// caller binds it.
		ServerSocket socket = null;
		try
		{
			socket = new ServerSocket(0);
			return socket.getLocalPort();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Hope for the best by returning 0
			return 0;
		}
		finally
		{
			 if (socket != null)
				try 
				{ 
					socket.close(); 
				} 
				catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Gets the contents of the URL.
	 */
	public static String readUrl(String link)
	{
		try
		{
			URL url = new URL(link);
			// "\\A" matches only at the start of input, so next() returns the whole stream; an
			// empty stream throws and "" is returned. Both are closed either way.
			try (InputStream inputStream = url.openStream();
					Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A"))
			{
				return scanner.next();
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Callers get "" rather than null on any failure.
		return "";
	}
	
	/**
	 * Runs the specified runnable after the given timeout.
	 */
	public static void runAfterDelay(int millis, final Runnable then)
	{
		// A new Timer, with its own thread, is created per call and cancelled once it has run.
		Timer timer = new Timer(); // Instantiate Timer Object
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				then.run();
				timer.cancel();
			}
		}, millis);
	}
	
	/**
	 * Finds the stored profile that matches the given screens and external screens.
	 * @param screens
	 * @param externalScreens
	 * @return profile or null if no profile is found
	 */
	public DisplayLayout findMatchingProfile(List<Screen> screens, List<DeviceConfig> externalScreens)
	{
		for (DisplayLayout layout : profiles)
		{
			boolean match = false;
			// Null lists never match, so the method returns null.
			if (screens != null && externalScreens != null)
			{
				// Sizes must match exactly, so a profile with extra or missing screens is skipped.
				if (screens.size() == layout.rectangles.size() && externalScreens.size() == layout.pairs.size())
				{
					// Check whether each internal screen is part of this profile
					match = true;
					for (Screen screen : screens)
					{
						// Only internal screens are checked by bounds; external ones are checked
						// by name and key below.
						if (screen.isInternal())
						{
							if (!layout.rectangles.contains(screen.bounds))
							{
								// Well, apparently not
								match = false;
								break;
							}
						}
					}
					// Check whether each external screen is part of this profile
					if (match)
					{
						for (DeviceConfig screen : externalScreens)
						{
							// Relies on StringPair.equals comparing both parts.
							if (!layout.pairs.contains(new StringPair(screen.getName(), screen.getKey())))
							{
								// Well, apparently not
								match = false;
								break;
							}
						}
					}
				}
			}
			
			if (match)
			{
				// We found the currently attached screens in this profile
				return layout;
			}
		}
		return null;
	}

	
	
	private ProfileStore()
	{
		profiles.clear();
		// On any load failure profiles keeps the empty list.
		byte[] value = AppPreferences.getInstance().getByteArray("PREF_KEY_PROFILES");
		ByteArrayInputStream bais = new ByteArrayInputStream(value);
		try
		{
			ObjectInputStream ois = new ObjectInputStream(bais);
			@SuppressWarnings("unchecked")
			List<DisplayLayout> result = (List<DisplayLayout>)ois.readObject();
			profiles = result;
		}
		catch (IOException | ClassNotFoundException e)
		{
			Log.info(this, "Could not load profiles: " + e);
		}
	}
	
	private static ProfileStore instance = null;
	/**
	 * Not synchronized; concurrent first calls may construct two instances.
	 */
	public static ProfileStore getInstance()
	{
		if (instance == null)
			instance = new ProfileStore();
		return instance;
	}

	private List<DisplayLayout> profiles = new ArrayList<DisplayLayout>();
	
	/**
	 * Returns the list of all profiles.
	 */
	public List<DisplayLayout> getProfiles()
	{
		// Returns the live list, not a copy; changes are not stored until setProfiles is called.
		return profiles;
	}
	
	/**
	 * Sets and stores the given list of profiles.
	 */
	public void setProfiles(List<DisplayLayout> profiles)
	{
		// The list is kept even if saving fails.
		this.profiles = profiles;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(baos);
			out.writeObject(this.profiles);
			out.flush();
			byte[] bytes = baos.toByteArray();
			AppPreferences.getInstance().putByteArray("PREF_KEY_PROFILES", bytes);
		}
		catch (IOException e)
		{
			Log.info(this, "Could not save profiles: " + e);
		}
	}
}
