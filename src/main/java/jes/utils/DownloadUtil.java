package jes.utils;

import javax.servlet.http.HttpServletResponse;

/**
 * Download responses.
 */
public final class DownloadUtil {

	private DownloadUtil() {
	}

	/** Binary content, as an attachment named fileName. */
	public static void makeResponseHeader(HttpServletResponse response, String fileName) {
		response.setContentType("application/octet-stream");
		ServletUtil.setExportName(null, response, fileName);
	}
}
