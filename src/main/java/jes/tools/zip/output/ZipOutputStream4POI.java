package jes.tools.zip.output;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A zip that POI workbooks can be written into one after another: POI closes the stream it writes
 * to, so {@link #close()} only ends the current entry. {@link #closeStream()} ends the zip and
 * closes the target stream.
 */
public class ZipOutputStream4POI extends ZipOutputStream {

	public ZipOutputStream4POI(OutputStream out) {
		super(out);
	}

	@Override
	public void close() throws IOException {
		closeEntry();
	}

	public void closeStream() throws IOException {
		super.close();
	}
}
