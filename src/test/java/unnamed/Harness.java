package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs what the tests need beside the program: the phone stand-in behind real adb, the program
 * itself as a user starts it, and xdotool on the test display.
 */
final class Harness {

    /** A started process whose output lines can be awaited. */
    static final class Proc {
        final Process process;
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final List<String> seen = new ArrayList<>();
        private final PrintWriter input;

        Proc(List<String> command, Path dir, String path) throws IOException {
            // Standard error is merged into the same stream, so error output can be awaited like
            // any other line.
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            if (dir != null) builder.directory(dir.toFile());
            if (path != null) builder.environment().put("PATH", path);
            process = builder.start();
            // Destroys the child when the test JVM shuts down normally, so a failed or aborted
            // test does not leave stub, program or display processes running.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Autoflush, so each send reaches the child at once.
            input = new PrintWriter(process.getOutputStream(), true);
            // Drains the output on its own thread, so a child that writes a lot never blocks on a
            // full pipe. Each line is echoed to the test log with a "  | " prefix and queued for
            // await and quiet.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        System.out.println("  | " + line);
                        lines.add(line);
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread, so a reader still blocked on a live child does not keep the test
            // JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits for the next line containing the text; earlier lines are passed over. */
        String await(String text, long seconds) throws InterruptedException {
            // Lines read here are taken off the queue, so a later await cannot match them. Skipped
            // lines stay in seen for failure messages.
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line != null) {
                    seen.add(line);
                    if (line.contains(text)) return line;
                }
            }
            // fail throws, so the return below is never reached.
            fail("No line with '" + text + "' within " + seconds + " s");
            return null;
        }

