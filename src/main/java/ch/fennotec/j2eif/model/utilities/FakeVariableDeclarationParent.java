package ch.fennotec.j2eif.model.utilities;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Defines virtual methods which are used by both, VariableDeclarationFragment and SingleVariableDeclaration,
 * to access their data structures.
 */
public abstract class FakeVariableDeclarationParent {
	/**
	 * Returns the AST the node belongs to.
	 * @return The AST of the node.
	 */
	abstract public AST getAST();
	/**
	 * Extra dimensions are the array brackets after the name, e.g. 2 for int a[][].
	 */
	abstract public int getExtraDimensions();
	abstract public void setExtraDimensions(int dimensions);
	abstract public Type getType();
	abstract public void setType(Type type);
	abstract public SimpleName getName();
	/**
	 * Tells whether the wrapped declaration is a field rather than a local variable or parameter.
	 */
	abstract public boolean isField();
	abstract public boolean isVarargs();
	abstract public int getModifiers();
	abstract public TypeDeclaration getParentType();
}
