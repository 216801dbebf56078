package ch.fennotec.j2eif.model.utilities;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Wrapper for a single variable declaration statement node.
 * 
 */
public class VariableDeclarationStatementHolder extends FakeVariableDeclarationParent {

	private VariableDeclarationStatement node;
	private VariableDeclarationFragment fragment;
	
	/**
	 * Create a new variable declaration statement wrapper for the given node.
	 * 
	 * @param node The variable declaration to wrap
	 */
	public VariableDeclarationStatementHolder(final VariableDeclarationStatement node) {
		this.node = node;
		// Only the first fragment is used. Other variables declared in the same statement are not
		// reached through this holder.
		this.fragment = (VariableDeclarationFragment) node.fragments().get(0);
	}
	
	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#getAST()
	 */
	@Override
	public AST getAST() {
		return node.getAST();
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#getExtraDimensions()
	 */
	@Override
	public int getExtraDimensions() {
		return fragment.getExtraDimensions();
	}
	
	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#setExtraDimensions(int)
	 */
	@Override
	public void setExtraDimensions(final int dimensions) {
		// Array brackets after the name live on the fragment, so this leaves the shared statement
		// type alone.
		fragment.setExtraDimensions(dimensions);
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#getType()
	 */
	@Override
	public Type getType() {
		return node.getType();
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#setType(org.eclipse.jdt.core.dom.Type)
	 */
	@Override
	public void setType(final Type type) {
		// The type belongs to the statement, so every variable it declares takes the new type.
		node.setType(type);
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#getName()
	 */
	@Override
	public SimpleName getName() {
		return fragment.getName();
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#isField()
	 */
	@Override
	public boolean isField() {
		// A declaration statement is always local to a block, so it is never a field.
		return false;
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#isVarargs()
	 */
	@Override
	public boolean isVarargs() {
		// Only parameters can be varargs, so this is always false.
		return false;
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#getModifiers()
	 */
	@Override
	public int getModifiers() {
		return node.getModifiers();
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#getParentType()
	 */
	@Override
	public TypeDeclaration getParentType() {
		// This searches upward from the statement for the closest TypeDeclaration.
		return (TypeDeclaration) ASTUtilities.getAncestor(node, TypeDeclaration.class);
	}

}
