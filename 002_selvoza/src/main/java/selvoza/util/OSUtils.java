/*
 * Detects the host platform once, in a static initializer, from the lowercased os.name property,
 * and the getters only read the resulting flags. On Linux it also scans /etc/os-release for
 * Raspbian and checks whether an Android class can be loaded, ignoring any failure so that those
 * flags stay false.
 */
package selvoza.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class OSUtils {

	private static boolean isWindows = false;
	private static boolean isLinux = false;
	private static boolean isOSX = false;
	private static boolean isAndroid = false;
	private static boolean isHpUnix = false;
	private static boolean isPiUnix = false;
	private static boolean isSolaris = false;
	private static boolean isSunOS = false;

	private static boolean is32bit = false;
	private static boolean is64bit = false;

	public static boolean isAndroid() {
		return isAndroid;
	}

	public static boolean isWindows() {
		return isWindows;
	}

	public static boolean isOSX() {
		return isOSX;
	}

	public static boolean isLinux() {
		return isLinux;
	}

	public static boolean isRaspberry() {
		return isPiUnix;
	}

	static {
		String os = System.getProperty("os.name").toLowerCase();

		// windows
		if (os.indexOf("windows") >= 0) {
			isWindows = true;
		}

		// linux
		if (os.indexOf("linux") >= 0) {
			isLinux = true;
		}

		// Exact match only, unlike the substring checks above.
		if (os.equals("mac os x")) {
			isOSX = true;
		}

		if (isLinux) {
			// check for raspbian
			File file = new File("/etc", "os-release");
			try (FileInputStream fis = new FileInputStream(file)) {
				try(
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(fis))) {
					String string;
					while ((string = bufferedReader.readLine()) != null) {
						// Both words must be on one line, as in a NAME= or PRETTY_NAME= entry; the
						// first match ends the scan.
						if (string.toLowerCase().contains("raspbian")
								&& string.toLowerCase().contains("name")) {
							isPiUnix = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				// ignore
			}

			// check for android
			try {
				// Reached only when os.name contains linux; loading succeeds only where the
				// Android framework classes are on the classpath.
				Class.forName("android.app.Activity");
				isAndroid = true;
			} catch (Throwable e) {
				// ignore
			}

		}

	}

}
