/*
 * Renders one report cell as an HTML text input for the import page, with CSS classes and
 * read-only state taken from the cell's flags and the two department ids. The shown value goes
 * into an ov attribute, not value. Thousandth cells also carry their view format in vfmt.
 */
package jes.beehive.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.utils.HtmlEncoder;
import jes.utils.StringUtil;

public class ImportCellHandler implements CellHandler {
    private String reportDeptId;
    private String userDeptId;
    public ImportCellHandler(String reportDeptId, String userDeptId) {
        this.reportDeptId = reportDeptId;
        this.userDeptId = userDeptId;
    }
    @Override
    public String getTDContent(Cell cell, CellValue cellValue) {
        if (!cell.isInReport()) {
            return "";
        }
        StringBuilder replacement = new StringBuilder();
        String v = "";
        if (cellValue != null) {
            v = cellValue.getViewValue();
        }
        if (cell.isNumeric() && StringUtil.isBlank(v)) {
            v = "0";
        }
        String css = " i";
        String attr = " dtype=" + cell.getDataType();
        if (cell.isNumeric()) {
            css +=" rt";
        }
        // Editable only when the cell is not read-only and deptFlag accepts both departments;
        // otherwise class ro plus readOnly.
        if (!cell.isReadOnly() && cell.deptFlag(reportDeptId,userDeptId)) {
            css += " it";
        } else {
            css += " ro";
            attr += " readOnly";
        }
        String style = "";
        if (cell.isPercentage()) {
            style = "style='display:inline;width:90%;'";
        }
        if (cell.isThousandth()) {
            attr+= " vfmt="+cell.getViewFormat();
            // E.g. "1234.1234567" becomes "1,234.123457".
            v = new DecimalFormat("###,###.######").format(new BigDecimal(v));
        }
        replacement.append("<input " + attr + " class='" + css + "' " + style + " type='text' ov='" + HtmlEncoder.encode(String.valueOf(v)) + "'/>");
        if (cell.isPercentage()) {
            replacement.append("%");
        }
        return replacement.toString();
    }
}
