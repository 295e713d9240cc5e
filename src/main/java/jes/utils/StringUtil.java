package jes.utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.exception.JesRuntimeException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;

/**
 * String helpers of the platform: emptiness checks, JSON through Jackson 1.x (so its @JsonIgnore holds),
 * ${key} templates, composite keys and number text.
 */
public final class StringUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	static {
		MAPPER.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
		MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/** Separator of safeJoin keys: a control character that data does not hold. */
	private static final String SAFE_SEPARATOR = "\u0001";

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

	private StringUtil() {
	}

	/**
	 * True for null, an empty string, an empty collection, map or array.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		return false;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Whitespace only counts as blank. */
	public static boolean isBlank(String s) {
		return org.apache.commons.lang.StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** A "Y"/"y" flag. */
	public static boolean isY(String s) {
		return "Y".equalsIgnoreCase(s);
	}

	/** Null, blank or the text "null" (a missing value sent as text). */
	public static boolean isNullValue(String s) {
		return isBlank(s) || "null".equalsIgnoreCase(s.trim());
	}

	/** A decimal number with an optional sign and exponent, as new BigDecimal accepts it. */
	public static boolean isNumeric(String s) {
		return s != null && NUMBER.matcher(s.trim()).matches();
	}

	public static String jsonFromObject(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (Exception e) {
			throw new JesRuntimeException(e);
		}
	}

	public static Object objectFormJson(String json, Class<?> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (Exception e) {
			throw new JesRuntimeException(e);
		}
	}

	public static List<String> listFromjson(String json) {
		try {
			return MAPPER.readValue(json, new TypeReference<List<String>>() {
			});
		} catch (Exception e) {
			throw new JesRuntimeException(e);
		}
	}

	public static Map<String, String> mapFromjson(String json) {
		try {
			return MAPPER.readValue(json, new TypeReference<Map<String, String>>() {
			});
		} catch (Exception e) {
			throw new JesRuntimeException(e);
		}
	}

	/** Replaces every occurrence of search, literally. */
	public static String replace(String text, String search, String replacement) {
		return org.apache.commons.lang.StringUtils.replace(text, search, replacement);
	}

	/**
	 * Replaces each ${key} whose key the map holds with its value (null gives ""). Placeholders of other keys
	 * stay as they are, so a later step can fill them (e.g. ${condition}).
	 */
	public static String makeTruthString(String template, Map<String, ?> values) {
		Matcher m = PLACEHOLDER.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			if (values.containsKey(key)) {
				Object v = values.get(key);
				m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v.toString()));
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Display text "[id]name". */
	public static String idNameText(String id, String name) {
		return "[" + id + "]" + name;
	}

	/** A composite key; safeSplit gives the parts back. */
	public static String safeJoin(String... parts) {
		return org.apache.commons.lang.StringUtils.join(parts, SAFE_SEPARATOR);
	}

	public static String[] safeSplit(String key) {
		return org.apache.commons.lang.StringUtils.splitByWholeSeparatorPreserveAllTokens(key, SAFE_SEPARATOR);
	}

	public static String[] splitPreserveAllTokens(String s, char separator) {
		return org.apache.commons.lang.StringUtils.splitPreserveAllTokens(s, separator);
	}

	public static String collectionToDelimitedString(Collection<?> c, String delimiter) {
		return org.springframework.util.StringUtils.collectionToDelimitedString(c, delimiter);
	}

	public static String collectionToCommaDelimitedString(Collection<?> c) {
		return org.springframework.util.StringUtils.collectionToCommaDelimitedString(c);
	}

	public static String arrayToDelimitedString(Object[] array, String delimiter) {
		return org.springframework.util.StringUtils.arrayToDelimitedString(array, delimiter);
	}

	/**
	 * The text of a calculated or stored value: numbers in plain notation without trailing zeros (100.00 gives
	 * "100"), null stays null.
	 */
	public static String convertToStr(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).stripTrailingZeros().toPlainString();
		}
		if (o instanceof Number) {
			return new BigDecimal(o.toString()).stripTrailingZeros().toPlainString();
		}
		return o.toString();
	}

	/** The value with a fixed number of decimals: 20.5 with scale 4 gives "20.5000". */
	public static String doubleToString(double d, int scale) {
		return BigDecimal.valueOf(d).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	/** Drops trailing zeros of a decimal and then a trailing point: "12.500" gives "12.5", "3.0" gives "3". */
	public static String subZeroAndDot(String s) {
		if (s == null || s.indexOf('.') < 0) {
			return s;
		}
		return s.replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/**
	 * An SQL condition "(col in (..) or col in (..)) " with at most chunk values per IN list (Oracle allows
	 * 1000). Values are quoted with their single quotes doubled. Ends with a space.
	 */
	public static String makeMoreThan1000InSql(String column, List<String> values, int chunk) {
		if (values.isEmpty()) {
			return "(1=0) ";
		}
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < values.size(); i++) {
			if (i % chunk == 0) {
				sb.append(i == 0 ? "" : ") or ").append(column).append(" in (");
			} else {
				sb.append(",");
			}
			sb.append("'").append(values.get(i).replace("'", "''")).append("'");
		}
		return sb.append(")) ").toString();
	}

	public static String nvl(Object o) {
		return nvl(o, "");
	}

	public static String nvl(Object o, String def) {
		return o == null ? def : o.toString();
	}

	/** A random id of 32 hex digits. */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** At most max characters. */
	public static String safeCut(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	/** Pads on the right with pad up to len characters. */
	public static String fillString(String s, int len, char pad) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.append(pad);
		}
		return sb.toString();
	}

	public static String newString(byte[] bytes, String charset) {
		try {
			return new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			throw new JesRuntimeException(e);
		}
	}

	/** The exception and each of its causes, as "Type: message" joined by "; Caused by: ". */
	public static String getErrorDetailMessage(Throwable e) {
		StringBuilder sb = new StringBuilder(e.toString());
		for (Throwable c = e.getCause(); c != null && c != e; c = c.getCause()) {
			sb.append("; Caused by: ").append(c.toString());
		}
		return sb.toString();
	}

	/** Every character as a \\uXXXX escape, for a JavaScript string literal. */
	public static String string2Unicode(String s) {
		StringBuilder sb = new StringBuilder(s.length() * 6);
		for (int i = 0; i < s.length(); i++) {
			sb.append(String.format("\\u%04x", (int) s.charAt(i)));
		}
		return sb.toString();
	}

	/** Full-width characters (and the ideographic space) to their half-width forms. */
	public static String toSemiangle(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] == '\u3000') {
				cs[i] = ' ';
			} else if (cs[i] >= '\uFF01' && cs[i] <= '\uFF5E') {
				cs[i] = (char) (cs[i] - 0xFEE0);
			}
		}
		return new String(cs);
	}
}
