package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;

import org.eclipse.jdt.core.dom.ASTVisitor;

/**
 * The base AST transformer used to transform AST's to Eiffel compatible AST's.
 */
public abstract class Transformer extends ASTVisitor {

    /**
     * Transforms the AST to an Eiffel compatible AST.
     *
     * @param eiffelCompiler The Eiffel compiler.
     * @param compilationSource The compilation source.
     */
    public abstract void transform(EiffelCompiler eiffelCompiler, CompilationSource compilationSource);

}
