/*
 * Lifts anonymous class bodies out of their instance creations into named type declarations. For
 * each anonymous class, endVisit builds a TypeDeclaration named from the creation's type binding
 * and makes it extend or implement the type written after new. It then copies the body and adds a
 * forwarding constructor when the creation passes arguments. Finally it points the creation at the
 * new type and inserts the declaration before the enclosing field or statement. Anonymous bodies
 * of enum constants are left as they are, and the j2eif properties carry the bindings that later
 * steps read.
 */
package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Replaces all anonymous classes with local or inner type declarations. Always replaces the type of the ClassInstanceCreation with the declared type of the anonymous class. The anonymous class always derives from one of the ClassInstanceCreation's types.
 * 
 */
public class AnonymousClassTransformer extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	@Override
	public void endVisit(final AnonymousClassDeclaration node) {
		if (node.getParent() instanceof EnumConstantDeclaration) {
			return; // nothing to do here
		}
		
		final ClassInstanceCreation classInstanceCreation = (ClassInstanceCreation) node.getParent();
		// The creation's type binding names the new class and is stored on that name under both
		// binding keys, so later lookups of the name resolve to it.
		final ITypeBinding typeBinding = (ITypeBinding) classInstanceCreation.getProperty("j2eif.typeBinding");
		final TypeDeclaration typeDeclaration = node.getAST().newTypeDeclaration();
		typeDeclaration.setName(node.getAST().newSimpleName(ASTUtilities.javaToEiffelClassName(typeBinding)));
		typeDeclaration.getName().setProperty("j2eif.binding", typeBinding);
		typeDeclaration.getName().setProperty("j2eif.typeBinding", typeBinding);
		// Precondition: the type after new is a SimpleType whose name carries j2eif.typeBinding.
		// Its clone becomes the new class's supertype.
		final SimpleType extendedType = (SimpleType) ASTUtilities.cloneNode(classInstanceCreation.getType());
		final ITypeBinding extendedTypeBinding = (ITypeBinding) extendedType.getName().getProperty("j2eif.typeBinding");
		// An interface goes into the implements list and a class becomes the superclass, because
		// an anonymous class derives from exactly one of them.
		if (extendedTypeBinding.isInterface()) {
			typeDeclaration.superInterfaceTypes().add(extendedType);
		} else {
			typeDeclaration.setSuperclassType(extendedType);
		}
		for (final BodyDeclaration bodyDeclaration : (List<BodyDeclaration>) node.bodyDeclarations()) {
			typeDeclaration.bodyDeclarations().add(ASTUtilities.cloneNode(bodyDeclaration));
		}

		// With no arguments, no constructor is generated.
		if (!classInstanceCreation.arguments().isEmpty()) {
			// create constructor
			final IMethodBinding constructorBinding = (IMethodBinding) classInstanceCreation.getProperty("j2eif.methodBinding");

			// get super constructor
			IMethodBinding superConstructorBinding = null;
			// Scans the supertype's declared constructors for those that the creation's
			// constructor binding is a subsignature of. A second match aborts, and no match leaves
			// the binding null, which is then stored as is.
			for (final IMethodBinding mb : extendedTypeBinding.getDeclaredMethods()) {
				if (mb.isConstructor() && constructorBinding.isSubsignature(mb)) {
					if (superConstructorBinding != null) {
						throw new RuntimeException("Only one constructor expected?!");
					}

					superConstructorBinding = mb;
				}
			}

			// filling the constructor
			final MethodDeclaration constructor = typeDeclaration.getAST().newMethodDeclaration();
			constructor.modifiers().add(typeDeclaration.getAST().newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
			constructor.setName((SimpleName) ASTUtilities.cloneNode(typeDeclaration.getName()));
			constructor.getName().setProperty("j2eif.binding", constructorBinding);
			constructor.setConstructor(true);
			constructor.setBody(typeDeclaration.getAST().newBlock());
			final SuperConstructorInvocation superInvocation = node.getAST().newSuperConstructorInvocation();
			superInvocation.setProperty("j2eif.methodBinding", superConstructorBinding);
			// Parameters take the creation constructor's parameter types and the names arg0, arg1
			// and so on, and each is passed straight on to super. For example, new Base(5, s) { }
			// with Base(int, String) yields a constructor taking (int arg0, String arg1) whose
			// body is super(arg0, arg1).
			for (int i = 0; i < classInstanceCreation.arguments().size(); i++) {
				final SingleVariableDeclaration varDec = ASTUtilities.createSingleVariableDeclaration(node.getAST(), constructorBinding.getParameterTypes()[i], node.getAST().newSimpleName("arg" + i), null);
				constructor.parameters().add(varDec);
				superInvocation.arguments().add(ASTUtilities.cloneNode(varDec.getName()));
			}
			constructor.getBody().statements().add(superInvocation);
			typeDeclaration.bodyDeclarations().add(constructor);
		}

		// The creation now instantiates the new named class instead of the supertype.
		classInstanceCreation.setType(ASTUtilities.createType(node.getAST(), typeBinding));

		if (isInFieldDeclaration(classInstanceCreation)) {
			// add type declaration to parent type declaration, before the field declaration
			final FieldDeclaration fieldDeclaration = (FieldDeclaration) ASTUtilities.getAncestor(classInstanceCreation, FieldDeclaration.class);
			// A class lifted out of a static field's initializer is marked static as well,
			// matching the static context it is created in.
			if (Modifier.isStatic(fieldDeclaration.getModifiers())) {
				typeDeclaration.modifiers().add(node.getAST().newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
			}

			// The list that holds the field in its parent is fetched through the field's location.
			// Inserting at the field's index puts the new class just before the field.
			final List members = (List) fieldDeclaration.getParent().getStructuralProperty(fieldDeclaration.getLocationInParent());
			members.add(members.indexOf(fieldDeclaration), typeDeclaration);
		} else {
			// add type declaration before the parent statement
			ASTUtilities.addStatementBeforeNode(node.getAST().newTypeDeclarationStatement(typeDeclaration), ASTUtilities.getParentStatement(classInstanceCreation));
		}
		// The anonymous body is removed only after its declarations were copied into the new
		// class.
		node.delete();
	}

	/**
	 * Walks up from the creation to the nearest BodyDeclaration and reports whether it is a field,
	 * so a method or initializer yields false. Reaching the root without a body declaration
	 * throws.
	 */
	private boolean isInFieldDeclaration(final ClassInstanceCreation classInstanceCreation) {
		ASTNode cur = classInstanceCreation.getParent();
		while (cur != null) {
			if (cur instanceof BodyDeclaration) {
				return cur instanceof FieldDeclaration;
			} else {
				cur = cur.getParent();
			}
		}
		throw new RuntimeException("Everything needs to be in a BodyDeclaration?!");
	}
}
