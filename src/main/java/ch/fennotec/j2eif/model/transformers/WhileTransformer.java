package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * The while statement transformer which removes all while and do while
 * statements.
 */
public class WhileTransformer extends Transformer {

    /**
     * Transforms the AST to an Eiffel compatible AST.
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
     * Called when a while statement leaves.
     *
     * @param node The while statement.
     */
    @Override
    public void endVisit(WhileStatement node) {
        //Create the for statement
        ForStatement forStatement = node.getAST().newForStatement();
        // while (c) body becomes for (; c;) body with no initializers or updaters, which has the
        // same semantics.
        forStatement.setExpression((Expression)ASTUtilities.cloneNode(node.getExpression()));
        // Assumes the body is a Block; a single-statement body makes this cast throw. Nested loops
        // in the body are already converted, since this runs at endVisit.
        forStatement.setBody((Block)ASTUtilities.cloneNode(node.getBody()));
        //Replace the while statement
        ASTUtilities.replaceNode(node, forStatement);
    }

    /**
     * Called when a do while statement leaves.
     *
     * @param node The do while statement.
     */
    @Override
    public void endVisit(DoStatement node) {
        //Create the variable declaration expression which indicates
        //that the loop needs to be executed once
        SimpleName tmpVar = node.getAST().newSimpleName(
                ASTUtilities.getFreeTmpName(node, "dowhile_first"));
        // The result is for (boolean first = true; first || (cond); first = false) body. A free
        // name avoids clashing with existing variables.
        VariableDeclarationExpression variableDeclarationExpression = ASTUtilities.createVariableDeclarationExpression(
                node.getAST(), node.getAST().resolveWellKnownType("boolean"),
                tmpVar, node.getAST().newBooleanLiteral(true));
        //Create the infix expression of the for statement
        InfixExpression infixExpression = node.getAST().newInfixExpression();
        infixExpression.setProperty("j2eif.typeBinding",
                node.getAST().resolveWellKnownType("boolean"));
        // The flag short-circuits the first test, so the body always runs once. Example: do { x++;
        // } while (x < 0) with x = 5 runs once, giving 6, then stops.
        infixExpression.setOperator(InfixExpression.Operator.CONDITIONAL_OR);
        infixExpression.setLeftOperand((SimpleName)ASTUtilities.cloneNode(tmpVar));
        //Add a parenthesized expression
        ParenthesizedExpression parenthesizedExpression = node.getAST().newParenthesizedExpression();
        parenthesizedExpression.setProperty("j2eif.typeBinding",
                node.getAST().resolveWellKnownType("boolean"));
        // The parentheses keep the original condition a single operand whatever operators it
        // contains.
        parenthesizedExpression.setExpression((Expression)ASTUtilities.cloneNode(node.getExpression()));
        infixExpression.setRightOperand(parenthesizedExpression);
        //Create the assignment which is executed after each loop execution to update flags
        Assignment assignment = node.getAST().newAssignment();
        assignment.setProperty("j2eif.typeBinding",
                node.getAST().resolveWellKnownType("boolean"));
        assignment.setLeftHandSide((SimpleName) ASTUtilities.cloneNode(tmpVar));
        assignment.setRightHandSide(node.getAST().newBooleanLiteral(false));
        //Create the for statement
        ForStatement forStatement = node.getAST().newForStatement();
        forStatement.initializers().add(variableDeclarationExpression);
        forStatement.setExpression(infixExpression);
        // A continue in the body reaches the updater and then the condition, as it does in a
        // do-while.
        forStatement.updaters().add(assignment);
        forStatement.setBody((Block) ASTUtilities.cloneNode(node.getBody()));
        //Replace the do statement
        ASTUtilities.replaceNode(node, forStatement);
    }

}
