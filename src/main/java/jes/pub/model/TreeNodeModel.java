package jes.pub.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A node of a tree for the front end. children stays null (and out of the JSON) until a child is
 * added, so that a node without children can still be loaded on demand.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class TreeNodeModel {
	private String id;
	private String text;
	private String iconCls;
	private boolean leaf;
	private String other;
	private String other1;
	private List<TreeNodeModel> children;

	public void addChild(TreeNodeModel child) {
		if (children == null) {
			children = new ArrayList<TreeNodeModel>();
		}
		children.add(child);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public String getOther1() {
		return other1;
	}

	public void setOther1(String other1) {
		this.other1 = other1;
	}

	public List<TreeNodeModel> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNodeModel> children) {
		this.children = children;
	}
}
