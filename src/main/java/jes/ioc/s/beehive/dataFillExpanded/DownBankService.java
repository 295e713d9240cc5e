/*
 * Backs the south-region panel, opened by an expand button, that lists subordinate institutions
 * with their report input and verify status. getExpandedPage renders treeExpanded.js with four
 * column definitions, the last of which reopens the report for the clicked institution.
 * getExpandedDatas builds a TreeModel with one non-leaf node per row from TaskManagerService,
 * naming each from the cached institution map and localizing both statuses. getExpandedClickCells
 * marks no cells.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.beehive.factory.DataFillExpandedFactory;
import jes.ioc.s.beehive.ReportStatusService;
import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.Inst;
import jes.pub.model.ReportStatusTreeNodeMode;
import jes.pub.model.TreeModel;
import jes.pub.runtime.Login;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DownBankService extends DataFillExpandedFactory {

    @Autowired
    private TaskManagerService taskManagerService;

    @Autowired
    private InstMapper instMapper;

    @PostConstruct
    private void initModel() {

        register("downBank", this);
        setText("下级机构状态");
        setTextId("jes.ioc.s.beehive.dataFillExpanded.DownBankService.textId");
        setIconCls("download-orange-icon");
        setRegion(REGION.south.name());
        // Uses the expButton event type, which the two trace panels do not set.
        setEventType(EVENT_TYPE.expButton.name());
        setDefPage("treeExpanded.js");

    }

    @Override
    public String getExpandedPage() {
        Map<String, Object> map = new HashMap<String, Object>();
        // Store fields for each node; they must match the dataIndex values of the columns below
        // and the node properties set in getExpandedDatas.
        List<String> fields = new ArrayList<String>();
        fields.add("id");
        fields.add("inputStatus");
        fields.add("text");
        fields.add("verifyStatus");
        map.put("fields", fields);
        map.put("expanded", false);
        map.put("text", getText());
        map.put("name", getType());
        List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
        // Each column title is looked up by message key, with the Chinese text as the fallback
        // when no translation exists.
        columns.add(new EasyMap().putValue("xtype", "treecolumn")
                .putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DownBankService.xjjg", null, "下级机构", null))
                .putValue("flex", 2).putValue("dataIndex", "text"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DownBankService.bbzt", null, "报表状态", null)).putValue("flex", 1)
                .putValue("dataIndex", "inputStatus"));
        columns.add(new EasyMap().putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DownBankService.jyzt", null, "校验状态", null)).putValue("flex", 1)
                .putValue("dataIndex", "verifyStatus"));
        // The handler is browser JavaScript: it finds the tree panel named after this panel's type
        // and calls owner.openNew with the record id, which is the institution id. It reuses the
        // owner's ssId, template, report, date, editable flag and status.
        columns.add(new EasyMap().putValue("xtype", "actioncolumn").putValue("text", MessagesSupport.getMessage("beehive.src.jes.ioc.s.beehive.dataFillExpanded.DownBankService.xgsj", null, "修改数据", null))
                .putValue("flex", 1).putValue("iconCls", "edit-icon")
                .putValue("handler", "function(tree, rowIndex, colIndex, item, e, record, row){ " + "var owner = tree.up('treepanel[name=" + getType() + "]').owner; "
                        + "owner.openNew(owner.ssId, owner.taskTemplateId, owner.reportId, record.get('id'), owner.dataDate, owner.editable , owner.reportStatus);}"));
        map.put("columns", columns);
        return TextTemplateUtil.mergingByClassPath("vm/beehive/" + getDefPage(), map);
    }

    /**
     * 下级机构的报表状态和校验状态树
     */
    @Override
    public TreeModel getExpandedDatas(Map<String, String> params) {
        // One map per subordinate institution, read by the keys BANK_ID, INPUT_STATUS and
        // VERIFY_STATUS.
        List<Map<String, String>> subBanksRsList = taskManagerService.getSubBanksOfReportStatus(params);
        // Maps institution id to Inst and is used only for display names.
        Map<String, Inst> bankMap = Login.getCachedBank(instMapper);

        TreeModel result = new TreeModel();
        for (Map<String, String> subBanksRs : subBanksRsList) {
            ReportStatusTreeNodeMode node = new ReportStatusTreeNodeMode();
            String bankId = subBanksRs.get("BANK_ID");
            node.setId(bankId);
            Inst bankInst = bankMap.get(bankId);
            // An id missing from the cache is shown with the id itself as its name.
            node.setText(StringUtil.idNameText(bankId, bankInst == null ? bankId : bankInst.getInstName()));
            node.setIconCls("star-full-icon");
            // Status labels are looked up by code under the reportStatus and verifyStatus keys,
            // falling back to ReportStatusService's code-to-text maps.
            node.setInputStatus(MessagesSupport.getMessage("jes.ioc.s.beehive.reportStatus." + subBanksRs.get("INPUT_STATUS"), null, ReportStatusService.statusContext.get(subBanksRs.get("INPUT_STATUS")), null));
            node.setVerifyStatus(MessagesSupport.getMessage("jes.ioc.s.beehive.verifyStatus." + subBanksRs.get("VERIFY_STATUS"), null, ReportStatusService.verifyStatusContext.get(subBanksRs.get("VERIFY_STATUS")), null));
            // Every node is non-leaf and added with a null second argument.
            node.setLeaf(false);
            result.addNode(node, null);
        }
        return result;
    }

    @Override
    public Map<String, Object> getExpandedClickCells(Map<String, Object> params) {
        // Returns null: this panel marks no cells.
        return null;
    }
}
