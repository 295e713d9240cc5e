/*
 * Runs report formulas with MVEL. initReportService stores the report service statically;
 * getContextInstance builds a CalcContext for a report's data and installs it in
 * MvelContextManager; calc then evaluates one formula against the installed context, so a context
 * must be installed before calc. calc does not rethrow: failures are logged and appended to the
 * context's errorMsg list and calc returns null, while an exemption error yields Boolean.TRUE.
 */
package jes.beehive.mvel.engine;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import jes.beehive.entity.design.Formula;
import jes.beehive.model.Constant;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.function.ExemptionReportingException;
import jes.beehive.mvel.function.ExpressEngine;
import jes.ioc.s.beehive.ReportService;
import jes.pub.runtime.JesDebugException;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.subsystem.s.MessagesSupport;

import org.apache.log4j.Logger;
import org.mvel2.MvelContextManager;

/**
 * MVEL表达式运算引擎
 */
public class Engine {

    private static final Logger logger = Logger.getLogger(Engine.class);

    public static void initReportService(ReportService reportService) {
        TaskContext.setReportService(reportService);
    }

    public static CalcContext getContextInstance(TaskContext taskContext,
            ReportData reportData) {
        if (reportData == null) {
            logger.error("",
                    new JesDebugException("不能传入为空null的reportData."));
        }
        CalcContext ctx = new CalcContext(taskContext, reportData);
        // Replaces any context installed earlier, so calc and the variable resolver from now on
        // read this one.
        MvelContextManager.setContext(ctx);
        return ctx;
    }

    public static CalcContext getContextInstance(TaskContext taskContext,
            String reportId, String dataDate, String bankId) {
        // Depends on initReportService having been called; otherwise the static service is null.
        ReportData reportData = TaskContext.getReportService().getReportData(
                reportId, dataDate, bankId);
        if (reportData == null) {
            logger.error("", new JesMetaDataDefineException(
                    "null==reportData. when reportId=" + reportId
                            + ",dataDate=" + dataDate + ",bankId=" + bankId));
        }
        return getContextInstance(taskContext, reportData);
    }

    public static Object calc(Formula formula) {
        CalcContext context = (CalcContext) MvelContextManager.getContext();

        try {
            // The formula is set first so the variable resolver can read its row and column ids
            // during evaluation.
            context.setFormula(formula);
            // 默认值为"0"
            context.putValue(Constant.CALC_CONTEXT_ATTR.rc.name(), "0");
            // 默认值为0
            context.putValue("xcz", BigDecimal.ZERO);

            // The defaults above are reset on every call, so values left by the previous formula
            // on the same context do not carry over.
            return ExpressEngine.calc(formula.getContent());
        } catch (Exception e) {
            // Unwraps at most two levels: the cause, then one more level if that cause is a
            // RuntimeException with its own cause; an InvocationTargetException there is replaced
            // by its target, e.g. wrapper, RuntimeException, InvocationTargetException,
            // ExemptionReportingException returns TRUE.
            Throwable t = e.getCause();
            if (null != t) {
                if (t instanceof RuntimeException && null != t.getCause()) {
                    t = t.getCause();
                }
                if (t instanceof InvocationTargetException) {
                    InvocationTargetException i = (InvocationTargetException) t;
                    Exception e1 = (Exception) i.getTargetException();
                    // 特殊处理豁免报错异常(豁免不计)
                    if (e1 instanceof ExemptionReportingException) {
                        // Exempted formulas count as passed and leave no error entry.
                        return Boolean.TRUE;
                    }
                    recordError(formula, context, e1);
                } else {
                    // 记录其它异常
                    recordError(formula, context, e);
                }
            } else {
                // 记录其它异常
                recordError(formula, context, e);
            }
        }

        // Reached only after an error was recorded.
        return null;
    }

    /**
     * Writes the failure to the log with report, row, column, date and bank, then appends a
     * readable entry with the exception class, message and stack trace to the context's error
     * list.
     */
    private static void recordError(Formula formula, CalcContext context,
            Exception e) {
        logger.error("\n 公式执行失败：\n" + "reportId[" + context.getReportId()
                + "] rowId[" + formula.getRowId() + "] colId["
                + formula.getColId() + "] dataDate[" + context.getDataDate()
                + "] bankId[" + context.getBankId() + "]\n" + "formula["
                + formula.getContent() + "]", e);

        StringBuilder msg = new StringBuilder();
        msg.append(e.getClass().getName()).append('\n');
        msg.append(e.getMessage()).append('\n');
        for (StackTraceElement ste : e.getStackTrace()) {
            msg.append(ste.toString()).append('\n');
        }

        @SuppressWarnings("unchecked")
        List<String> errorL = (List<String>) context
                .get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
        // Created on first error and stored on the context, so errors from later calc calls on the
        // same context add to the same list.
        if (null == errorL) {
            errorL = new LinkedList<String>();
            context.putValue(Constant.CALC_CONTEXT_ATTR.errorMsg.name(), errorL);
        }
        // Each label comes from a message key and is followed by report id, row id, column id,
        // calc type and formula content, ending with the trace text built above.
        errorL.add("\n"
                + MessagesSupport
                        .getLoggerMessage(
                                "beehive.src.jes.beehive.mvel.engine.Engine.bb",
                                null)
                + context.getReportId()
                + "\n"
                + MessagesSupport
                        .getLoggerMessage(
                                "beehive.src.jes.beehive.mvel.engine.Engine.hh",
                                null)
                + formula.getRowId()
                + "\n"
                + MessagesSupport
                        .getLoggerMessage(
                                "beehive.src.jes.beehive.mvel.engine.Engine.lh",
                                null)
                + formula.getColId()
                + "\n"
                + MessagesSupport
                        .getLoggerMessage(
                                "beehive.src.jes.beehive.mvel.engine.Engine.lx",
                                null)
                + formula.getCalcType()
                + "\n"
                + MessagesSupport.getLoggerMessage(
                        "beehive.src.jes.beehive.mvel.engine.Engine.gs", null)
                + formula.getContent()
                + "\n"
                + MessagesSupport
                        .getLoggerMessage(
                                "beehive.src.jes.beehive.mvel.engine.Engine.cwxx",
                                null) + msg.toString());
    }

}
