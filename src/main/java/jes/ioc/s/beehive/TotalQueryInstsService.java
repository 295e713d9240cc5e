/*
 * Stores a user's saved bank lists ("programmes") as Favorite rows of type BH_TOTAL_Q_INSTS, keyed
 * by subsystem and the current LoginManager user. It also turns a bank list into parent-child
 * summary entries that share one parent id built from today's date.
 */
package jes.ioc.s.beehive;

import httl.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jes.pub.entity.Favorite;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.FavoriteMapper;
import jes.tools.ParentChildSummary;
import jes.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TotalQueryInstsService {

	@Autowired
	FavoriteMapper favoriteMapper;
	
	/**
	 * Every query, insert and delete in this class passes this object type to the mapper.
	 */
	private final  String FAVORITE_TYPE = "BH_TOTAL_Q_INSTS";
	
	/**
	 * 查询方案
	 * @param ssId
	 * @return
	 */
	public Object getProgrammes(String ssId){
		return favoriteMapper.selectBySsIdAndType(ssId, LoginManager.getUserId(),FAVORITE_TYPE);
	}
	
	/**
	 * 新增方案
	 * @param ssId
	 * @param objectName
	 * @param banks
	 */
	public void addProgramme(String ssId,String objectName,List<String> banks){
		// Banks are joined by commas with no spaces, so ["B1", "B2"] is stored as "B1,B2".
		String objectValue = StringUtils.join(banks.toArray(), ",");
		Favorite favorite = new Favorite();
		favorite.setSsId(ssId);
		favorite.setUserId(LoginManager.getUserId());
		// The new id is a random UUID with its hyphens removed, which gives 32 hex characters.
		favorite.setObjectId(UUID.randomUUID().toString().replace("-", ""));
		favorite.setObjectName(objectName);
		favorite.setObjectType(FAVORITE_TYPE);
		favorite.setObjectValue(objectValue);
		favoriteMapper.insertSelective(favorite);
	}
	
	/**
	 * 删除方案
	 * @param ssId
	 * @param objectId
	 */
	public void deleteProgramme(String ssId,String objectId){
		// The current user id and the favorite type are passed along with objectId and ssId to
		// identify the row to delete.
		favoriteMapper.deleteFavoriteByPrimayKey(LoginManager.getUserId(), objectId, ssId, FAVORITE_TYPE);
	}
	
	/**
	 * 根据机构列表生成汇总关系
	 * @param banks
	 * @return
	 */
	public List<ParentChildSummary<String,String>> makeSummarysByBankList(List<String> banks){
		List<ParentChildSummary<String,String>> summarys = new ArrayList<ParentChildSummary<String,String>>();
		// A null or empty bank list returns an empty list.
		if(CollectionUtils.isEmpty(banks)){
			return summarys;
		}
		// The parent id is read once, so every child in one call shares the same parent.
		String parentInstId = DateUtil.getTodayYYYYMMDD();
		for(String bankId: banks){
			ParentChildSummary<String,String> summary = new ParentChildSummary<String,String>();
			summary.setParent(parentInstId);
			summary.setChild(bankId);
			// Each child gets calc flag "Y" and operator "+", so all children carry identical
			// flags.
			summary.setCalcFlag("Y");
			summary.setOperatorFlag("+");
			summarys.add(summary);
		}
		return summarys;
	}
	
}
