/*
 * Tests SynergyClient against a real barriers server on a private Xvfb display, with a listener
 * proxy that records every callback. The display is started once for the class, and the class is
 * skipped when a tool is missing. startClient writes the preferences, builds the client with one
 * phone rule and enables it; pointer moves come from xdotool on that display, and await and next
 * read the recorded events in order, dropping those that don't match.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Synergy/Barrier client against a real barriers server on a display of its own: a server with
 * an unknown certificate is refused, also when it goes and comes back, with no second certificate
 * question, and joined once trusted (the pointer's way through the program is BridgeTest's).
 */
class SynergyClientTest {
    private static Harness.Proc xvfb;
    private static String display;

    /**
     * Every listener call as its method name followed by its arguments, in arrival order.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Just the method names, kept for counting; synchronized since the listener may be called off
     * the test thread.
     */
    private final List<String> names = Collections.synchronizedList(new ArrayList<>());
    private Harness.Proc server;
    private SynergyClient client;
    private Connection phone;

    @BeforeAll
    static void startDisplay() throws Exception {
        // Prints the name of each required tool the shell can't find, so empty output means all
        // four are present.
        String missing = Harness.run("sh", "-c", "for c in barriers Xvfb xdotool openssl; do command -v $c >/dev/null || echo $c; done");
        assumeTrue(missing.isBlank(), "not installed: " + missing);
        // Picks the first display number from 70 with neither a socket nor a lock file, so a
        // running X server is not reused.
        int number = 70;
        while (new File("/tmp/.X11-unix/X" + number).exists() || new File("/tmp/.X" + number + "-lock").exists())
            number++;
        display = ":" + number;
        xvfb = new Harness.Proc(List.of("Xvfb", display, "-screen", "0", "1280x800x24", "-nolisten", "tcp"), null, null);
        // Waits up to 5 s, 50 tries of 100 ms, for the new server's socket; the class goes on even
        // if it never appears.
        for (int tries = 0; tries < 50 && !new File("/tmp/.X11-unix/X" + number).exists(); tries++)
            Thread.sleep(100);
    }

    @AfterAll
    static void stopDisplay() throws Exception {
        if (xvfb != null) xvfb.stop();
    }

    @AfterEach
    void stopAll() throws Exception {
        if (client != null) client.stop();
        if (server != null) server.stop();
    }

    @Test
    void wrongStoredFingerprintIsRefusedAndShownOnceAcrossReconnects() throws Exception {
        Path profile = Files.createTempDirectory("barrier");
        String fingerprint = Harness.barrierCertificate(profile);

        int port = Harness.freePort();
        server = server(port, profile);
        // A stored fingerprint that can't match the generated certificate, so the client must
        // refuse the server and report it.
        startClient(port, true, "00:11:22:33");
        Object[] dialog = next("showDialog", 20);
        // Index 0 is the method name, so dialog[1] is showDialog's first argument, whose text must
        // end with the server's real fingerprint.
        assertTrue(((String) dialog[1]).endsWith(fingerprint), (String) dialog[1]);

        // The server goes away and comes back; the client, refused, keeps retrying without asking again.
        server.stop();
        server = server(port, profile);
        // For 7 s, every 300 ms, puts the server's pointer on its right edge and pushes 30 past
        // it, giving a reconnecting client many chances to be entered.
        for (long end = System.currentTimeMillis() + 7000; System.currentTimeMillis() < end; Thread.sleep(300))
            xdotool("mousemove", "1279", "400", "mousemove_relative", "30", "0");
        assertTrue(!names.contains("onClientConnected"), "an unverified server's pointer reached the phone");
        assertEquals(1, Collections.frequency(names, "showDialog"), names.toString());
        // Trusted as the question's OK does, the next attempt joins the server.
        AppPreferences.getInstance().putString("PREF_KEY_SYNERGY_FINGERPRINT", fingerprint);
        enter();
        assertEquals(1, Collections.frequency(names, "showDialog"), names.toString());
    }

