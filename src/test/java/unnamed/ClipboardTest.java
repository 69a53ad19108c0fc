/*
 * Checks clipboard sharing in both directions between the X clipboard, set and read with xclip,
 * and a phone process started with the program. Text copied locally must reach the phone, text the
 * phone sends must become the X clipboard, and a PNG image must not be sent.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Issue 6: text copied on the computer reaches the phone, the phone's text becomes the computer's. */
class ClipboardTest {

    /** Sets the computer's clipboard with xclip, which stays behind as the selection owner. */
    private static void copy(Path file, String type) throws Exception {
        // Output is discarded so that waitFor cannot block on an unread pipe.
        new ProcessBuilder("xclip", "-selection", "clipboard", "-t", type, "-i", file.toString())
                .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start().waitFor();
    }

    @Test
    void textTravelsBothWaysAndImagesStayHome() throws Exception {
        Path home = Harness.tempHome();
        Harness.Proc phone = Harness.startWithPhone(home);

        Path text = Files.writeString(home.resolve("text"), "copied on the computer");
        copy(text, "UTF8_STRING");
        phone.await("CLIPBOARD copied on the computer", 10);

        phone.send("clip sent by the phone");
        String clipboard = "";
        // Polls for up to 5 seconds, since the clipboard changes only after the phone's message is
        // handled.
        for (int i = 0; i < 50 && !clipboard.equals("sent by the phone"); i++) {
            Thread.sleep(100);
            clipboard = Harness.run("xclip", "-selection", "clipboard", "-o");
        }
        assertEquals("sent by the phone", clipboard);

        Path image = home.resolve("image.png");
        // Image type 1 is BufferedImage.TYPE_INT_RGB; a 4×4 picture is enough for non-text
        // content.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", new File(image.toString()));
        copy(image, "image/png");
        // quiet returning true means no CLIPBOARD line arrived within 2 seconds.
        assertTrue(phone.quiet("CLIPBOARD", 2000), "non-text clipboard content was sent");
        phone.stop();
    }
}
