package jes.pub.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jes.utils.StringUtil;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * A tree of {@link TreeNodeModel}s, written as JSON as the array of its root nodes. Nodes may be
 * added before their parent: they hang under it as soon as it is added. A node whose parent is
 * null, or never added, is a root.
 */
public class TreeModel implements Iterable<TreeNodeModel> {
	private final List<TreeNodeModel> roots = new ArrayList<TreeNodeModel>();
	private final Map<String, TreeNodeModel> nodes = new HashMap<String, TreeNodeModel>();
	/** Nodes added before their parent, by parent id. */
	private final Map<String, List<TreeNodeModel>> waiting = new HashMap<String, List<TreeNodeModel>>();

	public void addNode(TreeNodeModel node, String parentId) {
		TreeNodeModel parent = parentId == null ? null : nodes.get(parentId);
		if (parent != null) {
			parent.addChild(node);
		} else {
			roots.add(node);
			if (parentId != null) {
				List<TreeNodeModel> list = waiting.get(parentId);
				if (list == null) {
					list = new ArrayList<TreeNodeModel>();
					waiting.put(parentId, list);
				}
				list.add(node);
			}
		}
		nodes.put(node.getId(), node);
		List<TreeNodeModel> children = waiting.remove(node.getId());
		if (children != null) {
			roots.removeIf(r -> children.stream().anyMatch(c -> c == r));
			for (TreeNodeModel child : children) {
				node.addChild(child);
			}
		}
	}

	@JsonValue
	public List<TreeNodeModel> getRoots() {
		return roots;
	}

	/** Every node, depth first, each before its children. */
	@Override
	public Iterator<TreeNodeModel> iterator() {
		List<TreeNodeModel> all = new ArrayList<TreeNodeModel>();
		collect(roots, all);
		return all.iterator();
	}

	private static void collect(List<TreeNodeModel> level, List<TreeNodeModel> all) {
		for (TreeNodeModel node : level) {
			all.add(node);
			if (node.getChildren() != null) {
				collect(node.getChildren(), all);
			}
		}
	}

	/** The number of levels: 0 for an empty tree, 1 for roots only. */
	public int maxLevel() {
		return depth(roots);
	}

	private static int depth(List<TreeNodeModel> level) {
		int max = 0;
		for (TreeNodeModel node : level) {
			max = Math.max(max, node.getChildren() == null ? 1 : 1 + depth(node.getChildren()));
		}
		return max;
	}

	/** The JSON text, e.g. for a page template. */
	@Override
	public String toString() {
		return StringUtil.jsonFromObject(this);
	}
}
