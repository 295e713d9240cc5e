package jes.subsystem.dao;

import java.util.List;

import jes.tools.ParentChildSummary;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The summary relations between institutions (table jes_inst_summary_rela). The roots of a summary type hang
 * under the pseudo-institution "ROOT".
 */
public interface SummaryRelaMapper {

	/** The roots of the administrative tree: institutions without a (known) parent. */
	@Select("select INST_ID from jes_inst where PARENT_INST_ID is null or PARENT_INST_ID = ''"
			+ " or PARENT_INST_ID not in (select INST_ID from jes_inst) order by INST_ID")
	List<String> getRootInstId();

	/** The roots of a summary type: the institutions right under "ROOT". */
	@Select("select SUBORDINATE_INST_ID from jes_inst_summary_rela where SUMMARY_TYPE_ID = #{summaryTypeId}"
			+ " and SUPERIOR_INST_ID = 'ROOT' order by SUBORDINATE_INST_ID")
	List<String> getSummaryRootInstId(@Param("summaryTypeId") String summaryTypeId);

	/** Every relation of a summary type (child = subordinate, parent = superior), "ROOT" included. */
	@Select("select SUBORDINATE_INST_ID as child, SUPERIOR_INST_ID as parent, CALC_FLAG, OPERATOR_FLAG"
			+ " from jes_inst_summary_rela where SUMMARY_TYPE_ID = #{summaryTypeId}"
			+ " order by SUPERIOR_INST_ID, SUBORDINATE_INST_ID")
	List<ParentChildSummary<String, String>> getSummaryList(@Param("summaryTypeId") String summaryTypeId);
}
