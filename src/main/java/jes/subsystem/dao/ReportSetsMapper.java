package jes.subsystem.dao;

import java.util.List;
import java.util.Map;

import jes.pub.entity.ReportSets;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

/**
 * The members of the report sets (table jes_report_sets): an institution (RES_ID1) with a report (RES_ID2).
 * The paged query is in ReportSetsMapper.xml.
 */
public interface ReportSetsMapper {

	@Delete("delete from jes_report_sets where REPORT_SET_ID = #{reportSetId}")
	int deleteByReportSetId(@Param("reportSetId") String reportSetId);

	@Delete("delete from jes_report_sets where REPORT_SET_ID = #{reportSetId} and RES_ID1 = #{resId1}")
	int deleteByReportSetIdandResId1(@Param("reportSetId") String reportSetId, @Param("resId1") String resId1);

	@Delete("delete from jes_report_sets where REPORT_SET_ID = #{reportSetId} and RES_ID2 = #{resId2}")
	int deleteByReportSetIdandResId2(@Param("reportSetId") String reportSetId, @Param("resId2") String resId2);

	@Insert("insert into jes_report_sets (REPORT_SET_ID, RES_ID1, RES_NAME1, RES_ID2, RES_NAME2)"
			+ " values (#{reportSetId}, #{resId1}, #{resName1}, #{resId2}, #{resName2})")
	int insertSelective(ReportSets record);

	@Delete("delete from jes_report_sets where REPORT_SET_ID = #{reportSetId} and RES_ID1 = #{resId1} and RES_ID2 = #{resId2}")
	int deleteByPrimaryKey(ReportSets record);

	/** The members of the set reportSetId, narrowed by the non-blank entries resId1, resId2 and resName (a part of either name). */
	List<ReportSets> getreportSetResByPage(RowBounds rowBounds, Map<String, String> filter);

	/** The count of the members getreportSetResByPage pages through. */
	int getreportSetResCount(Map<String, String> filter);
}
