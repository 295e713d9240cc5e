package jes.subsystem.dao;

import java.util.List;

import jes.pub.entity.SummaryType;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The summary types of a subsystem (table jes_inst_summary_types).
 */
public interface SummaryTypeMapper {

	/** A new (mutable) list each call: callers add entries to it. */
	@Select("select SS_ID, SUMMARY_TYPE_ID, SUMMARY_TYPE_NAME, LAST_MODIFY_DATE from jes_inst_summary_types"
			+ " where SS_ID = #{ssId} order by SUMMARY_TYPE_ID")
	List<SummaryType> getSummaryTypesBySsId(@Param("ssId") String ssId);
}
