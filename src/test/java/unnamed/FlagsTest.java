/*
 * Starts the program as separate processes through Harness.program with chosen start flags, a
 * temporary home and a PATH. It then checks the program's output, its log file, the stored
 * preferences, the lock file and its windows. Each test waits for a line such as Using ADB from
 * before driving the window with Harness.click or xdotool. The update test adds updateStandIn, a
 * local HTTPS proxy whose keystore the program is told to trust, and a script on PATH that records
 * the URL it is asked to open.
 */
package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/** Issue 11: the start flags, one instance at a time, calibration, the update entry and Quit, each in a run of its own. */
class FlagsTest {

    /**
     * The usual PATH, so adb is found on it, except where a test passes its own.
     */
    static final String PATH = System.getenv("PATH");

    @Test
    void delayIsStoredJunkIsLoggedAndQuitEnds() throws Exception {
        Path home = Harness.tempHome(), log = home.resolve("log");
        // -l names the log file and -d the switch delay; 321 must show up later in the stored
        // preferences.
        Harness.Proc program = Harness.program(home, PATH, "-w", "-l", log.toString(), "-d", "321");
        program.await("Using ADB from", 20);
        Harness.click("Desktop Server", 0.5, 0.7); // Quit, the fourth of five rows
        // Quit must end the process within 10 seconds with exit code 0.
        assertTrue(program.process.waitFor(10, SECONDS));
        assertEquals(0, program.process.exitValue());
        assertTrue(Files.readString(log).contains("Using ADB from"));
        Path prefs = home.resolve("prefs/.java/.userPrefs/unnamed/prefs.xml");
        assertTrue(Files.readString(prefs).contains("key=\"PREF_KEY_SWITCH_DELAY\" value=\"321\""));

        // A delay that is not a number is logged and skipped, so the 321 stored by the first run
        // stays.
        program = Harness.program(home, PATH, "-w", "-d", "soon");
        program.await("Could not parse switch delay", 20);
        program.await("Using ADB from", 20);
        program.stop();
        assertTrue(Files.readString(prefs).contains("key=\"PREF_KEY_SWITCH_DELAY\" value=\"321\""));
    }

    @Test
    void secondStartEndsAndStaleLockGivesWayToF() throws Exception {
        Path home = Harness.tempHome(), lock = home.resolve("deskdock.lock");
        Harness.Proc first = Harness.program(home, PATH, "-w");
        first.await("Using ADB from", 20);
        Harness.Proc second = Harness.program(home, PATH, "-w");
        // The second start sees the first run's lock, reports it and exits with 0 while the first
        // keeps running.
        second.await("Already running", 20);
        assertTrue(second.process.waitFor(10, SECONDS));
        assertEquals(0, second.process.exitValue());
        assertTrue(first.process.isAlive());
        first.stop();

        // A killed run leaves its lock behind: a plain start ends (and deletes it), "-f" goes through,
        // and "-a" supplies adb where PATH has none.
        Files.createFile(lock);
        // The plain start removes the stale lock, so it is created again before the forced start.
        Harness.Proc plain = Harness.program(home, PATH, "-w");
        plain.await("Already running", 20);
        assertTrue(plain.process.waitFor(10, SECONDS));
        Files.createFile(lock);
        // With /nonexistent as PATH there is no adb to find, so the logged path can only be the
        // one given with -a.
        Harness.Proc forced = Harness.program(home, "/nonexistent", "-w", "-f", "-a", Adb.findOnPath());
        forced.await("Using ADB from " + Adb.findOnPath(), 20);
        forced.stop();
    }

    @Test
    void hiddenUntilAPhoneConnects() throws Exception {
        // -h starts without a visible window; the empty search result two seconds after start
        // shows that none is mapped.
        Harness.Proc program = Harness.program(Harness.tempHome(), PATH, "-h", "-w");
        program.await("Using ADB from", 20);
        Thread.sleep(2000);
        assertEquals("", Harness.xdotool("search", "--onlyvisible", "--name", "Desktop Server"));
        Harness.Proc phone = Harness.phone(Harness.freePort(), "phone-h");
        phone.await("HANDSHAKE Server 19", 30);
        // --sync makes xdotool wait until a matching visible window exists, so this returns once
        // the connected phone has brought it up.
        Harness.xdotool("search", "--sync", "--onlyvisible", "--name", "Desktop Server");
        phone.stop();
        program.stop();
    }

