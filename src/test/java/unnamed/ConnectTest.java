package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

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
        Harness.awaitButtons(Harness.counts(1, 1));

        // A changed phone screen reaches the layout: a taller phone shares the whole edge.
        ScreenManager screens = com.obvivik.deskdockserver.Main.getDeviceWatcher().screenManager;
        Edges.EdgeOverlap before = screens.getEdgeOverlaps()[0];
        phoneA.send("screen 1440 7680 320 100");
        for (int i = 0; i < 50 && screens.getEdgeOverlaps()[0].start == before.start; i++) Thread.sleep(100);
        Edges.EdgeOverlap after = screens.getEdgeOverlaps()[0];
        assertTrue(after.start < before.start && after.end - after.start > before.end - before.start, "layout kept the old screen");

        Harness.Proc phoneB = Harness.phone(portB, "phone-b");
        phoneB.await("HANDSHAKE Server 19", 30);
        Harness.awaitButtons(Harness.counts(2, 2));

        phoneB.stop();
        Harness.awaitButtons(Harness.counts(1, 1));

        phoneB = Harness.phone(portB, "phone-b");
        phoneB.await("HANDSHAKE Server 19", 60);
        Harness.awaitButtons(Harness.counts(2, 2));
        phoneA.stop();
        phoneB.stop();
    }
}
