package unnamed;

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
