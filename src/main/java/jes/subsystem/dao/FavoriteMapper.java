/*
 * Lists, adds and removes a user's saved objects. Every call is scoped by subsystem and user, and
 * listing and deleting also filter by object type. A favorite is therefore found or removed only
 * under the subsystem, user and type it was saved with.
 */
package jes.subsystem.dao;

import java.util.List;

import jes.pub.entity.Favorite;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * A user's saved objects (table jes_favorite), keyed by user, object id, subsystem and object type.
 */
public interface FavoriteMapper {

	/**
	 * OBJECT_VALUE comes back with each row, and rows are sorted by OBJECT_NAME rather than by id.
	 */
	@Select("select SS_ID, USER_ID, OBJECT_ID, OBJECT_NAME, OBJECT_TYPE, OBJECT_VALUE from jes_favorite"
			+ " where SS_ID = #{ssId} and USER_ID = #{userId} and OBJECT_TYPE = #{objectType} order by OBJECT_NAME")
	List<Favorite> selectBySsIdAndType(@Param("ssId") String ssId, @Param("userId") String userId,
			@Param("objectType") String objectType);

	/**
	 * Writes all six columns from record, null for any field left unset.
	 */
	@Insert("insert into jes_favorite (SS_ID, USER_ID, OBJECT_ID, OBJECT_NAME, OBJECT_TYPE, OBJECT_VALUE)"
			+ " values (#{ssId}, #{userId}, #{objectId}, #{objectName}, #{objectType}, #{objectValue})")
	int insertSelective(Favorite record);

	@Delete("delete from jes_favorite where USER_ID = #{userId} and OBJECT_ID = #{objectId} and SS_ID = #{ssId}"
			+ " and OBJECT_TYPE = #{objectType}")
	int deleteFavoriteByPrimayKey(@Param("userId") String userId, @Param("objectId") String objectId,
			@Param("ssId") String ssId, @Param("objectType") String objectType);
}
