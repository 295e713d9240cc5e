package jes.pub.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * A tree whose nodes are maps, written as JSON as the array of its root nodes; the children of a
 * node are under its key "children". The node id is the value under idKey. As in
 * {@link TreeModel}, a node may be added before its parent.
 */
public class MapNodeTreeModel {
	private final String idKey;
	private final List<Map<String, Object>> roots = new ArrayList<Map<String, Object>>();
	private final Map<Object, Map<String, Object>> nodes = new HashMap<Object, Map<String, Object>>();
	/** Nodes added before their parent, by parent id. */
	private final Map<String, List<Map<String, Object>>> waiting = new HashMap<String, List<Map<String, Object>>>();

	public MapNodeTreeModel(String idKey) {
		this.idKey = idKey;
	}

	public void addNode(Map<String, Object> node, String parentId) {
		Map<String, Object> parent = parentId == null ? null : nodes.get(parentId);
		if (parent != null) {
			children(parent).add(node);
		} else {
			roots.add(node);
			if (parentId != null) {
				List<Map<String, Object>> list = waiting.get(parentId);
				if (list == null) {
					list = new ArrayList<Map<String, Object>>();
					waiting.put(parentId, list);
				}
				list.add(node);
			}
		}
		Object id = node.get(idKey);
		nodes.put(id, node);
		List<Map<String, Object>> early = waiting.remove(id);
		if (early != null) {
			roots.removeIf(r -> early.stream().anyMatch(e -> e == r));
			children(node).addAll(early);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> children(Map<String, Object> node) {
		List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("children");
		if (children == null) {
			children = new ArrayList<Map<String, Object>>();
			node.put("children", children);
		}
		return children;
	}

	/**
	 * Sets "leaf" and "iconCls" of every node from whether it has children.
	 */
	public void resetLeaf(String leafIconCls, String nonLeafIconCls) {
		resetLeaf(roots, leafIconCls, nonLeafIconCls);
	}

	@SuppressWarnings("unchecked")
	private static void resetLeaf(List<Map<String, Object>> level, String leafIconCls, String nonLeafIconCls) {
		for (Map<String, Object> node : level) {
			List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("children");
			node.put("leaf", children == null);
			node.put("iconCls", children == null ? leafIconCls : nonLeafIconCls);
			if (children != null) {
				resetLeaf(children, leafIconCls, nonLeafIconCls);
			}
		}
	}

	@JsonValue
	public List<Map<String, Object>> getRoots() {
		return roots;
	}
}
