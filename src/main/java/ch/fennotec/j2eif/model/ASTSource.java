/*
 * Pairs an AST node with the compilation source it came from, and with optional replacement text.
 * getName gives a whole compilation unit its parent's path, and a type declaration a lowercase
 * Eiffel file name ending in .e.
 */
package ch.fennotec.j2eif.model;

import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;

public class ASTSource {
	private CompilationSource parent;
	private ASTNode ast;
	private String source;

	public ASTSource(CompilationSource parent, ASTNode ast) {
		this.parent = parent;
		this.ast = ast;
	}

	public ASTNode getAst() {
		return ast;
	}

	public String getName() {
		if (ast instanceof CompilationUnit) {
			return parent.getName();
		}
		else if (ast instanceof AbstractTypeDeclaration) {
			// Reads the binding stored on the name node under the property "j2eif.typeBinding"; if
			// it was never set, null is passed on.
			ITypeBinding binding = (ITypeBinding) ((AbstractTypeDeclaration) ast).getName().getProperty("j2eif.typeBinding");
			String fileName = ASTUtilities.javaToEiffelClassName(binding).toLowerCase();
			return fileName + ".e";
		}
		else {
			throw new RuntimeException("Unsupported parent type?!");
		}
	}

	public String getSource() {
		// Falls back to the node's own printed form until setSource supplies text.
		return source == null ? ast.toString() : source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
