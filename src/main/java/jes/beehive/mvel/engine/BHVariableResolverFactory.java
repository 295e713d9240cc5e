/*
 * Resolves variable names in MVEL formulas. Names held in the backing map resolve through the
 * parent factory; any other name gets a resolver created here that derives its value on read from
 * the CalcContext installed in MvelContextManager: fixed $ fields, $-separated cell references, R
 * and C relative references, context attributes, or else the name itself as a string. Each created
 * resolver is registered on the factory so later lookups of the name reuse it. isResolveable
 * accepts names beginning with R, C or $ so such names are routed to this factory.
 */
package jes.beehive.mvel.engine;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.function.Function;

import org.mvel2.MvelContextManager;
import org.mvel2.UnresolveablePropertyException;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.impl.CachingMapVariableResolverFactory;

/**
 * 表达式工厂实现类
 */
public class BHVariableResolverFactory extends
        CachingMapVariableResolverFactory {

    /**
     * Gives the ten user variables ud0 to ud9.
     */
    private static final int UDF_VARS_COUNT = 10;

    private static final long serialVersionUID = -478491698190961591L;

    /** 表达式内置提供的字段 */
    private static final Set<String> BH_MVEL_FIXED_FIELDS = new HashSet<String>();

    /**
     * Returns a read-only view, so callers cannot add fixed names.
     */
    public static Set<String> getBhMvelFixedFields() {
        return Collections.unmodifiableSet(BH_MVEL_FIXED_FIELDS);
    }

    /** 用户自定义变量 */
    private static final Set<String> BH_MVEL_UDF_VARIABLES = new HashSet<String>();

    static {
        // Both $p1 and $P1 (and $p2, $P2) are listed because the resolver below treats the
        // lower-case forms as separate fields.
        BH_MVEL_FIXED_FIELDS.add("$date");
        BH_MVEL_FIXED_FIELDS.add("$bank");
        BH_MVEL_FIXED_FIELDS.add("$bankId");
        BH_MVEL_FIXED_FIELDS.add("$freq");
        BH_MVEL_FIXED_FIELDS.add("$p1");
        BH_MVEL_FIXED_FIELDS.add("$p2");
        BH_MVEL_FIXED_FIELDS.add("$P1");
        BH_MVEL_FIXED_FIELDS.add("$P2");

        BH_MVEL_FIXED_FIELDS.add("$report");
        BH_MVEL_FIXED_FIELDS.add("$rowId");
        BH_MVEL_FIXED_FIELDS.add("$colId");

        for (int i = 0; i < UDF_VARS_COUNT; i++) {
            BH_MVEL_UDF_VARIABLES.add("ud" + i);
        }

    }

    public static Set<String> getUdfVariables() {
        return Collections.unmodifiableSet(BH_MVEL_UDF_VARIABLES);
    }

    public BHVariableResolverFactory() {
        super(new HashMap<String, Object>());
        initUdfVariables();
    }

    public BHVariableResolverFactory(Map variables) {
        super(variables);
        initUdfVariables();
    }

    /**
     * Puts ud0 to ud9 with null values into the backing map, which overwrites any value a
     * passed-in map already held for those names.
     */
    private void initUdfVariables() {
        for (String udv : BH_MVEL_UDF_VARIABLES) {
            variables.put(udv, null);
        }
    }

    @Override
    public org.mvel2.integration.VariableResolver getVariableResolver(
            final String name) {

        VariableResolver vr = null;
        try {
            // The parent factory throws UnresolveablePropertyException for names it does not hold;
            // only then is the deriving resolver below built.
            vr = super.getVariableResolver(name);
        } catch (UnresolveablePropertyException e) {
            vr = new VariableResolver() {
                private static final long serialVersionUID = 3222068772211610141L;

                // A non-null value stored through setValue is returned as is; while it is null
                // every read derives the value again.
                private Object value;

                public void setValue(Object value) {
                    this.value = value;
                }

                public void setStaticType(Class type) {
                }

                public Object getValue() {
                    Object result = value;
                    if (null != value) {
                        return value;
                    }
                    // Needs an installed context with report data and a formula, because the
                    // formula's row and column ids are read before the name is examined.
                    CalcContext context = (CalcContext) MvelContextManager.getContext();
                    Report report = context.getReport();
                    ReportDefine reportDefine = report.getReportDefine();
                    Formula formula = context.getFormula();
                    String reportId = context.getReportId();
                    String bankId = context.getBankId();
                    String dataDate = context.getDataDate();
                    String rowId = formula.getRowId();
                    String colId = formula.getColId();

                    // Fixed names are compared ignoring case, except $p1 and $p2, which are
                    // matched exactly so that $P1 and $P2 stay distinct.
                    if ("$date".equalsIgnoreCase(name)) {
                        result = dataDate;
                    } else if ("$bank".equalsIgnoreCase(name)) {
                        result = bankId;
                    } else if ("$bankId".equalsIgnoreCase(name)) {
                        result = bankId;
                    } else if ("$freq".equalsIgnoreCase(name)) {
                        // Yields the type string of the Frequence the context derived from the
                        // report's frequency and data date.
                        result = context.getFrequence().getTypeString();
                    } else if ("$p1".equals(name)) {
                        result = report.getBrPara1();
                    } else if ("$p2".equals(name)) {
                        result = report.getBrPara2();
                    } else if ("$P1".equalsIgnoreCase(name)) {
                        result = report.getP1();
                    } else if ("$P2".equalsIgnoreCase(name)) {
                        result = report.getP2();
                    } else if ("$report".equalsIgnoreCase(name)) {
                        result = report.getReportId();
                    } else if ("$rowId".equalsIgnoreCase(name)) {
                        result = rowId;
                    } else if ("$colId".equalsIgnoreCase(name)) {
                        result = colId;
                    } else if (0 == name.indexOf("$")) { // $rowId$colId或$reportId$rowId$colId
                            // Splitting on $ leaves an empty first element: "$A01$B" gives ["",
                            // "A01", "B"], three parts, read from the current report; "$R1$A01$B"
                            // gives four parts with a report id; any other count leaves the result
                            // null.
                            String[] ss = name.split("\\$");
                            if (3 == ss.length) { // 未包含报表Id
                                rowId = ss[1];
                                colId = ss[2];
                                result = Function.v(rowId, colId);
                            } else if (4 == ss.length) { // 包含报表Id
                                reportId = ss[1];
                                rowId = ss[2];
                                colId = ss[3];
                                result = Function.v(reportId, rowId, colId);
                            }
                        
                    } else if ("R".equals(name.substring(0, 1))) {
                        // Any other name starting with R is a row number, e.g. "R12" reads row 12
                        // in the current formula's column and takes the row id of that cell; a
                        // non-numeric tail throws NumberFormatException.
                        int r = Integer.parseInt(name.substring(1,
                                name.length()));
                        int c = reportDefine.getCols().get(colId)
                                .getRealColNum();
                        rowId = reportDefine.getCell(r, c).getRowId();
                        result = Function.v(reportId, rowId, colId);
                    } else if ("C".equals(name.substring(0, 1))) {
                        // "C3" means column 3: for a row-length report it reads by the context's
                        // batch row number, otherwise it takes the column id of the cell in the
                        // current formula's row at column 3.
                        int c = Integer.parseInt(name.substring(1,
                                name.length()));
                        if (report.isRowLength()) {
                            result = Function.rv(context.getRowNum(), c);
                        } else {
                            Row row = reportDefine.getRows().get(rowId);
                            int r = row.getRealRowNum();
                            colId = reportDefine.getCell(r, c).getColId();
                            result = Function.v(reportId, rowId, colId);
                        }
                    }

                    else if (context.containsKey(name)) {
                        result = context.get(name);
                    } else {
                        // 未找到元素，按纯字符串处理
                        result = name;
                    }

                    return result;
                }

                public Class getType() {
                    return null;
                }

                public String getName() {
                    return name;
                }

                public int getFlags() {
                    return 0;
                }
            };

            // Registering the resolver lets a later lookup of the same name on this factory reuse
            // it and any value set on it.
            addResolver(name, vr);
        }

        return vr;
    }

    @Override
    public boolean isResolveable(String name) {
        // Any name starting with R, C or $ is reported resolvable even when no such variable
        // exists, which sends it to the deriving resolver above.
        return super.isResolveable(name) || BH_MVEL_FIXED_FIELDS.contains(name)
                || null == name || 'R' == name.charAt(0) || 'C' == name.charAt(0) || '$' == name.charAt(0);
    }
}
