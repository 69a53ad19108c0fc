package unnamed;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;
import com.github.kwhat.jnativehook.mouse.NativeMouseMotionListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides global mouse and keyboard listeners that get notified when 
 * user input occurs anywhere, even in other applications.
 */
public final class InputHook
{	
	private static boolean hookRegistered = false;
	private static void registerNativeHook()
	{
		// Set before registering; registration failure exits the process, so the flag never stays
		// set on a working hook without it.
		hookRegistered = true;
		
		// Set log level of jNativeHook to prevent log flooding
		Logger logger = Logger.getLogger(GlobalScreen.class.getPackage().getName());
		// jNativeHook logs every native event, which would flood the log.
		logger.setLevel(Level.OFF);
		
		// Don't use parent handlers either
		logger.setUseParentHandlers(false);
	    
		try
		{
			// Register hook
			GlobalScreen.registerNativeHook();
		}
		catch (NativeHookException ex)
		{
			Log.info("Hook", "There was a problem registering the native hook: " + ex);
			System.err.println("There was a problem registering the native hook.");
			System.err.println(ex.getMessage());

			// Exits rather than running without global input, since every listener depends on the
			// hook.
			System.exit(1);
		}
	}
	
	/**
	 * Adds a listener for mouse motions.
	 * @param listener
	 */
	public static void addMouseMotionListener(NativeMouseMotionListener listener)
	{
		// Not synchronized; concurrent first calls may register twice.
		if (!hookRegistered)
			registerNativeHook();
		
		GlobalScreen.addNativeMouseMotionListener(listener);
	}
	
	/**
	 * Adds a listener for key events.
	 * @param listener
	 */
	public static void addKeyListener(NativeKeyListener listener)
	{
		if (!hookRegistered)
			registerNativeHook();
		
		GlobalScreen.addNativeKeyListener(listener);
	}
	
	/**
	 * Removes a mouse motion listener that has previously been added by addMouseMotionListener.
	 * @param listener
	 */
	public static void removeMouseMotionListener(NativeMouseMotionListener listener)
	{
		// Removing does not unregister the native hook, which stays active once registered.
		GlobalScreen.removeNativeMouseMotionListener(listener);
	}
	
	
	/**
	 * Removes a key listener that has previously been added by addKeyListener.
	 * @param listener
	 */
	public static void removeKeyListener(NativeKeyListener listener)
	{
		GlobalScreen.removeNativeKeyListener(listener);
	}
	
}
