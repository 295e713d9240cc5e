package jes.subsystem.s;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jes.pub.runtime.Login;
import jes.subsystem.dao.DictionaryMapper;
import jes.tools.ObjectBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The dictionary (jes_dictionary) by type, cached in Login's application cache (cleared by a cache refresh).
 */
@Service
public class DictionaryService {

	private static DictionaryService instance;

	@Autowired
	private DictionaryMapper dictionaryMapper;

	public DictionaryService() {
		instance = this;
	}

	/** The bean, for static callers. */
	public static DictionaryService getInstance() {
		return instance;
	}

	/**
	 * The entries of the type by DICT_KEY, in key order. Each entry maps "key" (DICT_KEY), "value" (DICT_VALUE),
	 * "keyDesc" (KEY_DESC), "valueEx" (VALUE_EX) and "SS_ID". An unknown type gives an empty map.
	 */
	public Map<String, Map<String, String>> getDictMapFromCache(final String dictType) {
		return Login.getBCacheValue("DICTIONARY\t" + dictType, new ObjectBuilder<Map<String, Map<String, String>>>() {
			@Override
			public Map<String, Map<String, String>> getObject() {
				Map<String, Map<String, String>> dict = new LinkedHashMap<String, Map<String, String>>();
				for (Map<String, Object> row : dictionaryMapper.selectByDictType(dictType)) {
					Map<String, String> entry = new HashMap<String, String>();
					entry.put("key", (String) row.get("DICT_KEY"));
					entry.put("value", (String) row.get("DICT_VALUE"));
					entry.put("keyDesc", (String) row.get("KEY_DESC"));
					entry.put("valueEx", (String) row.get("VALUE_EX"));
					entry.put("SS_ID", (String) row.get("SS_ID"));
					dict.put(entry.get("key"), entry);
				}
				return dict;
			}
		});
	}
}
