package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * MiscellaneousTransformer: removes what else Eiffel lacks.
 * <ul>
 * <li>{@code x++}, {@code ++x}, {@code x--}, {@code --x} become {@code x = x + 1} (or {@code - 1});
 * as a statement in place, inside a larger expression set just before the statement (a postfix
 * one through a temporary holding the old value).</li>
 * <li>An assignment used as a value is set just before the statement and its target is used in its
 * place ({@code a = b = 3} becomes {@code b = 3; a = b;}).</li>
 * <li>A field initializer with side effects becomes an initializer block after the field, where they
 * are set apart in the same way.</li>
 * <li>So that these side effects keep their place, a loop condition that has some is moved into the
 * loop body as {@code if (!(cond)) break;}, updaters that have some become the body's last
 * statements, and a conditionally evaluated operand ({@code &&}, {@code ||}, {@code ?:}) that has
 * some is evaluated in an if statement into a temporary.</li>
 * <li>String concatenation becomes {@code String.valueOf(...)} and {@code concat(...)} calls.</li>
 * <li>{@code super.field} becomes {@code this.field}, a synchronized block becomes its body, empty
 * statements go.</li>
 * <li>A class literal becomes {@code Class.forName("p.A")}, {@code int.class} becomes
 * {@code Integer.TYPE}.</li>
 * </ul>
 */
