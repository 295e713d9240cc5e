/*
 * Pairs a menu id with its display name as two plain String properties, with no logic.
 */
package jes.pub.entity;

/**
 * A menu entry the user may see.
 */
public class MenuDefine {
	private String menuId;
	private String menuName;

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}
}
