package ch.fennotec.j2eif.model.utilities;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Wrapper for a single variable declaration node (a parameter or a catch variable).
 * 
 */
public class SingleVariableDeclarationHolder extends FakeVariableDeclarationParent {

	private SingleVariableDeclaration node;
	
	/**
	 * Create a new single variable declaration wrapper for the given node.
	 * 
	 * @param node The variable declaration to wrap
	 */
	public SingleVariableDeclarationHolder(final SingleVariableDeclaration node) {
		this.node = node;
	}
	
	@Override
	public AST getAST() {
		return node.getAST();
	}

	@Override
	public int getExtraDimensions() {
		return node.getExtraDimensions();
	}
	
	@Override
	public void setExtraDimensions(final int dimensions) {
		node.setExtraDimensions(dimensions);
	}

	@Override
	public Type getType() {
		return node.getType();
	}

	@Override
	public void setType(final Type type) {
		node.setType(type);
	}

	@Override
	public SimpleName getName() {
		return node.getName();
	}

	@Override
	public boolean isField() {
		// A single variable declaration is a parameter or a catch variable, never a field.
		return false;
	}

	@Override
	public boolean isVarargs() {
		return node.isVarargs();
	}

	@Override
	public int getModifiers() {
		return node.getModifiers();
	}

	@Override
	public TypeDeclaration getParentType() {
		return (TypeDeclaration) ASTUtilities.getAncestor(node, TypeDeclaration.class);
	}

}
