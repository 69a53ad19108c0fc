package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Issue 5: the switch shortcut hands control to the phone and back; shortcut-only keeps the pointer there. */
class ShortcutTest {

    @Test
    void shortcutSwitchesToThePhoneAndBack() throws Exception {
        Harness.Proc phone = Harness.startWithPhone(Harness.tempHome());
        // Pointer at x 600. The later check only sees that x starts with the digit 6.
        Harness.xdotool("mousemove", "600", "300");

        Harness.xdotool("key", "ctrl+alt+s");
        phone.await("FLAG true", 10);
        Harness.xdotool("key", "ctrl+alt+s");
        phone.await("FLAG false", 10);
        Thread.sleep(300);
        assertTrue(Harness.xdotool("getmouselocation").startsWith("x:6"), "pointer not back on the computer");

        // Shortcut only: the pointer stays on the phone however far it goes.
        AppPreferences.getInstance().putBoolean("PREF_KEY_DISABLE_BORDER_SWITCH", true);
        Harness.xdotool("key", "ctrl+alt+s");
        phone.await("FLAG true", 10);
        // Fifteen 200 px moves right, then fifteen left, 40 ms apart: 3000 px each way.
        for (String step : new String[] {"200", "-200"})
            for (int i = 0; i < 15; i++) {
                Harness.xdotool("mousemove_relative", "--", step, "0");
                Thread.sleep(40);
            }
        // Control must stay on the phone for 1 s after the moves.
        assertTrue(phone.quiet("FLAG false", 1000), "control left the phone without the shortcut");
        Harness.xdotool("key", "ctrl+alt+s");
        phone.await("FLAG false", 10);
        phone.stop();
    }
}
