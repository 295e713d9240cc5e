/*
 * Renders one report cell as an HTML text input for the edit page. The CSS classes, read-only
 * state, inline color style and number format all come from the cell's flags. The constructor
 * fixes the edit mode, the color map and the two department ids used for every cell.
 */
package jes.beehive.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.utils.HtmlEncoder;
import jes.utils.StringUtil;

public class HldCellHandler implements CellHandler {
    /**
     * Keyed by row id directly followed by column id, e.g. "r1" and "c2" give "r1c2"; the value
     * goes inside the style attribute.
     */
    private Map<String, String> colors;
    private String editFlag = "Y";
    private String reportDeptId;
    private String userDeptId;
    public HldCellHandler(Map<String, String> colors, String editFlag,String reportDeptId,String userDeptId) {
        this.colors = colors;
        if (!StringUtil.isBlank(editFlag)) {
            this.editFlag = editFlag;
        }
        this.reportDeptId=reportDeptId;
        this.userDeptId=userDeptId;
    }

    @Override
    public String getTDContent(Cell cell, CellValue cellValue) {
        if (!cell.isInReport()) {
            return "";
        }
        StringBuilder replacement = new StringBuilder();
        String v = null;
        if (cellValue!=null) {
            v = cellValue.getViewValue();
        } 
        // Blank numeric values are shown as "0".
        if (cell.isNumeric() && StringUtil.isBlank(v)) {
            v = "0";
        }
        String css = " i";
        String attr = " dtype=" + cell.getDataType();
        if (cell.isNumeric()) {
            css += " rt";
        }
        // Editable only when the mode is "Y", the cell is not read-only and deptFlag accepts both
        // departments; otherwise class ro plus the readOnly attribute.
        if ("Y".equals(editFlag) && !cell.isReadOnly() && cell.deptFlag(reportDeptId, userDeptId)) {
            css += " it";
        } else {
            css += " ro";
            attr += " readOnly";
        }
        String style = "";
        if (cell.isPercentage()) {
            style = "style='display:inline;width:90%;" + colors.get(cell.getRowId() + cell.getColId()) + ";'";
        } else {
            style = "style='" + colors.get(cell.getRowId() + cell.getColId()) + ";'";
        }
        if (cell.isThousandth()) {
            attr += " onblur=missFocus(this) onfocus=getFocus(this)";
            // Groups thousands and keeps at most six decimals, e.g. "1234567.5" becomes
            // "1,234,567.5".
            v = new DecimalFormat("###,###.######").format(new BigDecimal(v));
        }
        replacement.append("<input " + attr + " class='" + css + "' " + style + " type='text' value='" + HtmlEncoder.encode(StringUtil.nvl(v, "")) + "'/>");
        if (cell.isPercentage()) {
            replacement.append("%");
        }
        return replacement.toString();
    }
}
