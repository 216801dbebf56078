package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * BoxingTransformer: Makes boxing and unboxing explicit.
 * 
 * 	Example:
 * 		Integer a = 5;
 * 		int b = a + 1;
 * 
 * 		to
 * 
 * 		Integer a = Integer.valueOf(5);
 * 		int b = a.intValue() + 1;
 * 
 * Both calls are bound to the wrapper class's own methods. The flags are removed from the
 * expressions handled, so nothing is boxed twice.
 */
public class BoxingTransformer extends Transformer {

	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * Expressions are handled after their children, so an unboxed operand is unboxed before the
	 * expression holding it is boxed: Integer.valueOf(a.intValue() + 1).
	 */
	@Override
	public void postVisit(final ASTNode node) {
		if (!(node instanceof Expression)) {
			return;
		}
		final boolean boxing = ASTUtilities.getBooleanProperty(node, "j2eif.boxing");
		final boolean unboxing = ASTUtilities.getBooleanProperty(node, "j2eif.unboxing");
		if (!boxing && !unboxing) {
			return;
		}
		node.setProperty("j2eif.boxing", null);
		node.setProperty("j2eif.unboxing", null);

		// JDT flags the name of an invocation or field access, and the inside of parentheses,
		// together with the whole expression; only the whole expression is converted.
		if (isPartOfFlaggedParent(node)) {
			return;
		}
		// Assignment targets and ++/-- operands stay variables.
		final StructuralPropertyDescriptor location = node.getLocationInParent();
		if (location == Assignment.LEFT_HAND_SIDE_PROPERTY
				|| location == PostfixExpression.OPERAND_PROPERTY
				|| (location == PrefixExpression.OPERAND_PROPERTY
						&& (((PrefixExpression) node.getParent()).getOperator() == PrefixExpression.Operator.INCREMENT
						|| ((PrefixExpression) node.getParent()).getOperator() == PrefixExpression.Operator.DECREMENT))) {
			return;
		}

		if (boxing) {
			box((Expression) node);
		} else {
			unbox((Expression) node);
		}
	}

	/**
	 * Replaces an expression of a primitive type with Wrapper.valueOf(expression).
	 * @param node The expression to box
	 */
	private void box(final Expression node) {
		final AST ast = node.getAST();
		ITypeBinding primitiveType = (ITypeBinding) node.getProperty("j2eif.typeBinding");
		// Byte b = 1: an int constant is narrowed to the primitive of the target's wrapper first.
		final ITypeBinding targetType = getAssignmentTargetType(node);
		ITypeBinding castType = null;
		if (targetType != null) {
			final ITypeBinding targetPrimitiveType = ASTUtilities.getPrimitiveType(targetType, ast, false);
			if (targetPrimitiveType.isPrimitive() && !targetPrimitiveType.getName().equals(primitiveType.getName())) {
				castType = targetPrimitiveType;
				primitiveType = targetPrimitiveType;
			}
		}
		final ITypeBinding wrapperType = getWrapperType(primitiveType, ast);

		IMethodBinding valueOfBinding = null;
		for (final IMethodBinding methodBinding : wrapperType.getDeclaredMethods()) {
			if (methodBinding.getName().equals("valueOf")
					&& Modifier.isStatic(methodBinding.getModifiers())
					&& methodBinding.getParameterTypes().length == 1
					&& methodBinding.getParameterTypes()[0].getName().equals(primitiveType.getName())) {
				valueOfBinding = methodBinding;
				break;
			}
		}
		if (valueOfBinding == null) {
			throw new RuntimeException("No valueOf(" + primitiveType.getName() + ") in " + wrapperType.getName());
		}

		final SimpleName qualifier = ast.newSimpleName(wrapperType.getName());
		qualifier.setProperty("j2eif.binding", wrapperType);
		qualifier.setProperty("j2eif.typeBinding", wrapperType);

		final MethodInvocation invocation = createInvocation(ast, valueOfBinding);
		invocation.setExpression(qualifier);
		ASTUtilities.replaceNode(node, invocation);
		invocation.arguments().add(castType == null ? node : ASTUtilities.createCast(castType, node));
	}

