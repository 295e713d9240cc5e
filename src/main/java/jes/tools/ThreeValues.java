/*
 * Carries three values of unrelated types as one object; each has a getter, and v1 and v3 can also
 * be replaced after construction.
 */
package jes.tools;

/**
 * Three values held together.
 */
public class ThreeValues<A, B, C> {
	private A v1;
	private B v2;
	private C v3;

	public ThreeValues(A v1, B v2, C v3) {
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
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
	public C getV3() {
		return v3;
	}
	public void setV3(C v3) {
		this.v3 = v3;
	}
}
