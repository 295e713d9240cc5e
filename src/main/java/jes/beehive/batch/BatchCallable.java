/*
 * Runs one batch task on a worker thread: it asks the report operate service to perform the task's
 * operation, turns a thrown exception into a logged error record, then marks the batch's operation
 * finished and stores any messages the operation returned. The result is always null, so callers
 * such as BatchContainerExecutor learn of failures only through these error records.
 */
package jes.beehive.batch;

import java.util.List;
import java.util.concurrent.Callable;

import jes.ioc.s.beehive.ReportOperateService;
import jes.subsystem.s.MessagesSupport;

import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class BatchCallable implements Callable<Object>{
	private static final Logger logger = Logger.getLogger(BatchCallable.class);
	private ReportOperateService reportOperateService;
	private BatchTask batchTask;
	
	public BatchCallable(ReportOperateService reportOperateService,BatchTask batchTask) {
		this.reportOperateService = reportOperateService;
		this.batchTask = batchTask;
	}

	@Override
	public Object call() throws Exception {
		String oper = batchTask.getOperate().getOperName();
		List<String> msgL = null;
		try {
			msgL = reportOperateService.operate(batchTask);
		} catch (Exception e) {
			logger.error("计算失败.", e);
			// The error text is a localized prefix, then the exception class name, its message
			// when not null, and every stack frame, one per line.
			StringBuilder msg = new StringBuilder(MessagesSupport.getLoggerMessage("owl.vm.owl.owlJob.cwxx", null) + ":");
			msg.append(e.getClass().getName()).append('\n');
			if (null != e.getMessage()) {
				msg.append(e.getMessage()).append('\n');
			}
			for (StackTraceElement ste : e.getStackTrace()) {
				msg.append(ste.toString()).append('\n');
			}
			reportOperateService.writeBatchErr(batchTask.getBatchId(), batchTask.getReportId(), batchTask.getBankId(), batchTask.getDataDate(), oper, msg.toString());
		}
		// Runs after a failed operate call too, so a failed task still counts as finished; errors
		// here are only logged and never leave call.
		try{
			reportOperateService.updateFinishOperate(batchTask.getBatchId());
			// msgL stays null when operate threw, so only messages returned by a successful call
			// are written; isEmpty treats null and an empty list alike.
			if(!CollectionUtils.isEmpty(msgL)){
				reportOperateService.writeBatchErr(batchTask.getBatchId(), batchTask.getReportId(), batchTask.getBankId(), batchTask.getDataDate(), oper, msgL);
			}
		}catch(Exception e){
			logger.error("批处理日志失败：",e);
		}
		
		return null;
	}
	
}
