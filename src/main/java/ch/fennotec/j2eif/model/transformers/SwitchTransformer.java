package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * The AST transformer for switch statements which converts the statements to
 * a loop executed once that holds one if statement per case.
 */
public class SwitchTransformer extends Transformer {

    /**
     * Releases the AST from all switch statements.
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
     * Called when a switch statement leaves.
     *
     * @param node The switch statement.
     */
    @Override
    public void endVisit(SwitchStatement node) {
        //Create the content of the loop
        Object[] parts = createSwitchOnceLoop(node);
        // The array positions are fixed by createSwitchOnceLoop: loop, loop body, match flag.
        ForStatement forStatement = (ForStatement) parts[0];
        Block forBody = (Block) parts[1];
        SimpleName matchVar = (SimpleName) parts[2];
        //Visit all statements of the switch statement
        Block currentIfBlock = null;
        // Assumes the switch's first statement is a Block holding every case label and statement,
        // so only that block's children are walked. Any other first statement makes this cast
        // throw.
        for (Object child : ((Block) node.statements().get(0)).statements()) {
            //If it is a switch case label
            if (child instanceof SwitchCase) {
                SwitchCase switchCase = (SwitchCase) child;
                //If it is a default case
                if (switchCase.isDefault()) {
                    // The default becomes "if (matched || no label equals the expression)", so it
                    // runs when an earlier case falls through into it or when no case of the whole
                    // switch matches, and later cases fall through from it by the flag.
                    IfStatement ifStatement = node.getAST().newIfStatement();
                    ifStatement.setExpression(createDefaultExpression(
                            matchVar, node.getExpression(), ((Block) node.statements().get(0)).statements()));
                    currentIfBlock = node.getAST().newBlock();
                    currentIfBlock.statements().add(createMatchSetter(matchVar));
                    ifStatement.setThenStatement(currentIfBlock);
                    forBody.statements().add(ifStatement);
                //If it is a normal case
                } else {
                    //Create an if block
                    IfStatement ifStatement = node.getAST().newIfStatement();
                    // Each case becomes "if (matched || expression == label)". Once one case has
                    // matched, every later case block also runs, which gives Java fall-through. A
                    // break leaves the one-pass loop. Example: "case 1: a(); case 2: b(); break;"
                    // with the value 1 runs a(), then b() through the flag, then leaves.
                    ifStatement.setExpression(createCaseExpression(
                            matchVar, node.getExpression(), switchCase.getExpression()));
                    currentIfBlock = node.getAST().newBlock();
                    // The flag is set first in the block, so it is set before any statement of the
                    // case runs, including a break or return.
                    currentIfBlock.statements().add(createMatchSetter(matchVar));
                    ifStatement.setThenStatement(currentIfBlock);
                    forBody.statements().add(ifStatement);
                }
            //If it is another statement
            } else {
                List statementList = currentIfBlock != null ? currentIfBlock.statements() : forBody.statements();
                // Statements are cloned because the originals stay attached to the switch node
                // until it is replaced.
                statementList.add(ASTUtilities.cloneNode((ASTNode) child));
            }
        }
        //Replace the switch statement with the for statement
        ASTUtilities.replaceNode(node, forStatement);
    }

    /**
     * Called when a simple name leaves.
     *
     * @param node The simple name.
     */
    @Override
    public void endVisit(SimpleName node) {
        //Only consider simple names that are children of switch cases
        if (!(node.getParent() instanceof SwitchCase)) {
            // Only case labels are handled. Because children leave before their parent, labels are
            // qualified before endVisit(SwitchStatement) clones them into the comparisons.
            return;
        }
        //Only consider simple names which have variable bindings
        final IBinding binding = (IBinding)node.getProperty("j2eif.binding");
        if (!(binding instanceof IVariableBinding)) {
            return;
        }
        IVariableBinding variableBinding = (IVariableBinding)binding;
        //Only consider enum constants
        if (!variableBinding.isEnumConstant()) {
            return;
        }
        ITypeBinding declaringClass = variableBinding.getDeclaringClass();
        //Only add the type name to the constant if the constant is defined
        //in another class than the switch statement
        TypeDeclaration parentType = (TypeDeclaration)ASTUtilities.getAncestor(node, TypeDeclaration.class);
        // The constant stays unqualified when the switch is in the class whose name carries the
        // same binding as the constant's declaring class. The check is by reference identity.
        if (declaringClass == parentType.getName().getProperty("j2eif.binding")) {
            return;
        }
        //Replace the simple name by a qualified name
        QualifiedName qn = node.getAST().newQualifiedName(
                node.getAST().newSimpleName(ASTUtilities.javaToEiffelClassName(declaringClass)),
                (SimpleName)ASTUtilities.cloneNode(node));
        // The new nodes get the bindings later stages read. The qualifier is the type itself, and
        // the whole name is the constant with the enum as its type.
        qn.getQualifier().setProperty("j2eif.binding", declaringClass);
        qn.getQualifier().setProperty("j2eif.typeBinding", declaringClass);
        qn.setProperty("j2eif.binding", variableBinding);
        qn.setProperty("j2eif.typeBinding", declaringClass);
        ASTUtilities.replaceNode(node, qn);
    }

