package jes.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;

/**
 * HTTP calls to peer nodes.
 */
public final class UrlHelper {

	private static final Logger logger = Logger.getLogger(UrlHelper.class);

	private UrlHelper() {
	}

	/**
	 * The body of a GET of url, decoded with the charset of the answer (UTF-8 when it names none); null when the
	 * call fails or answers an error status.
	 */
	public static String getUrlContent(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(300000);
			if (conn.getResponseCode() >= 400) {
				logger.error("GET " + url + " answered " + conn.getResponseCode());
				return null;
			}
			Charset charset = StandardCharsets.UTF_8;
			if (conn.getContentType() != null) {
				Charset named = MediaType.parseMediaType(conn.getContentType()).getCharset();
				if (named != null) {
					charset = named;
				}
			}
			InputStream in = conn.getInputStream();
			try {
				return StreamUtils.copyToString(in, charset);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.error("GET " + url + " failed", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
