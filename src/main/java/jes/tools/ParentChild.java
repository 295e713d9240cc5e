package jes.tools;

/**
 * A child and its parent, e.g. an institution and its superior one. Also a MyBatis result type.
 */
public class ParentChild<C, P> {
	private C child;
	private P parent;

	public ParentChild() {
	}
	public ParentChild(C child, P parent) {
		this.child = child;
		this.parent = parent;
	}
	public C getChild() {
		return child;
	}
	public void setChild(C child) {
		this.child = child;
	}
	public P getParent() {
		return parent;
	}
	public void setParent(P parent) {
		this.parent = parent;
	}
}
