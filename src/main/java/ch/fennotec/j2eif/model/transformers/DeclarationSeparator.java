package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Splits every field or variable declaration with several fragments into one declaration per
 * fragment, in order: int a = 1, b[]; becomes int a = 1; int b[];. Each fragment is moved, not
 * copied, so its name, initializer and extra dimensions stay as they were.
 */
public class DeclarationSeparator extends Transformer {

	/**
	 * Separates all declarations of several variables.
	 *
	 * @param eiffelCompiler The Eiffel compiler.
	 * @param compilationSource The compilation source.
	 */
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * Called when a field declaration leaves.
	 *
	 * @param node The field declaration.
	 */
	@Override
	public void endVisit(final FieldDeclaration node) {
		separate(node);
	}

	/**
	 * Called when a variable declaration statement leaves.
	 *
	 * @param node The variable declaration statement.
	 */
	@Override
	public void endVisit(final VariableDeclarationStatement node) {
		separate(node);
	}

	/**
	 * Called when a variable declaration expression leaves.
	 *
	 * @param node The variable declaration expression.
	 */
	@Override
	public void endVisit(final VariableDeclarationExpression node) {
		separate(node);
	}

	/**
	 * Moves every fragment but the first into a declaration of its own, a copy of the original
	 * one (type, modifiers, properties), inserted after it in the list that holds it.
	 *
	 * @param node The declaration.
	 */
	@SuppressWarnings("unchecked")
	private void separate(final ASTNode node) {
		final List fragments = (List) node.getStructuralProperty(fragmentsProperty(node));
		if (fragments.size() < 2) {
			return;
		}
		final List<ASTNode> moved = new ArrayList<ASTNode>();
		while (fragments.size() > 1) {
			moved.add((ASTNode) fragments.remove(1));
		}
		final List<ASTNode> siblings = (List<ASTNode>) node.getParent().getStructuralProperty(node.getLocationInParent());
		int index = siblings.indexOf(node);
		for (final ASTNode fragment : moved) {
			final ASTNode declaration = ASTUtilities.cloneNode(node);
			final List declarationFragments = (List) declaration.getStructuralProperty(fragmentsProperty(declaration));
			declarationFragments.clear();
			declarationFragments.add(fragment);
			siblings.add(++index, declaration);
		}
	}

	/**
	 * Returns the fragments property of a declaration.
	 */
	private ChildListPropertyDescriptor fragmentsProperty(final ASTNode declaration) {
		if (declaration instanceof FieldDeclaration) {
			return FieldDeclaration.FRAGMENTS_PROPERTY;
		} else if (declaration instanceof VariableDeclarationStatement) {
			return VariableDeclarationStatement.FRAGMENTS_PROPERTY;
		} else {
			return VariableDeclarationExpression.FRAGMENTS_PROPERTY;
		}
	}
}
