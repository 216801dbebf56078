package ch.fennotec.j2eif.model.utilities;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Wrapper to refer to a single variable declaration expression fragment
 * through a fake variable declaration.
 * 
 */
public class VariableDeclarationExpressionHolder extends FakeVariableDeclarationParent {

	private VariableDeclarationExpression node;
	private VariableDeclarationFragment fragment;
	
	/**
	 * Create a new variable declaration expression wrapper for the given node.
	 * 
	 * @param node The variable declaration to wrap
	 */
	public VariableDeclarationExpressionHolder(final VariableDeclarationExpression node) {
		this.node = node;
		// Only the first fragment is wrapped. In "int a[], b" the name and dimensions come from a
		// alone. An empty fragment list makes get(0) throw.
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
		// Extra dimensions belong to the fragment, as in "int a[]", so only the wrapped variable
		// changes.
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
		// The type sits on the whole expression, so changing it affects every fragment, not just
		// the wrapped one.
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
		// A declaration expression, such as a for-loop initializer, is a local variable, never a
		// field.
		return false;
	}

	/* (non-Javadoc)
	 * @see ch.fennotec.j2eif.model.utilities.FakeVariableDeclarationParent#isVarargs()
	 */
	@Override
	public boolean isVarargs() {
		// This is not a parameter declaration, so it can never be varargs.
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
		// This is the nearest enclosing TypeDeclaration, as ASTUtilities.getAncestor finds it,
		// cast to that class.
		return (TypeDeclaration) ASTUtilities.getAncestor(node, TypeDeclaration.class);
	}

}
