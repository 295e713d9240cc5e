package jes.subsystem.dao;

import jes.pub.entity.FileExpand;
import jes.pub.entity.FileExpandKey;

import org.apache.ibatis.annotations.Select;

/**
 * Stored files (table jes_file_ex), e.g. the Excel templates reports are imported by.
 */
public interface FileExpandMapper {

	/** Null when no file is stored under the key. */
	@Select("select SS_ID, FILE_KEY, FILE_NAME, FILE_BLOB from jes_file_ex where SS_ID = #{ssId} and FILE_KEY = #{fileKey}")
	FileExpand selectByPrimaryKey(FileExpandKey key);
}
