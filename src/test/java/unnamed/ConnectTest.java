package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Issue 3: phones are detected, forwarded, handshaken and counted; a phone that goes comes back. */
class ConnectTest {

    @Test
    void phonesConnectLeaveAndReconnect() throws Exception {
        Path home = Harness.tempHome();
        int portA = Harness.freePort(), portB = Harness.freePort();
        Harness.Proc phoneA = Harness.phone(portA, "phone-a", "--screen", "720x1280");
        Harness.startMain(home, "-w");
        phoneA.await("HANDSHAKE Server 19", 30);
        // One phone detected and one connected.
        Harness.awaitButtons(Harness.counts(1, 1));

        // A changed phone screen reaches the layout: a taller phone shares the whole edge.
        ScreenManager screens = com.obvivik.deskdockserver.Main.getDeviceWatcher().screenManager;
        // The overlap before the new size; 7680 is far taller than the 1280 it replaces.
        Edges.EdgeOverlap before = screens.getEdgeOverlaps()[0];
        phoneA.send("screen 1440 7680 320 100");
        // Poll up to 5 s until the overlap's start moves.
        for (int i = 0; i < 50 && screens.getEdgeOverlaps()[0].start == before.start; i++) Thread.sleep(100);
        Edges.EdgeOverlap after = screens.getEdgeOverlaps()[0];
        // A taller screen starts earlier along the edge and covers more of it.
        assertTrue(after.start < before.start && after.end - after.start > before.end - before.start, "layout kept the old screen");

        Harness.Proc phoneB = Harness.phone(portB, "phone-b");
        phoneB.await("HANDSHAKE Server 19", 30);
        Harness.awaitButtons(Harness.counts(2, 2));

        phoneB.stop();
        // The stopped phone leaves both counts.
        Harness.awaitButtons(Harness.counts(1, 1));

        phoneB = Harness.phone(portB, "phone-b");
        // A reconnect gets a longer wait than the first handshake.
        phoneB.await("HANDSHAKE Server 19", 60);
        Harness.awaitButtons(Harness.counts(2, 2));
        phoneA.stop();
        phoneB.stop();
    }

    @Test
    void linkRulesOfDevicesAndGreeting() throws Exception {
        // adb devices without -l separates serial and state with a tab.
        assertEquals("emulator-5554", Device.parse("emulator-5554\tdevice").getAddress());
        // A forwarded port whose peer never says HELLO fails the attempt instead of waiting for ever.
        try (ServerSocket silent = new ServerSocket(0)) {
            Transporter transporter = new Transporter(null, new Device(), 0);
            // The silent socket accepts but never writes, so HELLO never comes.
            transporter.localPort = silent.getLocalPort();
            // connect must return 1 within 5 s; assertTimeoutPreemptively fails the test if it
            // blocks instead.
            assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> transporter.connect(false)));
            try (Socket peer = silent.accept()) {
                // After the failed greeting, send returns false.
                assertTrue(!transporter.send("Server 19".getBytes()), "handshake went on over the silent link");
            }
        }
    }
}
