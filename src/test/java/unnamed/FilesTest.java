package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivik.deskdockserver.Main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Issue 7: files dropped on the phone reach it; files the phone offers land in the data folder. */
class FilesTest {

    private static String sha1(Path file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex, two digits per byte, the form the phone prints after FILE.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static Path file(Path dir, String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so the content is the same on every run.
        new Random(size).nextBytes(data);
        return Files.write(dir.resolve(name), data);
    }

    /** Waits until the data folder holds the file with the content of the original. */
    private static void awaitCopy(Path copy, Path original) throws Exception {
        // A matching size counts as the end of the copy; up to 10 s, then every byte is compared.
        for (int i = 0; i < 100 && !(Files.exists(copy) && Files.size(copy) == Files.size(original)); i++) Thread.sleep(100);
        assertTrue(Files.exists(copy), copy + " missing");
        assertArrayEquals(Files.readAllBytes(original), Files.readAllBytes(copy), copy.toString());
    }

    /** The files that this process holds open. */
    private static List<Path> openFiles() throws Exception {
        List<Path> open = new java.util.ArrayList<>();
        try (java.nio.file.DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            // A descriptor closed between listing and reading its link is skipped.
            for (Path fd : fds) try { open.add(Files.readSymbolicLink(fd)); } catch (java.io.IOException closedMeanwhile) { }
        }
        return open;
    }

    @Test
    void filesTravelBothWays() throws Exception {
        Path home = Harness.tempHome(), data = home.resolve("data");
        Path small = file(home, "small.txt", 1000), big = file(home, "big.bin", 200_000);
        Harness.Proc phone = Harness.startWithPhone(home, "--out", home.resolve("phone").toString());

        // To the phone: dropped while the phone has control, through the cage's callback.
        DeviceMonitor monitor = Main.getDeviceWatcher();
        // Drops reach the phone only while it has control.
        monitor.switchScreen();
        phone.await("FLAG true", 10);
        ((MouseCageWindow.CageCallback) monitor.edgeController).onFilesDropped(List.of(new File(small.toString()), new File(big.toString())));
        phone.await("FILE small.txt 1000 " + sha1(small), 20);
        phone.await("FILE big.bin 200000 " + sha1(big), 20);
        monitor.switchScreen();
        // Sent files are closed again.
        for (int i = 0; i < 20 && openFiles().contains(big); i++) Thread.sleep(100);
        // The loop above allows up to 2 s for the sender to close the files.
        assertTrue(!openFiles().contains(small) && !openFiles().contains(big), "a sent file stays open");

        // From the phone: one at a time, an escaping name refused, a failed supply skipped.
        phone.send("offer small.txt=" + small + " ../x=" + small + " gone.txt=" + home.resolve("none") + " big.bin=" + big);
        // Of the four offers, "../x" would leave the data folder and gone.txt names a missing
        // file; neither stops the others.
        awaitCopy(data.resolve("small.txt"), small);
        awaitCopy(data.resolve("big.bin"), big);
        // The escaping name would have landed in home, one level above data.
        assertTrue(!Files.exists(home.resolve("x")));
        String log = Files.readString(home.resolve("log"));
        assertTrue(log.contains("Invalid file name ../x"), "refusal not logged");
        assertTrue(log.contains("reported failure to supply"), "failed supply not logged");

        phone.send("offer small.txt=" + small);
        // A second file with the same name gets "-1" before the extension instead of overwriting
        // the first.
        awaitCopy(data.resolve("small-1.txt"), small);
        phone.stop();
    }
}
