package jes.subsystem.s;

import java.util.List;
import java.util.Set;

import jes.pub.entity.Inst;
import jes.pub.model.CheckedTreeNodeModel;
import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Trees of the institutions the current user has authority for. An institution hangs under its parent when the
 * user has the parent too, otherwise it is a root.
 */
@Service
public class InstTreeService {

	@Autowired
	private InstMapper instMapper;
	@Autowired
	private AuthorityService authorityService;

	public TreeModel makeAuthorityTree(String ssId) {
		return makeTree(ssId, false, null);
	}

	/** The tree with the institutions of checkedBanks (may be null) checked. */
	public TreeModel makeAuthorityCheckedTree(String ssId, List<String> checkedBanks) {
		return makeTree(ssId, true, checkedBanks);
	}

	/** The legal-person institutions of the legal persons the current user has institution authority in. */
	public List<Inst> getAuthorityLpInstByUserId() {
		return instMapper.selectLpInstByUserId(LoginManager.getUserId());
	}

	private TreeModel makeTree(String ssId, boolean checkable, List<String> checkedBanks) {
		TreeModel tree = new TreeModel();
		Set<String> authority = LoginManager.getLogin().getInstAuthority(authorityService, ssId);
		for (Inst inst : Login.getCachedBank(instMapper).values()) {
			if (!authority.contains(inst.getInstId())) {
				continue;
			}
			TreeNodeModel node;
			if (!checkable) {
				node = new TreeNodeModel();
			} else {
				CheckedTreeNodeModel checkedNode = new CheckedTreeNodeModel();
				checkedNode.setChecked(checkedBanks != null && checkedBanks.contains(inst.getInstId()));
				node = checkedNode;
			}
			node.setId(inst.getInstId());
			node.setText("[" + inst.getInstId() + "]" + inst.getInstName());
			node.setIconCls("star-full-icon");
			tree.addNode(node, authority.contains(inst.getParentInstId()) ? inst.getParentInstId() : null);
		}
		return tree;
	}
}
