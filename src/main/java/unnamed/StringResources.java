package unnamed;

import java.util.HashMap;
import java.util.Locale;

/**
 * Manages string resources.
 */
public final class StringResources
{
	private static HashMap<String, String> strings = new HashMap<String, String>();

	/**
	 * Gets a string from the string resources. The resource for the language of the
	 * default locale is used if it exists, otherwise the generic strings are used.
	 * If the requested string cannot be found, the given key is returned.
	 */
	public static String getString(String key)
	{
		// Loading happens only while the map is empty, so a resource with no valid pairs is
		// reparsed on every call.
		if (strings.size() == 0)
		{
			// Load the strings on first use
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			
			String resourceName = "strings";
			
			// With a default language of "de", "strings-de" is used if it exists; otherwise plain
			// "strings" is used.
			String alternativeName = resourceName + "-" + lang;
			if (ResourceLoader.exists(alternativeName))
				resourceName = alternativeName;

			String content = ResourceLoader.readText(resourceName);
			if (content == null)
			{
				// By exiting here, we can ensure that we only return non-null values beyond this point
				System.out.println("Could not get string resources!\n");
				System.err.println("Could not get string resources!\n");
				// Exits the process, so no null content reaches the parsing below.
				System.exit(-1);
			}
			else
			{
				// Entries are separated by ';', so a value cannot contain a ';'.
				String[] keyValuePairs = content.split(";");
				
				for (String pair : keyValuePairs)
				{
					pair = pair.trim();
					if (pair.startsWith("//"))
					{
						// Skip the comment line
						String[] lines = pair.split("\n", 2);
						// Only the first line is dropped; a comment with no following line leaves
						// nothing.
						pair = lines.length > 1 ? lines[1] : "";
					}
					if (pair.trim().length() == 0)
						continue;
					
					if (!pair.contains(": "))
						throw new IllegalStateException("String resource has invalid format: \"" + pair + "\"");
					
					// The value follows the separator and is enclosed by one character on each side
					int colonPlace = pair.indexOf(": ");
					String thisKey = pair.substring(0, colonPlace).trim();
					// Skips ": " plus one quoting character and drops the last character; "A: 'x'"
					// gives x.
					String thisValue = pair.substring(colonPlace + 2 + 1, pair.length() - 1);
					strings.put(thisKey, thisValue);
				}				
			}
		}
		if (strings.containsKey(key))
			return strings.get(key);
		else
		{
			System.out.println("Could not find string for key: " + key);
			return key;
		}
	}

}
