package jes.tools.zip.input;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;

/**
 * Reads a zip entry by entry; after getNextEntry the reads return that entry's data. Names not
 * flagged as UTF-8 are read as GBK, the encoding of the zips this program writes and of
 * Chinese-locale zip tools.
 */
public class ZipInputStream extends java.util.zip.ZipInputStream {

	public ZipInputStream(InputStream in) {
		super(in, Charset.forName("GBK"));
	}

	/**
	 * The next entry, or null at the end of the zip.
	 */
	@Override
	public InputZipEntry getNextEntry() throws IOException {
		return (InputZipEntry) super.getNextEntry();
	}

	@Override
	protected ZipEntry createZipEntry(String name) {
		return new InputZipEntry(name);
	}
}
