/*
 * Drives the program's settings window with real X input from xdotool and screen captures, and
 * checks that a phone block dragged below the computer screen moves the crossing edge, that it and
 * the advanced fields outlast a restart, and that Delete acts only with OK. The program runs as
 * its own JVM with its preferences root under the temp home, so once it has quit the test reads
 * that root's prefs.xml directly. Clicks inside "Settings" need openSettings first.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Issue 8: the phone dragged below the computer's screen is stored as a profile and stays there
 * after a restart; the advanced values are stored; Delete and Cancel act only on OK and Cancel.
 */
class SettingsTest {

    // Places in the settings window (the window is 471x520 here), as fractions of its size
    static final double ROW_Y = 0.956, OK_X = 0.699, CANCEL_X = 0.892, TAB_Y = 0.04;

    @Test
    void arrangementAndAdvancedValuesSurviveARestart() throws Exception {
        Path home = Harness.tempHome();
        String path = System.getenv("PATH");
        Harness.Proc phone = Harness.phone(Harness.freePort(), "phone-s", "--screen", "720x1280");
        Harness.Proc program = Harness.program(home, path, "-w", "-f");
        phone.await("HANDSHAKE", 30);

        openSettings();
        // Each rectangle bounds every pixel of that exact colour, so the check holds only when the
        // screen's right edge and the block's left edge are within 2 pixels.
        Rectangle block = find(0x3264c8), screen = find(0x969696);
        assertTrue(Math.abs(screen.x + screen.width - block.x) <= 2, "by default the phone sits right of the screen");
        // The block's centre lands half a block plus 8 pixels under the screen's bottom; with the
        // screen at y 100 to 300 and a 60-pixel block the target is 338, leaving the block's top
        // at 308.
        drag(block.x + block.width / 2, block.y + block.height / 2,
                screen.x + screen.width / 2, screen.y + screen.height + block.height / 2 + 8);

        Harness.click("Settings", 0.36, TAB_Y);
        type(0.59, 0.13, home.resolve("data/sub").toString());
        type(0.63, 0.28, home.toString()); // no file named adb: not stored
        Harness.click("Settings", 0.291, 0.34); // dark tray icon
        type(0.77, 0.61, "10.0.0.5");
        Harness.click("Settings", 0.854, 0.181); // Change...
        Thread.sleep(500);
        // Keys go down and up in separate calls so all three are held at once; the pauses around
        // them let the recording start and finish.
        Harness.xdotool("keydown", "ctrl", "keydown", "shift", "keydown", "k");
        Harness.xdotool("keyup", "k", "keyup", "shift", "keyup", "ctrl");
        Thread.sleep(500);
        Harness.click("Settings", OK_X, ROW_Y);
        cross(phone, 640, 799, 0, 1); // live, the edge regions follow
        quit(program);

        program = Harness.program(home, path, "-w", "-f");
        phone.await("HANDSHAKE", 60);
        cross(phone, 640, 799, 0, 1); // the profile is found again

        openSettings();
        Harness.click("Settings", 0.248, 0.744); // Delete
        Harness.click("Settings", CANCEL_X, ROW_Y);
        openSettings();
        Harness.click("Settings", OK_X, ROW_Y);
        cross(phone, 640, 799, 0, 1); // Cancel kept it; OK with the fields as shown kept it too

        openSettings();
        Harness.click("Settings", 0.248, 0.744);
        Harness.click("Settings", OK_X, ROW_Y);
        cross(phone, 1279, 600, 1, 0); // no profile: the default place, right of the screen
        quit(program);
        phone.stop();

        Map<String, String> prefs = new HashMap<>();
        // Pulls each key and value attribute out of the XML; keys must be word characters, and
        // values are taken as written, so an escaped character would stay escaped.
        Matcher entry = Pattern.compile("key=\"(\\w+)\" value=\"([^\"]*)\"")
                .matcher(Files.readString(home.resolve("prefs/.java/.userPrefs/unnamed/prefs.xml")));
        while (entry.find()) prefs.put(entry.group(1), entry.group(2));
        assertEquals(home.resolve("data/sub").toString(), prefs.get("PREF_KEY_DATA_PATH"));
        assertTrue(Files.isDirectory(home.resolve("data/sub")));
        assertEquals("", prefs.get("PREF_KEY_ADB_PATH"));
        assertEquals("true", prefs.get("PREF_KEY_DARK_TRAY_ICON"));
        assertEquals("10.0.0.5", prefs.get("PREF_KEY_SYNERGY_SERVER_IP"));
        assertEquals(Set.of(29, 42, 37), HotkeyManager.Hotkey.parse(prefs.get("PREF_KEY_SWITCH_SHORTCUT")).keyCodes);
        // The profiles preference holds a Base64 string of a Java-serialized list; after Delete
        // and OK it must be empty.
        try (ObjectInputStream in = new ObjectInputStream(new java.io.ByteArrayInputStream(
                Base64.getDecoder().decode(prefs.get("PREF_KEY_PROFILES"))))) {
            assertEquals(0, ((List<?>) in.readObject()).size());
        }
    }

