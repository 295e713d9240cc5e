/*
 * Holds one report row definition and converts it to and from a '#'-separated text form. getInfo
 * writes nine fields in a fixed order, and setPropertyByInfo reads them back in that same order.
 * Each token is validated with checkEmpty or checkValue against ranges from ReportGlobalConfig,
 * and bad input raises IllegalArgumentException. getCompileInfo builds a separate '#'-separated,
 * human-readable description, and every label there and in error messages is fetched through
 * getFormulaEditorMsgByKey with a Chinese default text.
 */
package jes.beehive.entity.design;

import java.io.Serializable;
import java.util.Map;

import jes.beehive.model.report.ReportGlobalConfig;
import jes.subsystem.s.MessagesSupport;
import jes.utils.StringUtil;

public class Row implements Serializable
{
    private static final long serialVersionUID = -3206837481552055294L;

    //表定义对象里不能出现#号
    private String caliberId; //口径ID
    private String rowId; //行ID
    /**
     * -1 means not yet set; setPropertyByInfo parses the real-row token only while the value is
     * still -1.
     */
    private int realRowNum = -1; //真实行号
    private String rowName; //行名
    private String viewFormat = ""; //显示格式; T 千分比，其他为百分比
    private String readOnly = ""; //展现时只读; N 否， Y 是
    private String expendFlag = "N"; //是否扩展行标志 ; N 否，Y 是
    private int unit = -1;//数据元单位: 0 使用表定义，1 元，4 万元，8 亿
    private String dataType = ""; //数据类型: S-字符，N-数字
    /**
     * Stays -1 until a precision token is parsed; an empty precision token leaves it unchanged.
     */
    private int precisionNum = -1;//精度
    private String oldRowId; //原行ID

    public Row()
    {

    }

    public Row(String caliberId, String rowId, int realRowNum)
    {
        this.caliberId = caliberId;
        this.rowId = rowId;
        this.realRowNum = realRowNum;
    }

    public Row(String caliberId, String rowId, int realRowNum, String rowName, String expendFalg)
    {
        this.caliberId = caliberId;
        this.rowId = rowId;
        this.realRowNum = realRowNum;
        this.rowName = rowName;
        this.expendFlag = expendFalg;
    }

    /**
     * Only an exact "Y" counts, so null, "" or a lowercase "y" give false.
     */
    public boolean isExpend()
    {
        return "Y".equals(expendFlag);
    }

    public boolean readOnly()
    {
        return "Y".equals(readOnly);
    }

    public String getCaliberId()
    {
        return caliberId;
    }

    public void setCaliberId(String caliberId)
    {
        this.caliberId = caliberId;
    }

    public String getRowId()
    {
        return rowId;
    }

    public void setRowId(String rowId)
    {
        this.rowId = rowId;
    }

    public int getRealRowNum()
    {
        return realRowNum;
    }

    public void setRealRowNum(int realRowNum)
    {
        this.realRowNum = realRowNum;
    }

    public String getRowName()
    {
        return rowName;
    }

    public void setRowName(String rowName)
    {
        this.rowName = rowName;
    }

    public String getExpendFlag()
    {
        return expendFlag;
    }

    public void setExpendFlag(String expendFlag)
    {
        this.expendFlag = expendFlag;
    }

    public String getViewFormat()
    {
        return viewFormat;
    }

    public void setViewFormat(String viewFormat)
    {
        this.viewFormat = viewFormat;
    }

    public String getReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(String readOnly)
    {
        this.readOnly = readOnly;
    }

    public int getUnit()
    {
        return unit;
    }

