package jes.pub.runtime;

/**
 * A periodic job bean, run with its configuration text.
 */
public abstract class Runnable {
	public abstract void run(String taskConfig);
}
