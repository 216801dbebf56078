package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * GenericRemover: Erases generics. Type parameters and type arguments go, a parameterized type
 * becomes its raw type and a type variable used as a type becomes its erasure. Where the erased
 * type of the member that an invocation or field access reaches differs from the expression's own
 * erased type, the expression is cast to the latter.
 * 
 * 	Example:
 * 		List&lt;String&gt; list; String s = list.get(0);
 * 
 * 		to
 * 
 * 		List list; String s = (String) (list.get(0));
 */
public class GenericRemover extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * Removes the type parameters of a class or interface.
	 */
	@Override
	public boolean visit(final TypeDeclaration node) {
		node.typeParameters().clear();
		return true;
	}

	/**
	 * Removes the type parameters of a method.
	 */
	@Override
	public boolean visit(final MethodDeclaration node) {
		node.typeParameters().clear();
		return true;
	}

	/**
	 * Replaces a parameterized type by its raw type; its type arguments are not visited.
	 */
	@Override
	public boolean visit(final ParameterizedType node) {
		final ITypeBinding typeBinding = getTypeBinding(node.getType());
		ASTUtilities.replaceNode(node, ASTUtilities.createType(node.getAST(), typeBinding.getErasure()));
		return false;
	}

	/**
	 * Replaces a type variable used as a type by its erasure.
	 */
	@Override
	public void endVisit(final SimpleType node) {
		final ITypeBinding typeBinding = getTypeBinding(node);
		if (typeBinding != null && typeBinding.isTypeVariable()) {
			ASTUtilities.replaceNode(node, ASTUtilities.createType(node.getAST(), typeBinding.getErasure()));
		}
	}

	/**
	 * Removes the type arguments and casts the result where needed.
	 */
	@Override
	public void endVisit(final MethodInvocation node) {
		node.typeArguments().clear();
		castToOwnType(node, (IMethodBinding) node.getProperty("j2eif.methodBinding"));
	}

	/**
	 * Removes the type arguments and casts the result where needed.
	 */
	@Override
	public void endVisit(final SuperMethodInvocation node) {
		node.typeArguments().clear();
		castToOwnType(node, (IMethodBinding) node.getProperty("j2eif.methodBinding"));
	}

	/**
	 * Removes the type arguments.
	 */
	@Override
	public void endVisit(final ClassInstanceCreation node) {
		node.typeArguments().clear();
	}

	/**
	 * Removes the type arguments.
	 */
	@Override
	public void endVisit(final ConstructorInvocation node) {
		node.typeArguments().clear();
	}

	/**
	 * Removes the type arguments.
	 */
	@Override
	public void endVisit(final SuperConstructorInvocation node) {
		node.typeArguments().clear();
	}

	/**
	 * Casts the field's value where needed.
	 */
	@Override
	public void endVisit(final FieldAccess node) {
		castToOwnType(node, node.getName().getProperty("j2eif.binding"));
	}

	/**
	 * Casts the field's value where needed.
	 */
	@Override
	public void endVisit(final SuperFieldAccess node) {
		castToOwnType(node, node.getName().getProperty("j2eif.binding"));
	}

	/**
	 * Casts the field's value where needed; a qualifier must stay a name and is left alone.
	 */
	@Override
	public void endVisit(final QualifiedName node) {
		if (node.getLocationInParent() != QualifiedName.QUALIFIER_PROPERTY
				&& node.getProperty("j2eif.binding") instanceof IVariableBinding) {
			castToOwnType(node, node.getProperty("j2eif.binding"));
		}
	}

	/**
	 * Casts the value of an unqualified field where needed.
	 */
	@Override
	public void endVisit(final SimpleName node) {
		if (node.isDeclaration() || node.getLocationInParent() == QualifiedName.QUALIFIER_PROPERTY
				|| node.getLocationInParent() == QualifiedName.NAME_PROPERTY
				|| node.getLocationInParent() == FieldAccess.NAME_PROPERTY
				|| node.getLocationInParent() == SuperFieldAccess.NAME_PROPERTY
				|| !(node.getProperty("j2eif.binding") instanceof IVariableBinding)) {
			return;
		}
		castToOwnType(node, node.getProperty("j2eif.binding"));
	}

	/**
	 * Wraps an invocation or field access in a cast to its own erased type when the member it
	 * reaches is declared with another erased type, e.g. T get() called on a List&lt;String&gt;.
	 * The inner expression then has the member's erased type, and its boxing flags move to the cast.
	 * 
	 * @param node The invocation or field access
	 * @param binding The binding of the method or field reached
	 */
	private void castToOwnType(final Expression node, final Object binding) {
		final ITypeBinding declaredType;
		if (binding instanceof IMethodBinding) {
			declaredType = ((IMethodBinding) binding).getMethodDeclaration().getReturnType().getErasure();
		} else if (binding instanceof IVariableBinding && ((IVariableBinding) binding).isField()) {
			declaredType = ((IVariableBinding) binding).getVariableDeclaration().getType().getErasure();
		} else {
			return;
		}
		final ITypeBinding ownType = (ITypeBinding) node.getProperty("j2eif.typeBinding");
		if (ownType == null || ownType.getErasure().isEqualTo(declaredType)) {
			return;
		}
		// Unused values, assignment targets and operands of ++ and -- are not cast.
		if (node.getParent() instanceof ExpressionStatement
				|| node.getLocationInParent() == Assignment.LEFT_HAND_SIDE_PROPERTY
				|| node.getParent() instanceof PostfixExpression
				|| (node.getParent() instanceof PrefixExpression
						&& (((PrefixExpression) node.getParent()).getOperator() == PrefixExpression.Operator.INCREMENT
						|| ((PrefixExpression) node.getParent()).getOperator() == PrefixExpression.Operator.DECREMENT))) {
			return;
		}
		final Expression expression = (Expression) ASTUtilities.cloneNode(node);
		expression.setProperty("j2eif.typeBinding", declaredType);
		expression.setProperty("j2eif.boxing", null);
		expression.setProperty("j2eif.unboxing", null);
		final CastExpression castExpression = ASTUtilities.createCast(ownType.getErasure(), expression);
		ASTUtilities.copyBoxingFlags(node, castExpression);
		ASTUtilities.replaceNode(node, castExpression);
	}

	/**
	 * Returns the binding a type node names, from the binding of its name.
	 * 
	 * @param type A simple, qualified or parameterized type
	 * @return The type binding or null
	 */
	private ITypeBinding getTypeBinding(final Type type) {
		final Object binding;
		if (type instanceof SimpleType) {
			binding = ((SimpleType) type).getName().getProperty("j2eif.binding");
		} else if (type instanceof QualifiedType) {
			binding = ((QualifiedType) type).getName().getProperty("j2eif.binding");
		} else if (type instanceof ParameterizedType) {
			return getTypeBinding(((ParameterizedType) type).getType());
		} else {
			return null;
		}
		return binding instanceof ITypeBinding ? (ITypeBinding) binding : null;
	}
}
