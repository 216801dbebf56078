/*
 * Implements JDT's variable binding interface for four kinds of declaration node (local statement,
 * declaration expression, field and single variable), keeping the node as a plain ASTNode and
 * checking its runtime class in each query. Name and type are read from the declared name, the
 * first fragment where the node has fragments; the type comes from that name's "j2eif.typeBinding"
 * property. Only a field looks up its declaring class, through "j2eif.binding" on the enclosing
 * type declaration's name. The remaining queries return fixed values, and equality is identity.
 */
package ch.fennotec.j2eif.model.utilities;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * The binding of a variable that a transformer created. JDT has no binding for such a variable, so
 * this one answers from its declaration node. The answers are read when asked, because the
 * creating code sets the name's type and the modifiers after the binding.
 */
public class OwnVariableBinding implements IVariableBinding {

	/**
	 * Only the four constructors set this, so it is always one of those four node types; the final
	 * else branches rely on that to cast to FieldDeclaration.
	 */
	private ASTNode declaration;

	public OwnVariableBinding(final VariableDeclarationStatement declaration) {
		this.declaration = declaration;
	}

	public OwnVariableBinding(final VariableDeclarationExpression declaration) {
		this.declaration = declaration;
	}

	public OwnVariableBinding(final FieldDeclaration declaration) {
		this.declaration = declaration;
	}

	public OwnVariableBinding(final SingleVariableDeclaration declaration) {
		this.declaration = declaration;
	}

	/**
	 * The declared name: the first fragment's, or the single variable's.
	 */
	private SimpleName getDeclaredName() {
		if (declaration instanceof SingleVariableDeclaration) {
			return ((SingleVariableDeclaration) declaration).getName();
		} else if (declaration instanceof VariableDeclarationStatement) {
			// For int a, b; this is a, so the binding stands for the first variable only. A
			// declaration with no fragments makes get(0) throw.
			return ((VariableDeclarationFragment) ((VariableDeclarationStatement) declaration).fragments().get(0)).getName();
		} else if (declaration instanceof VariableDeclarationExpression) {
			return ((VariableDeclarationFragment) ((VariableDeclarationExpression) declaration).fragments().get(0)).getName();
		} else {
			return ((VariableDeclarationFragment) ((FieldDeclaration) declaration).fragments().get(0)).getName();
		}
	}

	public boolean isField() {
		// True only for a binding built with the FieldDeclaration constructor.
		return declaration instanceof FieldDeclaration;
	}

	public boolean isEnumConstant() {
		return false;
	}

	public boolean isParameter() {
		// True for every SingleVariableDeclaration the binding was built with.
		return declaration instanceof SingleVariableDeclaration;
	}

	public String getName() {
		return getDeclaredName().getIdentifier();
	}

	public ITypeBinding getDeclaringClass() {
		// Locals and parameters get null, even inside a class.
		if (!isField()) {
			return null;
		}
		for (ASTNode cur = declaration.getParent(); cur != null; cur = cur.getParent()) {
			if (cur instanceof AbstractTypeDeclaration) {
				return (ITypeBinding) ((AbstractTypeDeclaration) cur).getName().getProperty("j2eif.binding");
			}
		}
		return null;
	}

	public ITypeBinding getType() {
		// Null until the creating code sets the property on the declared name.
		return (ITypeBinding) getDeclaredName().getProperty("j2eif.typeBinding");
	}

	public int getVariableId() {
		// Every such binding reports 0, so the id cannot tell two of them apart.
		return 0;
	}

	public Object getConstantValue() {
		return null;
	}

	public IMethodBinding getDeclaringMethod() {
		return null;
	}

	public IVariableBinding getVariableDeclaration() {
		return this;
	}

	public boolean isEffectivelyFinal() {
		return false;
	}

	public IAnnotationBinding[] getAnnotations() {
		return new IAnnotationBinding[0];
	}

	public int getKind() {
		return IBinding.VARIABLE;
	}

	public int getModifiers() {
		// Same dispatch as getDeclaredName; the flags are read anew on each call, so modifiers set
		// after construction are seen.
		if (declaration instanceof SingleVariableDeclaration) {
			return ((SingleVariableDeclaration) declaration).getModifiers();
		} else if (declaration instanceof VariableDeclarationStatement) {
			return ((VariableDeclarationStatement) declaration).getModifiers();
		} else if (declaration instanceof VariableDeclarationExpression) {
			return ((VariableDeclarationExpression) declaration).getModifiers();
		} else {
			return ((FieldDeclaration) declaration).getModifiers();
		}
	}

	public boolean isDeprecated() {
		return false;
	}

	public boolean isRecovered() {
		return false;
	}

	public boolean isSynthetic() {
		return false;
	}

	public IJavaElement getJavaElement() {
		return null;
	}

	public String getKey() {
		return null;
	}

	public boolean isEqualTo(final IBinding binding) {
		// Identity only: another binding over the same declaration is not equal to this one.
		return binding == this;
	}

	@Override
	public String toString() {
		return "OwnVariableBinding: " + getName();
	}

}
