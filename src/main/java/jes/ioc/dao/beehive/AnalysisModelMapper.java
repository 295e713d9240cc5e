/*
 * Stores, deletes and reads analysis models in beehive_analysis_model through annotated MyBatis
 * SQL whose positional #{0}/#{1} placeholders bind arguments in order. selectByUser lists the
 * models one user may see within a subsystem. save, delete and selectById each work on a single
 * model by MODEL_ID, and both reads share the same column-to-property mapping.
 */
package jes.ioc.dao.beehive;

import java.util.List;

import jes.beehive.entity.AnalysisModel;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.type.JdbcType;

public interface AnalysisModelMapper {
	
	/**
	 * The SS_ID filter applies to all three OR branches because of the outer parentheses. A 'dept'
	 * model is visible only when the creator's and the caller's jes_user rows hold one department
	 * between them, so the count of distinct DEPART_ID must equal 1. The caller's own models and
	 * 'pub' models are always visible.
	 */
	@Results({
		// MODEL_CONFIG is read as a CLOB into a String property, while save binds the same
		// property as VARCHAR.
		@Result(property="modelId", column="MODEL_ID", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="modelName", column="MODEL_NAME", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="modelType", column="MODEL_TYPE", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="ssId", column="SS_ID", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="modelConfig", column="MODEL_CONFIG", javaType=String.class, jdbcType=JdbcType.CLOB),
		@Result(property="createUser", column="CREATE_USER", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="modelRole", column="MODEL_ROLE", javaType=String.class, jdbcType=JdbcType.VARCHAR)
	})
	@Select({
		"SELECT MODEL_ID, MODEL_NAME, MODEL_TYPE, SS_ID, MODEL_CONFIG, CREATE_USER, MODEL_ROLE FROM beehive_analysis_model am",
		"WHERE SS_ID=#{0,jdbcType=VARCHAR} AND (CREATE_USER=#{1,jdbcType=VARCHAR}",
		"OR (MODEL_ROLE='dept' AND 1=(SELECT COUNT(DISTINCT DEPART_ID) FROM jes_user WHERE USER_ID in (am.CREATE_USER , #{1,jdbcType=VARCHAR}))) OR MODEL_ROLE='pub')"
	})
	List<AnalysisModel> selectByUser(String ssId, String userId);
	
	/**
	 * No key is generated here, so modelId must already be set on the model. The explicit jdbcType
	 * on each placeholder lets a null field be bound as SQL NULL.
	 */
	@Insert({
		"INSERT INTO beehive_analysis_model(MODEL_ID, MODEL_NAME, MODEL_TYPE, SS_ID, MODEL_CONFIG, CREATE_USER, MODEL_ROLE)",
        "VALUES(#{modelId,jdbcType=VARCHAR},#{modelName,jdbcType=VARCHAR},#{modelType,jdbcType=VARCHAR},",
        "#{ssId,jdbcType=VARCHAR},#{modelConfig,jdbcType=VARCHAR},#{createUser,jdbcType=VARCHAR},#{modelRole,jdbcType=VARCHAR})"
	})
	void save(AnalysisModel model);
	
	/**
	 * Returns nothing, so the caller cannot learn whether a row with that MODEL_ID existed.
	 */
	@Delete({
		"DELETE FROM beehive_analysis_model WHERE MODEL_ID=#{0,jdbcType=VARCHAR}"
	})
	void delete(String modelId);
	
	@Results({
		// Repeats the mapping used by selectByUser, so a column change must be made in both
		// places. MyBatis returns null when no row matches and throws when more than one does.
		@Result(property="modelId", column="MODEL_ID", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="modelName", column="MODEL_NAME", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="modelType", column="MODEL_TYPE", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="ssId", column="SS_ID", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="modelConfig", column="MODEL_CONFIG", javaType=String.class, jdbcType=JdbcType.CLOB),
		@Result(property="createUser", column="CREATE_USER", javaType=String.class, jdbcType=JdbcType.VARCHAR),
		@Result(property="modelRole", column="MODEL_ROLE", javaType=String.class, jdbcType=JdbcType.VARCHAR)
	})
	@Select({
		"SELECT MODEL_ID, MODEL_NAME, MODEL_TYPE, SS_ID, MODEL_CONFIG, CREATE_USER, MODEL_ROLE FROM beehive_analysis_model WHERE MODEL_ID=#{0,jdbcType=VARCHAR}"
	})
	AnalysisModel selectById(String modelId);

}
