/*
 * Singleton sentinel that expression functions return to mean "no value".
 */
package jes.beehive.mvel.function;

/**
 * 表示空返回值的事先定义的对象
 */
public final class Void {
	
	public static final Void VOID = new Void();
	
	/**
	 * 私有化对象，防止被new出来
	 */
	private Void() {
	}
	
}
