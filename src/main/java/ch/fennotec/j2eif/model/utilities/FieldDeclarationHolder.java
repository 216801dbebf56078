package ch.fennotec.j2eif.model.utilities;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Wrapper for a single field declaration node.
 * 
 */
public class FieldDeclarationHolder extends FakeVariableDeclarationParent {

	private FieldDeclaration node;
	private VariableDeclarationFragment fragment;
	
	/**
	 * Create a new field declaration wrapper for the given node.
	 * 
	 * @param node The field declaration to wrap
	 */
	public FieldDeclarationHolder(final FieldDeclaration node) {
		this.node = node;
		// Only the first fragment is used; DeclarationSeparator has left one fragment per field.
		this.fragment = (VariableDeclarationFragment) node.fragments().get(0);
	}
	
	@Override
	public AST getAST() {
		return node.getAST();
	}

	@Override
	public int getExtraDimensions() {
		return fragment.getExtraDimensions();
	}
	
	@Override
	public void setExtraDimensions(final int dimensions) {
		fragment.setExtraDimensions(dimensions);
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
		return fragment.getName();
	}

	@Override
	public boolean isField() {
		return true;
	}

	@Override
	public boolean isVarargs() {
		// Only parameters can be varargs.
		return false;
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
