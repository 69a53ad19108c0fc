/*
 * Looks up files under the /res/ classpath folder, loading them as images, reading them as UTF-8
 * text or testing whether they exist.
 */
package unnamed;

import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.swing.ImageIcon;

public class ResourceLoader {

  public static Image loadImage(final String fileName) {
    final URL url = ResourceLoader.class.getResource(resourcePath(fileName));
    return new ImageIcon(url).getImage();
  }

  private static String resourcePath(final String fileName) {
    return "/res/" + fileName;
  }

  public static String readText(final String fileName) {
    final InputStream is = ResourceLoader.class.getResourceAsStream(resourcePath(fileName));
    if (is == null) {
      // not found
      return null;
    }
    // The \A delimiter matches only at the start of input, so next() returns the whole stream; an
    // empty resource makes next() throw NoSuchElementException.
    @SuppressWarnings("resource")
    final String string = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
    return string;
  }

  public static boolean exists(final String fileName) {
    final URL url = ResourceLoader.class.getResource(resourcePath(fileName));
    if (url != null) {
      return true;
    }
    return false;
  }

}
