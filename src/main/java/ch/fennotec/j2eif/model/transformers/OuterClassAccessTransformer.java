package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Replaces the implicit link of an inner class to its enclosing instance by an explicit one. Each
 * non-static member, local or (converted) anonymous class declared in an instance context gets a
 * private field holding the enclosing instance, set from a new first constructor parameter. Every
 * creation of such a class passes the enclosing instance as first argument, and unqualified uses
 * of instance members of an enclosing class, as well as Outer.this, go through these fields.
 */
public class OuterClassAccessTransformer extends Transformer {
	/** The prefix of the fields holding the enclosing instance. */
	private static final String OUTER_FIELD_PREFIX = "etmp_outer_";

	/** The outer field of each class of the current unit that has one, keyed by the type's key. */
	private Map<String, OuterField> outerFields = new HashMap<String, OuterField>();

	/**
	 * Adds the outer fields and constructor parameters to every inner class first, then rewrites the
	 * creations and member accesses, so that the order of declarations does not matter.
	 */
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			final TypeCollector typeCollector = new TypeCollector();
			astSource.getAst().accept(typeCollector);
			for (final TypeDeclaration typeDeclaration : typeCollector.types) {
				if (needsOuterInstance(typeDeclaration)) {
					addOuterField(typeDeclaration);
				}
			}

