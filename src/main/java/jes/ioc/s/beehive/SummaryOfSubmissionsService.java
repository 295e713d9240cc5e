/*
 * Produces the summary of submissions per bank. Base statistics are loaded first, then late and
 * repulse counts are merged in, the list is sorted, and it is paged in memory using "start" and
 * "limit" from paraMap. The same count aggregation serves lookups for a single bank. The detail
 * lists are instead paged by the mapper through RowBounds.
 */
package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.BankAuditDetail;
import jes.beehive.entity.design.BankStatistic;
import jes.beehive.model.Constant;
import jes.ioc.dao.beehive.SummaryOfSubmissionsMapper;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SummaryOfSubmissionsService {

	@Autowired
	private SummaryOfSubmissionsMapper SummaryOfSubmissionsMapper;
	
	/**
	 * 查询报送汇总统计
	 * @param paraMap
	 * @return
	 */
	public List<BankStatistic> queryBankStatistics(Map<String,String> paraMap){
		List<BankStatistic> bankStatistics = SummaryOfSubmissionsMapper.queryInitBankStatistics(paraMap);

		// Each call runs its own mapper query and sums the counts per BANK_ID.
		Map<String,Integer> bankLateAuditCuntMap = getBankAuditCuntByType(paraMap, Constant.AUDIT_DETAIL_TYPE.LATE);
		Map<String,Integer> bankRepulseAuditCuntMap = getBankAuditCuntByType(paraMap, Constant.AUDIT_DETAIL_TYPE.REPULSE);
		//迟报次数，打回次数赋值
		for(BankStatistic bankStatistic : bankStatistics){
			String bankId = bankStatistic.getBankId();
			// A bank missing from a count map keeps the count it had from queryInitBankStatistics.
			if(bankLateAuditCuntMap.containsKey(bankId)){
				bankStatistic.setReportLateCount(bankLateAuditCuntMap.get(bankId));
			}
			if(bankRepulseAuditCuntMap.containsKey(bankId)){
				bankStatistic.setReportRepulseCount(bankRepulseAuditCuntMap.get(bankId));
			}
		}
		
    	//排序
		Collections.sort(bankStatistics, new Comparator<BankStatistic>(){
			@Override
			public int compare(BankStatistic bs1, BankStatistic bs2) {
				// Order is late count descending, then repulse count descending. Late 3 sorts
				// before late 1; with equal late counts, repulse 5 sorts before repulse 0.
				if (bs1.getReportLateCount() == bs2.getReportLateCount()) {
					return bs2.getReportRepulseCount() - bs1.getReportRepulseCount();
				} else {
					return bs2.getReportLateCount() - bs1.getReportLateCount();
				}
			}
		});
		
		//手动分页处理
		int start = Integer.parseInt(paraMap.get("start"));
		// end is inclusive. With start 10, limit 20 and 25 items, end is 29, clamped to 24, giving
		// items 10 to 24. A start beyond the list makes start greater than end and returns an
		// empty page.
		int end = start + Integer.parseInt(paraMap.get("limit")) - 1;
		if(end>bankStatistics.size()-1){
			end = bankStatistics.size()-1;
		}
		List<BankStatistic> pageBankStatistics = new ArrayList<BankStatistic>();
		if(start<=end){
			for(int i=start;i<=end;i++){
				pageBankStatistics.add(bankStatistics.get(i));
			}
		}
		
		return pageBankStatistics;
	}
	
	/**
	 * 按类型统计各机构的明细次数
	 * @param paraMap
	 * @param auditDetailType
	 * @return
	 */
	private Map<String,Integer> getBankAuditCuntByType(Map<String,String> paraMap, Constant.AUDIT_DETAIL_TYPE auditDetailType){
		// A type other than LATE or REPULSE leaves the list empty, so the returned map is empty.
		List<Map<String,String>> dbBanksDetailCount = new ArrayList<Map<String,String>>();
		switch (auditDetailType) {
		case LATE:
			dbBanksDetailCount = SummaryOfSubmissionsMapper.queryBankLateAuditDetailCount(paraMap);
			break;
		case REPULSE:
			dbBanksDetailCount = SummaryOfSubmissionsMapper.queryBankRepulseAuditDetailCount(paraMap);
			break;
		default:
			break;
		}

		Map<String,Integer> banksDetailCountMap = new HashMap<String,Integer>();
		for(Map<String,String> bankCount : dbBanksDetailCount){
			String banId = bankCount.get("BANK_ID");
			int count = 0;
			// A blank DATE_COUNT counts as 0. Several rows for one bank are summed, so rows (B1,
			// 2) and (B1, 3) give B1 = 5.
			if(StringUtils.isNotBlank(bankCount.get("DATE_COUNT"))){
				count = Integer.parseInt(bankCount.get("DATE_COUNT"));
			}
			if(banksDetailCountMap.containsKey(banId)){
				banksDetailCountMap.put(banId, banksDetailCountMap.get(banId)+count);
			}else{
				banksDetailCountMap.put(banId, count);
			}
		}
		return banksDetailCountMap;
	}
	
	/**
	 * 查询问题机构下具体明细次数
	 * @param bankId
	 * @param auditDetailType
	 * @param paraMap
	 * @return
	 */
	public int getAuditDetailCountByBankId(String bankId, Constant.AUDIT_DETAIL_TYPE auditDetailType, Map<String,String> paraMap){
		// The counts for every bank are recomputed on each call, even though only one bank is
		// looked up; an unknown bank gives 0.
		Map<String,Integer> bankAuditCuntMap = getBankAuditCuntByType(paraMap, auditDetailType);
		if(bankAuditCuntMap.containsKey(bankId)){
			return bankAuditCuntMap.get(bankId);
		}else{
			return 0;
		}
	}
	
	/**
	 * 查看问题机构下具体明细
	 * @param auditDetailType
	 * @param paraMap
	 * @return
	 */
	public  List<BankAuditDetail> getAuditDetailsByDataType(Constant.AUDIT_DETAIL_TYPE auditDetailType, Map<String,String> paraMap){
		// "start" becomes the row offset and "limit" the maximum row count; a type other than LATE
		// or REPULSE returns null.
		RowBounds rowBounds = new RowBounds(Integer.valueOf(paraMap.get("start")), Integer.valueOf(paraMap.get("limit")));
		switch (auditDetailType) {
		case LATE:
			return SummaryOfSubmissionsMapper.queryBankLateAuditDetails(rowBounds, paraMap);
		case REPULSE:
			return SummaryOfSubmissionsMapper.queryBankRepulseAuditDetails(rowBounds, paraMap);
		default:
			return null;
		}
	}
}
