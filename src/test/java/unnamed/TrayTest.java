/*
 * Checks the tray interface on the test display: a separately started program is quit through its
 * tray menu with real clicks found by xdotool, then a second program started in this JVM with -h
 * must show no icon until a phone connects, offer counts and Settings in its menu, run a
 * confirmation's action on OK, and drop the icon once the phone is gone. The class's own await
 * polls each condition for up to 30 s.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivik.deskdockserver.Main;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Issue 9: where the desktop has a tray the program lives there; with -h only while a phone is connected. */
class TrayTest {

    @Test
    void trayIconMenuSettingsConfirmAndQuit() throws Exception {
        Assumptions.assumeTrue(!Harness.run("sh", "-c", "command -v trayer").isBlank(), "no trayer");
        // trayer is started only when no tray is there yet, and stopped at the end only in that
        // case.
        Harness.Proc trayer = SystemTray.isSupported() ? null
                : new Harness.Proc(List.of("trayer", "--edge", "top", "--align", "right", "--widthtype", "request", "--height", "24"), null, null);
        await(SystemTray::isSupported);
        Harness.run("adb", "start-server");

        // As a user starts it: the icon is in the tray from the start, and its menu's Quit ends the program.
        Harness.Proc program = Harness.program(Harness.tempHome(), System.getenv("PATH"), "-f");
        program.await("Using ADB from", 20);
        await(() -> !xdotool("search", "--onlyvisible", "--name", "JavaEmbeddedFrame").isEmpty());
        // The tray icon sits in an embedded window of that name; the pointer goes 5 pixels into
        // the first match, where the right click opens the menu.
        Harness.xdotool("mousemove", "--window", xdotool("search", "--onlyvisible", "--name", "JavaEmbeddedFrame").split("\\s+")[0], "5", "5");
        Harness.xdotool("click", "3");
        await(() -> !xdotool("search", "--onlyvisible", "--name", "XPopupMenuPeer").isEmpty());
        // Quit is the last of the menu's four entries.
        Harness.click("XPopupMenuPeer", 0.5, 0.9);
        assertTrue(program.process.waitFor(15, TimeUnit.SECONDS));

        // Hidden: no icon until the phone connects; then its menu counts it and opens the settings.
        Harness.startMain(Harness.tempHome(), "-h");
        assertTrue(Main.getUi() instanceof TrayNotifier);
        Thread.sleep(1000);
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
        Harness.Proc phone = Harness.phone(Harness.freePort(), "phone-a");
        phone.await("HANDSHAKE Server 19", 30);
        // The icon appears with the phone; its menu must then list one detected and one connected
        // device.
        await(() -> labels().containsAll(Arrays.asList(Harness.counts(1, 1))));
        PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        MenuItem settings = item(menu, StringResources.getString("SETTINGS_KEY"));
        // The entry's listener is called on the event thread, as a menu click would call it.
        EventQueue.invokeLater(() -> settings.getActionListeners()[0].actionPerformed(new ActionEvent(settings, 0, "")));
        await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isVisible()
                && f.getTitle().equals(StringResources.getString("SETTINGS_DIALOG_TITLE_KEY"))));

        // A confirmation runs its action on OK.
        CountDownLatch ran = new CountDownLatch(1);
        // showConfirm runs on its own thread because a modal dialog blocks its caller until
        // closed; the latch shows the action ran.
        new Thread(() -> Main.getUi().showConfirm("Replace?", "Cancel", ran::countDown)).start();
        await(() -> okButton() != null);
        Thread.sleep(500); // as a user does, click once the dialog's modal loop runs
        EventQueue.invokeLater(() -> okButton().doClick());
        assertTrue(ran.await(10, TimeUnit.SECONDS));

        phone.stop();
        await(() -> SystemTray.getSystemTray().getTrayIcons().length == 0);
        if (trayer != null) trayer.stop();
    }

    /**
     * Labels of every item of every icon's menu, used for checks and failure messages.
     */
    private static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons())
            for (int i = 0; i < icon.getPopupMenu().getItemCount(); i++) labels.add(icon.getPopupMenu().getItem(i).getLabel());
        return labels;
    }

    private static MenuItem item(PopupMenu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i).getLabel().equals(label)) return menu.getItem(i);
        throw new AssertionError("No menu entry " + label + " in " + labels());
    }

    /**
     * First button labelled OK in any visible JDialog, or null while none is shown.
     */
    private static AbstractButton okButton() {
        for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isVisible())
                for (AbstractButton b : buttons((JDialog) window))
                    if (b.getText().equals(StringResources.getString("OK_KEY"))) return b;
        return null;
    }

    /**
     * Collects buttons at every depth, since they can sit inside nested containers.
     */
    private static List<AbstractButton> buttons(java.awt.Container c) {
        List<AbstractButton> found = new ArrayList<>();
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton) found.add((AbstractButton) child);
            if (child instanceof java.awt.Container) found.addAll(buttons((java.awt.Container) child));
        }
        return found;
    }

    /**
     * Wraps the checked exceptions so xdotool can be called inside BooleanSupplier lambdas.
     */
    private static String xdotool(String... args) {
        try {
            return Harness.xdotool(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 checks 100 ms apart, about 30 s, then one final check whose failure lists the
        // current menu labels.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), "condition not met within 30 s; menu " + labels());
    }
}
