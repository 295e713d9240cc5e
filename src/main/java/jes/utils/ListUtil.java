package jes.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists built from their items.
 */
public final class ListUtil {

	private ListUtil() {
	}

	/** A new mutable list of the items. */
	@SafeVarargs
	public static <T> List<T> makeList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}
}
