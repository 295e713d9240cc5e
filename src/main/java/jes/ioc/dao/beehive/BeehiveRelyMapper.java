/*
 * MyBatis mapper for beehive_rely rows, which tie a caliber, row and column to a report and SS_ID.
 * Inserts use inline SQL. Paged listing and counting take their SQL from SqlProvider, driven by a
 * string parameter map. A bulk delete removes every rely row for one SS_ID and report pair.
 */
package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.ioc.entity.beehive.BeehiveRely;
import jes.ioc.entity.beehive.QueryBeehiveRely;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface BeehiveRelyMapper {
	/**
	 * Writes all eight columns, so null properties become NULL.
	 */
	@Insert({
        "insert into beehive_rely (CALIBER_ID, ROW_ID, ",
        "COL_ID, RELY_TYPE, ",
        "REPORT_ID, SS_ID, ",
        "CONTENT, CONTENT_DESC)",
        "values (#{caliberId,jdbcType=VARCHAR}, #{rowId,jdbcType=VARCHAR}, ",
        "#{colId,jdbcType=VARCHAR}, #{relyType,jdbcType=VARCHAR}, ",
        "#{reportId,jdbcType=VARCHAR}, #{ssId,jdbcType=VARCHAR}, ",
        "#{content,jdbcType=VARCHAR}, #{contentDesc,jdbcType=VARCHAR})"
    })
    int insert(BeehiveRely record);

    int insertSelective(BeehiveRely record);
    
    /**
     * Rows come back through QueryBeehiveRelyResultMap; MyBatis applies RowBounds as an offset and
     * limit on the result.
     */
    @ResultMap("QueryBeehiveRelyResultMap")
    @SelectProvider(type=SqlProvider.class,method="listQueryBeehiveRely")
    public List<QueryBeehiveRely> listQueryBeehiveRely(RowBounds rowBounds,Map<String,String> paramMap);
    
    /**
     * Takes the same parameter map as the list query, so the count can be used as the total behind
     * a paged list.
     */
    @SelectProvider(type=SqlProvider.class,method="countQueryBeehiveRely")
	public int countQueryBeehiveRely(Map<String,String> paramMap);
    
    /**
     * #{0} and #{1} bind by argument position, so superId fills SS_ID and reportId fills
     * REPORT_ID; swapping the arguments deletes a different set of rows.
     */
    @Delete("delete from beehive_rely where SS_ID=#{0} and REPORT_ID=#{1}")
    public int deleteBeehiveRelyByReportId(String superId,String reportId);
}