	/**
	 * Replaces an expression of a wrapper type with expression.xxxValue().
	 * @param node The expression to unbox
	 */
	private void unbox(final Expression node) {
		final AST ast = node.getAST();
		final ITypeBinding wrapperType = (ITypeBinding) node.getProperty("j2eif.typeBinding");
		final ITypeBinding primitiveType = ASTUtilities.getPrimitiveType(wrapperType, ast, true);
		final String methodName = primitiveType.getName() + "Value";

		IMethodBinding valueBinding = null;
		for (final IMethodBinding methodBinding : getWrapperType(primitiveType, ast).getDeclaredMethods()) {
			if (methodBinding.getName().equals(methodName) && methodBinding.getParameterTypes().length == 0) {
				valueBinding = methodBinding;
				break;
			}
		}
		if (valueBinding == null) {
			throw new RuntimeException("No " + methodName + "() in " + wrapperType.getName());
		}

		final MethodInvocation invocation = createInvocation(ast, valueBinding);
		ASTUtilities.replaceNode(node, invocation);
		if (isPrimary(node)) {
			invocation.setExpression(node);
		} else {
			final ParenthesizedExpression parenthesizedExpression = ast.newParenthesizedExpression();
			parenthesizedExpression.setProperty("j2eif.typeBinding", wrapperType);
			parenthesizedExpression.setExpression(node);
			invocation.setExpression(parenthesizedExpression);
		}
	}

	/**
	 * Creates an invocation of a method without expression and arguments, bound to the method.
	 */
	private MethodInvocation createInvocation(final AST ast, final IMethodBinding methodBinding) {
		final SimpleName name = ast.newSimpleName(methodBinding.getName());
		name.setProperty("j2eif.binding", methodBinding);
		name.setProperty("j2eif.typeBinding", methodBinding.getReturnType());

		final MethodInvocation invocation = ast.newMethodInvocation();
		invocation.setName(name);
		invocation.setProperty("j2eif.methodBinding", methodBinding);
		invocation.setProperty("j2eif.typeBinding", methodBinding.getReturnType());
		return invocation;
	}

	/**
	 * Returns whether a node only repeats the flag of its parent: the name of an invocation or
	 * field access, either part of a qualified name, the inside of parentheses.
	 */
	private boolean isPartOfFlaggedParent(final ASTNode node) {
		final StructuralPropertyDescriptor location = node.getLocationInParent();
		return location == MethodInvocation.NAME_PROPERTY
				|| location == SuperMethodInvocation.NAME_PROPERTY
				|| location == FieldAccess.NAME_PROPERTY
				|| location == SuperFieldAccess.NAME_PROPERTY
				|| location == QualifiedName.NAME_PROPERTY
				|| location == QualifiedName.QUALIFIER_PROPERTY
				|| (location == ParenthesizedExpression.EXPRESSION_PROPERTY
						&& (ASTUtilities.getBooleanProperty(node.getParent(), "j2eif.boxing")
						|| ASTUtilities.getBooleanProperty(node.getParent(), "j2eif.unboxing")));
	}

	/**
	 * Returns whether an expression can be the target of a call without parentheses.
	 */
	private boolean isPrimary(final Expression node) {
		return node instanceof Name
				|| node instanceof MethodInvocation
				|| node instanceof SuperMethodInvocation
				|| node instanceof FieldAccess
				|| node instanceof SuperFieldAccess
				|| node instanceof ArrayAccess
				|| node instanceof ParenthesizedExpression
				|| node instanceof ClassInstanceCreation
				|| node instanceof ThisExpression;
	}

	/**
	 * Returns the type of the variable an expression is assigned to (initializer, assignment,
	 * return, array initializer element), or null elsewhere.
	 */
	private ITypeBinding getAssignmentTargetType(final Expression node) {
		final ASTNode parent = node.getParent();
		if (parent instanceof VariableDeclarationFragment) {
			return (ITypeBinding) ((VariableDeclarationFragment) parent).getName().getProperty("j2eif.typeBinding");
		} else if (parent instanceof Assignment) {
			return (ITypeBinding) ((Assignment) parent).getLeftHandSide().getProperty("j2eif.typeBinding");
		} else if (parent instanceof ReturnStatement) {
			final MethodDeclaration methodDeclaration = (MethodDeclaration) ASTUtilities.getAncestor(parent, MethodDeclaration.class);
			final IMethodBinding methodBinding = (IMethodBinding) methodDeclaration.getName().getProperty("j2eif.binding");
			return methodBinding == null ? null : methodBinding.getReturnType();
		} else if (parent instanceof ArrayInitializer) {
			final ITypeBinding arrayType = (ITypeBinding) parent.getProperty("j2eif.typeBinding");
			return arrayType == null ? null : arrayType.getComponentType();
		}
		return null;
	}

	/**
	 * Returns the wrapper class of a primitive type.
	 */
	static ITypeBinding getWrapperType(final ITypeBinding primitiveType, final AST ast) {
		final String name = primitiveType.getName();
		final String wrapperName;
		if (name.equals("int")) {
			wrapperName = "Integer";
		} else if (name.equals("char")) {
			wrapperName = "Character";
		} else {
			wrapperName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}
		return ast.resolveWellKnownType("java.lang." + wrapperName);
	}
}
