package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;

/**
 * Replaces all short cut assignments (+=, -=, etc.) with their normal version (=, +, etc.).
 * 
 */
public class AssignTransformer extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * Rewrites x op= y as x = x op y. Plain assignments are left unchanged.
	 */
	@Override
	public void endVisit(final Assignment node) {
		final Assignment.Operator operator = node.getOperator();

		if (operator == Assignment.Operator.ASSIGN) {
			return;
		}

		// The result type must be computed before setOperator below, because getInfixResultType
		// reads the node's compound operator.
		final ITypeBinding infixResultType = getInfixResultType(node);
		final InfixExpression infixExpression = node.getAST().newInfixExpression();
		infixExpression.setProperty("j2eif.typeBinding", infixResultType);
		infixExpression.setLeftOperand(cloneTarget(node.getLeftHandSide()));
		infixExpression.setOperator(assignmentOperatorToInfixOperator(operator));
		infixExpression.setRightOperand((Expression) ASTUtilities.cloneNode(node.getRightHandSide()));
		node.setOperator(Assignment.Operator.ASSIGN);

		// When the infix result is wider than the target, a cast back is added, as the compound
		// form does implicitly. For example, byte b; b += 1 becomes b = (byte) (b + 1).
		// A wrapper target (Integer i; i += 1) is unboxed for the operation and boxed again.
		if (infixResultType.isPrimitive()) {
			ITypeBinding targetType = (ITypeBinding) node.getLeftHandSide().getProperty("j2eif.typeBinding");
			final Boolean boxed = targetType.isPrimitive() ? null : Boolean.TRUE;
			targetType = targetType.isPrimitive() ? targetType : ASTUtilities.getPrimitiveType(targetType, node.getAST(), true);
			infixExpression.getLeftOperand().setProperty("j2eif.unboxing", boxed);

			if (ASTUtilities.getPrimitiveSize(infixResultType.getName()) > ASTUtilities.getPrimitiveSize(targetType.getName())) {
				node.setRightHandSide(ASTUtilities.createCast(targetType, infixExpression));
				node.getRightHandSide().setProperty("j2eif.boxing", boxed);
				return;
			}
			infixExpression.setProperty("j2eif.boxing", boxed);
		}

		node.setRightHandSide(infixExpression);
	}

	/**
	 * Returns a copy of the target to read its value. When the array or index of a[i] or the object
	 * of o.x has side effects (a[i++], f().x), they are evaluated once: the target gets (tmp = part)
	 * and the copy tmp, with tmp declared before the statement. MiscellaneousTransformer sets these
	 * assignments apart later. Outside a method body or an initializer block (a field initializer)
	 * no statement can be set before, and the target is copied as it is.
	 */
	private Expression cloneTarget(final Expression target) {
		final Expression copy = (Expression) ASTUtilities.cloneNode(target);
		if (!MiscellaneousTransformer.isHoistable(target)) {
			return copy;
		}
		if (target instanceof ArrayAccess && (hasSideEffects(((ArrayAccess) target).getArray()) || hasSideEffects(((ArrayAccess) target).getIndex()))) {
			// The array is evaluated once too, as the index may change what it reads (a[i][i++]).
			((ArrayAccess) copy).setArray(evaluateOnce(((ArrayAccess) target).getArray()));
			((ArrayAccess) copy).setIndex(evaluateOnce(((ArrayAccess) target).getIndex()));
		} else if (target instanceof FieldAccess && hasSideEffects(((FieldAccess) target).getExpression())) {
			((FieldAccess) copy).setExpression(evaluateOnce(((FieldAccess) target).getExpression()));
		}
		return copy;
	}

	/**
	 * Declares tmp before the statement, puts tmp = part in the place of the part and returns tmp.
	 * An unboxed part (a[list.get(0)]) is unboxed into tmp, so neither tmp = part nor tmp has flags.
	 */
	private Expression evaluateOnce(final Expression part) {
		final AST ast = part.getAST();
		ITypeBinding type = (ITypeBinding) part.getProperty("j2eif.typeBinding");
		if (ASTUtilities.getBooleanProperty(part, "j2eif.unboxing")) {
			type = ASTUtilities.getPrimitiveType(type, ast, true);
		}
		final SimpleName tmpVar = ast.newSimpleName(ASTUtilities.getFreeTmpName(part, "compound"));
		ASTUtilities.addStatementBeforeNode(ASTUtilities.createVariableDeclarationStatement(ast, type, tmpVar, null), part);
		final Assignment assignment = ast.newAssignment();
		assignment.setProperty("j2eif.typeBinding", type);
		ASTUtilities.replaceNode(part, assignment);
		assignment.setLeftHandSide((Expression) ASTUtilities.cloneNode(tmpVar));
		assignment.setRightHandSide(part);
		return (Expression) ASTUtilities.cloneNode(tmpVar);
	}

	/**
	 * Whether the expression holds an assignment, ++, --, a call or a creation.
	 */
	private static boolean hasSideEffects(final Expression expression) {
		final boolean[] found = { false };
		expression.accept(new ASTVisitor() {
			@Override
			public void preVisit(final ASTNode node) {
				found[0] |= node instanceof Assignment || node instanceof PostfixExpression || node instanceof MethodInvocation
						|| node instanceof SuperMethodInvocation || node instanceof ClassInstanceCreation
						|| node instanceof PrefixExpression && (((PrefixExpression) node).getOperator() == PrefixExpression.Operator.INCREMENT
								|| ((PrefixExpression) node).getOperator() == PrefixExpression.Operator.DECREMENT);
			}
		});
		return found[0];
	}

	/**
	 * Approximates the type of x op y. A String left side stays String, and a boxed side is
	 * unboxed. The wider size wins, with the right side winning on a tie. A char result becomes
	 * int, and &, |, ^ on byte or short give int.
	 */
	private ITypeBinding getInfixResultType(final Assignment node) {
		final ITypeBinding byteType = node.getAST().resolveWellKnownType("byte");
		final ITypeBinding shortType = node.getAST().resolveWellKnownType("short");
		final ITypeBinding intType = node.getAST().resolveWellKnownType("int");
		final ITypeBinding charType = node.getAST().resolveWellKnownType("char");
		final ITypeBinding stringType = node.getAST().resolveWellKnownType("java.lang.String");

		ITypeBinding xType = (ITypeBinding) node.getLeftHandSide().getProperty("j2eif.typeBinding");
		if (xType == stringType) {
			return xType;
		}

		if (!xType.isPrimitive()) {
			xType = ASTUtilities.getPrimitiveType(xType, node.getAST(), true);
		}

		ITypeBinding yType = (ITypeBinding) node.getRightHandSide().getProperty("j2eif.typeBinding");
		// A boxed operand is replaced by its primitive type so both sizes can be compared, for
		// example Integer becomes int.
		if (!yType.isPrimitive()) {
			yType = ASTUtilities.getPrimitiveType(yType, node.getAST(), true);
		}

		final int xSize = ASTUtilities.getPrimitiveSize(xType.getName());
		final int ySize = ASTUtilities.getPrimitiveSize(yType.getName());
		ITypeBinding infixResultType = xSize > ySize ? xType : yType;
		if (infixResultType == charType) {
			infixResultType = intType;
		}

		final Assignment.Operator operator = node.getOperator();
		if ((operator == Assignment.Operator.BIT_AND_ASSIGN || operator == Assignment.Operator.BIT_OR_ASSIGN || operator == Assignment.Operator.BIT_XOR_ASSIGN) && (infixResultType == byteType || infixResultType == shortType)) {
			infixResultType = intType;
		}

		return infixResultType;
	}

	/**
	 * Every compound operator maps to its binary form. ASSIGN has no counterpart and reaches the
	 * exception, so endVisit filters it out first.
	 */
	private InfixExpression.Operator assignmentOperatorToInfixOperator(final Assignment.Operator operator) {
		if (operator == Assignment.Operator.BIT_AND_ASSIGN) {
			return InfixExpression.Operator.AND;
		} else if (operator == Assignment.Operator.BIT_OR_ASSIGN) {
			return InfixExpression.Operator.OR;
		} else if (operator == Assignment.Operator.BIT_XOR_ASSIGN) {
			return InfixExpression.Operator.XOR;
		} else if (operator == Assignment.Operator.DIVIDE_ASSIGN) {
			return InfixExpression.Operator.DIVIDE;
		} else if (operator == Assignment.Operator.LEFT_SHIFT_ASSIGN) {
			return InfixExpression.Operator.LEFT_SHIFT;
		} else if (operator == Assignment.Operator.MINUS_ASSIGN) {
			return InfixExpression.Operator.MINUS;
		} else if (operator == Assignment.Operator.PLUS_ASSIGN) {
			return InfixExpression.Operator.PLUS;
		} else if (operator == Assignment.Operator.REMAINDER_ASSIGN) {
			return InfixExpression.Operator.REMAINDER;
		} else if (operator == Assignment.Operator.TIMES_ASSIGN) {
			return InfixExpression.Operator.TIMES;
		} else if (operator == Assignment.Operator.RIGHT_SHIFT_SIGNED_ASSIGN) {
			return InfixExpression.Operator.RIGHT_SHIFT_SIGNED;
		} else if (operator == Assignment.Operator.RIGHT_SHIFT_UNSIGNED_ASSIGN) {
			return InfixExpression.Operator.RIGHT_SHIFT_UNSIGNED;
		} else {
			throw new RuntimeException("Unknown assignment operator: " + operator);
		}
	}
}
