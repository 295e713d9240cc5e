package jes.tools.zip.output;

/**
 * An entry to write into a {@link ZipOutputStream}.
 */
public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(String name) {
		super(name);
	}
}
