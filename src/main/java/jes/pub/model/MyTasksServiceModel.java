/*
 * Declares the lookups behind the my-tasks page. Every method takes its filters as a map of String
 * condition values and returns either rows as maps or a count.
 */
package jes.pub.model;

import java.util.List;
import java.util.Map;

/**
 * The queries of the "my tasks" page.
 */
public interface MyTasksServiceModel {
	List<Map<String, String>> getMyTasksList(Map<String, String> conditionMap);

	List<Map<String, String>> getMyTasksListByStatus(Map<String, String> conditionMap);

	/**
	 * Paged: start and limit pick the page. getMyReportsByStatusCount takes the same arguments and
	 * gives the row count a pager needs.
	 */
	List<Map<String, String>> getMyReportsByStatus(int start, int limit, Map<String, String> conditionMap);

	int getMyReportsByStatusCount(int start, int limit, Map<String, String> conditionMap);

	List<Map<String, String>> getReportStatusListByTask(Map<String, String> conditionMap);

	/**
	 * Rows here hold Object values rather than Strings, so callers must cast each column.
	 */
	List<Map<String, Object>> getMyTasksContent(Map<String, String> conditionMap);

	List<Map<String, Object>> getMyTaskTotalInfo(Map<String, String> conditionMap);

	List<Map<String, String>> getReportListByStatus(Map<String, String> conditionMap);

	int selectEndReportsByInputStatusCount(int start, int limit, Map<String, String> conditionMap);

	List<Map<String, String>> selectEndReportsByInputStatus(int start, int limit, Map<String, String> conditionMap);
}
