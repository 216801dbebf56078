package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * NoBlockTransformer: Puts every body of an if, else, loop and labeled statement that is not a
 * block into a block of its own, and moves all statements of a switch, its case labels included,
 * into one block that becomes the switch's only statement.
 * 
 * 	Example:
 * 		if (a) b(); else if (c) d();
 * 
 * 		to
 * 
 * 		if (a) { b(); } else { if (c) { d(); } }
 */
public class NoBlockTransformer extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * Puts the then and else statements into blocks.
	 */
	@Override
	public void endVisit(final IfStatement node) {
		if (!(node.getThenStatement() instanceof Block)) {
			wrapInBlock(node.getThenStatement());
		}
		if (node.getElseStatement() != null && !(node.getElseStatement() instanceof Block)) {
			wrapInBlock(node.getElseStatement());
		}
	}

	/**
	 * Puts the loop body into a block.
	 */
	@Override
	public void endVisit(final ForStatement node) {
		if (!(node.getBody() instanceof Block)) {
			wrapInBlock(node.getBody());
		}
	}

	/**
	 * Puts the loop body into a block.
	 */
	@Override
	public void endVisit(final EnhancedForStatement node) {
		if (!(node.getBody() instanceof Block)) {
			wrapInBlock(node.getBody());
		}
	}

	/**
	 * Puts the loop body into a block.
	 */
	@Override
	public void endVisit(final WhileStatement node) {
		if (!(node.getBody() instanceof Block)) {
			wrapInBlock(node.getBody());
		}
	}

	/**
	 * Puts the loop body into a block.
	 */
	@Override
	public void endVisit(final DoStatement node) {
		if (!(node.getBody() instanceof Block)) {
			wrapInBlock(node.getBody());
		}
	}

	/**
	 * Puts the body into a block unless it is a loop, which keeps its label, or another labeled
	 * statement, whose body has been handled already.
	 */
	@Override
	public void endVisit(final LabeledStatement node) {
		final Statement body = node.getBody();
		if (body instanceof Block || body instanceof ForStatement || body instanceof EnhancedForStatement
				|| body instanceof WhileStatement || body instanceof DoStatement
				|| body instanceof LabeledStatement) {
			return;
		}
		wrapInBlock(body);
	}

	/**
	 * Moves all statements of the switch, case labels included, into one block.
	 */
	@Override
	public void endVisit(final SwitchStatement node) {
		final List statements = node.statements();
		final Block block = node.getAST().newBlock();
		// The statements are moved, not copied, so they keep their properties.
		while (!statements.isEmpty()) {
			block.statements().add(statements.remove(0));
		}
		statements.add(block);
	}

	/**
	 * Replaces a statement by a new block holding it.
	 * 
	 * @param statement The statement to wrap
	 */
	private void wrapInBlock(final Statement statement) {
		final Block block = statement.getAST().newBlock();
		// Replacing detaches the statement, which can then be moved into the block.
		ASTUtilities.replaceNode(statement, block);
		block.statements().add(statement);
	}
}