    /**
     * Creates the do once for loop of a switch statement. A switch expression
     * that is not a name is replaced by a variable set in the loop's initializers.
     *
     * @param node The switch statement.
     * @return The for statement, its body block and the match variable.
     */
    private Object[] createSwitchOnceLoop(SwitchStatement node) {
        //Create a local boolean variable
        //which tells the loop to stop
        ITypeBinding booleanTypeBinding = node.getAST().resolveWellKnownType("boolean");
        // A free temporary name keeps the flag from clashing with names already in scope.
        SimpleName tmpVar = node.getAST().newSimpleName(
                ASTUtilities.getFreeTmpName(node, "switch_loop"));
        VariableDeclarationStatement tmpStatement = ASTUtilities.createVariableDeclarationStatement(node.getAST(), booleanTypeBinding,
                tmpVar, node.getAST().newBooleanLiteral(true));
        //Create a local boolean variable
        //That tells if a case has been executed
        SimpleName matchVar = node.getAST().newSimpleName(
                ASTUtilities.getFreeTmpName(node, "switch_matched"));
        VariableDeclarationStatement matchStatement = ASTUtilities.createVariableDeclarationStatement(node.getAST(), booleanTypeBinding,
                matchVar, node.getAST().newBooleanLiteral(false));
        //Create a local variable that holds the value of the switch expression,
        //so that the cases compare one value and its side effects happen once
        Expression selector = node.getExpression();
        VariableDeclarationStatement valueStatement = null;
        // A name stays: it has no side effects, and once a case runs the flag skips every later
        // comparison, so all comparisons read the same value.
        if (!(selector instanceof Name)) {
            Expression value = (Expression) ASTUtilities.cloneNode(selector);
            // The variable holds the value as it is; the comparisons read the variable with the
            // expression's unboxing flag.
            value.setProperty("j2eif.boxing", null);
            value.setProperty("j2eif.unboxing", null);
            SimpleName valueVar = node.getAST().newSimpleName(
                    ASTUtilities.getFreeTmpName(node, "switch_value"));
            valueStatement = ASTUtilities.createVariableDeclarationStatement(node.getAST(),
                    (ITypeBinding) selector.getProperty("j2eif.typeBinding"), valueVar, value);
            SimpleName valueName = (SimpleName) ASTUtilities.cloneNode(valueVar);
            ASTUtilities.copyBoxingFlags(selector, valueName);
            node.setExpression(valueName);
        }
        //Create the for statement initializers
        Block initializersBlock = node.getAST().newBlock();
        // The declarations go into a marked Block that is the body's first statement, not into the
        // for's initializers. The case ifs are appended after it.
        initializersBlock.setProperty("j2eif.forInitializersBlock", true);
        initializersBlock.statements().add(tmpStatement);
        initializersBlock.statements().add(matchStatement);
        if (valueStatement != null) {
            initializersBlock.statements().add(valueStatement);
        }
        //Create the for statement updater
        Assignment assignment = node.getAST().newAssignment();
        assignment.setProperty("j2eif.typeBinding", booleanTypeBinding);
        assignment.setLeftHandSide((SimpleName)ASTUtilities.cloneNode(tmpVar));
        assignment.setRightHandSide(node.getAST().newBooleanLiteral(false));
        //Create the for statement
        ForStatement forStatement = node.getAST().newForStatement();
        // The loop condition is the flag, which starts true. The updater sets it to false, so the
        // body runs at most once.
        forStatement.setExpression((SimpleName)ASTUtilities.cloneNode(tmpVar));
        forStatement.updaters().add(assignment);
        //Create the for statement block
        Block forBlock = node.getAST().newBlock();
        //Add the elements to the for statement
        forBlock.statements().add(initializersBlock);
        forStatement.setBody(forBlock);
        //Return the for statement, the block and the match variable
        return new Object[] {forStatement, forBlock, matchVar};
    }

