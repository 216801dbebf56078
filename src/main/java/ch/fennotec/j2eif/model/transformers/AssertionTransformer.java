/*
 * Rewrites assert statements. While ASSERTIONS_ENABLED is false, each assert is deleted. Otherwise
 * assert cond : msg becomes if (!(cond)) { throw new AssertionError(msg); }, with j2eif type and
 * method bindings set on the new nodes. transform fills the AssertionError binding cache from the
 * first AST before walking every AST.
 */
package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;

public class AssertionTransformer extends Transformer {
	/**
	 * A public mutable flag read on each assert, so it must be set before transform runs to take
	 * effect.
	 */
	public static boolean ASSERTIONS_ENABLED = false;

	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		// With no ASTs there is nothing to resolve AssertionError from, so the step returns early.
		if (compilationSource.getAstList().isEmpty()) {
			return;
		}
		AssertionErrorBindings.init(compilationSource.getAstList().get(0).getAst().getAST());

		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	@Override
	public void endVisit(final AssertStatement node) {
		if (!ASSERTIONS_ENABLED) {
			node.delete();
			return;
		}

		final ITypeBinding booleanType = node.getAST().resolveWellKnownType("boolean");
		final ITypeBinding exTypeBinding = AssertionErrorBindings.getAssertionErrorTypeBinding();
		// The message's type picks the constructor, and a missing message selects the no-argument
		// one.
		final IMethodBinding exConstructorBinding = AssertionErrorBindings.getAssertionErrorConstructorBinding(node.getMessage() == null ? null : (ITypeBinding) node.getMessage().getProperty("j2eif.typeBinding"));

		// create if statement
		final ParenthesizedExpression parenthesizedExpression = node.getAST().newParenthesizedExpression();
		// The condition is parenthesized so the negation covers the whole expression, giving !(a
		// == b) rather than !a == b.
		parenthesizedExpression.setProperty("j2eif.typeBinding", booleanType);
		parenthesizedExpression.setExpression((Expression) ASTUtilities.cloneNode(node.getExpression()));

		final PrefixExpression prefixExpression = node.getAST().newPrefixExpression();
		prefixExpression.setProperty("j2eif.typeBinding", booleanType);
		prefixExpression.setOperator(PrefixExpression.Operator.NOT);
		prefixExpression.setOperand(parenthesizedExpression);

		final ClassInstanceCreation classInstanceCreation = node.getAST().newClassInstanceCreation();
		classInstanceCreation.setProperty("j2eif.typeBinding", exTypeBinding);
		classInstanceCreation.setProperty("j2eif.methodBinding", exConstructorBinding);
		classInstanceCreation.setType(ASTUtilities.createType(node.getAST(), exTypeBinding));
		// Without a message the argument list stays empty, which matches the no-argument
		// constructor binding chosen above.
		if (node.getMessage() != null) {
			classInstanceCreation.arguments().add(ASTUtilities.cloneNode(node.getMessage()));
		}

		final ThrowStatement throwStatement = node.getAST().newThrowStatement();
		throwStatement.setExpression(classInstanceCreation);

		final Block ifBlock = node.getAST().newBlock();
		ifBlock.statements().add(throwStatement);

		final IfStatement ifStatement = node.getAST().newIfStatement();
		ifStatement.setExpression(prefixExpression);
		ifStatement.setThenStatement(ifBlock);

		// replace assert statement with if statement
		ASTUtilities.replaceNode(node, ifStatement);
	}
}
