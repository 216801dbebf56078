package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * BasicTypeOperationsTransformer: Makes Java's implicit primitive conversions explicit with
 * casts, as Eiffel converts no numbers by itself.
 * 
 * 	Example:
 * 		byte b; long l;
 * 		long r = b + l + 1;
 * 
 * 		to
 * 
 * 		long r = ((long)(b) + l) + (long)(1);
 * 
 * Operands of arithmetic, comparison and bitwise operators get the type of binary numeric
 * promotion (extended operands are nested left to right first), shifted values and the operands
 * of unary -, + and ~ get unary promotion, shift distances become int. Values assigned, passed,
 * returned or put into an array are cast to the variable's, parameter's, return or component
 * type, array dimensions and indexes to int. Only primitive numbers and chars are cast; booleans
 * and references are left alone, as are types that are already equal.
 */
public class BasicTypeOperationsTransformer extends Transformer {

	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * Nests extended operands left to right, then promotes the operands of each level.
	 */
	@Override
	public void endVisit(final InfixExpression node) {
		if (node.hasExtendedOperands() && isNumeric(getType(node))) {
			final List<Expression> operands = new ArrayList<Expression>();
			operands.add((Expression) ASTUtilities.cloneNode(node.getLeftOperand()));
			operands.add((Expression) ASTUtilities.cloneNode(node.getRightOperand()));
			while (!node.extendedOperands().isEmpty()) {
				operands.add((Expression) node.extendedOperands().remove(0));
			}
			Expression left = operands.get(0);
			for (int i = 1; i < operands.size() - 1; i++) {
				final InfixExpression inner = node.getAST().newInfixExpression();
				inner.setOperator(node.getOperator());
				inner.setLeftOperand(left);
				inner.setRightOperand(operands.get(i));
				promoteOperands(inner);
				left = inner;
			}
			node.setLeftOperand(left);
			node.setRightOperand(operands.get(operands.size() - 1));
		}
		promoteOperands(node);
	}

	/**
	 * Promotes the operand of unary -, + and ~ to int.
	 */
	@Override
	public void endVisit(final PrefixExpression node) {
		final PrefixExpression.Operator operator = node.getOperator();
		if (operator == PrefixExpression.Operator.MINUS
				|| operator == PrefixExpression.Operator.PLUS
				|| operator == PrefixExpression.Operator.COMPLEMENT) {
			final ITypeBinding operandType = getType(node.getOperand());
			if (isNumeric(operandType)) {
				final ITypeBinding promotedType = promote(operandType, node.getAST());
				convert(node.getOperand(), promotedType);
				node.setProperty("j2eif.typeBinding", promotedType);
			}
		}
	}

	/**
	 * Keeps the type of parentheses in step with a promoted expression inside.
	 */
	@Override
	public void endVisit(final ParenthesizedExpression node) {
		if (isNumeric(getType(node)) && isNumeric(getType(node.getExpression()))) {
			node.setProperty("j2eif.typeBinding", getType(node.getExpression()));
		}
	}

	@Override
	public void endVisit(final Assignment node) {
		convert(node.getRightHandSide(), getType(node.getLeftHandSide()));
	}

	@Override
	public void endVisit(final VariableDeclarationFragment node) {
		if (node.getInitializer() != null) {
			convert(node.getInitializer(), getType(node.getName()));
		}
	}

	/**
	 * Converts the returned value to the return type of the enclosing method.
	 */
	@Override
	public void endVisit(final ReturnStatement node) {
		if (node.getExpression() == null) {
			return;
		}
		final MethodDeclaration methodDeclaration = (MethodDeclaration) ASTUtilities.getAncestor(node, MethodDeclaration.class);
		final IMethodBinding methodBinding = (IMethodBinding) methodDeclaration.getName().getProperty("j2eif.binding");
		if (methodBinding != null) {
			convert(node.getExpression(), methodBinding.getReturnType());
		}
	}

	@Override
	public void endVisit(final ArrayInitializer node) {
		ITypeBinding arrayType = getType(node);
		if (arrayType == null) {
			arrayType = getType(node.getParent());
		}
		if (arrayType == null || !arrayType.isArray()) {
			return;
		}
		for (final Object expression : node.expressions()) {
			convert((Expression) expression, arrayType.getComponentType());
		}
	}

	@Override
	public void endVisit(final ArrayCreation node) {
		for (final Object dimension : node.dimensions()) {
			convert((Expression) dimension, node.getAST().resolveWellKnownType("int"));
		}
	}

	@Override
	public void endVisit(final ArrayAccess node) {
		convert(node.getIndex(), node.getAST().resolveWellKnownType("int"));
	}

	@Override
	public void endVisit(final MethodInvocation node) {
		convertArguments(node.arguments(), node);
	}

	@Override
	public void endVisit(final SuperMethodInvocation node) {
		convertArguments(node.arguments(), node);
	}

