package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.ChildPropertyDescriptor;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * ContinueTransformer: Replaces every continue by a break out of a labeled block that holds the
 * whole body of the loop the continue targets. The break is labeled, so a continue inside a switch
 * still leaves to the end of the loop body.
 * 
 * 	Example:
 * 		while (a) { if (b) continue; c(); }
 * 
 * 		to
 * 
 * 		while (a) { etmp_label_1: { if (b) { break etmp_label_1; } c(); } }
 */
public class ContinueTransformer extends Transformer {
	/** The continue statements of the visited AST, by the loop they target. */
	private final Map<Statement, List<ContinueStatement>> continuesByLoop = new LinkedHashMap<Statement, List<ContinueStatement>>();

	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			continuesByLoop.clear();
			astSource.getAst().accept(this);

			final UniqueLabelNameCreator labelNameCreator = new UniqueLabelNameCreator();
			astSource.getAst().accept(labelNameCreator);
			for (final Map.Entry<Statement, List<ContinueStatement>> entry : continuesByLoop.entrySet()) {
				final LabeledStatement labeledStatement = labelLoopBody(entry.getKey(), labelNameCreator.getUniqueLabelName());
				// The creator sees the new label, so the next loop gets another name.
				labeledStatement.accept(labelNameCreator);
				for (final ContinueStatement continueStatement : entry.getValue()) {
					final BreakStatement breakStatement = continueStatement.getAST().newBreakStatement();
					breakStatement.setLabel(continueStatement.getAST().newSimpleName(labeledStatement.getLabel().getIdentifier()));
					ASTUtilities.replaceNode(continueStatement, breakStatement);
				}
			}
			continuesByLoop.clear();
		}
	}

	/**
	 * Records the continue under the loop it targets.
	 */
	@Override
	public void endVisit(final ContinueStatement node) {
		final Statement loop = getTargetLoop(node);
		List<ContinueStatement> continues = continuesByLoop.get(loop);
		if (continues == null) {
			continues = new ArrayList<ContinueStatement>();
			continuesByLoop.put(loop, continues);
		}
		continues.add(node);
	}

	/**
	 * Returns the loop a continue targets: the body of its label's statement, else the nearest
	 * enclosing loop.
	 * 
	 * @param node The continue statement
	 * @return The loop statement
	 */
	private Statement getTargetLoop(final ContinueStatement node) {
		for (ASTNode cur = node.getParent(); cur != null; cur = cur.getParent()) {
			if (node.getLabel() != null) {
				if (cur instanceof LabeledStatement
						&& ((LabeledStatement) cur).getLabel().getIdentifier().equals(node.getLabel().getIdentifier())) {
					Statement body = ((LabeledStatement) cur).getBody();
					// A loop may carry several labels.
					while (body instanceof LabeledStatement) {
						body = ((LabeledStatement) body).getBody();
					}
					return body;
				}
			} else if (cur instanceof ForStatement || cur instanceof EnhancedForStatement
					|| cur instanceof WhileStatement || cur instanceof DoStatement) {
				return (Statement) cur;
			}
		}
		throw new RuntimeException("No target loop found for: " + node);
	}

	/**
	 * Moves the statements of a loop body (a block, as NoBlockTransformer leaves it) into a new
	 * labeled block that becomes the body's only statement.
	 * 
	 * @param loop The loop
	 * @param label The label name
	 * @return The labeled statement
	 */
	private LabeledStatement labelLoopBody(final Statement loop, final String label) {
		final AST ast = loop.getAST();
		final Block body = (Block) loop.getStructuralProperty(getBodyProperty(loop));
		final Block labeledBlock = ast.newBlock();
		// The statements are moved, not copied, so the recorded continue statements stay in the tree.
		while (!body.statements().isEmpty()) {
			labeledBlock.statements().add(body.statements().remove(0));
		}
		final LabeledStatement labeledStatement = ast.newLabeledStatement();
		labeledStatement.setLabel(ast.newSimpleName(label));
		labeledStatement.setBody(labeledBlock);
		body.statements().add(labeledStatement);
		return labeledStatement;
	}

	/**
	 * Returns the body property of a loop statement.
	 * 
	 * @param loop The loop
	 * @return The descriptor of its body
	 */
	private ChildPropertyDescriptor getBodyProperty(final Statement loop) {
		if (loop instanceof ForStatement) {
			return ForStatement.BODY_PROPERTY;
		} else if (loop instanceof EnhancedForStatement) {
			return EnhancedForStatement.BODY_PROPERTY;
		} else if (loop instanceof WhileStatement) {
			return WhileStatement.BODY_PROPERTY;
		} else {
			return DoStatement.BODY_PROPERTY;
		}
	}
}
