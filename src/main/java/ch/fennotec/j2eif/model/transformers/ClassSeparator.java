package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;

/**
 * Separates the classes: every type declaration (top-level, member or local) leaves its parent and
 * becomes an AST source of its own, which replaces the compilation unit's. The declarations are
 * moved, not copied, so the own bindings that point at their nodes stay valid.
 */
public class ClassSeparator extends Transformer {
	/** The type declarations of the current unit, outer ones first. */
	private List<AbstractTypeDeclaration> typeDeclarations = new LinkedList<AbstractTypeDeclaration>();

	@Override
	public void transform(final EiffelCompiler eiffelCompiler, final CompilationSource compilationSource) {
		for (final ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
		compilationSource.getAstList().clear();

		for (final AbstractTypeDeclaration typeDeclaration : typeDeclarations) {
			if (typeDeclaration.getParent() instanceof TypeDeclarationStatement) {
				// the statement leaves its block; an empty declaration takes the place of the type in it
				final TypeDeclarationStatement statement = (TypeDeclarationStatement) typeDeclaration.getParent();
				statement.delete();
				statement.setDeclaration(statement.getAST().newTypeDeclaration());
			} else {
				typeDeclaration.delete();
			}
			// ASTSource.getName() names the file after the name's type binding
			if (typeDeclaration.getName().getProperty("j2eif.typeBinding") == null) {
				typeDeclaration.getName().setProperty("j2eif.typeBinding", typeDeclaration.getName().getProperty("j2eif.binding"));
			}
			compilationSource.getAstList().add(new ASTSource(compilationSource, typeDeclaration));
		}
		typeDeclarations.clear();
	}

	@Override
	public boolean visit(final TypeDeclaration node) {
		typeDeclarations.add(node);
		return true;
	}

	@Override
	public boolean visit(final EnumDeclaration node) {
		typeDeclarations.add(node);
		return true;
	}

	@Override
	public boolean visit(final AnnotationTypeDeclaration node) {
		typeDeclarations.add(node);
		return true;
	}
}
