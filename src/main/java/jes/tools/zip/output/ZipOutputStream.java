package jes.tools.zip.output;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes a zip into the given stream, with the entry names in the encoding set by
 * {@link #setEncoding(String)} (UTF-8 when none is set). The zip is opened at the first entry,
 * so the encoding set before it holds for the whole zip.
 */
public class ZipOutputStream extends FilterOutputStream {

	private String encoding;
	private java.util.zip.ZipOutputStream zip;

	public ZipOutputStream(OutputStream out) {
		super(out);
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Ends the current entry, if any, and starts the given one; the following writes are its data.
	 */
	public void putNextEntry(ZipEntry entry) throws IOException {
		open();
		zip.putNextEntry(entry);
	}

	private void open() {
		if (zip == null) {
			Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
			zip = new java.util.zip.ZipOutputStream(out, charset);
			out = zip;
		}
	}

	/**
	 * Ends the zip (an empty one when no entry was put) and closes the target stream.
	 */
	@Override
	public void close() throws IOException {
		open();
		super.close();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/**
	 * Ends the current entry without ending the zip.
	 */
	protected void closeEntry() throws IOException {
		if (zip != null) {
			zip.closeEntry();
		}
	}
}
