package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * LabeledBlockTransformer: a labeled statement whose body is not a loop becomes a labeled loop
 * that runs once, so that a break to its label leaves a loop:
 * <pre>
 * l: { ... }   becomes   l: for (; etmp_label_loop_N; etmp_label_loop_N = false) {
 *                             { boolean etmp_label_loop_N = true; } ... }
 * </pre>
 * (the first block is tagged j2eif.forInitializersBlock, as in SwitchTransformer). An unlabeled
 * break in the block that leaves a loop or switch outside it would leave the new loop instead: its
 * target gets a label (a new one if it has none) and the break gets that label.
 */
public class LabeledBlockTransformer extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * Post-order: labeled blocks nested in this one are loops already, and their breaks to outer
	 * targets are labeled already.
	 */
	@Override
	public void endVisit(final LabeledStatement node) {
		final Statement body = node.getBody();
		if (isLoop(body)) {
			return;
		}
		final AST ast = node.getAST();
		for (final BreakStatement breakStatement : getOuterBreaks(body)) {
			breakStatement.setLabel(ast.newSimpleName(getTargetLabel(node)));
		}

		// for (; flag; flag = false) { { boolean flag = true; } ... }
		final ITypeBinding booleanType = ast.resolveWellKnownType("boolean");
		final SimpleName flag = ast.newSimpleName(ASTUtilities.getFreeTmpName(node, "label_loop"));
		final Block initializersBlock = ast.newBlock();
		initializersBlock.setProperty("j2eif.forInitializersBlock", true);
		initializersBlock.statements().add(
				ASTUtilities.createVariableDeclarationStatement(ast, booleanType, flag, createBooleanLiteral(ast, true)));
		final Assignment updater = ast.newAssignment();
		updater.setProperty("j2eif.typeBinding", booleanType);
		updater.setLeftHandSide((SimpleName) ASTUtilities.cloneNode(flag));
		updater.setRightHandSide(createBooleanLiteral(ast, false));
		final ForStatement forStatement = ast.newForStatement();
		forStatement.setExpression((SimpleName) ASTUtilities.cloneNode(flag));
		forStatement.updaters().add(updater);
		final Block forBody = ast.newBlock();
		forBody.statements().add(initializersBlock);

		// The label stays, on the loop; the statements move into the loop body.
		node.setBody(forStatement);
		if (body instanceof Block) {
			final List statements = ((Block) body).statements();
			while (!statements.isEmpty()) {
				forBody.statements().add(statements.remove(0));
			}
		} else {
			forBody.statements().add(body);
		}
		forStatement.setBody(forBody);
	}

	/**
	 * The unlabeled breaks in a statement that do not lie in a loop or switch inside it.
	 */
	private static List<BreakStatement> getOuterBreaks(final Statement statement) {
		final List<BreakStatement> breaks = new ArrayList<BreakStatement>();
		statement.accept(new ASTVisitor() {
			@Override
			public boolean preVisit2(final ASTNode node) {
				return node == statement || !(isLoop(node) || node instanceof SwitchStatement
						|| node instanceof TypeDeclarationStatement || node instanceof AnonymousClassDeclaration);
			}

			@Override
			public boolean visit(final BreakStatement node) {
				if (node.getLabel() == null) {
					breaks.add(node);
				}
				return false;
			}
		});
		return breaks;
	}

	/**
	 * The label of the loop or switch that an unlabeled break in the labeled statement leaves; one
	 * from UniqueLabelNameCreator is put on it if it has none.
	 */
	private static String getTargetLabel(final LabeledStatement node) {
		ASTNode target = node.getParent();
		while (!(isLoop(target) || target instanceof SwitchStatement)) {
			if (target instanceof BodyDeclaration || target instanceof TypeDeclaration) {
				throw new RuntimeException("No target for a break in " + node.getLabel());
			}
			target = target.getParent();
		}
		if (target.getParent() instanceof LabeledStatement) {
			return ((LabeledStatement) target.getParent()).getLabel().getIdentifier();
		}
		final UniqueLabelNameCreator labelNameCreator = new UniqueLabelNameCreator();
		node.getRoot().accept(labelNameCreator);
		final String label = labelNameCreator.getUniqueLabelName();
		final LabeledStatement labeledStatement = node.getAST().newLabeledStatement();
		labeledStatement.setLabel(node.getAST().newSimpleName(label));
		ASTUtilities.replaceNode(target, labeledStatement);
		labeledStatement.setBody((Statement) target);
		return label;
	}

	private static boolean isLoop(final ASTNode node) {
		return node instanceof ForStatement || node instanceof WhileStatement || node instanceof DoStatement
				|| node instanceof EnhancedForStatement;
	}

	private static BooleanLiteral createBooleanLiteral(final AST ast, final boolean value) {
		final BooleanLiteral literal = ast.newBooleanLiteral(value);
		literal.setProperty("j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
		return literal;
	}
}
