/*
 * Reads the Word templates of one ss id, either enriched with their base report's name and
 * frequency or as bare template rows.
 */
package jes.ioc.daoX.beehive;

import java.util.List;

import jes.beehive.entity.WordTemplate;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

public interface WordTemplateMapperDao {
	
    /**
     * The inner join on report_id alone drops templates whose BASE_REPORT has no beehive_report
     * row, and it does not compare the report's ss id.
     */
    @Select({
        "select w.TEMPLATE_ID, w.SS_ID, w.TEMPLATE_NAME, w.BASE_REPORT, w.CREATE_USER, w.LAST_MODIFY_DATE, ",       
        "w.TEMPLATE_DESC,r.REPORT_NAME,r.REPORT_FREQENCE from beehive_word_template w inner join beehive_report r on r.report_id=w.base_report ",
        "where w.SS_ID = #{ssId,jdbcType=VARCHAR}"
    })
    @ResultMap("ResultMapWithOther")
    public List<WordTemplate> getWordTmplatesByBeehiveSsId(@Param("ssId")String ssId);
    
    /**
     * Returns all templates of ssId with every column, including those whose base report has no
     * matching row.
     */
    @Select({
        "select * ",       
        "from beehive_word_template w ",
        "where w.SS_ID = #{ssId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    public List<WordTemplate> getWordTmplatesBySsId(@Param("ssId")String ssId);
}
