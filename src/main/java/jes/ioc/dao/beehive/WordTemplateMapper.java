/*
 * Maps create, read, update and delete calls on beehive_word_template, identified by TEMPLATE_ID
 * and SS_ID, whose rows carry descriptive columns plus a binary TEMPLATE_BLOB. Insert and the key
 * select always include the blob, reading it through the ResultMapWithBLOBs result map. Two full
 * updates differ only in whether they rewrite the blob, so callers choose per call whether the
 * binary content is sent. The interface also inherits the members of WordTemplateMapperDao.
 */
package jes.ioc.dao.beehive;

import jes.beehive.entity.WordTemplate;
import jes.beehive.entity.WordTemplateKey;
import jes.ioc.daoX.beehive.WordTemplateMapperDao;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface WordTemplateMapper  extends WordTemplateMapperDao{
    /**
     * The WHERE clause lists TEMPLATE_ID before SS_ID, unlike the other beehive tables; the order
     * of the AND terms has no effect on which row matches.
     */
    @Delete({
        "delete from beehive_word_template",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}",
          "and SS_ID = #{ssId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(WordTemplateKey key);

    /**
     * The blob is bound with jdbcType BLOB, so the driver receives it as binary rather than text,
     * and a null templateBlob is stored as a typed NULL.
     */
    @Insert({
        "insert into beehive_word_template (TEMPLATE_ID, SS_ID, ",
          "TEMPLATE_NAME, BASE_REPORT, ",
          "CREATE_USER, LAST_MODIFY_DATE, ",
          "TEMPLATE_DESC, TEMPLATE_BLOB)",
        "values (#{templateId,jdbcType=VARCHAR}, #{ssId,jdbcType=VARCHAR}, ",
          "#{templateName,jdbcType=VARCHAR}, #{baseReport,jdbcType=VARCHAR}, ",
          "#{createUser,jdbcType=VARCHAR}, #{lastModifyDate,jdbcType=VARCHAR}, ",
          "#{templateDesc,jdbcType=VARCHAR}, #{templateBlob,jdbcType=BLOB})"
    })
    int insert(WordTemplate record);

    int insertSelective(WordTemplate record);

    /**
     * Uses ResultMapWithBLOBs rather than BaseResultMap so that TEMPLATE_BLOB is filled in on the
     * returned record; that result map must be registered in this mapper's namespace for the call
     * to work.
     */
    @Select({
        "select",
        "TEMPLATE_ID, SS_ID, TEMPLATE_NAME, BASE_REPORT, CREATE_USER, LAST_MODIFY_DATE, ",
        "TEMPLATE_DESC, TEMPLATE_BLOB",
        "from beehive_word_template",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}",
          "and SS_ID = #{ssId,jdbcType=VARCHAR}"
    })
    @ResultMap("ResultMapWithBLOBs")
    WordTemplate selectByPrimaryKey(WordTemplateKey key);

    int updateByPrimaryKeySelective(WordTemplate record);

    /**
     * Rewrites the five descriptive columns and TEMPLATE_BLOB, so a record whose blob field is
     * null clears the stored content.
     */
    @Update({
        "update beehive_word_template",
        "set TEMPLATE_NAME = #{templateName,jdbcType=VARCHAR},",
          "BASE_REPORT = #{baseReport,jdbcType=VARCHAR},",
          "CREATE_USER = #{createUser,jdbcType=VARCHAR},",
          "LAST_MODIFY_DATE = #{lastModifyDate,jdbcType=VARCHAR},",
          "TEMPLATE_DESC = #{templateDesc,jdbcType=VARCHAR},",
          "TEMPLATE_BLOB = #{templateBlob,jdbcType=BLOB}",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}",
          "and SS_ID = #{ssId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKeyWithBLOBs(WordTemplate record);

    /**
     * The same update without TEMPLATE_BLOB: the stored binary is left unchanged, so a record
     * loaded or built without its blob can be saved without erasing it.
     */
    @Update({
        "update beehive_word_template",
        "set TEMPLATE_NAME = #{templateName,jdbcType=VARCHAR},",
          "BASE_REPORT = #{baseReport,jdbcType=VARCHAR},",
          "CREATE_USER = #{createUser,jdbcType=VARCHAR},",
          "LAST_MODIFY_DATE = #{lastModifyDate,jdbcType=VARCHAR},",
          "TEMPLATE_DESC = #{templateDesc,jdbcType=VARCHAR}",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}",
          "and SS_ID = #{ssId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(WordTemplate record);
}