        /** True when no line containing the text arrives within the time. */
        boolean quiet(String text, long millis) throws InterruptedException {
            // Lines read here are dropped and not added to seen, even ones that do not match.
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line != null && line.contains(text)) return false;
            }
            return true;
        }

        void send(String line) {
            input.println(line);
        }

        void stop() throws InterruptedException {
            // Asks the process to end and waits at most 5 s. The result is not checked, so a
            // process still running after that is left as it is.
            process.destroy();
            process.waitFor(5, TimeUnit.SECONDS);
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port. The socket is closed on return, so the
        // caller can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String java() {
        // The same Java runtime that runs the tests.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /** The phone stand-in on the port, connected through real adb. */
    static Proc phone(int port, String id, String... options) throws Exception {
        // Starts stubs/PhoneStub.java in source-file mode, relative to the test JVM's working
        // directory. For example, port 5555 and id phone-a give "--port 5555 --id phone-a".
        List<String> command = new ArrayList<>(Arrays.asList(java(), "stubs/PhoneStub.java", "--port", "" + port, "--id", id));
        command.addAll(Arrays.asList(options));
        Proc phone = new Proc(command, null, null);
        // Waits for the stub to listen before adb connects to it.
        phone.await("phone stub on", 30);
        run("adb", "connect", "127.0.0.1:" + port);
        return phone;
    }

    /** Clears the preferences, then starts the program in this JVM as Main does, logging to home/log. */
    static void startMain(Path home, String... args) throws Exception {
        // Clears values left by earlier tests first; the data path put after it is the only stored
        // value.
        java.util.prefs.Preferences.userNodeForPackage(AppPreferences.class).clear();
        AppPreferences.getInstance().putString("PREF_KEY_DATA_PATH", home.resolve("data").toString());
        // These options come before the caller's arguments.
        List<String> all = new ArrayList<>(Arrays.asList("-f", "-l", home.resolve("log").toString()));
        all.addAll(Arrays.asList(args));
        com.obvivik.deskdockserver.Main.main(all.toArray(new String[0]));
    }

    /** Waits until the open windows show buttons with all the texts. */
    static void awaitButtons(String... texts) throws InterruptedException {
        // 300 checks 100 ms apart: about 30 s.
        for (int i = 0; i < 300 && !buttonTexts().containsAll(Arrays.asList(texts)); i++)
            Thread.sleep(100);
        if (!buttonTexts().containsAll(Arrays.asList(texts))) fail("Buttons " + buttonTexts() + " lack " + Arrays.asList(texts));
    }

    /** The window's count buttons for the given counts. */
    static String[] counts(int detected, int connected) {
        // The count and the resource text are joined with nothing between them, e.g. counts(1, 1)
        // gives "1" followed by each key's text.
        return new String[] {detected + StringResources.getString("DEVICES_DETECTED_KEY"),
                connected + StringResources.getString("DEVICES_CONNECTED_KEY")};
    }

    /** The program started from its main class with the test class path, its own preferences and temp folder. */
    static Proc program(Path home, String path, String... args) throws IOException {
        // A separate JVM whose preferences, temp folder and user home all lie inside home, so runs
        // share no stored state. Its working folder is home, and PATH decides which adb it can
        // find.
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-cp", System.getProperty("java.class.path"),
                "-Djava.util.prefs.userRoot=" + home.resolve("prefs"), "-Djava.io.tmpdir=" + home,
                "-Duser.home=" + home, "com.obvivik.deskdockserver.Main"));
        command.addAll(Arrays.asList(args));
        return new Proc(command, home, path);
    }

    /** Runs a command to its end and returns its output. */
    static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all output before waitFor, so a child with much output cannot block on a full
        // pipe. The exit code is ignored.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    static String xdotool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, "xdotool");
        // trim drops the trailing newline of xdotool's output.
        return run(command.toArray(new String[0])).trim();
    }

    /** Texts of the enabled and disabled buttons of every open frame of this JVM. */
    static List<String> buttonTexts() {
        List<String> texts = new ArrayList<>();
        // Only frames of this JVM; hidden frames are skipped.
        for (java.awt.Frame frame : java.awt.Frame.getFrames())
            if (frame.isVisible()) collect(frame, texts);
        return texts;
    }

    private static void collect(java.awt.Container container, List<String> texts) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof javax.swing.AbstractButton) texts.add(((javax.swing.AbstractButton) component).getText());
            // A button is itself a Container, so its children are searched as well.
            if (component instanceof java.awt.Container) collect((java.awt.Container) component, texts);
        }
    }

    /** Clicks at the given fraction of the named window's width and height. */
    static void click(String windowName, double x, double y) throws Exception {
        // --sync waits until a matching window exists; when several match, the first id is used.
        String window = xdotool("search", "--sync", "--onlyvisible", "--name", windowName).split("\\s+")[0];
        java.util.Properties geometry = new java.util.Properties();
        // --shell prints KEY=VALUE lines, which Properties reads directly.
        geometry.load(new java.io.StringReader(xdotool("getwindowgeometry", "--shell", window)));
        int left = Integer.parseInt(geometry.getProperty("X")), top = Integer.parseInt(geometry.getProperty("Y"));
        // Fractions are scaled by the window size and truncated, e.g. X=100 and WIDTH=400 with
        // x=0.5 gives 300.
        xdotool("mousemove", "" + (int) (left + x * Integer.parseInt(geometry.getProperty("WIDTH"))),
                "" + (int) (top + y * Integer.parseInt(geometry.getProperty("HEIGHT"))));
        xdotool("click", "1");
    }

    static Path tempHome() throws IOException {
        return Files.createTempDirectory("home");
    }

    /** The stand-in phone-a connected and the program started with its window, through the handshake. */
    static Proc startWithPhone(Path home, String... phoneOptions) throws Exception {
        // The phone is connected before the program starts. The window must then show 1 detected
        // and 1 connected.
        Proc phone = phone(freePort(), "phone-a", phoneOptions);
        startMain(home, "-w");
        phone.await("HANDSHAKE", 30);
        awaitButtons(counts(1, 1));
        return phone;
    }

    /** As program, with JVM options (system properties) before the main class. */
    static Proc program(Path home, String path, List<String> jvmOptions, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-cp", System.getProperty("java.class.path"),
                "-Djava.util.prefs.userRoot=" + home.resolve("prefs"), "-Djava.io.tmpdir=" + home, "-Duser.home=" + home));
        // JVM options must come before the main class; anything after it goes to the program.
        command.addAll(jvmOptions);
        command.add("com.obvivik.deskdockserver.Main");
        command.addAll(Arrays.asList(args));
        return new Proc(command, home, path);
    }

    /** Screen bounds of the first visible window whose name matches. */
    static java.awt.Rectangle windowBounds(String windowName) throws Exception {
        String window = xdotool("search", "--sync", "--onlyvisible", "--name", windowName).split("\\s+")[0];
        java.util.Properties geometry = new java.util.Properties();
        geometry.load(new java.io.StringReader(xdotool("getwindowgeometry", "--shell", window)));
        return new java.awt.Rectangle(Integer.parseInt(geometry.getProperty("X")), Integer.parseInt(geometry.getProperty("Y")),
                Integer.parseInt(geometry.getProperty("WIDTH")), Integer.parseInt(geometry.getProperty("HEIGHT")));
    }

    /** A self-signed key and certificate where barriers --profile-dir finds them; returns its SHA-256 fingerprint. */
    static String barrierCertificate(Path profile) throws Exception {
        Path ssl = Files.createDirectories(profile.resolve("SSL"));
        // -nodes leaves the key unencrypted.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "2", "-subj", "/CN=Barrier",
                "-keyout", ssl.resolve("key.pem").toString(), "-out", ssl.resolve("cert.pem").toString());
        // Barrier.pem holds the key followed by the certificate, in that order.
        Files.writeString(ssl.resolve("Barrier.pem"), Files.readString(ssl.resolve("key.pem")) + Files.readString(ssl.resolve("cert.pem")));
        String fingerprint = run("openssl", "x509", "-in", ssl.resolve("cert.pem").toString(), "-noout", "-fingerprint", "-sha256");
        // openssl prints "<digest> Fingerprint=AA:BB:..."; only the part after the first '=' is
        // kept.
        return fingerprint.substring(fingerprint.indexOf('=') + 1).trim();
    }
}
