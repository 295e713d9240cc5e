package jes.pub.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jes.pub.entity.Inst;
import jes.pub.entity.User;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.AuthorityService;
import jes.tools.ObjectBuilder;
import jes.tools.ParentChildSummary;

/**
 * A signed-in user with the attributes kept for it (per session), and the application-wide caches
 * (institutions, summary relations and other values built once) in static members.
 */
public class Login {
	/** Prefix of the attributes holding the user's institution authority per subsystem. */
	public static final String INST_AUTHORITY = "INST_AUTHORITY\t";
	/** Prefix of the attributes set by setUserContext. */
	public static final String USER_CONTEXT = "USER_CONTEXT\t";

	private static final Map<String, Object> B_CACHE = new ConcurrentHashMap<String, Object>();

	private final String threadId;
	private User user;
	private final String localeLanguage = "zh_CN";
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * @param threadId the id under which this login's work writes the online log
	 */
	public Login(String threadId) {
		this.threadId = threadId;
	}

	public String getThreadId() {
		return threadId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/** The user's id. */
	public String getUserId() {
		return user.getUserId();
	}

	/** The user's institution. */
	public String getInstId() {
		return user.getInstId();
	}

	/** E.g. "zh_CN" or "en_US". */
	public String getLocaleLanguage() {
		return localeLanguage;
	}

	public synchronized Object getAttribute(String key) {
		return attributes.get(key);
	}

	/** The attribute, built with builder and kept when there is none yet. */
	public synchronized Object getAttribute(String key, ObjectBuilder<?> builder) {
		if (!attributes.containsKey(key)) {
			attributes.put(key, builder.getObject());
		}
		return attributes.get(key);
	}

	public synchronized void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	/** Removes every attribute whose key starts with prefix. */
	public synchronized void clearAttributes(String prefix) {
		attributes.keySet().removeIf(key -> key.startsWith(prefix));
	}

	/**
	 * Keeps a value of the user's work in subsystem ssId, e.g. the detail SQL behind a traced
	 * value (kind "bv" or "sqlId"), as attribute USER_CONTEXT + ssId \t kind \t key.
	 */
	public void setUserContext(String ssId, String kind, String key, String value) {
		setAttribute(USER_CONTEXT + ssId + "\t" + kind + "\t" + key, value);
	}

	/** The institutions the user may access in subsystem ssId. */
	@SuppressWarnings("unchecked")
	public Set<String> getInstAuthority(final AuthorityService authorityService, final String ssId) {
		return (Set<String>) getAttribute(INST_AUTHORITY + ssId, new ObjectBuilder<Set<String>>() {
			@Override
			public Set<String> getObject() {
				return authorityService.getInstAuthority(ssId, getUserId());
			}
		});
	}

	/** A copy of this login (user and attributes) for another thread. */
	public Login getNewInstanceBeforeNewThread() {
		return getNewInstanceBeforeNewThread(threadId);
	}

	/** A copy of this login for another thread that writes the online log under threadId. */
	public synchronized Login getNewInstanceBeforeNewThread(String threadId) {
		Login copy = new Login(threadId);
		copy.user = user;
		copy.attributes.putAll(attributes);
		return copy;
	}

	/** An application-wide value, built with builder and kept (unless null) when there is none yet. */
	@SuppressWarnings("unchecked")
	public static <T> T getBCacheValue(String key, ObjectBuilder<T> builder) {
		Object value = B_CACHE.get(key);
		if (value == null) {
			value = builder.getObject();
			Object kept = value == null ? null : B_CACHE.putIfAbsent(key, value);
			if (kept != null) {
				value = kept;
			}
		}
		return (T) value;
	}

	/** Clears every application-wide value, the institution and summary caches included. */
	public static void clearBCache() {
		B_CACHE.clear();
	}

	/** All institutions by INST_ID, in the mapper's order. */
	public static Map<String, Inst> getCachedBank(final InstMapper instMapper) {
		return getBCacheValue("JES_CACHED_BANK", new ObjectBuilder<Map<String, Inst>>() {
			@Override
			public Map<String, Inst> getObject() {
				Map<String, Inst> banks = new LinkedHashMap<String, Inst>();
				for (Inst inst : instMapper.selectAll()) {
					banks.put(inst.getInstId(), inst);
				}
				return Collections.unmodifiableMap(banks);
			}
		});
	}

	/** Every relation of a summary type, the pseudo-institution "ROOT" included. */
	public static List<ParentChildSummary<String, String>> getCachedSummaryList(final SummaryRelaMapper summaryRelaMapper,
			final String summaryTypeId) {
		return getBCacheValue("JES_CACHED_SUMMARY\t" + summaryTypeId,
				new ObjectBuilder<List<ParentChildSummary<String, String>>>() {
					@Override
					public List<ParentChildSummary<String, String>> getObject() {
						return Collections.unmodifiableList(summaryRelaMapper.getSummaryList(summaryTypeId));
					}
				});
	}

	/**
	 * The direct children of bankId in the administrative tree (PARENT_INST_ID), each summed into it
	 * (calcFlag "Y", operatorFlag "+").
	 */
	public static List<ParentChildSummary<String, String>> getCachedChildSummaryList(final InstMapper instMapper,
			String bankId) {
		Map<String, List<ParentChildSummary<String, String>>> children = getBCacheValue("JES_CACHED_CHILDREN",
				new ObjectBuilder<Map<String, List<ParentChildSummary<String, String>>>>() {
					@Override
					public Map<String, List<ParentChildSummary<String, String>>> getObject() {
						List<ParentChildSummary<String, String>> relations = new ArrayList<ParentChildSummary<String, String>>();
						for (Inst inst : getCachedBank(instMapper).values()) {
							ParentChildSummary<String, String> relation = new ParentChildSummary<String, String>();
							relation.setChild(inst.getInstId());
							relation.setParent(inst.getParentInstId());
							relation.setCalcFlag("Y");
							relation.setOperatorFlag("+");
							relations.add(relation);
						}
						return byParent(relations);
					}
				});
		return childrenOf(children, bankId);
	}

	/** The direct children of bankId in a summary type. */
	public static List<ParentChildSummary<String, String>> getCachedChildSummaryList(
			final SummaryRelaMapper summaryRelaMapper, final String summaryTypeId, String bankId) {
		Map<String, List<ParentChildSummary<String, String>>> children = getBCacheValue(
				"JES_CACHED_SUMMARY_CHILDREN\t" + summaryTypeId,
				new ObjectBuilder<Map<String, List<ParentChildSummary<String, String>>>>() {
					@Override
					public Map<String, List<ParentChildSummary<String, String>>> getObject() {
						return byParent(getCachedSummaryList(summaryRelaMapper, summaryTypeId));
					}
				});
		return childrenOf(children, bankId);
	}

	private static Map<String, List<ParentChildSummary<String, String>>> byParent(
			List<ParentChildSummary<String, String>> relations) {
		Map<String, List<ParentChildSummary<String, String>>> children = new HashMap<String, List<ParentChildSummary<String, String>>>();
		for (ParentChildSummary<String, String> relation : relations) {
			List<ParentChildSummary<String, String>> list = children.get(relation.getParent());
			if (list == null) {
				list = new ArrayList<ParentChildSummary<String, String>>();
				children.put(relation.getParent(), list);
			}
			list.add(relation);
		}
		return children;
	}

	private static List<ParentChildSummary<String, String>> childrenOf(
			Map<String, List<ParentChildSummary<String, String>>> children, String bankId) {
		List<ParentChildSummary<String, String>> list = children.get(bankId);
		return list == null ? Collections.<ParentChildSummary<String, String>>emptyList()
				: Collections.unmodifiableList(list);
	}
}