    /**
     * Clicks the middle of the main window; windowBounds with --sync then blocks until a visible
     * Settings window exists, and the sleep lets it finish drawing before any capture.
     */
    static void openSettings() throws Exception {
        Harness.click("Desktop Server", 0.5, 0.5);
        Harness.windowBounds("Settings");
        Thread.sleep(1500);
    }

    /** Bounds of the pixels of the colour inside the settings window. */
    static Rectangle find(int rgb) throws Exception {
        Rectangle window = Harness.windowBounds("Settings");
        BufferedImage image = new Robot().createScreenCapture(window);
        Rectangle found = null;
        // Scans every pixel, drops the alpha byte and unions 1x1 rectangles in screen coordinates,
        // so one stray pixel of the colour widens the box.
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xffffff) == rgb) {
                    Rectangle pixel = new Rectangle(window.x + x, window.y + y, 1, 1);
                    found = found == null ? pixel : found.union(pixel);
                }
        assertTrue(found != null, "no block of colour " + Integer.toHexString(rgb));
        return found;
    }

    static void drag(int fromX, int fromY, int toX, int toY) throws Exception {
        Harness.xdotool("mousemove", "" + fromX, "" + fromY, "mousedown", "1");
        // Five integer steps, so from x 100 to 350 the pointer passes 150, 200, 250, 300 and 350,
        // with pauses between them rather than one jump.
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(150);
            Harness.xdotool("mousemove", "" + (fromX + (toX - fromX) * i / 5), "" + (fromY + (toY - fromY) * i / 5));
        }
        Harness.xdotool("mouseup", "1");
        Thread.sleep(500);
    }

    static void type(double x, double y, String text) throws Exception {
        Harness.click("Settings", x, y);
        Harness.xdotool("key", "ctrl+a");
        Harness.xdotool("type", "--delay", "20", text);
    }

    /** Hits the edge at x, y, moves on in the direction until the phone has control, then comes back. */
    static void cross(Harness.Proc phone, int x, int y, int dx, int dy) throws Exception {
        Thread.sleep(1000);
        // Starts 100 pixels before the edge point against the direction; for cross(phone, 640,
        // 799, 0, 1) that is (640, 699), then (640, 799), then ten steps of 10 downward.
        Harness.xdotool("mousemove", "" + (x - 100 * dx), "" + (y - 100 * dy));
        Thread.sleep(300);
        Harness.xdotool("mousemove", "" + x, "" + y);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(200);
            Harness.xdotool("mousemove_relative", "--", "" + 10 * dx, "" + 10 * dy);
        }
        phone.await("FLAG true", 10);
        for (int i = 0; i < 15; i++) {
            Thread.sleep(150);
            // Fifteen steps of 40 back, 600 pixels, go well beyond the 100 pixels moved forward,
            // so the pointer crosses the edge again.
            Harness.xdotool("mousemove_relative", "--", "" + -40 * dx, "" + -40 * dy);
        }
        phone.await("FLAG false", 10);
    }

    static void quit(Harness.Proc program) throws Exception {
        Harness.click("Desktop Server", 0.5, 0.7);
        assertTrue(program.process.waitFor(10, TimeUnit.SECONDS));
    }
}
