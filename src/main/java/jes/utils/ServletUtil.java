package jes.utils;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.ui.ModelMap;

/**
 * Download responses.
 */
public final class ServletUtil {

	private ServletUtil() {
	}

	/**
	 * Marks the response as an attachment named fileName (RFC 6266, UTF-8 encoded, so Chinese names survive in
	 * every current browser).
	 */
	public static void setExportName(HttpServletRequest request, HttpServletResponse response, String fileName) {
		response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
				ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString());
	}

	/** The error answer of a download: a script that shows the message, written by the "nojspDownload" view. */
	public static String result4Download(ModelMap model, String message) {
		model.put("content", "alert(" + StringUtil.jsonFromObject(message) + ");");
		return "nojspDownload";
	}
}
