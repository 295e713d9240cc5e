package jes.utils;

/**
 * SQL functions in the dialect of the database (MySQL/MariaDB).
 */
public final class FuncJdbcUtil {

	private FuncJdbcUtil() {
	}

	/** The length in characters of the expression. */
	public static String length(String expr) {
		return "CHAR_LENGTH(" + expr + ")";
	}

	/** The expression, or def where it is null. */
	public static String nvl(String expr, String def) {
		return "IFNULL(" + expr + "," + def + ")";
	}
}
