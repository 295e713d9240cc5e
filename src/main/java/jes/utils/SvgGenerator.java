/*
 * Renders SVG text to JPEG bytes with Batik's JPEG transcoder. One static method sets the
 * transcoder hints, writes into an in-memory buffer and returns that buffer.
 */
package jes.utils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;

/**
 * Images of SVG charts.
 */
public final class SvgGenerator {

	private SvgGenerator() {
	}

	/** The SVG text rendered as a JPEG image on a white background. */
	public static ByteArrayOutputStream svgByteArrayOutputStream(String svg) throws IOException {
		JPEGTranscoder transcoder = new JPEGTranscoder();
		transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, 0.95f);
		// JPEG has no transparency, so white fills whatever the SVG leaves unpainted; quality 0.95
		// is on Batik's 0 to 1 scale.
		transcoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, Color.WHITE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			transcoder.transcode(new TranscoderInput(new StringReader(svg)), new TranscoderOutput(out));
		} catch (TranscoderException e) {
			// Batik's own exception is wrapped, with its cause kept, so callers deal only with
			// IOException.
			throw new IOException(e);
		}
		return out;
	}
}
