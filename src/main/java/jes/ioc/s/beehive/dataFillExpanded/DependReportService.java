/*
 * Lists the reports that a given report depends on, with their fill and verification status for
 * one data date. getExpandedPage renders a grid template with report id, name, status and
 * verification columns. getExpandedDatas fills that grid from BeforeSubmitCheckImpService, with
 * status codes replaced by localized labels.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.beehive.entity.ReportStatus;
import jes.beehive.factory.DataFillExpandedFactory;
import jes.ioc.s.beehive.BeforeSubmitCheckImpService;
import jes.ioc.s.beehive.ReportStatusService;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
* @Description: 依赖报表
 */
@Service
public class DependReportService extends DataFillExpandedFactory{

	@Autowired
	private BeforeSubmitCheckImpService beforeSubmitCheckImp;
	
	/**
	 * Registers under "dependReport"; region and event type are not set here but in
	 * getExpandedPage.
	 */
	@PostConstruct
	private void initModel(){
		register("dependReport", this);
		setText("依赖报表");
		setTextId("jes.ioc.s.beehive.dataFillExpanded.DependReportService.textId");
		setIconCls("sitemap-color-icon");
	}
	
	@Override
	public String getExpandedPage() {
		//Ext.define定义
		List<String> fields = new ArrayList<String>();
		// Region and event type are assigned on this singleton service each time the page is
		// built, rather than once in initModel.
		Map<String, Object> map = new HashMap<String, Object>();
		//region
		this.setRegion(REGION.south.name());
		//事件
		this.setEventType(EVENT_TYPE.expButton.name());
		//Ext.define定义的字段
		fields.add("reportId");
		fields.add("reportName");
		fields.add("dataDate");
		// inputStatus travels as a field but has no column; status1 shows its localized label
		// instead.
		fields.add("status1");
		fields.add("inputStatus");
		fields.add("verifyStatus");
		
		map.put("fields", fields);
		map.put("text", this.getText());
		map.put("name", this.getType());
		List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
		
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DependReportService.bbbh", null, "报表编号", null)).putValue("flex", 1).putValue("dataIndex", "reportId"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DependReportService.bbmc", null, "报表名称", null)).putValue("flex", 1).putValue("dataIndex", "reportName"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DependReportService.bbzt", null, "报表状态", null)).putValue("flex", 1).putValue("dataIndex", "status1"));
		columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DependReportService.jyzt", null, "校验状态", null)).putValue("flex", 1).putValue("dataIndex", "verifyStatus"));

		//列
		map.put("columns", columns);
		// The template name comes from getDefPage, which this class never sets.
		return TextTemplateUtil.mergingByClassPath("vm/beehive/"+this.getDefPage(), map);
	}

	
	@Override
	public Object getExpandedDatas(Map<String, String> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		String reportId = params.get("reportId");
		String dataDate = params.get("dataDate");
		List<ReportStatus> dependRepordStatus = beforeSubmitCheckImp.getDependReportStatus(reportId, dataDate);
		
		// Each status object is changed in place: status1 gets the localized label for its
		// inputStatus, with ReportStatusService.statusContext giving the default text, and
		// verifyStatus is overwritten by its own label, so the returned objects keep the raw input
		// code but not the raw verify code.
		for(ReportStatus rs : dependRepordStatus){
			rs.setStatus1(MessagesSupport.getMessage("jes.ioc.s.beehive.reportStatus."+rs.getInputStatus(),null,ReportStatusService.statusContext.get(rs.getInputStatus()),null));
			rs.setVerifyStatus(MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus."+rs.getVerifyStatus(),null,ReportStatusService.verifyStatusContext.get(rs.getVerifyStatus()),null));
		}
		// The status list is returned under the "datas" key.
		result.put("datas", dependRepordStatus);
		return result;
	}
	
	/**
	 * Always returns null.
	 */
	@Override
	public Map<String, Object> getExpandedClickCells(Map<String, Object> params) {
		
		return null;
	}

}
