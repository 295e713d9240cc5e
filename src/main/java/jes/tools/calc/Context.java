package jes.tools.calc;

import java.util.HashMap;

/**
 * Named values handed to a calculation or template export.
 */
public class Context extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
