/*
 * Rewrites each annotation type declaration into an interface with the same name. transform walks
 * every AST, and endVisit builds a new TypeDeclaration, fills it from the annotation's body and
 * puts it in the annotation's place. Annotation members become bodiless methods that return the
 * member's type, and other body declarations are cloned unchanged.
 */
package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Converts annotation declarations into interface declarations.
 *
 */
public class AnnotationTransformer extends Transformer {
	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}

	@Override
	public void endVisit(final AnnotationTypeDeclaration node) {
		final TypeDeclaration typeDeclaration = node.getAST().newTypeDeclaration();
		typeDeclaration.setInterface(true);
		typeDeclaration.setName((SimpleName) ASTUtilities.cloneNode(node.getName()));
		// For a member, the loop variable is replaced by a fresh method, so the single add below
		// serves both members and other declarations.
		for (BodyDeclaration declaration : (List<BodyDeclaration>) node.bodyDeclarations()) {
			if (declaration instanceof AnnotationTypeMemberDeclaration) {
				final AnnotationTypeMemberDeclaration annotationMember = (AnnotationTypeMemberDeclaration) declaration;
				final MethodDeclaration newMethod = node.getAST().newMethodDeclaration();
				newMethod.setName((SimpleName) ASTUtilities.cloneNode(annotationMember.getName()));
				// Only a member's name and type are copied, so a member's default value has no
				// counterpart in the generated method.
				newMethod.setReturnType2((Type) ASTUtilities.cloneNode(annotationMember.getType()));
				declaration = newMethod;
			}
			typeDeclaration.bodyDeclarations().add(ASTUtilities.cloneNode(declaration));
		}
		// The name and all body declarations were cloned into the interface, so the annotation
		// declaration can be swapped out as a whole.
		ASTUtilities.replaceNode(node, typeDeclaration);
	}
}