    /**
     * Creates the expression used in the if statements which represent
     * the cases of the switch statement.
     * (matched or compLeft = compRight)
     *
     * @param matchSimpleName The simple name which tells if a case has been
     * executed.
     * @param compLeft The first compare expression.
     * @param compRight The second compare expression.
     * @return The expression used in the if statements which represent the
     * cases of the switch statement.
     */
    private Expression createCaseExpression(SimpleName matchSimpleName, Expression compLeft, Expression compRight) {
        //Create the comparison if expression
        AST ast = matchSimpleName.getAST();
        InfixExpression comparison = ast.newInfixExpression();
        comparison.setProperty(
                "j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
        // Operands are cloned because the originals are still owned by the switch and its labels,
        // and a node can have only one parent.
        comparison.setLeftOperand((Expression)ASTUtilities.cloneNode(compLeft));
        comparison.setOperator(InfixExpression.Operator.EQUALS);
        comparison.setRightOperand((Expression)ASTUtilities.cloneNode(compRight));
        //Create the or expression and add the match boolean and the
        //comparison if expression to it
        InfixExpression matchedOrEqual = ast.newInfixExpression();
        matchedOrEqual.setProperty(
                "j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
        // The flag is the left operand so that, once set, the comparison is skipped.
        matchedOrEqual.setLeftOperand((SimpleName) ASTUtilities.cloneNode(matchSimpleName));
        matchedOrEqual.setOperator(InfixExpression.Operator.CONDITIONAL_OR);
        matchedOrEqual.setRightOperand(comparison);
        return matchedOrEqual;
    }

    /**
     * Creates the expression used in the if statement which represents
     * the default case of the switch statement.
     * (matched or (compLeft /= label1 and compLeft /= label2 ...))
     *
     * @param matchSimpleName The simple name which tells if a case has been
     * executed.
     * @param compLeft The switch expression.
     * @param statements The statements of the switch, case labels included.
     * @return The expression used in the if statement which represents the
     * default case of the switch statement.
     */
    private Expression createDefaultExpression(SimpleName matchSimpleName, Expression compLeft, List statements) {
        AST ast = matchSimpleName.getAST();
        Expression noCaseMatches = null;
        for (Object statement : statements) {
            if (statement instanceof SwitchCase && !((SwitchCase) statement).isDefault()) {
                InfixExpression differs = ast.newInfixExpression();
                differs.setProperty("j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
                differs.setLeftOperand((Expression) ASTUtilities.cloneNode(compLeft));
                differs.setOperator(InfixExpression.Operator.NOT_EQUALS);
                differs.setRightOperand((Expression) ASTUtilities.cloneNode(((SwitchCase) statement).getExpression()));
                if (noCaseMatches == null) {
                    noCaseMatches = differs;
                } else {
                    InfixExpression both = ast.newInfixExpression();
                    both.setProperty("j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
                    both.setLeftOperand(noCaseMatches);
                    both.setOperator(InfixExpression.Operator.CONDITIONAL_AND);
                    both.setRightOperand(differs);
                    noCaseMatches = both;
                }
            }
        }
        // The flag is the left operand, as in the case expressions.
        InfixExpression expression = ast.newInfixExpression();
        expression.setProperty("j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
        expression.setLeftOperand((SimpleName) ASTUtilities.cloneNode(matchSimpleName));
        expression.setOperator(InfixExpression.Operator.CONDITIONAL_OR);
        // Without any case label the default always runs.
        expression.setRightOperand(noCaseMatches == null ? ast.newBooleanLiteral(true) : noCaseMatches);
        return expression;
    }

    /**
     * Creates the statement which marks that a case has been executed.
     *
     * @param matchSimpleName The simple name which tells if a case has been
     * executed.
     * @return The statement which marks that a case has been executed.
     */
    private Statement createMatchSetter(SimpleName matchSimpleName) {
        //Create the setter assignment
        AST ast = matchSimpleName.getAST();
        Assignment assignment = ast.newAssignment();
        assignment.setProperty(
                "j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
        assignment.setLeftHandSide((SimpleName)ASTUtilities.cloneNode(matchSimpleName));
        assignment.setRightHandSide(ast.newBooleanLiteral(true));
        return ast.newExpressionStatement(assignment);
    }

}
