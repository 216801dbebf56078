package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * The AST transformer for ternary conditions which converts them to
 * nested if statements. A loop condition holding one is computed where the
 * loop tests it, and a {@code &&} or {@code ||} with one after its first operand becomes a
 * ternary condition itself, so that nothing runs that Java would not run.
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
     * Called when a for statement enters. Every loop is a for statement with an initializers block
     * first and an updaters block last in its body by now. A condition holding a ternary condition
     * becomes a temporary, set at the end of both blocks, where the loop tests its condition.
     *
     * @param node The for statement.
     * @return Always true.
     */
    @Override
    public boolean visit(ForStatement node) {
        if (hasConditional(node.getExpression())) {
            List statements = ((Block) node.getBody()).statements();
            SimpleName tmpVar = node.getAST().newSimpleName(ASTUtilities.getFreeTmpName(node, "condition"));
            ((Block) statements.get(0)).statements().add(ASTUtilities.createVariableDeclarationStatement(node.getAST(),
                    node.getAST().resolveWellKnownType("boolean"), tmpVar, (Expression) ASTUtilities.cloneNode(node.getExpression())));
            ((Block) statements.get(statements.size() - 1)).statements().add(createAssignmentExpression(tmpVar, node.getExpression()));
            node.setExpression((Expression) ASTUtilities.cloneNode(tmpVar));
        }
        return true;
    }

    /**
     * Called when an infix expression enters. The operands of a {@code &&} or {@code ||} after the
     * first one run only when needed: when they hold a ternary condition, {@code a && b} becomes
     * {@code a ? b : false} and {@code a || b} becomes {@code a ? true : b}, whose if statement
     * keeps them conditional.
     *
     * @param node The infix expression.
     * @return Whether the operands are still to be visited.
     */
    @Override
    public boolean visit(InfixExpression node) {
        InfixExpression.Operator operator = node.getOperator();
        if (operator != InfixExpression.Operator.CONDITIONAL_AND && operator != InfixExpression.Operator.CONDITIONAL_OR) {
            return true;
        }
        //Join the operands after the first one
        Expression rest = (Expression) ASTUtilities.cloneNode(node.getRightOperand());
        for (Object operand : node.extendedOperands()) {
            InfixExpression infix = node.getAST().newInfixExpression();
            infix.setProperty("j2eif.typeBinding", node.getProperty("j2eif.typeBinding"));
            infix.setOperator(operator);
            infix.setLeftOperand(rest);
            infix.setRightOperand((Expression) ASTUtilities.cloneNode((ASTNode) operand));
            rest = infix;
        }
        if (!hasConditional(rest)) {
            return true;
        }
        BooleanLiteral literal = node.getAST().newBooleanLiteral(operator == InfixExpression.Operator.CONDITIONAL_OR);
        literal.setProperty("j2eif.typeBinding", node.getProperty("j2eif.typeBinding"));
        ConditionalExpression conditional = node.getAST().newConditionalExpression();
        conditional.setProperty("j2eif.typeBinding", node.getProperty("j2eif.typeBinding"));
        conditional.setExpression((Expression) ASTUtilities.cloneNode(node.getLeftOperand()));
        conditional.setThenExpression(operator == InfixExpression.Operator.CONDITIONAL_OR ? literal : rest);
        conditional.setElseExpression(operator == InfixExpression.Operator.CONDITIONAL_OR ? rest : literal);
        ASTUtilities.copyBoxingFlags(node, conditional);
        ASTUtilities.replaceNode(node, conditional);
        return visit(conditional);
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

    /**
     * Returns whether an expression holds a ternary condition.
     *
     * @param expression The expression.
     * @return Whether a conditional expression was found.
     */
    private boolean hasConditional(Expression expression) {
        final boolean[] found = {false};
        expression.accept(new ASTVisitor() {
            @Override
            public boolean visit(ConditionalExpression node) {
                found[0] = true;
                return false;
            }
        });
        return found[0];
    }

}
