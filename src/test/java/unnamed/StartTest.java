/*
 * Starts the program once in this JVM through Main.main, to read its window's buttons and adb, and
 * as separate processes through Harness.program, to check log lines and exit codes with adb on
 * PATH and without it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivik.deskdockserver.Main;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Issue 2: the program starts as Main runs it, shows its window, finds adb, and quits. */
class StartTest {

    @Test
    void windowShowsZeroCountsAndQuitEndsTheProgram() throws Exception {
        Main.main(new String[] {"-w", "-f"});
        assertTrue(Harness.buttonTexts().containsAll(java.util.List.of("0" + StringResources.getString("DEVICES_DETECTED_KEY"),
                "0" + StringResources.getString("DEVICES_CONNECTED_KEY"), "Settings", "Quit")), Harness.buttonTexts().toString());
        assertTrue(Main.getAdb() != null);

        Path home = Harness.tempHome();
        Harness.Proc program = Harness.program(home, System.getenv("PATH"), "-w");
        program.await("Program: ", 20);
        // The logged adb path must equal what Adb.findOnPath finds for this JVM's PATH, which the
        // child process was given.
        program.await("Using ADB from " + Adb.findOnPath(), 20);
        // Quit is the fourth of the window's five rows.
        Harness.click("Desktop Server", 0.5, 0.7);
        assertTrue(program.process.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, program.process.exitValue());
    }

    @Test
    void withoutAnyAdbItSaysSoAndExits() throws Exception {
        // A PATH of one missing directory leaves no adb to find, and the run must end with status
        // 255.
        Harness.Proc program = Harness.program(Harness.tempHome(), "/nonexistent", "-w");
        program.await("No adb found", 20);
        assertTrue(program.process.waitFor(10, TimeUnit.SECONDS));
        assertEquals(255, program.process.exitValue());
    }
}
