package jes.subsystem.dao;

import java.util.List;
import java.util.Map;

import jes.pub.entity.ReportSet;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The report sets (table jes_report_set); the id is ssId_lpCode_code. getReportSets is in ReportSetMapper.xml.
 */
public interface ReportSetMapper {

	/** Filtered by the non-blank entries ssId, lpCode, reportFreqence and reportSetName (a part of the name). */
	List<ReportSet> getReportSets(Map<String, String> filter);

	@Select("select * from jes_report_set where REPORT_SET_ID = #{reportSetId}")
	ReportSet selectByPrimaryKey(@Param("reportSetId") String reportSetId);

	@Insert("insert into jes_report_set (REPORT_SET_ID, REPORT_SET_NAME, SS_ID, LP_CODE, INST_ID, REPORT_FREQENCE,"
			+ " FITECH_RANGE_ID, FITECH_RANGE_NAME, V1, V2, V3, V4, V5) values (#{reportSetId}, #{reportSetName}, #{ssId},"
			+ " #{lpCode}, #{instId}, #{reportFreqence}, #{fitechRangeId}, #{fitechRangeName}, #{v1}, #{v2}, #{v3}, #{v4}, #{v5})")
	int insertSelective(ReportSet record);

	@Delete("delete from jes_report_set where REPORT_SET_ID = #{reportSetId}")
	int deleteByPrimaryKey(@Param("reportSetId") String reportSetId);
}