    public void setUnit(int unit)
    {
        this.unit = unit;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public int getPrecisionNum()
    {
        return precisionNum;
    }

    public void setPrecisionNum(int precisionNum)
    {
        this.precisionNum = precisionNum;
    }

    /*
     * 获取行定义信息
     */
    public String getInfo()
    {
        // The field order must match setPropertyByInfo. An empty name is written as the row ID,
        // and ints are written as they are, so unset values appear as -1; for example, ID 00010
        // with no name, real row 1 and all defaults gives "00010#00010#1#N##-1#-1##".
        return new StringBuffer().append(StringUtil.isEmpty(rowId) ? "" : rowId)
                .append("#")
                .append(StringUtil.isEmpty(rowName) ? rowId : rowName)//没有行名用行ID
                .append("#")
                .append(realRowNum)
                .append("#")
                .append(StringUtil.isEmpty(expendFlag) ? "" : expendFlag)
                .append("#")
                .append(StringUtil.isEmpty(dataType) ? "" : dataType)
                .append("#")
                .append(precisionNum)
                .append("#")
                .append(unit)
                .append("#")
                .append(StringUtil.isEmpty(viewFormat) ? "" : viewFormat)
                .append("#")
                .append(StringUtil.isEmpty(readOnly) ? "" : readOnly)
                .toString();
    }

    /*
     * 编译提示
     */
    public String getCompileInfo()
    {
        StringBuffer result = new StringBuffer();
        result.append(getFormulaEditorMsgByKey("hid", "行ID:") + rowId);
        result.append("#");
        result.append(getFormulaEditorMsgByKey("hmc", "行名称:") + rowName);
        result.append("#");
        result.append(getFormulaEditorMsgByKey("zshh", "真实行号") + realRowNum);
        result.append("#");
        // Any flag other than exactly "N", including null or "", is shown as yes here.
        String kzh = "N".equals(expendFlag) ? getFormulaEditorMsgByKey("fou", "否") : getFormulaEditorMsgByKey("shi", "是");
        result.append(getFormulaEditorMsgByKey("sfkzh", "是否扩展行") + ":" + kzh);
        result.append("#");
        result.append(getFormulaEditorMsgByKey("sjlx", "数据类型:") + "(" + dataType + ")");
        // Only "N" is labelled numeric; any other data type, including empty, is labelled
        // character.
        result.append("N".equals(dataType) ? getFormulaEditorMsgByKey("sz", "数值") : getFormulaEditorMsgByKey("zf", "字符"));
        result.append("#");
        result.append(getFormulaEditorMsgByKey("jd", "精度:") + precisionNum);
        result.append("#");
        result.append(getFormulaEditorMsgByKey("dw", "单位:") + "(" + unit + ")");
        // Unit codes 0, 1, 4 and 8 have labels; anything else, including the default -1, is shown
        // as undefined.
        if (0 == unit)
        {
            result.append(" " + getFormulaEditorMsgByKey("sybdy", "使用表定义"));
        }
        else if (1 == unit)
        {
            result.append(getFormulaEditorMsgByKey("y", "元"));
        }
        else if (4 == unit)
        {
            result.append(getFormulaEditorMsgByKey("wy", "万元"));
        }
        else if (8 == unit)
        {
            result.append(getFormulaEditorMsgByKey("yi", "亿"));
        }
        else
        {
            result.append(getFormulaEditorMsgByKey("wdy", "未定义"));
        }
        result.append("#");
        // Only "T" is labelled per mille, any other non-blank value shows as percent, and a blank
        // value shows as undefined.
        if (StringUtil.isNotBlank(viewFormat))
        {
            String format = "T".equals(viewFormat) ? getFormulaEditorMsgByKey("qfb", "千分比") : getFormulaEditorMsgByKey("bfb", "百分比");
            result.append(getFormulaEditorMsgByKey("xsgs", "显示格式:") + format);
        }
        else
        {
            result.append(getFormulaEditorMsgByKey("xsgs", "显示格式:") + getFormulaEditorMsgByKey("wdy", "未定义"));
        }
        result.append("#");
        // Only an exact "Y" is shown as yes, as in readOnly().
        String ry = readOnly() ? getFormulaEditorMsgByKey("shi", "是") : getFormulaEditorMsgByKey("fou", "否");
        result.append(getFormulaEditorMsgByKey("sfzd", "是否只读:") + ry);
        return result.toString();
    }

    /**
     * 根据k获取国际化v
     * 
     * @param key 键
     * @param defaultMsg 默认v
     * @return String 返回国际化v
     */
    private String getFormulaEditorMsgByKey(String key, String defaultMsg)
    {
        // Keys are prefixed with this class's full name, so "hid" is looked up as
        // jes.beehive.entity.design.Row.hid, with "行ID:" passed as the default.
        return MessagesSupport.getMessage("jes.beehive.entity.design.Row." + key, null, defaultMsg, null);
    }

    /*
     * 由行定义解析对应属性
     */
    public void setPropertyByInfo(String info) throws IllegalArgumentException
    {
        //例：	00010#期末余额#1#是否扩展行#数据类型(S/N)#精度#单位(0/8)#显示格式#是否只读
        String[] infos = StringUtil.splitPreserveAllTokens(info.replaceAll(" ", ""), '#');
        // A null info throws NullPointerException at replaceAll. i walks the tokens in the order
        // getInfo writes them, and each block runs only if a token remains. A shorter string
        // therefore sets only its leading fields and leaves the rest as they were.
        int i = 0;
        if (infos != null && infos.length > i)
        {
            // checkEmpty receives i after the increment, so error messages number parameters from
            // 1; an empty ID throws.
            rowId = checkEmpty(infos[i++], i, getFormulaEditorMsgByKey("hid", "行ID:"));
        }
        if (infos != null && infos.length > i)
        {
            // An empty name falls back to the row ID, matching how getInfo writes a nameless row.
            rowName = infos[i++];
            if (StringUtil.isEmpty(rowName))
            {
                rowName = rowId;
            }
        }
        if (infos != null && infos.length > i)
        {
            String val = checkEmpty(infos[i++], i, getFormulaEditorMsgByKey("zshh", "真实行号"));
            try
            {
                // The token must be non-empty but is parsed only while realRowNum is still -1. A
                // row constructed with a real number keeps it, and a non-numeric token is then not
                // checked.
                if (realRowNum == -1)
                {
                    realRowNum = Integer.parseInt(val);
                }
            }
            catch (NumberFormatException e)
            {
                // realRowNum is still -1 here, so the token "abc" produces a message naming row -1
                // and parameter 3.
                throw new IllegalArgumentException(getFormulaEditorMsgByKey("hdyd", "行定义第") + getRealRowNum()
                        + getFormulaEditorMsgByKey("hd", "行第") + i + getFormulaEditorMsgByKey("gcs", "个参数【")
                        + val + getFormulaEditorMsgByKey("cwqsrz", "】错误，请输入数值。"));
            }
        }
        if (infos != null && infos.length > i)
        {
            String val = checkEmpty(infos[i++], i, "是否扩展行");
            // The flag must be non-empty and must also be a key of RANGE_YES_NO.
            expendFlag = checkValue(val, i, ReportGlobalConfig.RANGE_YES_NO);
        }
        if (infos != null && infos.length > i)
        {
            // The data type is checked only against RANGE_DATA_TYPE, so an empty token passes only
            // if that map has an empty key.
            dataType = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_DATA_TYPE);
        }
        if (infos != null && infos.length > i)
        {
            // The precision must be a key of RANGE_PRECISION; if that range accepts an empty
            // value, precisionNum keeps its previous value instead of being parsed.
            String val = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_PRECISION);
            if (!StringUtil.isEmpty(val))
            {
                try
                {
                    precisionNum = Integer.parseInt(val);
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalArgumentException(getFormulaEditorMsgByKey("hdyd", "行定义第") + getRealRowNum()
                            + getFormulaEditorMsgByKey("hd", "行第") + i + getFormulaEditorMsgByKey("gcs", "个参数【")
                            + val+getFormulaEditorMsgByKey("cwqsrz", "】错误，请输入数值。"));
                }
            }
        }
        if (infos != null && infos.length > i)
        {
            // Unlike precision, the unit is parsed right after the range check, so an empty value
            // accepted by RANGE_UNIT still throws here.
            String val = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_UNIT);
            try
            {
                unit = Integer.parseInt(val);
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException(getFormulaEditorMsgByKey("hdyd", "行定义第") + getRealRowNum()
                        + getFormulaEditorMsgByKey("hd", "行第") + i + getFormulaEditorMsgByKey("gcs", "个参数【")
                        + val + getFormulaEditorMsgByKey("cwqsrz", "】错误，请输入数值。"));
            }
        }
        if (infos != null && infos.length > i)
        {
            viewFormat = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_VIEW_FORMAT);
        }
        if (infos != null && infos.length > i)
        {
            readOnly = checkValue(infos[i++], i, ReportGlobalConfig.RANGE_YES_NO);
        }
    }

    /**
     * Returns val unchanged when it is an exact key of range; otherwise it throws, listing the
     * allowed keys joined by '/' in the message.
     */
    private String checkValue(String val, int paramNum, Map<String, String> range)
    {
        if (range.containsKey(val))
        {
            return val;
        }
        throw new IllegalArgumentException(getFormulaEditorMsgByKey("hdyd", "行定义第") + getRealRowNum()
                + getFormulaEditorMsgByKey("hd", "行第") + paramNum + getFormulaEditorMsgByKey("gcs", "个参数") + val
                + getFormulaEditorMsgByKey("cwyxdcsw", "】错误，允许的参数为（") + StringUtil.collectionToDelimitedString(range.keySet(), "/")
                + getFormulaEditorMsgByKey("end", "）"));
    }

    /**
     * Throws with the parameter number and field name when val is empty; otherwise returns val so
     * callers can check and assign in one step.
     */
    private String checkEmpty(String val, int paramNum, String name)
    {
        if (StringUtil.isEmpty(val))
        {
            throw new IllegalArgumentException(getFormulaEditorMsgByKey("hdyd", "行定义第") + getRealRowNum()
                    + getFormulaEditorMsgByKey("hd", "行第") + paramNum + getFormulaEditorMsgByKey("gcs", "个参数")
                    + name + getFormulaEditorMsgByKey("bnwk", "不能为空！"));
        }
        return val;
    }

    public String getOldRowId()
    {
        return oldRowId;
    }

    public void setOldRowId(String oldRowId)
    {
        this.oldRowId = oldRowId;
    }
}
