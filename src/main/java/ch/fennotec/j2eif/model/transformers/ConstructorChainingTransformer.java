package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;
import ch.fennotec.j2eif.model.utilities.OwnMethodBinding;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Makes constructor chaining explicit: every class gets the default constructor Java would give
 * it when it declares none, and every constructor that does not start with this(...) or super(...)
 * gets an explicit super() call bound to the superclass's no-argument constructor.
 */
public class ConstructorChainingTransformer extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	/**
	 * Adds the default constructor if needed and the super() calls. Runs after the children, so
	 * nested classes are done first; that does not matter, as each class is handled on its own.
	 */
	@Override
	public void endVisit(final TypeDeclaration node) {
		if (node.isInterface()) {
			return;
		}
		final ITypeBinding typeBinding = (ITypeBinding) node.getName().getProperty("j2eif.binding");

		final List<MethodDeclaration> constructors = new LinkedList<MethodDeclaration>();
		for (final MethodDeclaration methodDeclaration : node.getMethods()) {
			if (methodDeclaration.isConstructor()) {
				constructors.add(methodDeclaration);
			}
		}
		if (constructors.isEmpty()) {
			final MethodDeclaration constructor = createDefaultConstructor(node, typeBinding);
			node.bodyDeclarations().add(constructor);
			constructors.add(constructor);
		}

		// java.lang.Object has no superclass to call
		final ITypeBinding superclassBinding = typeBinding.getSuperclass();
		if (superclassBinding == null) {
			return;
		}
		final IMethodBinding superConstructorBinding = getNoArgumentConstructor(superclassBinding);
		for (final MethodDeclaration constructor : constructors) {
			final List statements = constructor.getBody().statements();
			if (!statements.isEmpty()
					&& (statements.get(0) instanceof ConstructorInvocation || statements.get(0) instanceof SuperConstructorInvocation)) {
				continue;
			}
			final SuperConstructorInvocation superInvocation = node.getAST().newSuperConstructorInvocation();
			superInvocation.setProperty("j2eif.methodBinding", superConstructorBinding);
			statements.add(0, superInvocation);
		}
	}

	/**
	 * Creates the constructor without arguments and with an empty body, public if the class is. Its
	 * name is bound to JDT's default constructor binding when there is one (creations of the class
	 * carry that binding), else to a new own binding.
	 */
	private MethodDeclaration createDefaultConstructor(final TypeDeclaration typeDeclaration, final ITypeBinding typeBinding) {
		final AST ast = typeDeclaration.getAST();
		final MethodDeclaration constructor = ast.newMethodDeclaration();
		if (Modifier.isPublic(typeDeclaration.getModifiers())) {
			constructor.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
		}
		constructor.setConstructor(true);
		constructor.setName(ast.newSimpleName(typeDeclaration.getName().getIdentifier()));
		constructor.setBody(ast.newBlock());

		IMethodBinding constructorBinding = getNoArgumentConstructor(typeBinding);
		if (constructorBinding == null) {
			constructorBinding = new OwnMethodBinding(constructor);
		}
		constructor.getName().setProperty("j2eif.binding", constructorBinding);
		// as JDT gives a constructor's name the type of its result
		constructor.getName().setProperty("j2eif.typeBinding", ast.resolveWellKnownType("void"));
		return constructor;
	}

	/**
	 * Returns the constructor without parameters that a type declares, or null.
	 */
	private IMethodBinding getNoArgumentConstructor(final ITypeBinding typeBinding) {
		for (final IMethodBinding methodBinding : typeBinding.getErasure().getDeclaredMethods()) {
			if (methodBinding.isConstructor() && methodBinding.getParameterTypes().length == 0) {
				return methodBinding;
			}
		}
		return null;
	}
}