    /** barriers with the phone's screen right of its own; TLS when a profile with a certificate is given. */
    private Harness.Proc server(int port, Path profile) throws Exception {
        Path config = Files.createTempFile("barrier", ".conf");
        // Two screens, server and stub-1, linked right and left; stub-1 is the device id
        // startClient gives the phone.
        Files.writeString(config, "section: screens\n\tserver:\n\tstub-1:\nend\nsection: links\n\tserver:\n\t\tright = stub-1\n"
                + "\tstub-1:\n\t\tleft = server\nend\n");
        List<String> command = new ArrayList<>(Arrays.asList("barriers", "-f", "--no-tray", "--debug", "INFO", "--name", "server",
                "--display", display, "-c", config.toString(), "--address", "127.0.0.1:" + port));
        // Without a profile the server runs unencrypted; with one it uses TLS from the profile's
        // SSL folder and does not check client certificates.
        command.addAll(profile == null ? List.of("--disable-crypto")
                : List.of("--enable-crypto", "--disable-client-cert-checking", "--profile-dir", profile.toString()));
        Harness.Proc proc = new Harness.Proc(command, null, null);
        proc.await("started server", 20);
        return proc;
    }

    private void startClient(int port, boolean encrypted, String fingerprint) {
        AppPreferences prefs = AppPreferences.getInstance();
        // Off first, so the later switch to true starts the session only after the rule is added.
        prefs.putBoolean("PREF_KEY_SYNERGY_ENABLED", false);
        prefs.putString("PREF_KEY_SYNERGY_SERVER_IP", "127.0.0.1:" + port);
        prefs.putBoolean("PREF_KEY_SYNERGY_ENCRYPTED", encrypted);
        prefs.putString("PREF_KEY_SYNERGY_FINGERPRINT", fingerprint);
        client = new SynergyClient((DeviceController.ControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DeviceController.ControllerListener.class}, (proxy, method, args) -> {
                    List<Object> event = new ArrayList<>(List.of(method.getName()));
                    if (args != null) event.addAll(Arrays.asList(args));
                    names.add(method.getName());
                    events.add(event.toArray());
                    return null;
                }));
        Device device = new Device();
        device.deviceId = "stub-1";
        phone = new Connection(new Transporter(null, device, 0));
        client.addRule(new DeviceConfig(phone, new Dimension(1080, 1920), 1, 100));
        client.start();
        // Turning the preference on starts the session.
        prefs.putBoolean("PREF_KEY_SYNERGY_ENABLED", true);
    }

    /** Pushes the server's pointer past its right edge until the phone's screen is entered. */
    private void enter() throws Exception {
        xdotool("mousemove", "1279", "400");
        await("onClientConnected", "mousemove_relative", "30", "0");
    }

    /** Repeats the xdotool command until the listener reports the named call. */
    private void await(String name, String... command) throws Exception {
        // Repeats the command until 30 s pass; after each run it drains events until 300 ms go by
        // without one, and the matching event's first argument must be this test's phone
        // connection.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            xdotool(command);
            for (Object[] event; (event = events.poll(300, TimeUnit.MILLISECONDS)) != null; )
                if (event[0].equals(name)) {
                    assertSame(phone, event[1]);
                    return;
                }
        }
        fail("No " + name + " within 30 s: " + names);
    }

    private Object[] next(String name, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        // Events with other names are taken off the queue and lost.
        for (Object[] event; System.currentTimeMillis() < end; )
            if ((event = events.poll(100, TimeUnit.MILLISECONDS)) != null && event[0].equals(name))
                return event;
        fail("No " + name + " within " + seconds + " s: " + names);
        return null;
    }

    private static void xdotool(String... args) throws Exception {
        // Runs xdotool through env with this class's DISPLAY, so it acts on the Xvfb screen; the
        // output is discarded.
        List<String> command = new ArrayList<>(List.of("env", "DISPLAY=" + display, "xdotool"));
        command.addAll(Arrays.asList(args));
        Harness.run(command.toArray(new String[0]));
    }
}
