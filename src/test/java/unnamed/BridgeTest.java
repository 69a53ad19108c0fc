/*
 * Tests the bridge to a barriers server, which runs as a separate process on a free port, with the
 * phone process joined to it as a client screen. Setup skips the class unless barriers, xdotool
 * and openssl are installed. It then starts one phone process, shared by both tests, and the
 * program itself, and waits for their handshake. Each test starts a server, turns the integration
 * on through the shared AppPreferences, drives the pointer with xdotool and watches the phone's
 * output for FLAG, MOVE and WHEEL lines. The TLS test also finds the warning dialog among the open
 * windows and presses its OK button.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 10: the phone joins a barriers server as a client screen and gets the server's pointer. */
class BridgeTest {
    private static Harness.Proc phone;

    @BeforeAll
    static void start() throws Exception {
        // The loop prints the name of each tool it cannot find, so empty output means all three
        // are present; otherwise every test is skipped.
        String missing = Harness.run("sh", "-c", "for c in barriers xdotool openssl; do command -v $c >/dev/null || echo $c; done");
        assumeTrue(missing.isBlank(), "not installed: " + missing);
        phone = Harness.phone(Harness.freePort(), "phone-a", "--screen", "720x1280");
        Harness.startMain(Harness.tempHome(), "-w");
        // Both tests rely on this: they begin only once the phone has printed its handshake with
        // the program, within 30 seconds.
        phone.await("HANDSHAKE Server 19", 30);
    }

    @AfterAll
    static void stop() throws Exception {
        // AppPreferences is a single shared instance, so the integration is left off for whatever
        // runs after this class.
        AppPreferences.getInstance().putBoolean("PREF_KEY_SYNERGY_ENABLED", false);
        if (phone != null) phone.stop();
    }

    @Test
    void plainServerHandsThePointerToThePhoneAndBack() throws Exception {
        int port = Harness.freePort();
        // With no profile the server runs without crypto, and the bridge is set up unencrypted
        // with an empty fingerprint.
        Harness.Proc server = server(port, null);
        bridge(port, false, "");
        server.await("\"phone-a\" has connected", 20);
        crossAndReturn();
        // Wheel up arrives as wheel down when scrolling is reversed.
        AppPreferences.getInstance().putBoolean("PREF_KEY_SYNERGY_REVERSE_SCROLLING", true);
        // Moves to x 1279 and then 30 further right, across the server's right edge where the
        // config links phone-a; push repeats this until the phone prints FLAG true.
        push("FLAG true", "mousemove", "1279", "400", "mousemove_relative", "30", "0");
        Harness.xdotool("click", "4");
        phone.await("WHEEL -2", 10);
        AppPreferences.getInstance().putBoolean("PREF_KEY_SYNERGY_REVERSE_SCROLLING", false);
        // The 300-pixel move left brings the pointer back onto the server; the "--" stops xdotool
        // from reading -300 as an option.
        push("FLAG false", "mousemove_relative", "--", "-300", "0");
        // Turning the setting off leaves the server.
        AppPreferences.getInstance().putBoolean("PREF_KEY_SYNERGY_ENABLED", false);
        server.await("\"phone-a\" has disconnected", 20);
        server.stop();
    }

    @Test
    void changedCertificateAsksOnceAndOkTrustsIt() throws Exception {
        Path profile = Files.createTempDirectory("barrier");
        String fingerprint = Harness.barrierCertificate(profile);

        int port = Harness.freePort();
        Harness.Proc server = server(port, profile);
        // The stored fingerprint differs from that of the profile's certificate, so the bridge
        // asks the user instead of joining.
        bridge(port, true, "00:11:22:33");
        JDialog dialog = awaitWarning();
        // The unverified server gets no phone while the question is open, across its retries.
        for (long end = System.currentTimeMillis() + 7000; System.currentTimeMillis() < end; ) {
            Harness.xdotool("mousemove", "1279", "400", "mousemove_relative", "30", "0");
            // quiet is true when the text does not appear within 300 ms, so each pass shows that
            // the phone got no control.
            assertTrue(phone.quiet("FLAG true", 300), "pointer of an unverified server reached the phone");
        }
        // Still a single dialog after seven seconds of server retries, so a retry does not open a
        // second question.
        assertEquals(1, warnings().size());
        AbstractButton ok = null;
        // OK is found by its localized label from StringResources, searching every button in the
        // dialog.
        for (AbstractButton button : buttons(dialog, new ArrayList<>()))
            if (button.getText().equals(StringResources.getString("OK_KEY"))) ok = button;
        // doClick runs on the Swing event thread, as Swing components require.
        SwingUtilities.invokeAndWait(ok::doClick);
        // The fingerprint may be stored after the click returns, so the test polls for up to 5
        // seconds (50 × 100 ms).
        for (int i = 0; i < 50 && !fingerprint.equals(AppPreferences.getInstance().getString("PREF_KEY_SYNERGY_FINGERPRINT")); i++)
            Thread.sleep(100);
        assertEquals(fingerprint, AppPreferences.getInstance().getString("PREF_KEY_SYNERGY_FINGERPRINT"));
        assertTrue(warnings().isEmpty());
        // Trusted, the next attempt joins the server.
        crossAndReturn();
        server.stop();
    }

