/*
 * Probes an adb executable on macOS and Linux by running its version command and printing the
 * first error line. If launching fails for lack of permission, it tries to mark the file
 * executable. It also exits the process when another instance is already running.
 */
package unnamed;

import java.io.File;
import java.util.Scanner;

public class AdbChecker {
	public static void checkAdb(String cmd) {

		if (OsUtil.isMac() || OsUtil.isLinux()) {
			try {
				Process p = Runtime.getRuntime().exec(cmd + " version");
				Scanner s = new Scanner(p.getErrorStream());
				s.useDelimiter("\n");
				if (s.hasNext()) {
					System.out.println("Error starting ADB: " + s.next());
				}
				s.close();
			} catch (final Exception e) {
				// Only a launch failure whose message mentions a permission denial triggers the
				// attempt to make the file executable; other failures are dropped silently.
				if (e.getMessage().contains("Permission denied")) {
					// try making it executable
					if (!makeExecutable(cmd)) {
						Log.info(
								AdbChecker.class,
								"Could not make adb executable: " + e);
					}
				}
			}
		}
	}

	private static boolean makeExecutable(String cmd) {
		try {
			return new File(cmd).setExecutable(true);
		} catch (Exception e) {
			Log.info(AdbChecker.class, "Could not make adb executable: " + e);
			return false;
		}
	}

	public static void ensureSingleInstance() {
		if (InstanceLock.isAlreadyRunning()) {
			Log.info(AdbChecker.class, "Already running");
			System.exit(0);
		}
	}

}
