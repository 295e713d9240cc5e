/*
 * Keeps in-memory progress of batch processing: one BatchProducts per batch id (the report, bank
 * and operation ids and data date recorded for it) and one BatchDetail per report, bank, date and
 * operation key. Workers call recordOperates first and then detailStart, updateDetails and
 * detailEnd with the same four values, so that each call finds the entry the previous one created.
 * Readers get a new BatchDetail filled by BeanUtil.copyProperties, or the CloneUtils.clone result,
 * rather than the map entry itself. Three BatchDetailsTaker instances answer the same queries for
 * a named cluster node, either from these maps or by fetching a page from that node and parsing
 * its JSON.
 */
package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jes.beehive.batch.BatchDetail;
import jes.beehive.batch.BatchProducts;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.pub.entity.ClusterNode;
import jes.subsystem.s.ClusterService;
import jes.utils.BeanUtil;
import jes.utils.CloneUtils;
import jes.utils.StringUtil;
import jes.utils.UrlHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BatchDetailsManager {
	private static final Logger LOG = LoggerFactory.getLogger(BatchDetailsManager.class);

	/**
	 * Keyed by createKey(reportId, bankId, dataDate, operId); only detailStart adds entries, and
	 * only when the key is absent.
	 */
	private final ConcurrentHashMap<String, BatchDetail> detailsMap = new ConcurrentHashMap<String, BatchDetail>();

	/**
	 * Keyed by batch id. Only recordOperates puts into it, and it clears the map first, so it
	 * never holds more than one batch.
	 */
	private final ConcurrentHashMap<String, BatchProducts> productsMap = new ConcurrentHashMap<String, BatchProducts>();

	@Autowired
	private ClusterService clusterService;

	/**
	 * Locally this is getBatchProducts. Remotely the JSON is parsed into a BatchProducts, and the
	 * result is null when the peer was not fetched or returned nothing.
	 */
	private final BatchDetailsTaker<BatchProducts> productsTaker = new BatchDetailsTaker<BatchProducts>("getBatchProducts.html") {
		@SuppressWarnings("unchecked")
		@Override
		protected BatchProducts localTake(String batchId) {
            return getBatchProducts(batchId);
		}

		@Override
		protected BatchProducts remoteTake(String content) {
			BatchProducts batchProducts = null;
			if (!StringUtil.isNullValue(content)) {
				batchProducts = (BatchProducts) StringUtil.objectFormJson(content, BatchProducts.class);
			}
			return batchProducts;
		}
	};

	/**
	 * The remote branch rebuilds the map with createKey from each element's own fields, so its
	 * keys match the local form. The local branch returns null for an unknown batch, while an
	 * empty response gives an empty map.
	 */
	private final BatchDetailsTaker<Map<String, BatchDetail>> detailsTaker = new BatchDetailsTaker<Map<String, BatchDetail>>("getBatchDetails.html") {
		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, BatchDetail> localTake(String batchId) {
            return getBatchDetailMap(batchId);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, BatchDetail> remoteTake(String content) {
			Map<String, BatchDetail> map = new HashMap<String, BatchDetail>();
			for (BatchDetail b : batchDetailsFromJson(content)) {
				String key = createKey(b.getReportId(), b.getBankId(), b.getDataDate(), b.getOperId());
				map.put(key, b);
			}
			return map;
		}
	};

	/**
	 * Ignores batchId and is called with null, so no query string is added to the peer URL.
	 */
	private BatchDetailsTaker<List<BatchDetail>> runningDetailsTaker = new BatchDetailsTaker<List<BatchDetail>>("getRunningBatchDetails.html") {
		@SuppressWarnings("unchecked")
		@Override
		protected List<BatchDetail> localTake(String batchId) {
            return getRunningBatchDetails();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected List<BatchDetail> remoteTake(String content) {
			return batchDetailsFromJson(content);
		}
	};

	/**
	 * A peer node's JSON list of details, each element read into a BatchDetail; empty when there is
	 * no content.
	 */
	@SuppressWarnings("unchecked")
	private static List<BatchDetail> batchDetailsFromJson(String content) {
		List<BatchDetail> list = new ArrayList<BatchDetail>();
		if (!StringUtil.isNullValue(content)) {
			List<Map<String, Object>> maps = (List<Map<String, Object>>) StringUtil.objectFormJson(content, List.class);
			if (null != maps) {
				for (Map<String, Object> m : maps) {
					BatchDetail b = new BatchDetail();
					try {
						// If map2Bean fails, the error is logged and the partly filled BatchDetail
						// is still added to the list.
						BeanUtil.map2Bean(m, b, null);
					} catch (Exception e) {
						LOG.error("", e);
					}
					list.add(b);
				}
			}
		}
		return list;
	}

	/*
	 * 通过服务器名称获取批处理任务信息
	 */
	public BatchProducts getBatchProductsByServer(String batchId, String serverName, String requestScheme) {
		return productsTaker.get(batchId, serverName, requestScheme);
	}

	public Map<String, BatchDetail> getDetailsMapByServer(String batchId, String serverName, String requestScheme) {
		return detailsTaker.get(batchId, serverName, requestScheme);
	}

	public List<BatchDetail> getRunningDetailsByServer(String serverName, String requestScheme) {
		return runningDetailsTaker.get(null, serverName, requestScheme);
	}

	/**
	 * 指定批处理任务信息
	 * @param batchId
	 * @return
	 */
	public BatchProducts getBatchProducts(String batchId) {
		BatchProducts batchProducts = null;
		// Null when no batch with this id has been recorded.
		BatchProducts bp = productsMap.get(batchId);
		if (null != bp) {
			batchProducts = (BatchProducts) CloneUtils.clone(bp);
		}
		return batchProducts;
	}

	/**
	 * 指定批处理任务信息，并将批处理信息放入map
	 * @param batchId 批处理ID
	 * @return
	 */
	public Map<String, BatchDetail> getBatchDetailMap(String batchId) {
		// Null means the batch is unknown; an empty map means the batch is known but no detail for
		// it has been started yet.
		Map<String, BatchDetail> map = null;
		BatchProducts bp = productsMap.get(batchId);
		if (null != bp) {
			map = new HashMap<String, BatchDetail>();
			List<String> reportIds = bp.getReportIds();
			List<String> bankIds = bp.getBankIds();
			List<String> operIds = bp.getOperIds();
			String dataDate = bp.getDataDate();

			for(String operId : operIds) {
				// For the init operation the batch id takes the bank slot of the key and bankIds
				// is ignored. Example: reports [R1,R2], banks [B1,B2,B3] and operations [INIT,X]
				// look up 2 INIT keys and 6 X keys.
				if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(operId)) {
					for(String reportId : reportIds) {
						putDetail(reportId, batchId, dataDate, operId, map);
					}
				} else {
					for(String reportId : reportIds) {
						for(String bankId : bankIds) {
							putDetail(reportId, bankId, dataDate, operId, map);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * 指定批处理任务信息，并将批处理信息放入list
	 * @param batchId 批处理ID
	 * @return
	 */
	public List<BatchDetail> getBatchDetails(String batchId) {
		// Walks the same keys as getBatchDetailMap but returns a list, which is empty when the
		// batch is unknown. Repeated ids in the recorded lists give repeated elements.
		List<BatchDetail> list = new ArrayList<BatchDetail>();
		BatchProducts bp = productsMap.get(batchId);
		if (null != bp) {
			List<String> reportIds = bp.getReportIds();
			List<String> bankIds = bp.getBankIds();
			List<String> operIds = bp.getOperIds();
			String dataDate = bp.getDataDate();

			for(String operId : operIds) {
				if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_INIT.equals(operId)) {
					for(String reportId : reportIds) {
						BatchDetail details = getDetails(reportId, batchId, dataDate, operId);
						if (null != details) {
							list.add(details);
						}
					}
				} else {
					for(String reportId : reportIds) {
						for(String bankId : bankIds) {
							BatchDetail details = getDetails(reportId, bankId, dataDate, operId);
							if (null != details) {
								list.add(details);
							}
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Keys that detailStart never created are skipped, so the map holds only started work.
	 */
	private void putDetail(String reportId, String bankId, String dataDate, String operId, Map<String, BatchDetail> map) {
		String key = createKey(reportId, bankId, dataDate, operId);
		BatchDetail bb = detailsMap.get(key);
		if (null != bb) {
			BatchDetail batchDetail = new BatchDetail();
			BeanUtil.copyProperties(bb, batchDetail);
			map.put(key, batchDetail);
		}
	}

	public List<BatchDetail> getRunningBatchDetails() {
		List<BatchDetail> list = new ArrayList<BatchDetail>();
		// Scans every stored detail, not one batch.
		for(BatchDetail detail : detailsMap.values()) {
			if (detail.isRunning()) {
				BatchDetail run = new BatchDetail();
				BeanUtil.copyProperties(detail, run);
				list.add(run);
			}
		}
		// Sorts by ascending thread id. The ids are compared with < and > instead of subtraction,
		// so the long difference never has to fit an int.
		Collections.sort(list, new Comparator<BatchDetail>(){
			public int compare(BatchDetail b1, BatchDetail b2) {
				int i = 0;
				long id1 = b1.getThreadId();
				long id2 = b2.getThreadId();
				if (id1 > id2) {
					i = 1;
				} else if (id1 < id2) {
					i = -1;
				}
				return i;
			}
		});
		return list;
	}

	/**
	 * 记录批次操作
	 * @param batchId
	 * @param reportIds
	 * @param bankIds
	 * @param operIds
	 * @param dataDate
	 * @param summaryTypeId
	 */
	public void recordOperates(String batchId, List<String> reportIds, List<String> bankIds, List<String> operIds, String dataDate, String summaryTypeId) {
		// Clearing both maps drops every earlier detail, including ones still running, before the
		// new batch is stored.
		productsMap.clear();
		detailsMap.clear();
		BatchProducts bp = new BatchProducts();
		bp.setReportIds(reportIds);
		bp.setBankIds(bankIds);
		bp.setOperIds(operIds);
		bp.setDataDate(dataDate);
		bp.setSummaryTypeId(summaryTypeId);
		productsMap.put(batchId, bp);
	}

	public void detailStart(String reportId, String bankId, String dataDate, String operId, int total, String batchId, String taskTemplateId) {
		try {
			String key = createKey(reportId, bankId, dataDate, operId);
			BatchDetail batchDetail = detailsMap.get(key);
			// A second start with an existing key changes nothing, so the first caller's thread
			// and total are kept. Any exception is logged and not thrown.
			if (null == batchDetail) {
				Thread thread = Thread.currentThread();
				batchDetail = new BatchDetail();
				batchDetail.setReportId(reportId);
				batchDetail.setBankId(bankId);
				batchDetail.setDataDate(dataDate);
				batchDetail.setOperId(operId);
				batchDetail.setTotal(total);
				batchDetail.setThreadId(thread.getId());
				batchDetail.setThreadName(thread.getName());
				batchDetail.setBatchId(batchId);
				batchDetail.setTaskTemplateId(taskTemplateId);
				batchDetail.start();
				detailsMap.put(key, batchDetail);
			}
		} catch(Exception e) {
			LOG.error("记录批处理详情失败：", e);
		}
	}

	public void updateDetails(String reportId, String bankId, String dataDate, String operId) {
		try{
			String key = createKey(reportId, bankId, dataDate, operId);
			BatchDetail batchDetail = detailsMap.get(key);
			// A key that was never started, or was cleared by recordOperates, is ignored without a
			// log.
			if (null != batchDetail) {
				batchDetail.addAndGetCompleteNum();
			}
		} catch(Exception e) {
			LOG.error("更新批处理详情失败：", e);
		}
	}

	public void detailEnd(String reportId, String bankId, String dataDate, String operId) {
		try {
			String key = createKey(reportId, bankId, dataDate, operId);
			BatchDetail batchDetail = detailsMap.get(key);
			if (null != batchDetail) {
				batchDetail.end();
			}
		} catch(Exception e) {
			LOG.error("更新批处理详情失败：", e);
		}
	}

	public void removeDetails(String batchId){
		try {
			// Removing from a ConcurrentHashMap while iterating its values does not throw
			// ConcurrentModificationException. A null batchId makes equals throw; the catch logs
			// it, and productsMap is then left unchanged.
			for(BatchDetail batchDetail : detailsMap.values()) {
				if (batchId.equals(batchDetail.getBatchId())) {
					String key = createKey(batchDetail.getReportId(), batchDetail.getBankId(), batchDetail.getDataDate(), batchDetail.getOperId());
					detailsMap.remove(key);
				}
			}
			productsMap.remove(batchId);
		} catch(Exception e) {
			LOG.error("清理批处理详情失败：", e);
		}
	}

	public BatchDetail getDetails(String reportId, String bankId, String dataDate, String operId) {
		BatchDetail batchDetail = null;
		String key = createKey(reportId, bankId, dataDate, operId);
		BatchDetail bb = detailsMap.get(key);
		if (null != bb) {
			batchDetail = new BatchDetail();
			BeanUtil.copyProperties(bb, batchDetail);
		}
		return batchDetail;
	}

	/**
	 * Every lookup goes through this method, so callers must pass the same four values in this
	 * order to reach the same entry.
	 */
	public String createKey(String reportId, String bankId, String dataDate, String operId) {
		return StringUtil.safeJoin(new String[]{reportId, bankId, dataDate, operId});
	}

	/**
	 * url is a page name that is resolved against the peer node's web application.
	 */
	private abstract class BatchDetailsTaker<V> {
		private String url;

		public BatchDetailsTaker(String url) {
			this.url = url;
		}

		protected abstract V localTake(String batchId);
		protected abstract V remoteTake(String content);

		@SuppressWarnings("unchecked")
		public V get(String batchId, String serverName, String requestScheme) {
			V val = null;
			ClusterNode me = clusterService.whoAmI();
			ClusterNode clusterNode = clusterService.getClusterNode(serverName);
			// The query goes to the peer only when both this node and the named node are known and
			// they differ. An unknown serverName is answered locally.
			if (null != me && null != clusterNode && !clusterService.isMe(me, clusterNode)) {
				String content = null;
				// If the peer has no inner IP or its status is not RUNNING, content stays null.
				// Products then come back null, and details and running lists come back empty.
				if (clusterNode.getInnerIp() != null && "RUNNING".equals(clusterNode.getStatus()))	{
					String path = requestScheme + "://" + clusterNode.getInnerIp() + ":" + clusterNode.getPort() + clusterNode.getWebAppName() + "/" + url;
					if (StringUtil.isNotBlank(batchId)) {
						path += ("?batchId=" + batchId);
					}
					content = UrlHelper.getUrlContent(path);
				}
				val = remoteTake(content);
			} else {
				val = localTake(batchId);
			}
			return val;
		}
	}
}
