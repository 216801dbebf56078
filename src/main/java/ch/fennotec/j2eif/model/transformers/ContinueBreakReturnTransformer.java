package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Removes the jumps Eiffel lacks: break statements, labels and the control flow part of return
 * statements. A return statement with a value stays, as the writer prints it as the assignment of
 * the result; one without goes. Where code would still run after a jump, the jump sets a boolean
 * flag instead: the statements after it, at every block level up to its target, are wrapped in
 * if (!flag) {...}, and every loop up to the target gets !flag &amp;&amp; in front of its
 * condition. A break's target is the loop that its label names, else the nearest enclosing loop;
 * its flag is reset in the target's initializers block, so it holds for one entry of the loop.
 * A return's target is the method; its flag is cleared at the start of the method body.
 * Runs after ForLoopTransformer, so every loop is a for statement with an initializers block
 * first and an updaters block last in its body.
 */
public class ContinueBreakReturnTransformer extends Transformer {

	/** The break and return statements of the current AST, in source order. */
	private final List<Statement> jumps = new ArrayList<Statement>();

	/** The labeled statements of the current AST. */
	private final List<LabeledStatement> labels = new ArrayList<LabeledStatement>();

	/** The declared break flag of each target loop. */
	private final Map<ForStatement, SimpleName> breakFlags = new IdentityHashMap<ForStatement, SimpleName>();

	/** The declared return flag of each method. */
	private final Map<MethodDeclaration, SimpleName> returnFlags = new IdentityHashMap<MethodDeclaration, SimpleName>();

	/** The flags that each loop's condition already tests. */
	private final Map<ForStatement, Set<String>> loopFlags = new IdentityHashMap<ForStatement, Set<String>>();

	/** The if statements created to guard statements, with the flag they test. */
	private final Map<IfStatement, String> guards = new IdentityHashMap<IfStatement, String>();

