package jes.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.util.StreamUtils;

/**
 * Stream copies and closes.
 */
public final class IOUtil {

	private IOUtil() {
	}

	/** Copies the rest of in to out; closes neither. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		StreamUtils.copy(in, out);
	}

	/** Closes c, if any, ignoring errors. */
	public static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// quietly
		}
	}
}
