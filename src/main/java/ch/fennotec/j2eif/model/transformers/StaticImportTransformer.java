package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * StaticImportTransformer: Qualifies static imported fields and methods.
 * 
 */
public class StaticImportTransformer extends Transformer {
	// used to store imports
	private Set<IBinding> staticImportBindings = new HashSet<IBinding>();
	
	/**
	 * The static imports of a unit are collected before that unit is visited, because endVisit
	 * only checks names against the collected bindings.
	 */
	@Override
	public void transform(EiffelCompiler eiffelCompiler, CompilationSource compilationSource) {
		for (ASTSource astSource : compilationSource.getAstList()) {
			CompilationUnit compilationUnit = (CompilationUnit) astSource.getAst();
			
			for (ImportDeclaration importDeclaration : (List<ImportDeclaration>) compilationUnit.imports()) {
				if (!importDeclaration.isStatic()) {
					continue;
				}
				
				// The cached IBinding instance
				IBinding binding = (IBinding) importDeclaration.getName().getProperty("j2eif.binding");
				
				// import all static fields and methods
				if (importDeclaration.isOnDemand()) {
					// For an on-demand import the name binds to the type, so all its static
					// members are added. A single import binds to the member itself.
					addStaticFieldsAndMethods((ITypeBinding) binding);
				} else {
					// no on demand import but specific
					// get the specific field or method
					staticImportBindings.add(binding);
				}
			}
			
			compilationUnit.accept(this);
		}
		
		// clear to free up memory
		staticImportBindings.clear();
	}
	
	@Override
	public void endVisit(SimpleName simpleName) {
		// cached binding of the SimpleName
		IBinding binding = (IBinding) simpleName.getProperty("j2eif.binding");
		
		// check if the binding is in any static import
		if (!staticImportBindings.contains(binding)) {
			// Names are matched by binding, so a local or field that merely shares the name of an
			// imported member is left alone.
			return;
		}
		
		// if it already has a qualifier (QualifiedName) we don't need to add it
		if (ASTUtilities.hasQualifier(simpleName)) {
			// Names already reached through a qualifier, e.g. Math.max, are kept as they are.
			return;
		}
		
		// Anything that is not a variable binding is taken as a method binding.
		ITypeBinding typeBinding = binding instanceof IVariableBinding ? ((IVariableBinding) binding).getDeclaringClass() 
				: ((IMethodBinding) binding).getDeclaringClass();
		
		// create a qualifier and set it for this simple name
		SimpleName qualifier = simpleName.getAST().newSimpleName(ASTUtilities.javaToEiffelClassName(typeBinding));
		qualifier.setProperty("j2eif.binding", typeBinding);
		qualifier.setProperty("j2eif.typeBinding", typeBinding);
		
		ASTUtilities.setQualifier(simpleName, qualifier);
	}
	
	/**
	 * Adds the static declared fields and methods to the internal import list.
	 * 
	 * @param typeBinding the type whose static members are added
	 */
	private void addStaticFieldsAndMethods(ITypeBinding typeBinding) {
		// iterate through all declared fields which are static
		for (IVariableBinding varBinding : typeBinding.getDeclaredFields()) {
			// The STATIC bit of java.lang.reflect.Modifier has the same value as in the JDT
			// modifier flags.
			if (Modifier.isStatic(varBinding.getModifiers())) {
				staticImportBindings.add(varBinding);
			}
		}
		
		// iterate through all declared methods which are static
		for (IMethodBinding methodBinding : typeBinding.getDeclaredMethods()) {
			if (Modifier.isStatic(methodBinding.getModifiers())) {
				staticImportBindings.add(methodBinding);
			}
		}
		
		// if class, traverse all of its extended classes recursively
		if (typeBinding.getSuperclass() != null) {
			addStaticFieldsAndMethods(typeBinding.getSuperclass());
		}
		
		// if interface, traverse all of its extended interfaces recursively
		for (ITypeBinding anInterface : typeBinding.getInterfaces()) {
			addStaticFieldsAndMethods(anInterface);
		}
	}
}
