package jes.pub.model;

/**
 * A tree node with a check box.
 */
public class CheckedTreeNodeModel extends TreeNodeModel {
	private boolean checked;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
