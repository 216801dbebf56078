package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;

/**
 * StandaloneBlockRemover: Removes standalone blocks by moving their statements
 * into the enclosing block.
 *
 */
public class StandaloneBlockRemover extends Transformer {
	@Override
	public void transform(EiffelCompiler eiffelCompiler, CompilationSource compilationSource) {
		for (ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}
	
	/**
	 * Post-order, so inner blocks are flattened before their parent. Bodies of if, loops or
	 * methods have a non-Block parent and stay.
	 */
	@Override
	public void endVisit(Block node) {
		// only blocks directly nested in another block are standalone
		if (!(node.getParent() instanceof Block)) {
			return;
		}
		
		// redirect this blocks statements to the parent block
		List statements = node.statements();
		List parentStatements = ((Block) node.getParent()).statements();
		
		// Statements are spliced in at the block's position, e.g. [s1, {x; y}, s2] becomes [s1, x,
		// y, s2]. An empty block simply disappears.
		int parentIndex = parentStatements.indexOf(node);
		parentStatements.remove(parentIndex);
		
		for (int i = 0; i < statements.size(); i++) {
			// clone the node so it is valid
			ASTNode cur = ASTUtilities.cloneNode((ASTNode) statements.get(i));
			
			// add the node to the parent at the specified position
			parentStatements.add(parentIndex++, cur);
		}
	}
}
