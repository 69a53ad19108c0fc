/*
 * Starts the desktop server and connects the tray UI to device monitoring. Command-line flags and
 * stored preferences are read first. Then it picks a tray or menu notifier, starts an asynchronous
 * update check, and chooses an adb binary. Finally it builds the DeviceMonitor and starts its
 * controller, handshaker and poller. Its static fields hold the state shared by the anonymous
 * listeners and the getters: the Adb instance, the update URL, the notifier, the hidden flag and
 * the monitor. These fields are null until main assigns them, so callbacks that fire early must
 * tolerate a missing Adb.
 */
package com.obvivik.deskdockserver;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import unnamed.Adb;
import unnamed.AdbChecker;
import unnamed.AdbDeviceMonitor;
import unnamed.AppInfo;
import unnamed.AppPreferences;
import unnamed.Device;
import unnamed.DeviceManager;
import unnamed.DeviceMonitor;
import unnamed.Handshaker;
import unnamed.InstanceLock;
import unnamed.Log;
import unnamed.Notifier;
import unnamed.OsUtil;
import unnamed.ScreenBoundsWatcher;
import unnamed.ScreenInfoLogger;
import unnamed.SettingsDialog;
import unnamed.StringResources;
import unnamed.TrayMenu;
import unnamed.TrayNotifier;

@SuppressWarnings("SameParameterValue")
public class Main {

    /**
     * Stays null until main has chosen an adb binary, which is why onQuit checks it before use.
     */
    private static Adb adb;
    /**
     * Empty until the update check reports a newer version; onUpdate opens whatever this holds.
     */
    private static String url = "";
    private static Notifier ui;
    /**
     * Set by -h; while true, the tray is shown only while at least one device is connected.
     */
    private static boolean hidden = false;
    /**
     * Comes from -a, or else from the stored preference when that file exists; null means search
     * PATH and then the platform folder.
     */
    private static String adbPath;
    private static DeviceMonitor deviceWatcher;

