/*
 * Replaces each qualified name whose "j2eif.binding" property holds a type binding with a copy of
 * its last simple name, visiting every AST once. Names with no binding or a non-type binding are
 * kept unchanged.
 */
package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.QualifiedName;

/**
 * QualifiedClassNameTransformer: Replaces all usages of qualified class names
 * 	with their simple name.
 *
 */
public class QualifiedClassNameTransformer extends Transformer {

	@Override
	public void transform(EiffelCompiler eiffelCompiler, CompilationSource compilationSource) {
		for (ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}
	
	@Override
	public void endVisit(QualifiedName node) {
		IBinding binding = (IBinding) node.getProperty("j2eif.binding");
		
		if (binding == null) {
			return;
		}
		
		// is it a qualified class?
		if (!(binding instanceof ITypeBinding)) {
			return;
		}
		
		// For example, java.util.List becomes List. The name is cloned because the original is
		// still a child of the node being replaced.
		ASTUtilities.replaceNode(node, ASTUtilities.cloneNode(node.getName()));
	}
}
