package jes.utils;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.StreamUtils;

/**
 * Reading streams into memory.
 */
public final class InputStreamUtil {

	private InputStreamUtil() {
	}

	/** The bytes up to the end of the stream (of a zip stream: of its current entry); the stream stays open. */
	public static byte[] inputStreamTOByte(InputStream in) throws IOException {
		return StreamUtils.copyToByteArray(in);
	}
}
