package jes.pub.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TreeModelTest {

	private static TreeNodeModel node(String id) {
		TreeNodeModel node = new TreeNodeModel();
		node.setId(id);
		return node;
	}

	@Test
	public void childAddedBeforeItsParentHangsUnderIt() {
		TreeModel tree = new TreeModel();
		tree.addNode(node("c"), "b");
		tree.addNode(node("b"), "a");
		tree.addNode(node("a"), null);
		tree.addNode(node("x"), "missing");

		assertEquals("[{\"id\":\"a\",\"leaf\":false,\"children\":[{\"id\":\"b\",\"leaf\":false,\"children\":"
				+ "[{\"id\":\"c\",\"leaf\":false}]}]},{\"id\":\"x\",\"leaf\":false}]", tree.toString());
		assertEquals(3, tree.maxLevel());
		List<String> order = new ArrayList<String>();
		for (TreeNodeModel n : tree) {
			order.add(n.getId());
		}
		assertEquals("[a, b, c, x]", order.toString());
	}

	@Test
	public void resetLeafMarksNodesWithoutChildren() {
		MapNodeTreeModel tree = new MapNodeTreeModel("id");
		Map<String, Object> child = new HashMap<String, Object>();
		child.put("id", "r_1");
		Map<String, Object> root = new HashMap<String, Object>();
		root.put("id", "r");
		tree.addNode(child, "r");
		tree.addNode(root, null);
		tree.resetLeaf("leaf-icon", "folder-icon");

		assertEquals(1, tree.getRoots().size());
		assertEquals(false, root.get("leaf"));
		assertEquals("folder-icon", root.get("iconCls"));
		assertEquals(true, child.get("leaf"));
		assertEquals("leaf-icon", child.get("iconCls"));
	}
}
