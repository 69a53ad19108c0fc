/*
 * Captures a snapshot of the bounds of the internal screens and a name and key pair for each
 * device configuration, with comma-separated text summaries of both. The lookup map starts empty,
 * and the constructor does not fill it.
 */
package unnamed;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DisplayLayout implements Serializable {

	public List<Rectangle> rectangles = new ArrayList<Rectangle>();
	public List<StringPair> pairs = new ArrayList<StringPair>();
	public Map<StringPair, SerializableBase> lookup = new HashMap<>();

	public DisplayLayout(List<Screen> systemScreens, List<DeviceConfig> devices) {
		for (Screen screen : systemScreens) {
			if (screen.isInternal()) {
				rectangles.add(screen.bounds);
			}
		}
		for (DeviceConfig cfg : devices) {
			pairs.add(new StringPair(cfg.getName(), cfg.getKey()));
		}
	}

	public final String describeRectangles() {
		String result = ""; 
		for (Rectangle rect : rectangles) {
			if (result.length() > 0) {result += ", ";}
			// Two screens produce, for example, "(1920x1080@0,0), (1280x1024@1920,0)"; with no
			// internal screens the result is "".
			result += "(" + rect.width + "x" + rect.height + "@" + rect.x + "," + rect.y + ")";
		}
		return result;
	}

	public final String describeEntries() {
		String result = ""; 
		for (StringPair entry : pairs) {
			if (result.length() > 0) {result += ", ";}
			// Uses the second value of each pair; the constructor builds each pair from getName
			// and getKey, in that order.
			result += entry.second;
		}
		return result;
	}


}
