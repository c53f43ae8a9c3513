package selvoza.util;

import selvoza.core.graphics.Selvoza;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LibraryLoader {

	public static String getOsSimpleName() {
		if (OSUtils.isWindows())
			return "windows";
		if (OSUtils.isOSX())
			return "osx";
		if (OSUtils.isRaspberry())
			return "raspberry";
		if (OSUtils.isAndroid())
			return "android";
		return "linux";
	}

	/**
	 * Copies each named resource into a shared temp cache folder and returns that folder's path,
	 * even if some copies failed; each library that is missing or fails to copy is reported and
	 * the others are still copied.
	 */
	public static String extractLibrariesFromJar(Class<?> clazz,
			String folderName, String[] libraries) {

		// save libraries to tmp
		File userTmpDir = new File(System.getProperty("java.io.tmpdir"));
		File nlDir = new File(userTmpDir, "nl-binary-cache");
		// The result of mkdir is ignored, so an existing folder is reused and files in it are
		// overwritten.
		nlDir.mkdir();

		for (String libraryName : libraries) {
			File tmpFile = new File(nlDir, libraryName);
			try (InputStream inputStream = clazz.getResourceAsStream("/"
					+ folderName + "/" + libraryName)) {
				if (inputStream == null) {
					throw new FileNotFoundException("/" + folderName + "/" + libraryName);
				}
				try (OutputStream outStream = new FileOutputStream(tmpFile)) {
					byte[] buffer = new byte[512];
					int bytesRead = 0;
					// read returns -1 at end of stream, so a zero-byte read keeps looping.
					while ((bytesRead = inputStream.read(buffer)) >= 0) {
						for (int i = 0; i < bytesRead; i++) {
							outStream.write(buffer[i]);
						}
					}
				}
			} catch (IOException e) {
				Selvoza.warning("Could not extract " + libraryName + ": " + e);
			}
		}
		return nlDir.getAbsolutePath();
	}

}
