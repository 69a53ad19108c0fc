/*
 * Writes timestamped lines made of date, caller and text to standard output and, once setLogFile
 * has been given a name, appends each line to that file as well.
 */
package unnamed;

import java.awt.GraphicsEnvironment;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {

	public static void logSystemInfo() {
		Log.info("Program", AppInfo.getProgramName());
		Log.info("System", System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + ", "
				+ System.getProperty("os.arch"));
		Log.info("JRE", System.getProperty("java.vm.version"));
		if (GraphicsEnvironment.isHeadless()) {
			Log.info("UI", "Headless");
		}

	}

	private static int fileLevel = 1;

	private static int consoleLevel = 2;

	private static String logFile = null;

	public static void setLogFile(String logFile) {
		Log.logFile = logFile;
	}

	public static void info(Object obj, String text) {
		Log.log(obj, consoleLevel, text);
	}

	private static void log(Object obj, int level, String text) {
		// With fileLevel 1 and consoleLevel 2, info entries pass this check, while debug entries
		// fall below it and are not written.
		if (level >= consoleLevel) {
			SimpleDateFormat df = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			Date date = new Date();
			String string = df.format(date) + "   " + obj + ": " + text;
			System.out.println(string);
			if (logFile != null) {
				Log.appendToFile(logFile, string);
			}
		}
	}

	public static void debug(Object obj, String text) {
		Log.log(obj, fileLevel, text);
	}

	public static void appendToFile(String fileName, String string) {
		PrintWriter out;
		try {
			// Each line opens the file in append mode and closes it again, so no handle is kept
			// between calls.
			out = new PrintWriter(new FileWriter(fileName, true));
			out.println(string);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
