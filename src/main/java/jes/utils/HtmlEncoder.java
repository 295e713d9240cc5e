package jes.utils;

import org.springframework.web.util.HtmlUtils;

/**
 * HTML escaping of text shown in a page.
 */
public final class HtmlEncoder {

	private HtmlEncoder() {
	}

	/** Escapes &amp;, &lt;, &gt;, quotes and apostrophes. */
	public static String encode(String s) {
		return HtmlUtils.htmlEscape(s);
	}
}
