/*
 * Writes "REPORTDOWN" audit log rows for one or several report sets and reports the outcome as the
 * string "YES" or "NO". Each row takes the subsystem and lpCode from the report set and the user
 * from LoginManager. The single version stores dataDate as given. The list version derives each
 * set's own date from dataDate and the set's report frequency.
 */
package jes.ioc.s.beehive;

import java.util.List;

import jes.pub.entity.AuditLog;
import jes.pub.entity.ReportSet;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.AuditLogMapper;
import jes.subsystem.dao.ReportSetMapper;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportedStatusService {
	
	@Autowired
	private AuditLogMapper auditLogMapper;
	@Autowired
	private ReportSetMapper reSetMapper;
	
	private static final Logger logger=Logger.getLogger(ReportedStatusService.class);
	
	/**
	 * 向日志审计表中插入数据
	 * 
	 * @param reportSetId
	 * @param dataDate
	 * @return
	 */
	public String  insertReportedLog(String reportSetId,String dataDate){
		AuditLog  auditLog=new AuditLog();
		// num stays 0 when any step throws, for example when no report set matches the id and
		// reportSet is null, so the method then returns "NO".
		int num=0;
		try{
			ReportSet reportSet = reSetMapper.selectByPrimaryKey(reportSetId);
			auditLog.setSsId(reportSet.getSsId());
			auditLog.setAutitDateTime(DateUtil.getToday());
			auditLog.setUserCname(LoginManager.getLogin().getUser().getUserName());
			auditLog.setOperType("REPORTDOWN");
			auditLog.setOperObject(reportSet.getLpCode());	
			auditLog.setOperDateTime(dataDate);
			auditLog.setOperUser(LoginManager.getUserId());
			// The content string concatenates lpCode, frequency, report set id and date with no
			// separator between them.
			auditLog.setOperContent(reportSet.getLpCode()+reportSet.getReportFreqence()+reportSetId+dataDate);
			num = auditLogMapper.insert(auditLog);
		}catch(Exception e){
			logger.error("sql执行错误！！",e);
		}		
		
		if(num>0)
		{		
		   return "YES";
		}
		 return "NO";
	}
	
	/**
	 * 向日志审计表中插入数据
	 * 
	 * @param reportSetIds
	 * @param dataDate
	 * @return
	 */
	public String  insertReportedListLog(List<String> reportSetIds,String dataDate){
		int num = 0;
		try{
		// A null list throws inside the try and yields "NO"; an empty list skips the loop and also
		// yields "NO".
		if( reportSetIds.size() > 0 )
		{
			for(String reportSetId: reportSetIds){
				ReportSet reportSet = reSetMapper.selectByPrimaryKey(reportSetId);
				// Each report set derives its own date from the dataDate that was passed in.
				String reportDataDate = Frequence.getInstance(dataDate, FrequenceType.getTypeByString(reportSet.getReportFreqence())).getDataDate();
				AuditLog auditLog = new AuditLog();
				auditLog.setSsId(reportSet.getSsId());
				auditLog.setAutitDateTime(DateUtil.getToday());
				auditLog.setUserCname(LoginManager.getLogin().getUser().getUserName());
				auditLog.setOperType("REPORTDOWN");
				auditLog.setOperObject(reportSet.getLpCode());	
				auditLog.setOperDateTime(reportDataDate);
				auditLog.setOperUser(LoginManager.getUserId());
				auditLog.setOperContent(reportSet.getLpCode()+reportSet.getReportFreqence()+reportSetId+reportDataDate);
				
				// num is overwritten on each pass, so the result reflects the last insert only. If
				// an exception occurs partway, rows already inserted remain and the method returns
				// "NO".
				num = auditLogMapper.insert(auditLog);
			}
		}
		
		}catch(Exception e){
			logger.error("sql执行错误！！",e);
			num = 0;
		}		
		// An empty list or any exception returns "NO".
		if(num>0)
		{		
		   return "YES";
		}
		 return "NO";
	}
	
}
