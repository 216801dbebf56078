package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Empties the initializers and updaters of every for statement. The initializers become the
 * statements of a block tagged "j2eif.forInitializersBlock" that is the body's first statement,
 * the updaters the statements of a block tagged "j2eif.forUpdatersBlock" that is the body's last
 * statement. Every loop gets both blocks, empty ones included, and a missing condition becomes
 * true.
 */
public class ForLoopTransformer extends Transformer {

	/**
	 * Moves the initializers and updaters of all for statements into their bodies.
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
	 * Called when a for statement leaves; nested loops are done first.
	 *
	 * @param node The for statement.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void endVisit(final ForStatement node) {
		final AST ast = node.getAST();

		// The loop's own initializers go first, before those another pass put in the block.
		final Block initializersBlock = getInitializersBlock(node);
		int index = 0;
		while (!node.initializers().isEmpty()) {
			final Expression initializer = (Expression) node.initializers().remove(0);
			initializersBlock.statements().add(index++, toStatement(initializer));
		}

		final Block updatersBlock = getUpdatersBlock(node);
		while (!node.updaters().isEmpty()) {
			final Expression updater = (Expression) node.updaters().remove(0);
			updatersBlock.statements().add(ast.newExpressionStatement(updater));
		}

		if (node.getExpression() == null) {
			final BooleanLiteral literal = ast.newBooleanLiteral(true);
			literal.setProperty("j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
			node.setExpression(literal);
		}
	}

	/**
	 * Returns the loop's initializers block, adding an empty one first in the body if it has none.
	 */
	@SuppressWarnings("unchecked")
	private Block getInitializersBlock(final ForStatement node) {
		final Block body = (Block) node.getBody();
		if (ASTUtilities.hasLoopInitializersBlock(node)) {
			return (Block) body.statements().get(0);
		}
		final Block block = node.getAST().newBlock();
		block.setProperty("j2eif.forInitializersBlock", true);
		body.statements().add(0, block);
		return block;
	}

	/**
	 * Returns the loop's updaters block, adding an empty one last in the body if it has none.
	 */
	@SuppressWarnings("unchecked")
	private Block getUpdatersBlock(final ForStatement node) {
		final List<Statement> statements = ((Block) node.getBody()).statements();
		if (ASTUtilities.hasLoopUpdatersBlock(node)) {
			return (Block) statements.get(statements.size() - 1);
		}
		final Block block = node.getAST().newBlock();
		block.setProperty("j2eif.forUpdatersBlock", true);
		statements.add(block);
		return block;
	}

	/**
	 * Turns a detached initializer into a statement. A declaration becomes a declaration statement
	 * with clones of its type, modifiers and fragments; the detached expression is kept intact, as
	 * the bindings of created variables answer from it.
	 */
	@SuppressWarnings("unchecked")
	private Statement toStatement(final Expression initializer) {
		final AST ast = initializer.getAST();
		if (!(initializer instanceof VariableDeclarationExpression)) {
			return ast.newExpressionStatement(initializer);
		}
		final VariableDeclarationExpression declaration = (VariableDeclarationExpression) initializer;
		final VariableDeclarationStatement statement = ast.newVariableDeclarationStatement(
				(VariableDeclarationFragment) ASTUtilities.cloneNode(
						(ASTNode) declaration.fragments().get(0)));
		for (int i = 1; i < declaration.fragments().size(); i++) {
			statement.fragments().add(ASTUtilities.cloneNode((ASTNode) declaration.fragments().get(i)));
		}
		for (final Object modifier : declaration.modifiers()) {
			statement.modifiers().add(ASTUtilities.cloneNode((ASTNode) modifier));
		}
		statement.setType((Type) ASTUtilities.cloneNode(declaration.getType()));
		return statement;
	}
}