    public static void main(String[] arg) {
        // Prints and logs uncaught exceptions from any thread instead of letting them go
        // unreported; this inside the log call refers to the anonymous handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                Log.info(this, "Uncaught Exception in Thread "
                        + t.getName() + ": " + e + "\n" + e.getMessage());
            }
        });

        boolean useWindow = false;
        boolean logScreens = false;

        String lastArgument = "";
        // Flags that take a value are matched through lastArgument, so the value is handled one
        // iteration later: for "-a /opt/adb", the second pass sees lastArgument "-a" and sets
        // adbPath to "/opt/adb".
        for (String argument : arg) {
            if (argument.equals("-h")) {
                hidden = true;
            }
            if (argument.equals("-w")) {
                useWindow = true;
            }
            if (argument.equals("-f")) {
                InstanceLock.releaseLock();
            }
            if (argument.equals("-m")) {
                logScreens = true;
            }
            if (lastArgument.equals("-a")) {
                adbPath = argument;
            }
            if (lastArgument.equals("-l")) {
                Log.setLogFile(argument);
            }
            if (lastArgument.equals("-d")) {
                try {
                    // A value that is not an integer, such as "-d fast", is only logged, and the
                    // stored switch delay stays as it was.
                    AppPreferences.getInstance().putInt("PREF_KEY_SWITCH_DELAY", Integer.parseInt(argument));
                } catch (Exception e) {
                    Log.info(Main.class, "Could not parse switch delay: " + e);
                }
            }
            lastArgument = argument;
        }

        // Log System Information
        Log.logSystemInfo();

        String adbPathPref = AppPreferences.getInstance().getString("PREF_KEY_ADB_PATH");
        // An explicit -a always wins, and an empty or nonexistent preference path is ignored.
        if ((adbPath == null) && (adbPathPref.length() > 0) && (new File(adbPathPref)).exists()) {
            adbPath = AppPreferences.getInstance().getString("PREF_KEY_ADB_PATH");
            Log.info(Main.class, "Using adb from prefs");
        }

        // This runs after the argument loop, so any -f has already called
        // InstanceLock.releaseLock() by this point.
        AdbChecker.ensureSingleInstance();

        if (Adb.isDebugging()) {
            Log.info(Main.class, "Debugging enabled");
        }

        // Any failure to set the system look and feel is only printed, and the default look and
        // feel remains.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }

        if (OsUtil.isMac()) {
            String version = System.getProperty("os.version");
            String[] versions = version.split("\\.");

            boolean use_legacy_colors;
            // Only the major version is compared, so "11.2" gives "11" and sets the flag, while
            // "10.15" leaves it clear.
            use_legacy_colors = !versions[0].equals("10");

            if (use_legacy_colors || Adb.isSupportedVersion(16)) {

                UIManager.put("TabbedPane.selectedTabTitleNormalColor", Color.BLACK);
                UIManager.put("TabbedPane.selectedTabTitleShadowNormalColor", Color.WHITE);
                UIManager.put("TabbedPane.selectedTabTitleShadowDisabledColor", Color.WHITE);
            }

        }


        // The tray notifier is used unless -w was given or the platform has no system tray. The
        // fallback TrayMenu needs a real display, so a headless environment ends here with an
        // exception.
        if (!useWindow && SystemTray.isSupported()) {
            ui = new TrayNotifier();
        } else {
            if (GraphicsEnvironment.isHeadless() || GraphicsEnvironment.getLocalGraphicsEnvironment() == null || GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() == null) {
                Log.appendToFile("Error","It seems like your system does not support GUIs. Throwing exception now.");
                throw new UnsupportedOperationException("OS not supported");
            }
            ui = new TrayMenu();
        }


        ui.setListener(new Notifier.Listener() {
            @Override
            public void onQuit() {
                // Stop background ADB
                if ((getAdb() != null) && getAdb().isDaemonRunning()) {
                    Log.info(this, "Adb daemon was started, so stop it again now");
                    getAdb();
                    OsUtil.killProcess(Adb.decode(new int[]{117, 119, 116}));
                }
                System.exit(0);
            }

            @Override
            public void onUpdate() {
                String updateUrl = getUrl();
                // A desktop that cannot browse (as on a bare X server) falls through to the lists below.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        desktop.browse(new URI(updateUrl));
                    } catch (IOException | URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else if (OsUtil.isWindows()) {
                    Runtime runtime = Runtime.getRuntime();
                    try {
                        runtime.exec("rundll32 url.dll,FileProtocolHandler " + updateUrl);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (OsUtil.isMac()) {
                    Runtime runtime = Runtime.getRuntime();
                    try {
                        runtime.exec("open " + updateUrl);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (OsUtil.isLinux()) {
                    Runtime runtime = Runtime.getRuntime();
                    String[] browsers = {"epiphany", "firefox", "mozilla", "konqueror",
                            "netscape", "opera", "links", "lynx"};

                    // The URL is passed as a positional argument so the shell never parses it
                    StringBuilder cmd = new StringBuilder();
                    // Builds a shell chain such as 'epiphany "$1"  || firefox "$1" ...', where
                    // each browser is tried only when the previous one fails or is missing.
                    for (int i = 0; i < browsers.length; i++)
                        cmd.append(i == 0 ? "" : " || ").append(browsers[i]).append(" \"$1\" ");

                    try {
                        // The second "sh" becomes $0 inside the script, which places updateUrl in $1.
                        runtime.exec(new String[]{"sh", "-c", cmd.toString(), "sh", updateUrl});
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSettings() {
                SettingsDialog.open(getDeviceWatcher());
            }
        });
        // Both counters start at zero before any monitoring begins, so the UI shows a known state.
        ui.setDetectedCount(0);
        ui.setConnectedCount(0);

        // In hidden mode the tray stays invisible here and is first shown by onConnectionChanged
        // when a device connects.
        if (!hidden) {
            ui.setTrayVisible(true);
        }

        // Trigger async update check
        AppInfo.checkForUpdates(url -> {
            // There is a new version available, so show notification with URL
            getUi().showUpdateAvailable();
            setUrl(url);
        });

        String adbForDeviceWatcher = null;
        File platformDir = OsUtil.getPlatformDir();
        // Without a platform folder the program cannot find bundled binaries, so it shows a
        // message and exits with -1.
        if (platformDir == null) {
            Log.info(Main.class, "Could not get platform folder for " + System.getProperty("os.name"));
            JOptionPane.showMessageDialog(new JFrame(), StringResources.getString("OS_NOT_SUPPORTED_KEY"));
            System.exit(-1);
        }
        // Try to find ADB
        String sysPathAdb = Adb.findOnPath();
        // Priority order is the -a or preference path, then adb found on PATH, then the bundled
        // binary inside platformDir.
        if (adbPath != null) {
            adbForDeviceWatcher = adbPath;
        } else if (sysPathAdb != null) {
            adbForDeviceWatcher = sysPathAdb;
        } else if (platformDir.exists() &&
                (new File(platformDir, Adb.getBinaryName())).exists()) {
            adbForDeviceWatcher = (new File(platformDir, Adb.getBinaryName())).getPath();
        }

        if (adbForDeviceWatcher == null) {
            Log.info(Main.class, "No adb found");
            System.exit(-1);
        } else {
            Log.info(Main.class, "Using ADB from " + adbForDeviceWatcher);
        }

        // HANDLE ADB
        AdbChecker.checkAdb(adbForDeviceWatcher);

        // This must come before the DeviceMonitor is built, because that constructor receives
        // getAdb().
        adb = new Adb(adbForDeviceWatcher);


        deviceWatcher = new DeviceMonitor(getAdb());
        // The listener is set before the controller starts, so the first connection events already
        // reach the UI.
        deviceWatcher.listener = new DeviceMonitor.Listener() {

            @Override
            public void showConfirm(String message, String cancelText, Runnable action) {
                getUi().showConfirm(message, cancelText, action);
            }

            @Override
            public void onConnectionChanged(int connected, boolean connect, Device d) {

                getUi().setConnectedCount(connected);
                if (isHidden()) {
                    // With -h, the tray is shown only while the connected count is non-zero;
                    // otherwise each change gets a balloon naming the device serial.
                    getUi().setTrayVisible(connected != 0);
                } else {
                    if (connect) {
                        getUi().showBalloon(StringResources.getString("PROGRAM_NAME_KEY"), StringResources.getString("DEVICE_CONNECTED_KEY") + d.serial);
                    } else {
                        getUi().showBalloon(StringResources.getString("PROGRAM_NAME_KEY"), StringResources.getString("DEVICE_DISCONNECTED_KEY") + d.serial);
                    }
                }
            }

            @Override
            public void onDetectedCountChanged(int detected) {
                getUi().setDetectedCount(detected);
            }
        };

        // Start the device controller and wire up the device manager with its handshaker and monitor
        deviceWatcher.deviceController.start();
        DeviceManager deviceManager = deviceWatcher.deviceManager;
        deviceManager.handshaker = new Handshaker();
        deviceManager.handshaker.listener = deviceManager;
        deviceManager.monitor = new AdbDeviceMonitor(deviceManager.adb, deviceManager);
        AdbDeviceMonitor monitor = deviceManager.monitor;
        // A poller is created and handed to Adb.execute only if the monitor has none yet, so one
        // poller runs per monitor.
        if (monitor.poller == null) {
            monitor.poller = monitor.new DevicePoller();
            Adb.execute(monitor.poller);
        }

        // Registers the monitor to hear about screen bound changes.
        ScreenBoundsWatcher.getInstance().addListener(deviceWatcher);

        // Set by -m; the screen layout is logged once, after startup.
        if (logScreens) {
            new ScreenInfoLogger().logScreens();
        }
    }

    public static Adb getAdb() {
        return adb;
    }

    public static String getUrl() {
        return url;
    }

    /**
     * Returns the value it stores, so the call can be used inline.
     */
    public static String setUrl(String newUrl) {
        url = newUrl;
        return newUrl;
    }

    public static DeviceMonitor getDeviceWatcher() {
        return deviceWatcher;
    }

    public static boolean isHidden() {
        return hidden;
    }

    public static Notifier getUi() {
        return ui;
    }
}
