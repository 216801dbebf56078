/*
 * Moves C-style brackets written after a variable name into the declared type, so int a[] becomes
 * int[] a. Fields, local variable statements and single variable declarations such as parameters
 * are each wrapped in a holder with a shared interface and handed to one routine. Each visit
 * returns false, so the walk does not descend into the declaration's children.
 */
package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;
import ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent;
import ch.fennotec.j2eif.model.utilities.FieldDeclarationHolder;
import ch.fennotec.j2eif.model.utilities.SingleVariableDeclarationHolder;
import ch.fennotec.j2eif.model.utilities.VariableDeclarationStatementHolder;

import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Replaces variable declarations and method parameters which have sub- or superfluous [] behind them.
 * 
 */
public class ArrayDeclarationTransformer extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	@Override
	public boolean visit(final FieldDeclaration node) {
		adjustArrayDeclarations(new FieldDeclarationHolder(node));
		return false;
	}

	@Override
	public boolean visit(final VariableDeclarationStatement node) {
		adjustArrayDeclarations(new VariableDeclarationStatementHolder(node));
		return false;
	}

	@Override
	public boolean visit(final SingleVariableDeclaration node) {
		adjustArrayDeclarations(new SingleVariableDeclarationHolder(node));
		return false;
	}

	private void adjustArrayDeclarations(final FakeVariableDeclarationParent node) {
		// Each extra dimension wraps the current type once more. For example, int[] a[][] has type
		// int[] and two extra dimensions, giving int[][][]. Resetting the count to zero afterwards
		// keeps those brackets from being counted twice.
		for (int i = 0; i < node.getExtraDimensions(); i++) {
			node.setType(node.getAST().newArrayType((Type) ASTUtilities.cloneNode(node.getType())));
		}
		node.setExtraDimensions(0);
	}
}
