package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * The AST transformer for ternary conditions which converts them to
 * nested if statements.
 */
public class TernaryConditionTransformer extends Transformer {

    /**
     * Releases the AST from all ternary conditions.
     *
     * @param eiffelCompiler The Eiffel compiler.
     * @param compilationSource The compilation source.
     */
    @Override
    public void transform(EiffelCompiler eiffelCompiler, CompilationSource compilationSource) {
        //Visit the asts of the compilation source
        for (ASTSource astSource : compilationSource.getAstList()) {
            astSource.getAst().accept(this);
        }
    }

    /**
     * Called when a conditional expression enters.
     *
     * @param node The conditional expression.
     * @return Always false.
     */
    @Override
    public boolean visit(ConditionalExpression node) {
        //Create the variable to which the condition will be assigned to
        //and add its declaration statement before the expression statement
        String tmpVarName = ASTUtilities.getFreeTmpName(node, "shortif");
        SimpleName tmpVar = node.getAST().newSimpleName(tmpVarName);
        VariableDeclarationStatement declarationStatement = ASTUtilities.createVariableDeclarationStatement(
                node.getAST(), (ITypeBinding)node.getProperty("j2eif.typeBinding"), tmpVar, null);
        // The temporary is declared without a value before the enclosing statement. It is typed
        // from the expression's own type binding.
        ASTUtilities.addStatementBeforeNode(declarationStatement, node);
        //Create the if statement which assigns the chosen value
        IfStatement ifStatement = node.getAST().newIfStatement();
        // Both insertions go before the node, so the declaration comes first and the if follows
        // it. Each branch stays inside its own block, so only the chosen side is evaluated.
        ifStatement.setExpression((Expression)ASTUtilities.cloneNode(node.getExpression()));
        //Set the then expression
        Block thenBlock = node.getAST().newBlock();
        thenBlock.statements().add(createAssignmentExpression(tmpVar, node.getThenExpression()));
        ifStatement.setThenStatement(thenBlock);
        //Set the else expression
        Block elseBlock = node.getAST().newBlock();
        elseBlock.statements().add(createAssignmentExpression(tmpVar, node.getElseExpression()));
        ifStatement.setElseStatement(elseBlock);
        //Add the nested if statement before the expression statement
        ASTUtilities.addStatementBeforeNode(ifStatement, node);
        //Replace the conditional expression by the simple name
        SimpleName replacement = (SimpleName) ASTUtilities.cloneNode(tmpVar);
        ASTUtilities.copyBoxingFlags(node, replacement);
        ASTUtilities.replaceNode(node, replacement);
        //Visit the if statement
        ifStatement.accept(this);
        // False stops descent into the original node, which is no longer in the tree.
        return false;
    }

    /**
     * Creates an assignment statement.
     *
     * @param target The variable to which the source will be assigned.
     * @param source The source.
     * @return The assignment statement.
     */
    private ExpressionStatement createAssignmentExpression(SimpleName target, Expression source) {
        Assignment assignment = target.getAST().newAssignment();
        assignment.setProperty("j2eif.typeBinding", target.getProperty("j2eif.typeBinding"));
        assignment.setLeftHandSide((SimpleName)ASTUtilities.cloneNode(target));
        assignment.setRightHandSide((Expression)ASTUtilities.cloneNode(source));
        return target.getAST().newExpressionStatement(assignment);
    }

}
