package jes.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method as a formula function that the expression engine registers under
 * {@link #name()}, which must equal the method name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JesFunction {
	/** Function group, e.g. "init", "calc", "trace". */
	String type();

	String name();

	/** Operation types in which the function may be used. */
	String[] usingTypes();

	/** Message key of the description. */
	String description();

	String usage();
}
