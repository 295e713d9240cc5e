package jes.utils;

/**
 * The platform's name for commons-lang StringUtils (isBlank, equals, join, replace, split, ...).
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}
