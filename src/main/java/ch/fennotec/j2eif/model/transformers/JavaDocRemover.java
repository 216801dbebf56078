package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;

import org.eclipse.jdt.core.dom.Javadoc;

/**
 * JavaDocRemover: Deletes every Javadoc node, as the Eiffel output carries no documentation.
 */
public class JavaDocRemover extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * Removes the Javadoc from its declaration; its tags are not visited.
	 * 
	 * @param node The Javadoc node
	 * @return Always false
	 */
	@Override
	public boolean visit(final Javadoc node) {
		node.delete();
		return false;
	}
}
