package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitors connected devices by polling and reporting on changes.
 */
public final class AdbDeviceMonitor
{
	/**
	 * Is notified when a device (un)plug event is detected.
	 */
	public interface DeviceListener
	{
		void onDeviceConnected(Device device);
		void onDeviceDisconnected(Device device);
	}
	
	/**
	 * Polls the connected devices from ADB continuously.
	 */
	public final class DevicePoller extends InterruptibleTask
	{
		@Override
		public final void doWork()
		{
			try
			{
				// Runs until cancelled or an ADB error returns, or until an interrupt during the
				// sleep lands in the outer catch.
				while (!isCancelled())
				{
					List<Device> devices = null;
					try
					{
						devices = adb.listDevices();
					}
					catch (IOException e)
					{
						Log.info(this, "Error getting ADB devices: " + e);
						// An ADB error cancels polling entirely rather than retrying.
						if (poller != null)
							poller.cancel();
						return;
					}
					// Published every cycle, even when no change is reported.
					currentDevices = devices;
					
					// Easy implementation that is faster than using a diff algorithm to 
					// determine which devices were (dis)connected
					if (devices.size() != knownDevices.size())
					{
						// Some devices were removed...
						for (Device device : knownDevices)
						{
							// Reached only when the count changed: a device swapped for another
							// between two polls keeps the count and is reported by neither loop.
							if (!devices.contains(device))
								listener.onDeviceDisconnected(device);
						}
						
						// and/or some were added!
						for (Device device : devices)
						{
							if (!knownDevices.contains(device))
								listener.onDeviceConnected(device);
						}
						
						// The new list replaces the old, so later comparisons use the latest
						// count.
						knownDevices = devices;
					}
					
					// Polls once per second; interrupting the sleep ends the loop.
					Thread.sleep(1000);
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	Adb adb;
	
	/**
	 * Starts empty, so the first poll that sees devices reports each one as connected.
	 */
	List<Device> knownDevices = new ArrayList<Device>();
	
	public List<Device> currentDevices = new ArrayList<Device>();
	
	DeviceListener listener;
	/**
	 * Set by the owner; while it is null the error path only returns.
	 */
	public DevicePoller poller;
	
	public AdbDeviceMonitor(Adb adb, DeviceListener listener)
	{
		this.adb = adb;
		this.listener = listener;
	}
}
