package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Issue 4: the pointer crosses the right edge to the phone, input follows it, and it comes back. */
class EdgeTest {

    @Test
    void pointerAndKeysReachThePhoneAcrossTheEdgeAndReturn() throws Exception {
        // A window manager gives the cage the keyboard focus, as on a desktop.
        Harness.Proc windowManager = new Harness.Proc(java.util.List.of("openbox"), null, null);
        Harness.Proc phone = Harness.startWithPhone(Harness.tempHome());
        // Shortcut-only switching on and off again restores the edge at once.
        AppPreferences.getInstance().putBoolean("PREF_KEY_DISABLE_BORDER_SWITCH", true);
        AppPreferences.getInstance().putBoolean("PREF_KEY_DISABLE_BORDER_SWITCH", false);

        // Approach in two steps, so the last move is a motion onto the last column, x 1279.
        Harness.xdotool("mousemove", "1200", "500");
        Thread.sleep(300);
        Harness.xdotool("mousemove", "1279", "500");
        Thread.sleep(300);
        // The cage passes over the first few moves, then the phone takes control.
        for (int i = 0; i < 12; i++) {
            // Twelve moves of 10 right and 5 down with pauses, enough to get past the first moves
            // the cage passes over.
            Harness.xdotool("mousemove_relative", "10", "5");
            Thread.sleep(80);
        }
        phone.await("FLAG true", 10);
        String[] move = phone.await("MOVE", 10).split(" ");
        int x = Integer.parseInt(move[1]), y = Integer.parseInt(move[2]);
        // Without --screen the phone reports 1080×1920, and the position must lie inside it.
        assertTrue(x > 0 && x < 1080 && y > 0 && y < 1920, "outside the phone: " + x + "," + y);

        Harness.xdotool("click", "1");
        phone.await("BUTTON 1 true", 10);
        phone.await("BUTTON 1 false", 10);
        Harness.xdotool("type", "ab");
        Harness.xdotool("key", "Return");
        phone.await("KEY 65 97 true", 10);
        phone.await("KEY 66 98 true", 10);
        phone.await("KEY 10 10 true", 10);
        Harness.xdotool("click", "4");
        phone.await("WHEEL -1", 10);
        // An input method that cancels its composition sends no text; the phone's is cleared.
        MouseCageWindow cage = com.obvivik.deskdockserver.Main.getDeviceWatcher().edgeController.popup;
        java.awt.event.InputMethodEvent cancelled = new java.awt.event.InputMethodEvent(cage,
                java.awt.event.InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, null, 0, null, null);
        // The listener is called directly on the event dispatch thread with null text, as a
        // cancelled composition.
        javax.swing.SwingUtilities.invokeAndWait(() -> cage.getInputMethodListeners()[0].inputMethodTextChanged(cancelled));
        // Two spaces: the line carries an empty text.
        phone.await("TEXTINPUT  ", 10);

        // Left past the phone's left edge: control returns just inside the computer's right edge.
        boolean left = false;
        for (int i = 0; i < 100 && !left; i++) {
            // "--" keeps xdotool from reading -5 as an option.
            Harness.xdotool("mousemove_relative", "--", "-5", "0");
            // Up to 100 steps of 5 pixels, 500 in all, each waiting 100 ms for the return.
            left = !phone.quiet("FLAG false", 100);
        }
        assertTrue(left, "control did not come back");
        Thread.sleep(500);
        String location = Harness.xdotool("getmouselocation", "--shell");
        int pointerX = Integer.parseInt(location.replaceAll("(?s).*X=(\\d+).*", "$1"));
        // Within 10 pixels of the right edge of the 1280-wide display.
        assertTrue(pointerX >= 1270 && pointerX < 1280, location);
        phone.stop();
        windowManager.stop();
    }
}
