package jes.beehive.mvel.function;

import jes.pub.annotation.JesFunction;

/**
 * A formula function as registered by the engine, copied from its JesFunction annotation: its
 * type, name, the operation types it may be used in, its description (a message key) and usage.
 */
public class ExpressModel {
	private final String type;
	private final String name;
	private final String[] usingTypes;
	private final String description;
	private final String usage;

	public ExpressModel(JesFunction function) {
		this.type = function.type();
		this.name = function.name();
		this.usingTypes = function.usingTypes();
		this.description = function.description();
		this.usage = function.usage();
	}

	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public String[] getUsingTypes() {
		return usingTypes;
	}
	public String getDescription() {
		return description;
	}
	public String getUsage() {
		return usage;
	}
}
