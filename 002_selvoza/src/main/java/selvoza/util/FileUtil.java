/*
 * Tells whether a name exists as a classpath resource, a file under the relative "data" folder, or
 * a working-directory path.
 */
package selvoza.util;

import java.io.File;

public class FileUtil {

	private static final File DATA_FOLDER = new File("data");

	public static final boolean fileExists(String filename) {

		if (FileUtil.class.getClassLoader()
				.getResourceAsStream(filename) != null)
			return true;

		if (new File(DATA_FOLDER, filename).exists())
			return true;

		if (new File(filename).exists())
			return true;

		return false;
	}

}