	@Override
	public void endVisit(final ClassInstanceCreation node) {
		convertArguments(node.arguments(), node);
	}

	@Override
	public void endVisit(final ConstructorInvocation node) {
		convertArguments(node.arguments(), node);
	}

	@Override
	public void endVisit(final SuperConstructorInvocation node) {
		convertArguments(node.arguments(), node);
	}

	/**
	 * Converts the arguments of a call to the parameter types of its binding. Arguments that
	 * passes put in front (enclosing instances, outer method variables) have no parameter in the
	 * binding, so arguments and parameters are matched from the end. A varargs call not packed
	 * into an array by VarargsTransformer is left alone.
	 */
	private void convertArguments(final List arguments, final ASTNode node) {
		final IMethodBinding methodBinding = (IMethodBinding) node.getProperty("j2eif.methodBinding");
		if (methodBinding == null) {
			return;
		}
		final ITypeBinding[] parameterTypes = methodBinding.getParameterTypes();
		final int offset = arguments.size() - parameterTypes.length;
		if (offset < 0 || (methodBinding.isVarargs() && offset != 0)) {
			return;
		}
		for (int i = 0; i < parameterTypes.length; i++) {
			convert((Expression) arguments.get(offset + i), parameterTypes[i]);
		}
	}

	/**
	 * Casts both operands of a binary operator to their promoted type and sets the result type.
	 * Shifts promote each operand on its own; the distance becomes int.
	 */
	private void promoteOperands(final InfixExpression node) {
		final AST ast = node.getAST();
		final ITypeBinding leftType = getType(node.getLeftOperand());
		final ITypeBinding rightType = getType(node.getRightOperand());
		if (!isNumeric(leftType) || !isNumeric(rightType)) {
			return;
		}

		final InfixExpression.Operator operator = node.getOperator();
		if (operator == InfixExpression.Operator.LEFT_SHIFT
				|| operator == InfixExpression.Operator.RIGHT_SHIFT_SIGNED
				|| operator == InfixExpression.Operator.RIGHT_SHIFT_UNSIGNED) {
			final ITypeBinding promotedType = promote(leftType, ast);
			convert(node.getLeftOperand(), promotedType);
			convert(node.getRightOperand(), ast.resolveWellKnownType("int"));
			node.setProperty("j2eif.typeBinding", promotedType);
			return;
		}

		final ITypeBinding promotedType = promote(leftType, rightType, ast);
		convert(node.getLeftOperand(), promotedType);
		convert(node.getRightOperand(), promotedType);
		if (operator == InfixExpression.Operator.LESS
				|| operator == InfixExpression.Operator.LESS_EQUALS
				|| operator == InfixExpression.Operator.GREATER
				|| operator == InfixExpression.Operator.GREATER_EQUALS
				|| operator == InfixExpression.Operator.EQUALS
				|| operator == InfixExpression.Operator.NOT_EQUALS) {
			node.setProperty("j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
		} else {
			node.setProperty("j2eif.typeBinding", promotedType);
		}
	}

	/**
	 * Replaces an expression with a cast to the target type when both are primitive numbers
	 * (char included) of different types.
	 */
	private void convert(final Expression expression, final ITypeBinding targetType) {
		final ITypeBinding type = getType(expression);
		if (!isNumeric(type) || !isNumeric(targetType) || type.getName().equals(targetType.getName())) {
			return;
		}
		final AST ast = expression.getAST();
		// The expression must leave the tree before the cast can take it.
		final Expression placeholder = ast.newNullLiteral();
		ASTUtilities.replaceNode(expression, placeholder);
		ASTUtilities.replaceNode(placeholder,
				ASTUtilities.createCast(ast.resolveWellKnownType(targetType.getName()), expression));
	}

	/**
	 * Unary numeric promotion: byte, short and char become int.
	 */
	private ITypeBinding promote(final ITypeBinding type, final AST ast) {
		if (ASTUtilities.getPrimitiveSize(type.getName()) <= ASTUtilities.getPrimitiveSize("int")) {
			return ast.resolveWellKnownType("int");
		}
		return ast.resolveWellKnownType(type.getName());
	}

	/**
	 * Binary numeric promotion: the wider of int and the two types.
	 */
	private ITypeBinding promote(final ITypeBinding leftType, final ITypeBinding rightType, final AST ast) {
		final ITypeBinding left = promote(leftType, ast);
		final ITypeBinding right = promote(rightType, ast);
		if (ASTUtilities.getPrimitiveSize(left.getName()) >= ASTUtilities.getPrimitiveSize(right.getName())) {
			return left;
		}
		return right;
	}

	private ITypeBinding getType(final ASTNode node) {
		return (ITypeBinding) node.getProperty("j2eif.typeBinding");
	}

	/**
	 * Returns whether a type is a primitive number or char.
	 */
	private boolean isNumeric(final ITypeBinding type) {
		return type != null && type.isPrimitive()
				&& !type.getName().equals("boolean") && !type.getName().equals("void");
	}
}
