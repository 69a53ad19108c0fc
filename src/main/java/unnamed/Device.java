package unnamed;

/**
 * Represents an Android device that is managed by this tool.
 */
public final class Device
{
	// All fields, with the exception of the device id, are set by the parse function
	
	// #1 serial number
	public String serial;

	// string found within usb:[…]
	private String usbPath;
	
	/**
	 * Gets the path to this device, i.e. the usb path found in the "adb devices -l" list,
	 * or the serial number if there is none.
	 * @return path
	 */
	public final String getAddress()
	{
		// An empty usb path falls back to the serial, like a missing one.
		if (usbPath != null && usbPath.length() > 0)
			return "usb:" + usbPath;
		else
			return serial;
	}
	
	// Optional
	public String deviceId;
	
	/**
	 * Parses a line as returned by the device monitor.
	 * Example with -l:    0123456789ABCDEF device usb:1-1 product:abc model:Phone device:abc transport_id:1
	 *         without -l: 0123456789ABCDEF device
	 * @param responseLine
	 * @return the device or null if the line does not describe a device
	 */
	public static Device parse(String responseLine)
	{
		if (responseLine == null || responseLine.trim().length() == 0)
			return null;
		
		// Skips adb status lines such as the daemon start notice and the "List of devices" header.
		if (responseLine.contains("daemon") || responseLine.startsWith("List"))
			return null;
		
		// Tokenize the line and get the relevant data; without -l the state follows a tab
		String[] tokens = responseLine.split("\\s+");
		
		Device result = new Device();
		
		for (String token : tokens)
		{
			// Serial number; is expected to be the first string of the line
			if (result.serial == null)
				result.serial = token;
			
			// Only the first ':' splits, so "usb:1-1" gives key usb and value 1-1.
			if (token.contains(":"))
			{
				String[] split = token.split(":", 2);
				String key = split[0];
				String value = split[1];

				if ("usb".equals(key))
					result.usbPath = value;
				// Let's ignore the other fields (product, model, device, transport_id) for now
			}
		}
		
		return result;
	}
	
	@Override
	public final boolean equals(Object o)
	{
		// Equality uses only the serial, and so does hashCode.
		if (o == null || !(o instanceof Device))
			return false;
		else
			return java.util.Objects.equals(this.serial, ((Device)o).serial);
	}
	
	@Override
	public final int hashCode()
	{
		return java.util.Objects.hashCode(serial);
	}
}
