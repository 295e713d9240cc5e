/*
 * Lists the distinct reports that have status rows for a subsystem, optionally for one data date.
 */
package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DataFillUnconstrainedTaskService {
	
	/**
	 * A blank dataDate leaves out the date filter and returns reports for all dates. The left join
	 * keeps status rows with no matching report, and those have a null REPORT_NAME.
	 */
	public List<Map<String, Object>> getReportsByDatadate(String ssId, String dataDate) {
		String sql = "select distinct rs.REPORT_ID,r.REPORT_NAME from beehive_report_status rs left join beehive_report r on rs.REPORT_ID=r.REPORT_ID where rs.SS_ID=?";
		List<Object> args = new ArrayList<Object>();
		args.add(ssId);
		if(StringUtils.isNotBlank(dataDate)) {
			sql += " and rs.DATA_DATE=?";
			args.add(dataDate);
		}
		return JdbcSupportDAO.getJdbcTemplate().queryForList(sql, args.toArray());		
	}

}
