/*
 * Strips every marker, normal and single-member annotation from each AST in the compilation
 * source. transform walks each tree with this visitor, and the endVisit hooks delete each
 * annotation node.
 */
package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;

import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;

/**
 * Removes all annotations.
 *
 */
public class AnnotationRemover extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	@Override
	public void endVisit(final MarkerAnnotation node) {
		// Deleting in endVisit happens after the annotation's children have been visited, so the
		// walk never enters a node that is already detached.
		node.delete();
	}

	@Override
	public void endVisit(final NormalAnnotation node) {
		node.delete();
	}

	@Override
	public void endVisit(final SingleMemberAnnotation node) {
		node.delete();
	}
}
