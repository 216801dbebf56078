/*
 * Implements JDT's method binding interface on top of a MethodDeclaration node, so code that
 * expects an IMethodBinding can handle a generated method like a resolved one. Name, parameter
 * names, modifiers and the constructor flag come straight from the node. Types come from client
 * properties: the declaring class from "j2eif.binding" on the name of the nearest enclosing type
 * declaration, and parameter and return types from "j2eif.typeBinding" on each name. Most other
 * queries give fixed answers (empty arrays, false or null), and equality is identity.
 */
package ch.fennotec.j2eif.model.utilities;

import java.util.List;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * The binding of a method that a transformer created, answered from its declaration node when
 * asked (parameters, modifiers and the name's type are added after the binding).
 */
public class OwnMethodBinding implements IMethodBinding {

	/**
	 * The node every query reads; the constructor stores the reference, so later edits to the node
	 * show up in the answers.
	 */
	private MethodDeclaration declaration;
	/**
	 * Set once at construction and only reported by isOverloaded; isSubsignature and isEqualTo
	 * ignore it.
	 */
	private boolean overloaded;

	public OwnMethodBinding(final MethodDeclaration declaration) {
		// A method built this way counts as not overloaded.
		this(declaration, false);
	}

	/**
	 * @param declaration The method declaration
	 * @param overloaded Whether the method overloads another one of its name, such as
	 *        valueOf(String) beside Enum.valueOf(Class, String)
	 */
	public OwnMethodBinding(final MethodDeclaration declaration, final boolean overloaded) {
		this.declaration = declaration;
		this.overloaded = overloaded;
	}

	/**
	 * Whether the method overloads another one of its name, so that its Eiffel name needs its
	 * parameter types.
	 */
	public boolean isOverloaded() {
		return overloaded;
	}

	public boolean isConstructor() {
		return declaration.isConstructor();
	}

	public boolean isCompactConstructor() {
		return false;
	}

	public boolean isCanonicalConstructor() {
		return false;
	}

	public boolean isDefaultConstructor() {
		return false;
	}

	public String getName() {
		return declaration.getName().getIdentifier();
	}

	public ITypeBinding getDeclaringClass() {
		// Walks up from the parent, so the nearest enclosing type wins: for a method of a nested
		// class, that nested class. The result is null when no type declaration encloses the node,
		// or when that type's name has no "j2eif.binding" property.
		for (ASTNode cur = declaration.getParent(); cur != null; cur = cur.getParent()) {
			if (cur instanceof AbstractTypeDeclaration) {
				return (ITypeBinding) ((AbstractTypeDeclaration) cur).getName().getProperty("j2eif.binding");
			}
		}
		return null;
	}

	public IBinding getDeclaringMember() {
		return null;
	}

	public Object getDefaultValue() {
		return null;
	}

	public IAnnotationBinding[] getParameterAnnotations(final int paramIndex) {
		return new IAnnotationBinding[0];
	}

	public ITypeBinding[] getParameterTypes() {
		List parameters = declaration.parameters();
		ITypeBinding[] types = new ITypeBinding[parameters.size()];
		for (int i = 0; i < types.length; i++) {
			// An entry is null where the parameter's name has no "j2eif.typeBinding" property yet,
			// but the length always equals the parameter count, e.g. 2 for (int a, String b).
			types[i] = (ITypeBinding) ((SingleVariableDeclaration) parameters.get(i)).getName().getProperty("j2eif.typeBinding");
		}
		return types;
	}

	public ITypeBinding getDeclaredReceiverType() {
		return null;
	}

	public ITypeBinding getReturnType() {
		// Constructors report the AST's void type instead of reading a property from the name.
		if (declaration.isConstructor()) {
			return declaration.getAST().resolveWellKnownType("void");
		}
		return (ITypeBinding) declaration.getName().getProperty("j2eif.typeBinding");
	}

	public ITypeBinding[] getExceptionTypes() {
		return new ITypeBinding[0];
	}

	public ITypeBinding[] getTypeParameters() {
		return new ITypeBinding[0];
	}

	public boolean isAnnotationMember() {
		return false;
	}

	public boolean isGenericMethod() {
		return false;
	}

	public boolean isParameterizedMethod() {
		return false;
	}

	public ITypeBinding[] getTypeArguments() {
		return new ITypeBinding[0];
	}

	public IMethodBinding getMethodDeclaration() {
		// A generated method is never parameterized, so it is its own declaration.
		return this;
	}

	public boolean isRawMethod() {
		return false;
	}

	public boolean isSubsignature(final IMethodBinding otherMethod) {
		// Compares the name, then the parameter count, then each pair of erased types;
		// m(List<String>) matches m(List<Integer>) because both erase to List. A null type on
		// either side gives false, so a parameter whose type is not set yet never matches.
		if (!getName().equals(otherMethod.getName())) {
			return false;
		}
		ITypeBinding[] ownTypes = getParameterTypes();
		ITypeBinding[] otherTypes = otherMethod.getParameterTypes();
		if (ownTypes.length != otherTypes.length) {
			return false;
		}
		for (int i = 0; i < ownTypes.length; i++) {
			if (ownTypes[i] == null || otherTypes[i] == null || !ownTypes[i].getErasure().isEqualTo(otherTypes[i].getErasure())) {
				return false;
			}
		}
		return true;
	}

	public boolean isVarargs() {
		return false;
	}

	public boolean overrides(final IMethodBinding method) {
		return false;
	}

	public IVariableBinding[] getSyntheticOuterLocals() {
		return new IVariableBinding[0];
	}

	public boolean isSyntheticRecordMethod() {
		return false;
	}

	public String[] getParameterNames() {
		List parameters = declaration.parameters();
		String[] names = new String[parameters.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((SingleVariableDeclaration) parameters.get(i)).getName().getIdentifier();
		}
		return names;
	}

	public IAnnotationBinding[] getAnnotations() {
		return new IAnnotationBinding[0];
	}

	public int getKind() {
		return IBinding.METHOD;
	}

	public int getModifiers() {
		return declaration.getModifiers();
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
		// No key is built, so every such binding answers null here.
		return null;
	}

	public boolean isEqualTo(final IBinding binding) {
		// Identity only: a second OwnMethodBinding over the same declaration is not equal to this
		// one.
		return binding == this;
	}

	@Override
	public String toString() {
		return "OwnMethodBinding: " + getName();
	}

}
