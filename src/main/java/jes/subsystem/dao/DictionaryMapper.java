package jes.subsystem.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The dictionary (table jes_dictionary): the entries of one DICT_TYPE, keyed by DICT_KEY.
 */
public interface DictionaryMapper {

	@Select("select SS_ID, DICT_KEY, DICT_VALUE, KEY_DESC, VALUE_EX from jes_dictionary"
			+ " where DICT_TYPE = #{dictType} order by DICT_KEY")
	List<Map<String, Object>> selectByDictType(@Param("dictType") String dictType);
}
