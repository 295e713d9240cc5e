package jes.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chinese characters (CJK unified ideographs) in a text.
 */
public final class ChineseUtil {

	private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]+");

	private ChineseUtil() {
	}

	public static boolean hasChinese(String s) {
		return CHINESE.matcher(s).find();
	}

	/** The runs of Chinese characters in the text, in order. */
	public static String[] getCh(String s) {
		List<String> runs = new ArrayList<String>();
		Matcher m = CHINESE.matcher(s);
		while (m.find()) {
			runs.add(m.group());
		}
		return runs.toArray(new String[runs.size()]);
	}
}