			final AccessCollector accessCollector = new AccessCollector();
			astSource.getAst().accept(accessCollector);
			for (final SimpleName fieldName : accessCollector.fieldNames) {
				rewriteFieldAccess(fieldName);
			}
			for (final MethodInvocation methodInvocation : accessCollector.methodInvocations) {
				rewriteMethodInvocation(methodInvocation);
			}
			for (final ThisExpression thisExpression : accessCollector.thisExpressions) {
				rewriteThisExpression(thisExpression);
			}
			for (final ClassInstanceCreation classInstanceCreation : accessCollector.creations) {
				rewriteCreation(classInstanceCreation);
			}
			for (final SuperConstructorInvocation superConstructorInvocation : accessCollector.superInvocations) {
				rewriteSuperConstructorInvocation(superConstructorInvocation);
			}
		}
		outerFields.clear();
	}

	/**
	 * Whether a class declared in this unit needs the enclosing instance: it is nested, not static
	 * (interfaces and enums are) and not declared in a static method, initializer or field.
	 */
	private boolean needsOuterInstance(final TypeDeclaration typeDeclaration) {
		final ITypeBinding typeBinding = getTypeBinding(typeDeclaration);
		if (!typeBinding.isNested() || typeDeclaration.isInterface() || typeBinding.isInterface() || typeBinding.isEnum()
				|| Modifier.isStatic(typeBinding.getModifiers()) || Modifier.isStatic(typeDeclaration.getModifiers())
				|| typeBinding.getDeclaringClass().isInterface()) {
			return false;
		}
		ASTNode cur = typeDeclaration.getParent();
		while (!(cur instanceof BodyDeclaration)) {
			cur = cur.getParent();
		}
		return cur instanceof AbstractTypeDeclaration || !Modifier.isStatic(((BodyDeclaration) cur).getModifiers());
	}

	/**
	 * Whether creating a class needs the enclosing instance. Local and anonymous classes are always
	 * declared in the current unit; member classes may come from elsewhere and are judged by their
	 * binding.
	 */
	private boolean needsOuterInstance(final ITypeBinding typeBinding) {
		if (outerFields.containsKey(getKey(typeBinding))) {
			return true;
		}
		return typeBinding.isMember() && !typeBinding.isInterface() && !typeBinding.isEnum()
				&& !Modifier.isStatic(typeBinding.getModifiers()) && !typeBinding.getDeclaringClass().isInterface();
	}

	/**
	 * Adds the private outer field to a class, and to each of its constructors a first parameter
	 * that sets it (or that is passed on to this(...)). The assignment comes first, before the super
	 * call, so that the field is set when the superclass's constructor runs.
	 */
	private void addOuterField(final TypeDeclaration typeDeclaration) {
		final AST ast = typeDeclaration.getAST();
		final ITypeBinding typeBinding = getTypeBinding(typeDeclaration);
		final ITypeBinding enclosingType = typeBinding.getDeclaringClass();
		// One name per class, so that an inner class extending another one has a field of its own
		final String name = OUTER_FIELD_PREFIX + ASTUtilities.javaToEiffelClassName(typeBinding).toLowerCase();

		final FieldDeclaration fieldDeclaration = ASTUtilities.createFieldDeclaration(ast, enclosingType, ast.newSimpleName(name), null);
		fieldDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
		typeDeclaration.bodyDeclarations().add(0, fieldDeclaration);
		final SimpleName fieldName = ((VariableDeclarationFragment) fieldDeclaration.fragments().get(0)).getName();
		final OuterField outerField = new OuterField(name, (IVariableBinding) fieldName.getProperty("j2eif.binding"), enclosingType);
		outerFields.put(getKey(typeBinding), outerField);

		for (final MethodDeclaration constructor : typeDeclaration.getMethods()) {
			if (!constructor.isConstructor()) {
				continue;
			}
			final SingleVariableDeclaration parameter = ASTUtilities.createSingleVariableDeclaration(ast, enclosingType, ast.newSimpleName(name), null);
			constructor.parameters().add(0, parameter);

			final List statements = constructor.getBody().statements();
			if (!statements.isEmpty() && statements.get(0) instanceof ConstructorInvocation) {
				((ConstructorInvocation) statements.get(0)).arguments().add(0, ASTUtilities.cloneNode(parameter.getName()));
				continue;
			}
			// this.<outer field> = <parameter>
			final Assignment assignment = ast.newAssignment();
			assignment.setProperty("j2eif.typeBinding", enclosingType);
			assignment.setLeftHandSide(createOuterFieldAccess(createThisExpression(ast, typeBinding), outerField));
			assignment.setRightHandSide((SimpleName) ASTUtilities.cloneNode(parameter.getName()));
			statements.add(0, ast.newExpressionStatement(assignment));
		}
	}

	/**
	 * x becomes this.<outer field>...x when x is an instance field of an enclosing class.
	 */
	private void rewriteFieldAccess(final SimpleName node) {
		final IVariableBinding variableBinding = (IVariableBinding) node.getProperty("j2eif.binding");
		final Expression chain = createChain(node, variableBinding.getDeclaringClass());
		if (chain == null) {
			return;
		}
		final AST ast = node.getAST();
		final FieldAccess fieldAccess = ast.newFieldAccess();
		fieldAccess.setProperty("j2eif.typeBinding", node.getProperty("j2eif.typeBinding"));
		moveBoxingFlags(node, fieldAccess);
		fieldAccess.setExpression(chain);
		fieldAccess.setName((SimpleName) ASTUtilities.cloneNode(node));
		replaceExpression(node, fieldAccess);
	}

	/**
	 * foo() becomes this.<outer field>...foo() when foo is an instance method of an enclosing class.
	 */
	private void rewriteMethodInvocation(final MethodInvocation node) {
		final IMethodBinding methodBinding = (IMethodBinding) node.getProperty("j2eif.methodBinding");
		final Expression chain = createChain(node, methodBinding.getDeclaringClass());
		if (chain != null) {
			node.setExpression(chain);
		}
	}

	/**
	 * Outer.this becomes this.<outer field>..., and Own.this becomes this.
	 */
	private void rewriteThisExpression(final ThisExpression node) {
		final ITypeBinding qualifierBinding = (ITypeBinding) node.getQualifier().getProperty("j2eif.binding");
		final ITypeBinding ownType = getEnclosingType(node);
		if (isSameType(ownType, qualifierBinding)) {
			node.setQualifier(null);
			return;
		}
		final Expression chain = createChain(node.getAST(), ownType, qualifierBinding, false, false);
		if (chain != null) {
			replaceExpression(node, chain);
		}
	}

	/**
	 * Passes the enclosing instance as first argument: the qualifying expression of outer.new
	 * Inner(), else the innermost enclosing instance of the class that declares the created one.
	 */
	private void rewriteCreation(final ClassInstanceCreation node) {
		final ITypeBinding createdType = (ITypeBinding) node.getProperty("j2eif.typeBinding");
		if (!needsOuterInstance(createdType)) {
			return;
		}
		Expression outerInstance = node.getExpression();
		if (outerInstance != null) {
			node.setExpression(null);
		} else {
			outerInstance = createChain(node.getAST(), getEnclosingType(node), createdType.getDeclaringClass(), true, false);
			if (outerInstance == null) {
				return;
			}
		}
		node.arguments().add(0, outerInstance);
	}

	/**
	 * A subclass of an inner class passes the enclosing instance on to super(...): the qualifying
	 * expression of outer.super(), else the innermost enclosing instance of the subclass that fits.
	 */
	private void rewriteSuperConstructorInvocation(final SuperConstructorInvocation node) {
		final ITypeBinding ownType = getEnclosingType(node);
		final ITypeBinding superclass = ownType.getSuperclass();
		if (superclass == null || !needsOuterInstance(superclass)) {
			return;
		}
		Expression outerInstance = node.getExpression();
		if (outerInstance != null) {
			node.setExpression(null);
		} else {
			outerInstance = createChain(node.getAST(), ownType, superclass.getDeclaringClass(), true, true);
			if (outerInstance == null) {
				return;
			}
		}
		node.arguments().add(0, outerInstance);
	}

	/**
	 * Returns the chain of outer fields that reaches the innermost enclosing instance of a member's
	 * declaring class from where the node is, or null when the member is reached without one.
	 */
	private Expression createChain(final ASTNode node, final ITypeBinding declaringClass) {
		final ITypeBinding ownType = getEnclosingType(node);
		if (declaringClass == null || isSubtype(ownType, declaringClass)) {
			return null;
		}
		return createChain(node.getAST(), ownType, declaringClass, true, false);
	}

	/**
	 * Builds this.<outer field>.<outer field>... from a class outwards until the target class (or a
	 * subclass of it, if asked) is reached.
	 * @param ast The AST to create the nodes with
	 * @param from The class the chain starts in
	 * @param target The class whose instance is wanted
	 * @param subtype Whether a subclass of the target will do
	 * @param skipFrom Whether the start class itself is excluded, as for a super(...) call
	 * @return The chain, or null if an enclosing class without outer field is met first
	 */
	private Expression createChain(final AST ast, final ITypeBinding from, final ITypeBinding target, final boolean subtype,
			final boolean skipFrom) {
		Expression chain = createThisExpression(ast, from);
		ITypeBinding cur = from;
		boolean first = skipFrom;
		while (first || !(subtype ? isSubtype(cur, target) : isSameType(cur, target))) {
			first = false;
			final OuterField outerField = outerFields.get(getKey(cur));
			if (outerField == null) {
				return null;
			}
			chain = createOuterFieldAccess(chain, outerField);
			cur = outerField.type;
		}
		return chain;
	}

	private FieldAccess createOuterFieldAccess(final Expression expression, final OuterField outerField) {
		final AST ast = expression.getAST();
		final SimpleName name = ast.newSimpleName(outerField.name);
		name.setProperty("j2eif.binding", outerField.binding);
		name.setProperty("j2eif.typeBinding", outerField.type);
		final FieldAccess fieldAccess = ast.newFieldAccess();
		fieldAccess.setProperty("j2eif.typeBinding", outerField.type);
		fieldAccess.setExpression(expression);
		fieldAccess.setName(name);
		return fieldAccess;
	}

	private ThisExpression createThisExpression(final AST ast, final ITypeBinding typeBinding) {
		final ThisExpression thisExpression = ast.newThisExpression();
		thisExpression.setProperty("j2eif.typeBinding", typeBinding);
		return thisExpression;
	}

	/**
	 * Replaces an expression. A name that qualifies a qualified name cannot be replaced by another
	 * kind of expression, so the qualified name becomes a field access first (x.y to this.o.x.y).
	 */
	private void replaceExpression(final Expression oldNode, final Expression newNode) {
		if (oldNode.getLocationInParent() == QualifiedName.QUALIFIER_PROPERTY) {
			final QualifiedName qualifiedName = (QualifiedName) oldNode.getParent();
			final FieldAccess fieldAccess = oldNode.getAST().newFieldAccess();
			fieldAccess.setProperty("j2eif.typeBinding", qualifiedName.getProperty("j2eif.typeBinding"));
			moveBoxingFlags(qualifiedName, fieldAccess);
			fieldAccess.setName((SimpleName) ASTUtilities.cloneNode(qualifiedName.getName()));
			fieldAccess.setExpression(newNode);
			replaceExpression(qualifiedName, fieldAccess);
		} else {
			ASTUtilities.replaceNode(oldNode, newNode);
		}
	}

	/**
	 * The replacement takes the boxing flags, the node that moves inside it loses them.
	 */
	private void moveBoxingFlags(final ASTNode from, final ASTNode to) {
		ASTUtilities.copyBoxingFlags(from, to);
		from.setProperty("j2eif.boxing", null);
		from.setProperty("j2eif.unboxing", null);
	}

	/**
	 * The class whose code a node is part of.
	 */
	private ITypeBinding getEnclosingType(final ASTNode node) {
		ASTNode cur = node.getParent();
		while (!(cur instanceof AbstractTypeDeclaration)) {
			cur = cur.getParent();
		}
		return getTypeBinding((AbstractTypeDeclaration) cur);
	}

	private ITypeBinding getTypeBinding(final AbstractTypeDeclaration typeDeclaration) {
		return (ITypeBinding) typeDeclaration.getName().getProperty("j2eif.binding");
	}

	private String getKey(final ITypeBinding typeBinding) {
		return typeBinding.getErasure().getKey();
	}

	private boolean isSameType(final ITypeBinding a, final ITypeBinding b) {
		return getKey(a).equals(getKey(b));
	}

	/**
	 * Whether a type is the other one or inherits from it.
	 */
	private boolean isSubtype(final ITypeBinding typeBinding, final ITypeBinding superType) {
		if (typeBinding == null) {
			return false;
		}
		if (isSameType(typeBinding, superType) || isSubtype(typeBinding.getSuperclass(), superType)) {
			return true;
		}
		for (final ITypeBinding superInterface : typeBinding.getInterfaces()) {
			if (isSubtype(superInterface, superType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The outer field of a class: its name, binding and type (the enclosing class).
	 */
	private static class OuterField {
		private final String name;
		private final IVariableBinding binding;
		private final ITypeBinding type;

		OuterField(final String name, final IVariableBinding binding, final ITypeBinding type) {
			this.name = name;
			this.binding = binding;
			this.type = type;
		}
	}

	/**
	 * Collects the type declarations of a unit, outer ones first.
	 */
	private static class TypeCollector extends ASTVisitor {
		private final List<TypeDeclaration> types = new LinkedList<TypeDeclaration>();

		@Override
		public boolean visit(final TypeDeclaration node) {
			types.add(node);
			return true;
		}
	}

	/**
	 * Collects what may need rewriting: unqualified uses of instance fields, unqualified
	 * invocations of instance methods, qualified this, creations and super constructor calls.
	 */
	private static class AccessCollector extends ASTVisitor {
		private final List<SimpleName> fieldNames = new LinkedList<SimpleName>();
		private final List<MethodInvocation> methodInvocations = new LinkedList<MethodInvocation>();
		private final List<ThisExpression> thisExpressions = new LinkedList<ThisExpression>();
		private final List<ClassInstanceCreation> creations = new LinkedList<ClassInstanceCreation>();
		private final List<SuperConstructorInvocation> superInvocations = new LinkedList<SuperConstructorInvocation>();

		@Override
		public void endVisit(final SimpleName node) {
			final IBinding binding = (IBinding) node.getProperty("j2eif.binding");
			if (!(binding instanceof IVariableBinding)) {
				return;
			}
			final IVariableBinding variableBinding = (IVariableBinding) binding;
			// the name of a.x, this.x or super.x is qualified
			final StructuralPropertyDescriptor location = node.getLocationInParent();
			if (variableBinding.isField() && !Modifier.isStatic(variableBinding.getModifiers()) && !node.isDeclaration()
					&& location != FieldAccess.NAME_PROPERTY && location != QualifiedName.NAME_PROPERTY
					&& location != SuperFieldAccess.NAME_PROPERTY) {
				fieldNames.add(node);
			}
		}

		@Override
		public void endVisit(final MethodInvocation node) {
			final IMethodBinding methodBinding = (IMethodBinding) node.getProperty("j2eif.methodBinding");
			if (node.getExpression() == null && methodBinding != null && !Modifier.isStatic(methodBinding.getModifiers())) {
				methodInvocations.add(node);
			}
		}

		@Override
		public void endVisit(final ThisExpression node) {
			if (node.getQualifier() != null) {
				thisExpressions.add(node);
			}
		}

		@Override
		public void endVisit(final ClassInstanceCreation node) {
			creations.add(node);
		}

		@Override
		public void endVisit(final SuperConstructorInvocation node) {
			superInvocations.add(node);
		}
	}
}
