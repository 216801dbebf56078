package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;

/**
 * The varargs transformer which modifies all varargs methods.
 */
public class VarargsTransformer extends Transformer {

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
     * Called when a single variable declaration leaves.
     *
     * @param node The single variable declaration.
     */
    @Override
    public void endVisit(SingleVariableDeclaration node) {
        if (!node.isVarargs()) {
            return;
        }
        node.setVarargs(false);
        // "String... args" becomes "String[] args". The element type is cloned because it is still
        // owned by the declaration.
        node.setType(node.getAST().newArrayType(
                (Type)ASTUtilities.cloneNode(node.getType())));
    }

    /**
     * Called when a method invocation leaves.
     *
     * @param node The method invocation.
     */
    @Override
    public void endVisit(MethodInvocation node) {
        // Every invocation must carry this property. The parameter types come from the binding,
        // not from the rewritten declaration.
        IMethodBinding methodBinding = (IMethodBinding)node.getProperty("j2eif.methodBinding");
        if (!methodBinding.isVarargs()) {
            return;
        }
        List<Expression> args = node.arguments();
        ITypeBinding[] argBindings = methodBinding.getParameterTypes();
        //If the last array argument is given
        int varargIndex = argBindings.length - 1;
        // A call that already passes an array in the last position, such as f(1, arr) for f(int,
        // String...), is left as is.
        if (args.size() == argBindings.length) {
            ITypeBinding argType = (ITypeBinding)args.get(varargIndex).getProperty("j2eif.typeBinding");
            if (argType.isAssignmentCompatible(argBindings[varargIndex])) {
                return;
            }
        }
        //Create the array creation
        ITypeBinding arrayType = argBindings[varargIndex];
        ArrayCreation arrayCreation = node.getAST().newArrayCreation();
        arrayCreation.setProperty("j2eif.typeBinding", arrayType);
        arrayCreation.setType((ArrayType)ASTUtilities.createType(node.getAST(), arrayType));
        arrayCreation.setInitializer(node.getAST().newArrayInitializer());
        arrayCreation.getInitializer().setProperty("j2eif.typeBinding", arrayType);
        //Move the trailing arguments into the array initializer
        int i = varargIndex;
        // i never advances; remove(i) shifts the rest left until the list is back to varargIndex
        // entries. Example: f(1, "a", "b") becomes f(1, new String[]{"a", "b"}). With no trailing
        // arguments, an empty array is appended.
        while (i < args.size()) {
            arrayCreation.getInitializer().expressions().add(ASTUtilities.cloneNode(args.remove(i)));
        }
        args.add(arrayCreation);
    }

}
