/*
 * List of column maps returned as a single value when one expression function yields several
 * columns.
 */
package jes.beehive.mvel.function;

import java.util.ArrayList;
import java.util.Map;

/**
 * 用于多个列封装为一个返回值
 */
public class MultiColMaps extends ArrayList<Map<String, Object>> {

	private static final long serialVersionUID = -1515379520446937530L;

	public MultiColMaps(int i) {
		super(i);
	}

}
