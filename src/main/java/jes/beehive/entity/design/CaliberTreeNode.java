/*
 * Builds tree nodes: a report node labelled with the report's display text, and addCalibers adds
 * one child per caliber, keyed by caliberId and labelled with its start~end period.
 */
package jes.beehive.entity.design;

import java.util.List;

import jes.pub.model.TreeNodeModel;

public class CaliberTreeNode extends TreeNodeModel {

	public CaliberTreeNode(Report report) {
		setId(report.getReportId());
		setText(report.getDisplay());
	}
	
	public CaliberTreeNode(Caliber caliber) {
		setId(caliber.getCaliberId());
		setText(caliber.getDisplayPeriod());
	}

	public void addCalibers(List<Caliber> calibers) {
		for (Caliber caliber : calibers) {
			this.addChild(new CaliberTreeNode(caliber));
		}
	}
}
