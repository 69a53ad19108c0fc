/*
 * Puts the program in the system tray: the constructor builds a popup menu with two disabled count
 * lines, Settings and Quit, wraps it in a TrayIcon whose image follows the dark-icon preference,
 * and subscribes to preference changes. Menu clicks are forwarded to the Notifier listener only
 * when one is set. The count setters relabel menu items, showUpdateAvailable adds the update
 * entry, and the icon appears only after setTrayVisible(true).
 */
package unnamed;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;

/**
 * System tray face: an icon with a menu holding the detected and connected counts, Settings, the
 * update entry once there is one, and Quit; balloons come from the icon.
 */
public final class TrayNotifier extends Notifier implements AppPreferences.PrefChangeListener
{
    private final TrayIcon trayIcon;
    private final PopupMenu menu = new PopupMenu();
    private final MenuItem detectedItem = new MenuItem();
    private final MenuItem connectedItem = new MenuItem();
    private final MenuItem settingsItem = new MenuItem(StringResources.getString("SETTINGS_KEY"));
    private final MenuItem updateItem = new MenuItem(StringResources.getString("UPDATE_AVAILABLE_KEY"));
    private final MenuItem quitItem = new MenuItem(StringResources.getString("QUIT_KEY"));

    public TrayNotifier()
    {
        // The count entries only show text.
        detectedItem.setEnabled(false);
        connectedItem.setEnabled(false);
        // The listener is checked at click time, so clicks made before setListener are dropped
        // without error.
        settingsItem.addActionListener(e -> { if (listener != null) listener.onSettings(); });
        updateItem.addActionListener(e -> { if (listener != null) listener.onUpdate(); });
        quitItem.addActionListener(e -> { if (listener != null) listener.onQuit(); });
        menu.add(detectedItem);
        menu.add(connectedItem);
        menu.add(settingsItem);
        menu.add(quitItem);

        // The image is chosen from the preference here; onPreferenceChanged swaps it when that
        // preference changes later.
        trayIcon = new TrayIcon(ResourceLoader.loadImage(iconName()), AppInfo.getProgramName(), menu);
        trayIcon.setImageAutoSize(true);
        AppPreferences.getInstance().addChangeListener(this);
    }

    private static String iconName()
    {
        return AppPreferences.getInstance().getBoolean("PREF_KEY_DARK_TRAY_ICON") ? "system_tray_icon_dark.png" : "system_tray_icon.png";
    }

    @Override
    public void onPreferenceChanged(String key)
    {
        if ("PREF_KEY_DARK_TRAY_ICON".equals(key))
            trayIcon.setImage(ResourceLoader.loadImage(iconName()));
    }

    @Override
    public final void showBalloon(String title, String message)
    {
        trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
    }

    @Override
    public final void setConnectedCount(int connectedCount)
    {
        // The number comes first and the localized text is appended with no separator added, so 3
        // gives "3" followed by the resource string.
        connectedItem.setLabel(connectedCount + StringResources.getString("DEVICES_CONNECTED_KEY"));
    }

    @Override
    public final void setDetectedCount(int detectedCount)
    {
        detectedItem.setLabel(detectedCount + StringResources.getString("DEVICES_DETECTED_KEY"));
    }

    @Override
    public final void showUpdateAvailable()
    {
        // The update entry goes just before Quit, once.
        menu.remove(updateItem);
        // The removal keeps repeated calls from adding the entry twice; with the four base entries
        // the count is 4, so index 3 puts the entry just before Quit.
        menu.insert(updateItem, menu.getItemCount() - 1);
    }

    @Override
    public final void setTrayVisible(boolean isVisible)
    {
        SystemTray tray = SystemTray.getSystemTray();
        try
        {
            // SystemTray.add rejects an icon that is already added, so the check makes repeated
            // true calls harmless; a failure to add is only logged.
            if (isVisible && !java.util.Arrays.asList(tray.getTrayIcons()).contains(trayIcon))
                tray.add(trayIcon);
            else if (!isVisible)
                tray.remove(trayIcon);
        }
        catch (AWTException e)
        {
            Log.info(this, "Could not show the tray icon: " + e);
        }
    }
}