public class MiscellaneousTransformer extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * T f = e, where e has side effects, becomes T f and the initializer block { f = e; } (static for
	 * a static field) just after it, where the side effects are set apart when it is visited.
	 * FieldInitializationSeparator keeps the source order.
	 */
	@Override
	public boolean visit(final FieldDeclaration node) {
		boolean sideEffects = false;
		for (final Object fragment : node.fragments()) {
			final Expression initializer = ((VariableDeclarationFragment) fragment).getInitializer();
			sideEffects |= initializer != null && hasSideEffects(initializer);
		}
		if (!sideEffects) {
			return true;
		}
		final AST ast = node.getAST();
		final TypeDeclaration type = (TypeDeclaration) node.getParent();
		final boolean isStatic = type.isInterface() || Modifier.isStatic(node.getModifiers());
		final Initializer initializer = ast.newInitializer();
		if (isStatic) {
			initializer.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
		}
		initializer.setBody(ast.newBlock());
		for (final Object fragment : node.fragments()) {
			if (((VariableDeclarationFragment) fragment).getInitializer() != null) {
				initializer.getBody().statements().add(FieldInitializationSeparator.createInitialization(
						type, (VariableDeclarationFragment) fragment, isStatic));
			}
		}
		type.bodyDeclarations().add(type.bodyDeclarations().indexOf(node) + 1, initializer);
		return false;
	}

	//// LOOPS AND CONDITIONAL OPERANDS (pre-order, before their side effects are set apart)

	/**
	 * Moves a condition with side effects into the body: while (c) {...} becomes
	 * while (true) { if (!(c)) { break; } ... }.
	 */
	@Override
	public boolean visit(final WhileStatement node) {
		if (hasSideEffects(node.getExpression())) {
			final Expression condition = node.getExpression();
			node.setExpression(node.getAST().newBooleanLiteral(true));
			node.getExpression().setProperty("j2eif.typeBinding", node.getAST().resolveWellKnownType("boolean"));
			((Block) node.getBody()).statements().add(0, createBreakUnless(condition));
		}
		return true;
	}

	/**
	 * Moves a condition with side effects to the end of the body: do {...} while (c) becomes
	 * do { ... if (!(c)) { break; } } while (true). A continue (a break out of the body's labeled
	 * block by now) still reaches the condition.
	 */
	@Override
	public boolean visit(final DoStatement node) {
		if (hasSideEffects(node.getExpression())) {
			final Expression condition = node.getExpression();
			node.setExpression(node.getAST().newBooleanLiteral(true));
			node.getExpression().setProperty("j2eif.typeBinding", node.getAST().resolveWellKnownType("boolean"));
			((Block) node.getBody()).statements().add(createBreakUnless(condition));
		}
		return true;
	}

	/**
	 * Moves a condition with side effects to the start of the body (the loop gets none), and, when an
	 * updater has side effects inside it, all updaters to the end of the body as statements. No
	 * continue is left, so the end of the body is where the updaters ran.
	 */
	@Override
	public boolean visit(final ForStatement node) {
		final AST ast = node.getAST();
		final Block body = (Block) node.getBody();
		boolean moveUpdaters = false;
		for (final Object updater : node.updaters()) {
			moveUpdaters |= hasInnerSideEffects((Expression) updater);
		}
		if (moveUpdaters) {
			while (!node.updaters().isEmpty()) {
				body.statements().add(ast.newExpressionStatement((Expression) node.updaters().remove(0)));
			}
		}
		if (node.getExpression() != null && hasSideEffects(node.getExpression())) {
			final Expression condition = node.getExpression();
			node.setExpression(null);
			body.statements().add(0, createBreakUnless(condition));
		}
		return true;
	}

	/**
	 * a && b && c, where b or c has side effects, becomes boolean tmp = a; if (tmp) { tmp = b && c; }
	 * before the statement (!tmp for ||), and tmp in its place.
	 */
	@Override
	public boolean visit(final InfixExpression node) {
		final InfixExpression.Operator operator = node.getOperator();
		if (operator != InfixExpression.Operator.CONDITIONAL_AND && operator != InfixExpression.Operator.CONDITIONAL_OR) {
			return true;
		}
		int firstConditional = -1;
		final List<Expression> operands = getOperands(node);
		for (int i = 1; i < operands.size() && firstConditional < 0; i++) {
			if (hasSideEffects(operands.get(i))) {
				firstConditional = i;
			}
		}
		if (firstConditional < 0) {
			return true;
		}
		checkHoistable(node);
		final AST ast = node.getAST();
		final ITypeBinding type = (ITypeBinding) node.getProperty("j2eif.typeBinding");

		// The first operand is always evaluated: its side effects go first.
		node.getLeftOperand().accept(this);
		final List<Expression> current = getOperands(node);
		final Expression unconditional = joinOperands(node, current.subList(0, firstConditional));
		final Expression conditional = joinOperands(node, current.subList(firstConditional, current.size()));

		final SimpleName tmpVar = ast.newSimpleName(ASTUtilities.getFreeTmpName(node, "condition"));
		ASTUtilities.addStatementBeforeNode(
				ASTUtilities.createVariableDeclarationStatement(ast, type, tmpVar, unconditional), node);
		final IfStatement ifStatement = ast.newIfStatement();
		Expression test = (Expression) ASTUtilities.cloneNode(tmpVar);
		if (operator == InfixExpression.Operator.CONDITIONAL_OR) {
			test = createNot(test);
		}
		ifStatement.setExpression(test);
		final Block thenBlock = ast.newBlock();
		thenBlock.statements().add(createAssignmentStatement(tmpVar, conditional));
		ifStatement.setThenStatement(thenBlock);
		replaceByTemporary(node, tmpVar, ifStatement);
		return false;
	}

	/**
	 * c ? a : b, where a or b has side effects, becomes T tmp; if (c) { tmp = a; } else { tmp = b; }
	 * before the statement, and tmp in its place.
	 */
	@Override
	public boolean visit(final ConditionalExpression node) {
		if (!hasSideEffects(node.getThenExpression()) && !hasSideEffects(node.getElseExpression())) {
			return true;
		}
		checkHoistable(node);
		final AST ast = node.getAST();

		// The condition is always evaluated: its side effects go first.
		node.getExpression().accept(this);
		final SimpleName tmpVar = ast.newSimpleName(ASTUtilities.getFreeTmpName(node, "conditional"));
		ASTUtilities.addStatementBeforeNode(ASTUtilities.createVariableDeclarationStatement(
				ast, (ITypeBinding) node.getProperty("j2eif.typeBinding"), tmpVar, null), node);
		final IfStatement ifStatement = ast.newIfStatement();
		ifStatement.setExpression((Expression) ASTUtilities.cloneNode(node.getExpression()));
		final Block thenBlock = ast.newBlock();
		thenBlock.statements().add(createAssignmentStatement(tmpVar, (Expression) ASTUtilities.cloneNode(node.getThenExpression())));
		ifStatement.setThenStatement(thenBlock);
		final Block elseBlock = ast.newBlock();
		elseBlock.statements().add(createAssignmentStatement(tmpVar, (Expression) ASTUtilities.cloneNode(node.getElseExpression())));
		ifStatement.setElseStatement(elseBlock);
		replaceByTemporary(node, tmpVar, ifStatement);
		return false;
	}

	/**
	 * Sets the if statement that computes the expression's value into tmp just before the
	 * statement, puts tmp in the expression's place, then handles the side effects inside the if.
	 */
	private void replaceByTemporary(final Expression node, final SimpleName tmpVar, final IfStatement ifStatement) {
		ASTUtilities.addStatementBeforeNode(ifStatement, node);
		final Expression replacement = (Expression) ASTUtilities.cloneNode(tmpVar);
		ASTUtilities.copyBoxingFlags(node, replacement);
		ASTUtilities.replaceNode(node, replacement);
		ifStatement.accept(this);
	}

	//// SIDE EFFECTS (post-order, so inner ones are set first, left to right)

	@Override
	public void endVisit(final PostfixExpression node) {
		transformIncrementDecrement(node, node.getOperand(),
				node.getOperator() == PostfixExpression.Operator.INCREMENT, true);
	}

	@Override
	public void endVisit(final PrefixExpression node) {
		final PrefixExpression.Operator operator = node.getOperator();
		if (operator == PrefixExpression.Operator.INCREMENT || operator == PrefixExpression.Operator.DECREMENT) {
			transformIncrementDecrement(node, node.getOperand(), operator == PrefixExpression.Operator.INCREMENT, false);
		}
	}

	/**
	 * An assignment used as a value is set just before the statement; its target takes its place.
	 */
	@Override
	public void endVisit(final Assignment node) {
		if (isStatementContext(node)) {
			return;
		}
		checkHoistable(node);
		final Expression target = cloneWithoutFlags(node.getLeftHandSide());
		ASTUtilities.copyBoxingFlags(node, target);
		ASTUtilities.replaceNode(node, target);
		ASTUtilities.addStatementBeforeNode(node.getAST().newExpressionStatement(node), target);
	}

	/**
	 * x++ (x--, ++x, --x) becomes x = x + 1 in place when it is a statement; else the assignment is
	 * set just before the statement and x (prefix) or a temporary holding the old x (postfix) takes
	 * its place.
	 */
	private void transformIncrementDecrement(final Expression node, final Expression operand,
			final boolean increment, final boolean postfix) {
		final AST ast = node.getAST();
		final Assignment assignment = createIncrementAssignment(operand, increment);
		if (isStatementContext(node)) {
			ASTUtilities.replaceNode(node, assignment);
			return;
		}
		checkHoistable(node);
		final Expression replacement;
		if (postfix) {
			final SimpleName tmpVar = ast.newSimpleName(ASTUtilities.getFreeTmpName(node, "postfix"));
			ASTUtilities.addStatementBeforeNode(ASTUtilities.createVariableDeclarationStatement(ast,
					(ITypeBinding) operand.getProperty("j2eif.typeBinding"), tmpVar, cloneWithoutFlags(operand)), node);
			replacement = (Expression) ASTUtilities.cloneNode(tmpVar);
		} else {
			replacement = cloneWithoutFlags(operand);
		}
		ASTUtilities.addStatementBeforeNode(ast.newExpressionStatement(assignment), node);
		ASTUtilities.copyBoxingFlags(node, replacement);
		ASTUtilities.replaceNode(node, replacement);
	}

	/**
	 * Creates x = x + 1 (or - 1); byte, short and char get the sum cast back, a wrapper is unboxed
	 * for the sum and boxed again.
	 */
	private Assignment createIncrementAssignment(final Expression operand, final boolean increment) {
		final AST ast = operand.getAST();
		final ITypeBinding variableType = (ITypeBinding) operand.getProperty("j2eif.typeBinding");
		final boolean boxed = !variableType.isPrimitive();
		final ITypeBinding primitiveType = boxed ? ASTUtilities.getPrimitiveType(variableType, ast, true) : variableType;
		final ITypeBinding intType = ast.resolveWellKnownType("int");

		final Expression left = cloneWithoutFlags(operand);
		if (boxed) {
			left.setProperty("j2eif.unboxing", true);
		}
		final NumberLiteral one = ast.newNumberLiteral("1");
		one.setProperty("j2eif.typeBinding", intType);
		final InfixExpression sum = ast.newInfixExpression();
		sum.setLeftOperand(left);
		sum.setOperator(increment ? InfixExpression.Operator.PLUS : InfixExpression.Operator.MINUS);
		sum.setRightOperand(one);
		final ITypeBinding sumType = getPromotedType(ast, primitiveType, intType);
		sum.setProperty("j2eif.typeBinding", sumType);

		Expression value = sum;
		if (!sumType.getName().equals(primitiveType.getName())) {
			value = ASTUtilities.createCast(primitiveType, sum);
		}
		if (boxed) {
			value.setProperty("j2eif.boxing", true);
		}
		final Assignment assignment = ast.newAssignment();
		assignment.setProperty("j2eif.typeBinding", variableType);
		assignment.setLeftHandSide(cloneWithoutFlags(operand));
		assignment.setRightHandSide(value);
		return assignment;
	}

	//// STRING CONCATENATION

	/**
	 * a + b + c of type String becomes a chain of concat calls; operands that are not known non-null
	 * strings go through String.valueOf. Leading non-String operands are added first, as in Java
	 * (1 + 2 + "x" is "3x").
	 */
	@Override
	public void endVisit(final InfixExpression node) {
		if (node.getOperator() != InfixExpression.Operator.PLUS || !isString((ITypeBinding) node.getProperty("j2eif.typeBinding"))) {
			return;
		}
		final AST ast = node.getAST();
		Expression result = null;
		ITypeBinding resultType = null;
		for (final Expression operand : getOperands(node)) {
			final Expression copy = (Expression) ASTUtilities.cloneNode(operand);
			final ITypeBinding operandType = (ITypeBinding) operand.getProperty("j2eif.typeBinding");
			if (result == null) {
				result = copy;
				resultType = operandType;
			} else if (!isString(resultType) && !isString(operandType)) {
				final InfixExpression sum = ast.newInfixExpression();
				sum.setLeftOperand(result);
				sum.setOperator(InfixExpression.Operator.PLUS);
				sum.setRightOperand(copy);
				resultType = getPromotedType(ast,
						ASTUtilities.getPrimitiveType(resultType, ast, false), ASTUtilities.getPrimitiveType(operandType, ast, false));
				sum.setProperty("j2eif.typeBinding", resultType);
				result = sum;
			} else {
				result = createMethodInvocation(ast.resolveWellKnownType("java.lang.String"), toString(result, resultType), "concat",
						"java.lang.String", toString(copy, operandType));
				resultType = (ITypeBinding) result.getProperty("j2eif.typeBinding");
			}
		}
		ASTUtilities.copyBoxingFlags(node, result);
		ASTUtilities.replaceNode(node, result);
	}

	/**
	 * Returns the expression as a non-null String: itself if it surely is one, else
	 * String.valueOf(expression) with the overload for its type (Object for references and null).
	 */
	private Expression toString(final Expression expression, final ITypeBinding type) {
		if (isString(type) && isNonNullString(expression)) {
			return expression;
		}
		String parameterType = "java.lang.Object";
		if (type.isPrimitive()) {
			final String name = type.getName();
			if (name.equals("byte") || name.equals("short")) {
				parameterType = "int";
			} else {
				parameterType = name;
			}
		}
		return createMethodInvocation(expression.getAST().resolveWellKnownType("java.lang.String"), null, "valueOf", parameterType, expression);
	}

	/**
	 * Whether a String expression is surely not null: a literal, a creation, or a call of one of
	 * String's own methods.
	 */
	private boolean isNonNullString(Expression expression) {
		while (expression instanceof ParenthesizedExpression) {
			expression = ((ParenthesizedExpression) expression).getExpression();
		}
		if (expression instanceof StringLiteral || expression instanceof ClassInstanceCreation) {
			return true;
		}
		if (expression instanceof MethodInvocation) {
			final IMethodBinding methodBinding = (IMethodBinding) expression.getProperty("j2eif.methodBinding");
			return methodBinding != null && isString(methodBinding.getDeclaringClass());
		}
		return false;
	}

	/**
	 * Creates receiver.name(argument) (Type.name(argument) for a null receiver) bound to the method
	 * of that name declared by the type whose single parameter has the given type.
	 */
	private MethodInvocation createMethodInvocation(final ITypeBinding type, final Expression receiver, final String name,
			final String parameterType, final Expression argument) {
		final AST ast = argument.getAST();
		IMethodBinding methodBinding = null;
		for (final IMethodBinding candidate : type.getDeclaredMethods()) {
			if (candidate.getName().equals(name) && candidate.getParameterTypes().length == 1
					&& candidate.getParameterTypes()[0].getQualifiedName().equals(parameterType)) {
				methodBinding = candidate;
			}
		}
		if (methodBinding == null) {
			throw new RuntimeException(type.getQualifiedName() + "." + name + "(" + parameterType + ") not found!");
		}
		final ITypeBinding resultType = methodBinding.getReturnType().getErasure();
		final MethodInvocation methodInvocation = ast.newMethodInvocation();
		methodInvocation.setProperty("j2eif.typeBinding", resultType);
		methodInvocation.setProperty("j2eif.methodBinding", methodBinding);
		if (receiver != null) {
			methodInvocation.setExpression(receiver);
		} else {
			final SimpleName qualifier = ast.newSimpleName(ASTUtilities.javaToEiffelClassName(type));
			qualifier.setProperty("j2eif.binding", type);
			qualifier.setProperty("j2eif.typeBinding", type);
			methodInvocation.setExpression(qualifier);
		}
		methodInvocation.setName(ast.newSimpleName(name));
		methodInvocation.getName().setProperty("j2eif.binding", methodBinding);
		methodInvocation.getName().setProperty("j2eif.typeBinding", resultType);
		methodInvocation.arguments().add(argument);
		return methodInvocation;
	}

	//// OTHERS

	/**
	 * A class literal becomes Class.forName("binary name"); int.class (void.class, ...) becomes the
	 * wrapper's field TYPE.
	 */
	@Override
	public void endVisit(final TypeLiteral node) {
		final AST ast = node.getAST();
		// Class<T>: T is the class, or the wrapper of a primitive type
		final ITypeBinding type = ((ITypeBinding) node.getProperty("j2eif.typeBinding")).getTypeArguments()[0].getErasure();
		final Expression replacement;
		if (node.getType().isPrimitiveType()) {
			replacement = ast.newSimpleName("TYPE");
			for (final IVariableBinding field : type.getDeclaredFields()) {
				if (field.getName().equals("TYPE")) {
					replacement.setProperty("j2eif.binding", field);
					replacement.setProperty("j2eif.typeBinding", field.getType().getErasure());
				}
			}
		} else {
			final StringLiteral name = ast.newStringLiteral();
			name.setLiteralValue(type.getBinaryName());
			name.setProperty("j2eif.typeBinding", ast.resolveWellKnownType("java.lang.String"));
			replacement = createMethodInvocation(ast.resolveWellKnownType("java.lang.Class"), null, "forName", "java.lang.String", name);
		}
		ASTUtilities.copyBoxingFlags(node, replacement);
		ASTUtilities.replaceNode(node, replacement);
	}

	/**
	 * super.x becomes this.x.
	 */
	@Override
	public void endVisit(final SuperFieldAccess node) {
		if (node.getQualifier() != null) {
			return;
		}
		final AST ast = node.getAST();
		final ThisExpression thisExpression = ast.newThisExpression();
		final TypeDeclaration type = (TypeDeclaration) ASTUtilities.getAncestor(node, TypeDeclaration.class);
		thisExpression.setProperty("j2eif.typeBinding", type.getName().getProperty("j2eif.binding"));
		final FieldAccess fieldAccess = ast.newFieldAccess();
		fieldAccess.setProperty("j2eif.typeBinding", node.getProperty("j2eif.typeBinding"));
		ASTUtilities.copyBoxingFlags(node, fieldAccess);
		fieldAccess.setExpression(thisExpression);
		fieldAccess.setName((SimpleName) ASTUtilities.cloneNode(node.getName()));
		ASTUtilities.replaceNode(node, fieldAccess);
	}

	/**
	 * A synchronized block becomes its body.
	 */
	@Override
	public void endVisit(final SynchronizedStatement node) {
		final Block body = node.getBody();
		node.setBody(node.getAST().newBlock());
		ASTUtilities.replaceNode(node, body);
	}

	/**
	 * An empty statement goes (an empty block where a statement is required).
	 */
	@Override
	public void endVisit(final EmptyStatement node) {
		if (node.getParent() instanceof Block) {
			node.delete();
		} else {
			ASTUtilities.replaceNode(node, node.getAST().newBlock());
		}
	}

	//// HELPERS

	/**
	 * Whether the expression's value is not used: it is a statement or a for initializer/updater.
	 */
	private static boolean isStatementContext(final Expression node) {
		final StructuralPropertyDescriptor location = node.getLocationInParent();
		return location == ExpressionStatement.EXPRESSION_PROPERTY
				|| location == ForStatement.INITIALIZERS_PROPERTY
				|| location == ForStatement.UPDATERS_PROPERTY;
	}

	/**
	 * Whether statements can be set before the node: only inside a method body or an initializer
	 * block.
	 */
	static boolean isHoistable(final ASTNode node) {
		ASTNode bodyDeclaration = node.getParent();
		while (bodyDeclaration != null && !(bodyDeclaration instanceof BodyDeclaration)) {
			bodyDeclaration = bodyDeclaration.getParent();
		}
		return (bodyDeclaration instanceof MethodDeclaration || bodyDeclaration instanceof Initializer)
				&& ASTUtilities.getParentStatement(node) != null;
	}

	private static void checkHoistable(final ASTNode node) {
		if (!isHoistable(node)) {
			throw new RuntimeException("Unsupported side effect inside an expression outside a method body: " + node);
		}
	}

	/**
	 * Whether the expression holds an assignment, ++ or --.
	 */
	private static boolean hasSideEffects(final Expression expression) {
		final boolean[] found = { false };
		expression.accept(new ASTVisitor() {
			@Override
			public boolean visit(final Assignment node) {
				found[0] = true;
				return false;
			}

			@Override
			public boolean visit(final PostfixExpression node) {
				found[0] = true;
				return false;
			}

			@Override
			public boolean visit(final PrefixExpression node) {
				if (node.getOperator() == PrefixExpression.Operator.INCREMENT
						|| node.getOperator() == PrefixExpression.Operator.DECREMENT) {
					found[0] = true;
				}
				return !found[0];
			}

			@Override
			public boolean visit(final AnonymousClassDeclaration node) {
				return false;
			}
		});
		return found[0];
	}

	/**
	 * Whether the side effects of a statement expression (assignment, ++, --) lie below its top.
	 */
	private static boolean hasInnerSideEffects(final Expression expression) {
		if (expression instanceof Assignment) {
			return hasSideEffects(((Assignment) expression).getLeftHandSide())
					|| hasSideEffects(((Assignment) expression).getRightHandSide());
		} else if (expression instanceof PostfixExpression) {
			return hasSideEffects(((PostfixExpression) expression).getOperand());
		} else if (expression instanceof PrefixExpression) {
			return hasSideEffects(((PrefixExpression) expression).getOperand());
		}
		return hasSideEffects(expression);
	}

	/**
	 * The left, right and extended operands of an infix expression.
	 */
	private static List<Expression> getOperands(final InfixExpression node) {
		final List<Expression> operands = new ArrayList<Expression>();
		operands.add(node.getLeftOperand());
		operands.add(node.getRightOperand());
		for (final Object operand : node.extendedOperands()) {
			operands.add((Expression) operand);
		}
		return operands;
	}

	/**
	 * Copies of the operands joined by the operator of the node (a single operand stands alone).
	 */
	private static Expression joinOperands(final InfixExpression node, final List<Expression> operands) {
		if (operands.size() == 1) {
			return (Expression) ASTUtilities.cloneNode(operands.get(0));
		}
		final InfixExpression joined = node.getAST().newInfixExpression();
		joined.setProperty("j2eif.typeBinding", node.getProperty("j2eif.typeBinding"));
		joined.setOperator(node.getOperator());
		joined.setLeftOperand((Expression) ASTUtilities.cloneNode(operands.get(0)));
		joined.setRightOperand((Expression) ASTUtilities.cloneNode(operands.get(1)));
		for (final Expression operand : operands.subList(2, operands.size())) {
			joined.extendedOperands().add(ASTUtilities.cloneNode(operand));
		}
		return joined;
	}

	/**
	 * Creates if (!(condition)) { break; } around the (parentless) condition.
	 */
	private static IfStatement createBreakUnless(final Expression condition) {
		final AST ast = condition.getAST();
		final ParenthesizedExpression parenthesizedExpression = ast.newParenthesizedExpression();
		parenthesizedExpression.setProperty("j2eif.typeBinding", ast.resolveWellKnownType("boolean"));
		parenthesizedExpression.setExpression(condition);
		final IfStatement ifStatement = ast.newIfStatement();
		ifStatement.setExpression(createNot(parenthesizedExpression));
		final Block thenBlock = ast.newBlock();
		thenBlock.statements().add(ast.newBreakStatement());
		ifStatement.setThenStatement(thenBlock);
		return ifStatement;
	}

	/**
	 * Creates !operand.
	 */
	private static PrefixExpression createNot(final Expression operand) {
		final PrefixExpression not = operand.getAST().newPrefixExpression();
		not.setProperty("j2eif.typeBinding", operand.getAST().resolveWellKnownType("boolean"));
		not.setOperator(PrefixExpression.Operator.NOT);
		not.setOperand(operand);
		return not;
	}

	/**
	 * Creates the statement target = value with a copy of the target.
	 */
	private static ExpressionStatement createAssignmentStatement(final SimpleName target, final Expression value) {
		final Assignment assignment = target.getAST().newAssignment();
		assignment.setProperty("j2eif.typeBinding", target.getProperty("j2eif.typeBinding"));
		assignment.setLeftHandSide((SimpleName) ASTUtilities.cloneNode(target));
		assignment.setRightHandSide(value);
		return target.getAST().newExpressionStatement(assignment);
	}

	/**
	 * The type of a binary numeric operation on two primitive types: double, float, long or int.
	 */
	private static ITypeBinding getPromotedType(final AST ast, final ITypeBinding a, final ITypeBinding b) {
		for (final String name : new String[] { "double", "float", "long" }) {
			if (a.getName().equals(name) || b.getName().equals(name)) {
				return ast.resolveWellKnownType(name);
			}
		}
		return ast.resolveWellKnownType("int");
	}

	private static boolean isString(final ITypeBinding type) {
		return type != null && type.getQualifiedName().equals("java.lang.String");
	}

	/**
	 * A copy of a variable access without its boxing flags, to read or write the variable itself.
	 */
	private static Expression cloneWithoutFlags(final Expression expression) {
		final Expression copy = (Expression) ASTUtilities.cloneNode(expression);
		copy.setProperty("j2eif.boxing", null);
		copy.setProperty("j2eif.unboxing", null);
		return copy;
	}
}