    @Test
    void screensAreLoggedAndCalibrated() throws Exception {
        Path home = Harness.tempHome(), log = home.resolve("log");
        // With -m the run logs the screens and a center point, then waits for a click on a
        // full-screen dialog.
        Harness.Proc program = Harness.program(home, PATH, "-w", "-m", "-l", log.toString());
        program.await("Screens: [", 20);
        program.await("Global Center is at", 20);
        Thread.sleep(1000); // the full-screen dialog shows after that line
        Harness.xdotool("mousedown", "1");
        Harness.xdotool("mouseup", "1");
        program.await("Released at", 10);
        Harness.xdotool("mousemove", "100", "100");
        String[] size = Harness.xdotool("getdisplaygeometry").split(" ");
        String line = program.await("Measurement for screen", 10);
        // The error is the pointer's offset from the display centre: on a 1280×1024 display, 100 -
        // 640 = -540 and 100 - 512 = -412.
        assertTrue(line.endsWith("xError: " + (100 - Integer.parseInt(size[0]) / 2) + "; yError: " + (100 - Integer.parseInt(size[1]) / 2)), line);
        program.stop();
        assertTrue(Files.readString(log).contains("Measurement for screen"));
    }

    @Test
    void updateEntryOpensItsUrl() throws Exception {
        Path home = Harness.tempHome(), bin = Files.createDirectories(home.resolve("bin")), browsed = home.resolve("browsed");
        // The script writes its first argument into browsed, so the test learns which URL the
        // program opened.
        Files.writeString(bin.resolve("firefox"), "#!/bin/sh\necho \"$1\" > " + browsed + "\n");
        bin.resolve("firefox").toFile().setExecutable(true);
        List<String> requests = new CopyOnWriteArrayList<>();
        // The proxy answers the update request with this body.
        int port = updateStandIn(home, "20:https://files.updates.example/new", requests);
        // The proxy properties send the program's HTTPS through the local proxy, and the trust
        // store makes it accept the certificate made by updateStandIn.
        Harness.Proc program = Harness.program(home, bin + ":" + PATH, List.of("-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + port,
                "-Djavax.net.ssl.trustStore=" + home.resolve("ks.p12"), "-Djavax.net.ssl.trustStorePassword=secret"), "-w");
        program.await("Using ADB from", 20);
        // Each tunnel adds two entries: the CONNECT line, then the GET line read inside TLS.
        for (int i = 0; i < 100 && requests.size() < 2; i++) Thread.sleep(100);
        // The JVM hands the proxy the host name unresolved.
        assertEquals(List.of("CONNECT files.updates.example:443 HTTP/1.1", "GET /DeskDockServer/DeskDockServer_Update.txt HTTP/1.1"), requests);
        Thread.sleep(1000);
        // With an update offered the menu has six rows instead of five, so the click points differ
        // from the first test.
        Harness.click("Desktop Server", 0.5, 3.5 / 6); // "Update available", the fourth of six rows
        for (int i = 0; i < 100 && (!Files.exists(browsed) || Files.size(browsed) == 0); i++) Thread.sleep(100);
        assertEquals("https://files.updates.example/new", Files.readString(browsed).trim());
        Harness.click("Desktop Server", 0.5, 4.5 / 6); // Quit
        assertTrue(program.process.waitFor(10, SECONDS));
        assertEquals(0, program.process.exitValue());
    }

    /** A CONNECT proxy that answers every tunnel itself, over TLS as files.updates.example, with the body. */
    static int updateStandIn(Path home, String body, List<String> requests) throws Exception {
        // keytool writes a new RSA key pair with a self-signed certificate for the update host
        // into the keystore, and the program is given the same file as its trust store.
        String store = home.resolve("ks.p12").toString();
        char[] password = "secret".toCharArray();
        Harness.run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store, "-storepass", "secret",
                "-keyalg", "RSA", "-alias", "u", "-dname", "CN=files.updates.example", "-ext", "san=dns:files.updates.example");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new java.io.File(store), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; only the server key is needed.
        tls.init(keys.getKeyManagers(), null, null);
        // Bound to loopback on a free port with a backlog of 50; this port becomes the program's
        // HTTPS proxy.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // An I/O failure ends the loop, and as a daemon the thread never keeps the JVM alive.
            try {
                while (true) {
                    Socket socket = proxy.accept();
                    requests.add(head(socket.getInputStream()));
                    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // This overload layers a server-mode TLS socket over the accepted connection;
                    // autoClose true closes the plain socket along with it.
                    Socket tunnel = tls.getSocketFactory().createSocket(socket, null, true);
                    requests.add(head(tunnel.getInputStream()));
                    // Content-Length uses body.length(), a count of chars, which equals the byte
                    // count only for an ASCII body like this one.
                    tunnel.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes());
                    tunnel.close();
                }
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return proxy.getLocalPort();
    }

    /** The first line of a request, read up to its blank line. */
    static String head(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // Reads one byte at a time up to the blank line or end of stream, so nothing past the head
        // is taken from the socket, such as the TLS handshake that follows CONNECT; element 0 is
        // the request line.
        for (int c; !text.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) text.append((char) c);
        return text.toString().split("\r\n")[0];
    }
}