    /** barriers on the test display with the phone's screen right of its own; TLS when a profile is given. */
    private static Harness.Proc server(int port, Path profile) throws Exception {
        Path config = Files.createTempFile("barrier", ".conf");
        // Declares two screens, with phone-a right of server and server left of phone-a, which is
        // why the pointer tests push past the right edge.
        Files.writeString(config, "section: screens\n\tserver:\n\tphone-a:\nend\nsection: links\n\tserver:\n\t\tright = phone-a\n"
                + "\tphone-a:\n\t\tleft = server\nend\n");
        List<String> command = new ArrayList<>(List.of("barriers", "-f", "--no-tray", "--debug", "INFO", "--name", "server",
                "-c", config.toString(), "--address", "127.0.0.1:" + port));
        // With a profile, TLS uses the certificate kept in that directory and does not check
        // client certificates.
        command.addAll(profile == null ? List.of("--disable-crypto")
                : List.of("--enable-crypto", "--disable-client-cert-checking", "--profile-dir", profile.toString()));
        Harness.Proc server = new Harness.Proc(command, null, null);
        // Returns only after the server logs that it started, so the bridge is not set up before
        // anything listens on the port.
        server.await("started server", 20);
        return server;
    }

    /** Sets the integration up as the settings dialog does, then turns it on. */
    private static void bridge(int port, boolean encrypted, String fingerprint) {
        AppPreferences prefs = AppPreferences.getInstance();
        // Switching off first and on last means the new address, encryption flag and fingerprint
        // are all in place before the integration starts.
        prefs.putBoolean("PREF_KEY_SYNERGY_ENABLED", false);
        prefs.putString("PREF_KEY_SYNERGY_SERVER_IP", "127.0.0.1:" + port);
        prefs.putBoolean("PREF_KEY_SYNERGY_ENCRYPTED", encrypted);
        prefs.putString("PREF_KEY_SYNERGY_FINGERPRINT", fingerprint);
        prefs.putBoolean("PREF_KEY_SYNERGY_ENABLED", true);
    }

    /** The server's pointer enters the phone's screen, moves on it and leaves it again. */
    private static void crossAndReturn() throws Exception {
        push("FLAG true", "mousemove", "1279", "400", "mousemove_relative", "30", "0");
        // Entering from the server's side yields a first move with x 0, the phone's left edge.
        phone.await("MOVE 0 ", 10);
        Harness.xdotool("mousemove_relative", "40", "40");
        String[] move = phone.await("MOVE ", 10).split(" ");
        int x = Integer.parseInt(move[1]), y = Integer.parseInt(move[2]);
        // The extra 40,40 move must land strictly inside the 720×1280 phone screen given in start.
        assertTrue(x > 0 && x < 720 && y > 0 && y < 1280, x + "," + y);
        push("FLAG false", "mousemove_relative", "--", "-300", "0");
    }

    /** Repeats the xdotool command until the stand-in prints the text. */
    private static void push(String text, String... command) throws Exception {
        // Each try is followed by a 300 ms watch, so a move lost while the link settles is
        // repeated until 30 seconds pass.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            Harness.xdotool(command);
            if (!phone.quiet(text, 300)) return;
        }
        fail("No " + text + " within 30 s");
    }

    private static JDialog awaitWarning() throws InterruptedException {
        // Waits up to 20 seconds (200 × 100 ms) and then requires exactly one warning.
        for (int i = 0; i < 200 && warnings().isEmpty(); i++) Thread.sleep(100);
        assertEquals(1, warnings().size());
        return warnings().get(0);
    }

    private static List<JDialog> warnings() {
        List<JDialog> dialogs = new ArrayList<>();
        // Only visible dialogs titled with the WARNING_KEY text count, so hidden or disposed
        // dialogs are ignored.
        for (Window window : Window.getWindows())
            if (window.isVisible() && window instanceof JDialog
                    && ((JDialog) window).getTitle().equals(StringResources.getString("WARNING_KEY"))) dialogs.add((JDialog) window);
        return dialogs;
    }

    private static List<AbstractButton> buttons(java.awt.Container container, List<AbstractButton> found) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof AbstractButton) found.add((AbstractButton) component);
            // Recurses into every container, since a JDialog holds its buttons below its root pane
            // rather than as direct children.
            if (component instanceof java.awt.Container) buttons((java.awt.Container) component, found);
        }
        return found;
    }
}
