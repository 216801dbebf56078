package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * The AST transformer for variable declarations which separates their
 * assignment from their declaration.
 */
public class VariableInitializationSeparator extends Transformer {

    /** The added identifiers of the current method. */
    private List<String> addedIdentifiers = new LinkedList<String>();

    /**
     * Separates all variable declarations from their initialization.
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
     * Called when a method leaves.
     *
     * @param node The method declaration.
     */
    @Override
    public void endVisit(MethodDeclaration node) {
        // Clearing here restarts the insertion index at zero for the next method.
        addedIdentifiers.clear();
    }

    /**
     * Called when a variable declaration leaves.
     *
     * @param node The variable declaration.
     */
    @Override
    public void endVisit(VariableDeclarationStatement node) {
        //Create the unique local variable name
        SimpleName simpleName = ((VariableDeclarationFragment) node.fragments().get(0)).getName();
        ITypeBinding simpleNameType = (ITypeBinding)simpleName.getProperty("j2eif.typeBinding");
        String name = new StringBuilder().append(simpleName.getIdentifier()).append("_").
                append(ASTUtilities.javaToEiffelClassName(simpleNameType)).toString();
        //If the variable is the first one in the method
        if (!addedIdentifiers.contains(name)) {
            //Move the declaration without initializer to the method start
            VariableDeclarationStatement newDeclaration = (VariableDeclarationStatement) ASTUtilities.cloneNode(node);
            ((VariableDeclarationFragment) newDeclaration.fragments().get(0)).setInitializer(null);
            MethodDeclaration parentMethod = (MethodDeclaration) ASTUtilities.getAncestor(node, MethodDeclaration.class);
            // The insertion index equals the number already hoisted, so the declarations stay in
            // first-seen order ahead of the method's own statements. Example: the third distinct
            // name goes to index 2.
            parentMethod.getBody().statements().add(addedIdentifiers.size(), newDeclaration);
            addedIdentifiers.add(name);
        }
        //Replace the declaration by initializer by an assignment
        VariableDeclarationFragment fragment = (VariableDeclarationFragment) node.fragments().get(0);
        if (fragment.getInitializer() == null) {
            // Without an initializer nothing is left to do in place; the hoisted declaration
            // already declares the name.
            node.delete();
        } else {
            Assignment newAssignment = node.getAST().newAssignment();
            newAssignment.setLeftHandSide((SimpleName)ASTUtilities.cloneNode(fragment.getName()));
            newAssignment.setRightHandSide((Expression)ASTUtilities.cloneNode(fragment.getInitializer()));
            // The assignment takes the declaration's place, so the initializer still runs at the
            // same point.
            ASTUtilities.replaceNode(node, node.getAST().newExpressionStatement(newAssignment));
        }
    }

    /**
     * Called when a catch clause leaves.
     *
     * @param node The catch clause.
     */
    @Override
    public void endVisit(CatchClause node) {
        //Create the unique local variable name
        SimpleName simpleName = node.getException().getName();
        ITypeBinding simpleNameType = (ITypeBinding)simpleName.getProperty("j2eif.typeBinding");
        String name = new StringBuilder().append(simpleName.getIdentifier()).append("_").
                append(ASTUtilities.javaToEiffelClassName(simpleNameType)).toString();
        //If the variable is the first one in the method
        if (!addedIdentifiers.contains(name)) {
            //Move the declaration without initializer to the method start
            VariableDeclarationStatement newDeclaration =
                    ASTUtilities.createVariableDeclarationStatement(node.getAST(),
                        (ITypeBinding)simpleName.getProperty("j2eif.typeBinding"),
                        (SimpleName)ASTUtilities.cloneNode(simpleName),
                        null
                    );
            // Catch parameters use the same key, so a local and a catch variable of the same name
            // and type share one declaration. The catch parameter itself is left unchanged.
            MethodDeclaration parentMethod = (MethodDeclaration) ASTUtilities.getAncestor(node, MethodDeclaration.class);
            parentMethod.getBody().statements().add(addedIdentifiers.size(), newDeclaration);
            addedIdentifiers.add(name);
        }
    }

}
