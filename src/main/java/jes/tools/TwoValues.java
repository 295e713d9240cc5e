/*
 * Carries two values of unrelated types as one object; the no-argument constructor leaves both
 * null until the setters fill them.
 */
package jes.tools;

/**
 * A pair of values.
 */
public class TwoValues<A, B> {
	private A v1;
	private B v2;

	public TwoValues() {
	}
	public TwoValues(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}
	public A getV1() {
		return v1;
	}
	public void setV1(A v1) {
		this.v1 = v1;
	}
	public B getV2() {
		return v2;
	}
	public void setV2(B v2) {
		this.v2 = v2;
	}
}
