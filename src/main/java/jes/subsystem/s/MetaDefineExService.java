package jes.subsystem.s;

import jes.pub.entity.MetaDefineEx;
import jes.utils.DateUtil;

import org.springframework.stereotype.Service;

/**
 * Errors found in the metadata definitions (table jes_meta_define_ex): the latest message per module and object.
 */
@Service
public class MetaDefineExService {

	public void insert(MetaDefineEx ex) {
		JdbcSupportDAO.getJdbcTemplate().update("delete from jes_meta_define_ex where MODULE = ? and OBJECT_KEY = ?",
				ex.getModule(), ex.getObjectKey());
		JdbcSupportDAO.getJdbcTemplate().update("insert into jes_meta_define_ex (MODULE, OBJECT_KEY, MESSAGE, EX_TIME)"
				+ " values (?, ?, ?, ?)", ex.getModule(), ex.getObjectKey(), ex.getMessage(), DateUtil.getNowTime());
	}
}
