package unnamed;

import java.io.File;

public final class OsUtil {

	/**
	 * Cached lowercase os.name, read on first use.
	 */
	private static String osName = null;
	
	private static String readOsName() {
		if (osName==null) {
			osName= System.getProperty("os.name").toLowerCase();
		}
		return osName;
	}
			
	/** Return true if the platform for the current system is windows. */
	public static boolean isWindows() {
		return (readOsName().startsWith("windows"));
	}

	/** Return true if the platform for the current system is mac. */
	public static boolean isMac() {
		return (readOsName().contains("mac") || readOsName().contains("darwin"));
	}

	/** Return true if the CPU architecture for the current system is ARM64. */
	public static boolean isArm64() {
		return (System.getProperty("os.arch").contains("aarch64"));
	}

	/** Return true if the platform for the current system is linux. */
	public static boolean isLinux() {
		// Matches "linux" via the substring "nux".
		return (readOsName().contains("nux"));
	}

	/**
	 * Returns the platform-specific directory next to the program's jar file,
	 * or null if it cannot be determined.
	 */
	public static File getPlatformDir() {
		try {
			File jarFile = AppInfo.getJarFile();
			File dir = jarFile.getParentFile();

			// On a Mac app bundle, an existing MacOS directory beside the jar's parent directory
			// takes precedence over the "mac" subdirectory.
			if (OsUtil.isMac()) {
				// Prefer the MacOS directory of the app bundle
				File macDir = new File(dir.getParentFile(), "MacOS");
				if (macDir.exists()) {
					return macDir;
				}
			}

			// get subdir for OS
			String subdir = (OsUtil.isWindows()) ? "win"
					: (OsUtil.isMac()) ? "mac"
							: (OsUtil.isLinux()) ? "linux" : null;
			dir = new File(dir, subdir);
			return dir;
		} catch (Exception e) {
			return null;
		}
	}

	public static String lineSeparator() {
		return System.getProperty("line.separator");
	}

	public static String fileSeparator() {
		return File.separator;
	}

	/** Kills a running process. */
	public static void killProcess(String processName) {
		try {
			if (OsUtil.isWindows()) {
				// Windows needs the image name with ".exe"; other systems match by name with
				// pkill.
				Runtime.getRuntime().exec("taskkill /F /IM " + processName + ".exe");
			} else if (OsUtil.isMac()) {
				Runtime.getRuntime().exec("pkill -9 " + processName);
			} else {
				Runtime.getRuntime().exec("pkill -9 " + processName);
			}
		} catch (Exception e) {
			Log.info("", "Could not kill process " + processName + ": " + e);
		}
	}

	/** Returns true if the current JVM is running in 64-bit. */
	public static boolean is64Bit() {
		// Falls back to java.vm.name only when sun.arch.data.model is absent; the process is then
		// treated as 64-bit if that name contains "64".
		String s = System.getProperty("sun.arch.data.model", "");
		if (s.equals("64")) {
			return true;
		} else if (s.equals("")) {
			s = System.getProperty("java.vm.name");
			if (s.toLowerCase().contains("64")) {
				return true;
			}
		}
		return false;
	}

}