	/**
	 * Removes all breaks, labels and returns.
	 *
	 * @param eiffelCompiler The Eiffel compiler.
	 * @param compilationSource The compilation source.
	 */
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
			for (final Statement jump : jumps) {
				if (jump instanceof BreakStatement) {
					transformBreak((BreakStatement) jump);
				} else {
					transformReturn((ReturnStatement) jump);
				}
			}
			for (final LabeledStatement label : labels) {
				final Statement body = label.getBody();
				label.setBody(label.getAST().newEmptyStatement());
				ASTUtilities.replaceNode(label, body);
			}
			jumps.clear();
			labels.clear();
			breakFlags.clear();
			returnFlags.clear();
			loopFlags.clear();
			guards.clear();
		}
	}

	/**
	 * Collects a break statement.
	 *
	 * @param node The break statement.
	 * @return Always false.
	 */
	@Override
	public boolean visit(final BreakStatement node) {
		jumps.add(node);
		return false;
	}

	/**
	 * Collects a return statement.
	 *
	 * @param node The return statement.
	 * @return Always false.
	 */
	@Override
	public boolean visit(final ReturnStatement node) {
		jumps.add(node);
		return false;
	}

	/**
	 * Collects a labeled statement.
	 *
	 * @param node The labeled statement.
	 * @return Always true.
	 */
	@Override
	public boolean visit(final LabeledStatement node) {
		labels.add(node);
		return true;
	}

	/**
	 * Replaces a break by the setting of its target's flag.
	 */
	private void transformBreak(final BreakStatement node) {
		ForStatement target;
		if (node.getLabel() == null) {
			target = (ForStatement) ASTUtilities.getAncestor(node, ForStatement.class);
		} else {
			ASTNode cur = node.getParent();
			while (!(cur instanceof LabeledStatement)
					|| !((LabeledStatement) cur).getLabel().getIdentifier().equals(node.getLabel().getIdentifier())) {
				cur = cur.getParent();
			}
			target = (ForStatement) ((LabeledStatement) cur).getBody();
		}
		SimpleName flag = breakFlags.get(target);
		if (flag == null) {
			flag = declareFlag(target, "break_flag", (Block) ((Block) target.getBody()).statements().get(0), -1);
			breakFlags.put(target, flag);
		}
		guardUpTo(node, target, flag);
		replaceStatement(node, createFlagSetter(flag));
	}

	/**
	 * Removes the jump of a return: a return with a value stays for the result, preceded by the
	 * setting of the method's flag where code would still follow.
	 */
	private void transformReturn(final ReturnStatement node) {
		final MethodDeclaration method = (MethodDeclaration) ASTUtilities.getAncestor(node, MethodDeclaration.class);
		if (!isFollowed(node, method)) {
			if (node.getExpression() == null) {
				replaceStatement(node);
			}
			return;
		}
		SimpleName flag = returnFlags.get(method);
		if (flag == null) {
			final List statements = method.getBody().statements();
			final boolean callsConstructor = !statements.isEmpty()
					&& (statements.get(0) instanceof SuperConstructorInvocation
						|| statements.get(0) instanceof ConstructorInvocation);
			flag = declareFlag(method, "return_flag", method.getBody(), callsConstructor ? 1 : 0);
			returnFlags.put(method, flag);
		}
		guardUpTo(node, method, flag);
		if (node.getExpression() == null) {
			replaceStatement(node, createFlagSetter(flag));
		} else {
			replaceStatement(node, createFlagSetter(flag), node);
		}
	}

	/**
	 * Returns whether anything can run after a return before its method ends: a statement after it
	 * in some enclosing block, or another iteration of an enclosing loop.
	 */
	private boolean isFollowed(final Statement node, final MethodDeclaration method) {
		ASTNode child = node;
		for (ASTNode cur = node.getParent(); cur != method; child = cur, cur = cur.getParent()) {
			if (cur instanceof ForStatement) {
				return true;
			}
			if (cur instanceof Block) {
				final List statements = ((Block) cur).statements();
				if (statements.indexOf(child) < statements.size() - 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Walks from a jump up to its target (a loop or a method), guarding the statements after the
	 * jump in every block and adding the flag to the condition of every loop on the way.
	 */
	private void guardUpTo(final Statement node, final ASTNode target, final SimpleName flag) {
		ASTNode child = node;
		for (ASTNode cur = node.getParent(); cur != target; child = cur, cur = cur.getParent()) {
			if (cur instanceof Block) {
				guardFollowing((Block) cur, (Statement) child, flag);
			} else if (cur instanceof ForStatement) {
				guardCondition((ForStatement) cur, flag);
			}
		}
		if (target instanceof ForStatement) {
			guardCondition((ForStatement) target, flag);
		}
	}

	/**
	 * Guards the statements after a child of a block. In a loop body the updaters block stays
	 * last: its statements are guarded inside it.
	 */
	private void guardFollowing(final Block block, final Statement child, final SimpleName flag) {
		final List statements = block.statements();
		int end = statements.size();
		if (block.getParent() instanceof ForStatement && ASTUtilities.hasLoopUpdatersBlock((ForStatement) block.getParent())) {
			end--;
			final Block updaters = (Block) statements.get(end);
			guardStatements(updaters.statements(), 0, updaters.statements().size(), flag);
		}
		guardStatements(statements, statements.indexOf(child) + 1, end, flag);
	}

	/**
	 * Moves the statements from start to end (exclusive) of a list into an if (!flag) {...} put
	 * in their place. The statements of a guard of the same flag among them are moved without it.
	 */
	@SuppressWarnings("unchecked")
	private void guardStatements(final List statements, final int start, final int end, final SimpleName flag) {
		if (start >= end || (end - start == 1 && flag.getIdentifier().equals(guards.get(statements.get(start))))) {
			return;
		}
		final AST ast = flag.getAST();
		final Block block = ast.newBlock();
		for (int i = start; i < end; i++) {
			final Statement statement = (Statement) statements.remove(start);
			if (flag.getIdentifier().equals(guards.get(statement))) {
				final List inner = ((Block) ((IfStatement) statement).getThenStatement()).statements();
				while (!inner.isEmpty()) {
					block.statements().add(inner.remove(0));
				}
			} else {
				block.statements().add(statement);
			}
		}
		final IfStatement guard = ast.newIfStatement();
		guard.setExpression(createNot(flag));
		guard.setThenStatement(block);
		guards.put(guard, flag.getIdentifier());
		statements.add(start, guard);
	}

	/**
	 * Puts !flag &amp;&amp; in front of a loop's condition, once per flag.
	 */
	private void guardCondition(final ForStatement loop, final SimpleName flag) {
		Set<String> flags = loopFlags.get(loop);
		if (flags == null) {
			flags = new HashSet<String>();
			loopFlags.put(loop, flags);
		}
		if (!flags.add(flag.getIdentifier())) {
			return;
		}
		final AST ast = loop.getAST();
		final ITypeBinding booleanType = ast.resolveWellKnownType("boolean");
		final Expression condition = loop.getExpression();
		if (condition instanceof BooleanLiteral && ((BooleanLiteral) condition).booleanValue()) {
			loop.setExpression(createNot(flag));
			return;
		}
		loop.setExpression(null);
		final ParenthesizedExpression parenthesized = ast.newParenthesizedExpression();
		parenthesized.setProperty("j2eif.typeBinding", booleanType);
		parenthesized.setExpression(condition);
		final InfixExpression and = ast.newInfixExpression();
		and.setProperty("j2eif.typeBinding", booleanType);
		and.setOperator(InfixExpression.Operator.CONDITIONAL_AND);
		and.setLeftOperand(createNot(flag));
		and.setRightOperand(parenthesized);
		loop.setExpression(and);
	}

	/**
	 * Declares a new boolean flag, false, in a block (at an index, or last for -1).
	 *
	 * @return The declared name, to be cloned for each use.
	 */
	@SuppressWarnings("unchecked")
	private SimpleName declareFlag(final ASTNode someNode, final String name, final Block block, final int index) {
		final AST ast = block.getAST();
		final SimpleName flag = ast.newSimpleName(ASTUtilities.getFreeTmpName(someNode, name));
		final VariableDeclarationStatement declaration = ASTUtilities.createVariableDeclarationStatement(
				ast, ast.resolveWellKnownType("boolean"), flag, createBoolean(ast, false));
		if (index < 0) {
			block.statements().add(declaration);
		} else {
			block.statements().add(index, declaration);
		}
		return ((VariableDeclarationFragment) declaration.fragments().get(0)).getName();
	}

	/**
	 * Creates flag = true;.
	 */
	private Statement createFlagSetter(final SimpleName flag) {
		final AST ast = flag.getAST();
		final Assignment assignment = ast.newAssignment();
		assignment.setProperty("j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
		assignment.setLeftHandSide((SimpleName) ASTUtilities.cloneNode(flag));
		assignment.setRightHandSide(createBoolean(ast, true));
		return ast.newExpressionStatement(assignment);
	}

	/**
	 * Creates !flag.
	 */
	private Expression createNot(final SimpleName flag) {
		final PrefixExpression not = flag.getAST().newPrefixExpression();
		not.setProperty("j2eif.typeBinding", flag.getAST().resolveWellKnownType("boolean"));
		not.setOperator(PrefixExpression.Operator.NOT);
		not.setOperand((SimpleName) ASTUtilities.cloneNode(flag));
		return not;
	}

	/**
	 * Creates a boolean literal.
	 */
	private BooleanLiteral createBoolean(final AST ast, final boolean value) {
		final BooleanLiteral literal = ast.newBooleanLiteral(value);
		literal.setProperty("j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
		return literal;
	}

	/**
	 * Replaces a statement by statements (the statement itself may be among them). Outside a
	 * block they are put into a new one.
	 */
	@SuppressWarnings("unchecked")
	private void replaceStatement(final Statement node, final Statement... replacements) {
		if (node.getParent() instanceof Block) {
			final List statements = ((Block) node.getParent()).statements();
			int index = statements.indexOf(node);
			statements.remove(index);
			for (final Statement replacement : replacements) {
				statements.add(index++, replacement);
			}
		} else {
			final Block block = node.getAST().newBlock();
			ASTUtilities.replaceNode(node, block);
			for (final Statement replacement : replacements) {
				block.statements().add(replacement);
			}
		}
	}
}
