package ch.fennotec.j2eif.model.utilities;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;

/**
 * Visitor that copies the client properties of one tree onto a structurally identical copy of it.
 * In collect mode it records the properties of every node in visiting order; afterwards, with
 * collect mode off, it sets the n-th recorded properties on the n-th node visited.
 */
class PropertyVisitor extends ASTVisitor {

	private boolean collectMode = true;
	private List<Map<String, Object>> properties = new LinkedList<Map<String, Object>>();

	/**
	 * Create a new property visitor in collect mode.
	 */
	PropertyVisitor() {
		// Javadoc nodes are visited too, so both trees are walked node by node alike.
		super(true);
	}

	/**
	 * Switch between collecting (true) and applying (false) the properties.
	 * 
	 * @param collectMode Whether the properties are collected
	 */
	void setCollectMode(final boolean collectMode) {
		this.collectMode = collectMode;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#preVisit(org.eclipse.jdt.core.dom.ASTNode)
	 */
	@Override
	public void preVisit(final ASTNode node) {
		if (collectMode) {
			properties.add(new HashMap<String, Object>(node.properties()));
		} else {
			for (Map.Entry<String, Object> property : properties.remove(0).entrySet()) {
				node.setProperty(property.getKey(), property.getValue());
			}
		}
	}

}
