package jes.utils;

import java.io.File;

/**
 * The platform's temporary directory.
 */
public final class FileUtil {

	/** The temporary directory of the platform, without a trailing separator; made at class load. */
	public static final String TEMP_PATH_NAME = new File(System.getProperty("java.io.tmpdir"), "jes").getPath();

	static {
		new File(TEMP_PATH_NAME).mkdirs();
	}

	private FileUtil() {
	}

	/** The temporary directory with a trailing separator. */
	public static String getJesTempDir() {
		return TEMP_PATH_NAME + File.separator;
	}

	/** Deletes the file, if any, ignoring failure. */
	public static void deleteQuietly(File file) {
		if (file != null) {
			file.delete();
		}
	}
}
