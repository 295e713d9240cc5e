/*
 * Adds a subKey string to the FillMemoFlagKey fields.
 */
package jes.beehive.entity;

public class FillMemoFlag extends FillMemoFlagKey {
	private String subKey;

	public String getSubKey() {
		return subKey;
	}

	public void setSubKey(String subKey) {
		this.subKey = subKey;
	}
}
