package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;
import ch.fennotec.j2eif.model.utilities.OwnMethodBinding;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * FieldInitializationSeparator: field initializers leave their declarations.
 * <ul>
 * <li>Instance field initializers ({@code this.x = init;}) and the statements of instance
 * initializer blocks, in source order, are copied into every constructor that does not start with
 * this(...), right after its super(...) call.</li>
 * <li>Static field initializers ({@code x = init;}, also the constants of interfaces) and the
 * statements of static initializer blocks, in source order, go into one static method
 * {@link #STATIC_INITIALIZER} at the end of the class, which replaces the old initializers; the passes
 * that make temporaries need an enclosing method.</li>
 * </ul>
 * An array initializer ({@code int[] a = {1, 2};}) becomes an array creation of the field's type.
 */
public class FieldInitializationSeparator extends Transformer {
	/** The name of the static method holding the static initialization, written as static_initialize. */
	public static final String STATIC_INITIALIZER = "etmp_static_initialize";

	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	@Override
	public void endVisit(final TypeDeclaration node) {
		final AST ast = node.getAST();
		final List<Statement> instanceStatements = new ArrayList<Statement>();
		final List<Statement> staticStatements = new ArrayList<Statement>();

		// Collect the initializations in source order
		for (final Object bodyDeclaration : new ArrayList<Object>(node.bodyDeclarations())) {
			if (bodyDeclaration instanceof FieldDeclaration) {
				final FieldDeclaration field = (FieldDeclaration) bodyDeclaration;
				final boolean isStatic = node.isInterface() || Modifier.isStatic(field.getModifiers());
				for (final Object fragment : field.fragments()) {
					if (((VariableDeclarationFragment) fragment).getInitializer() != null) {
						(isStatic ? staticStatements : instanceStatements).add(
								createInitialization(node, (VariableDeclarationFragment) fragment, isStatic));
					}
				}
			} else if (bodyDeclaration instanceof Initializer) {
				final Initializer initializer = (Initializer) bodyDeclaration;
				final List<Statement> target = Modifier.isStatic(initializer.getModifiers()) ? staticStatements : instanceStatements;
				final List statements = initializer.getBody().statements();
				while (!statements.isEmpty()) {
					target.add((Statement) statements.remove(0));
				}
				initializer.delete();
			}
		}

		// Instance part: after super(...) in every constructor not calling this(...)
		if (!instanceStatements.isEmpty()) {
			for (final MethodDeclaration method : node.getMethods()) {
				if (!method.isConstructor() || method.getBody() == null) {
					continue;
				}
				// The outer instance and captured variables are set before super(...), so the
				// calls are searched among the leading statements, not only the first one.
				final List statements = method.getBody().statements();
				int index = 0;
				for (int i = 0; i < statements.size(); i++) {
					if (statements.get(i) instanceof SuperConstructorInvocation) {
						index = i + 1;
						break;
					}
				}
				if (index == 0 && hasConstructorInvocation(statements)) {
					continue;
				}
				for (final Statement statement : instanceStatements) {
					statements.add(index++, ASTUtilities.cloneNode(statement));
				}
			}
		}

		// Static part: one static method, so that the passes after this one find the enclosing
		// method of the statements that they rewrite
		if (!staticStatements.isEmpty()) {
			final MethodDeclaration method = ast.newMethodDeclaration();
			method.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
			method.setName(ast.newSimpleName(STATIC_INITIALIZER));
			method.getName().setProperty("j2eif.binding", new OwnMethodBinding(method));
			method.getName().setProperty("j2eif.typeBinding", ast.resolveWellKnownType("void"));
			final Block body = ast.newBlock();
			body.statements().addAll(staticStatements);
			method.setBody(body);
			node.bodyDeclarations().add(method);
		}
	}

	/**
	 * Takes the initializer from the fragment and returns the statement this.x = init (x = init for a
	 * static field).
	 */
	static Statement createInitialization(final TypeDeclaration type, final VariableDeclarationFragment fragment,
			final boolean isStatic) {
		final AST ast = type.getAST();
		final ITypeBinding fieldType = (ITypeBinding) fragment.getName().getProperty("j2eif.typeBinding");
		Expression value = fragment.getInitializer();
		fragment.setInitializer(null);
		if (value instanceof ArrayInitializer) {
			final ArrayCreation arrayCreation = ast.newArrayCreation();
			arrayCreation.setProperty("j2eif.typeBinding", fieldType);
			arrayCreation.setType((ArrayType) ASTUtilities.createType(ast, fieldType));
			arrayCreation.setInitializer((ArrayInitializer) value);
			value = arrayCreation;
		}

		final Expression target;
		if (isStatic) {
			target = (SimpleName) ASTUtilities.cloneNode(fragment.getName());
		} else {
			final ThisExpression thisExpression = ast.newThisExpression();
			thisExpression.setProperty("j2eif.typeBinding", type.getName().getProperty("j2eif.binding"));
			final FieldAccess fieldAccess = ast.newFieldAccess();
			fieldAccess.setProperty("j2eif.typeBinding", fieldType);
			fieldAccess.setExpression(thisExpression);
			fieldAccess.setName((SimpleName) ASTUtilities.cloneNode(fragment.getName()));
			target = fieldAccess;
		}
		final Assignment assignment = ast.newAssignment();
		assignment.setProperty("j2eif.typeBinding", fieldType);
		assignment.setLeftHandSide(target);
		assignment.setRightHandSide(value);
		return ast.newExpressionStatement(assignment);
	}

	/**
	 * Whether the constructor hands on to another one with this(...).
	 */
	private boolean hasConstructorInvocation(final List statements) {
		for (final Object statement : statements) {
			if (statement instanceof ConstructorInvocation) {
				return true;
			}
		}
		return false;
	}
}
