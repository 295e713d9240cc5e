package jes.subsystem.dao;

import java.util.List;
import java.util.Map;

import jes.pub.entity.Inst;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The institutions (table jes_inst).
 */
public interface InstMapper {

	/** All institutions, parents before their children (ordered by jes_inst_path.INST_PATH). */
	@Select("select i.* from jes_inst i left join jes_inst_path p on p.INST_ID = i.INST_ID order by p.INST_PATH, i.INST_ID")
	List<Inst> selectAll();

	@Select("select INST_ID from jes_inst order by INST_ID")
	List<String> selectInstIdAll();

	/** INST_ID and INST_NAME of the institutions of a legal person. */
	@Select("select INST_ID, INST_NAME from jes_inst where LEGAL_PERSON_CODE = #{legalPersonCode} order by INST_ID")
	List<Map<String, String>> selectInstIdAndNameByLpCode(@Param("legalPersonCode") String legalPersonCode);

	/** The legal-person institutions of the legal persons a user has institution authority in. */
	@Select("select * from jes_inst where LEGAL_PERSON_FLAG = 'Y' and LEGAL_PERSON_CODE in (select i.LEGAL_PERSON_CODE"
			+ " from jes_inst i join jes_inst_authority a on a.INST_ID = i.INST_ID where a.USER_ID = #{userId})"
			+ " order by INST_ID")
	List<Inst> selectLpInstByUserId(@Param("userId") String userId);
}
