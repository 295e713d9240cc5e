package jes.tools.zip.input;

/**
 * An entry read from a {@link ZipInputStream}.
 */
public class InputZipEntry extends java.util.zip.ZipEntry {

	public InputZipEntry(String name) {
		super(name);
	}
}
