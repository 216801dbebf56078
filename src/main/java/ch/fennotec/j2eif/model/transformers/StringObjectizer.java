package ch.fennotec.j2eif.model.transformers;

import ch.fennotec.j2eif.model.ASTSource;
import ch.fennotec.j2eif.model.CompilationSource;
import ch.fennotec.j2eif.model.EiffelCompiler;
import ch.fennotec.j2eif.model.utilities.ASTUtilities;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * StringObjectizer: Converts Java String literals to String constructor calls.
 * 
 * 	Example:
 * 		String word = "Hello World!"
 * 		
 * 		to
 * 
 * 		String word = new String("Hello World!")
 * 
 */
public class StringObjectizer extends Transformer {
	/**
	 * Static, so the first binding found is reused for every AST and every instance of this
	 * transformer.
	 */
	private static IMethodBinding STRING_CONSTRUCTOR_BINDING; 

	@Override
	public void transform(EiffelCompiler eiffelCompiler, CompilationSource compilationSource) {
		for (ASTSource astSource : compilationSource.getAstList()) {
			astSource.getAst().accept(this);
		}
	}
	
	/**
	 * Other literals are wrapped, e.g. "a" becomes new String("a"), bound to the String(char[])
	 * constructor.
	 */
	@Override
	public void endVisit(StringLiteral node) {
		AST ast = node.getAST();
		
		ITypeBinding stringTypeBinding = ast.resolveWellKnownType("java.lang.String");
		
		// A literal passed to a one-parameter String constructor is not wrapped again. Only the
		// creation is rebound, which avoids new String(new String("a")).
		if (node.getParent() instanceof ClassInstanceCreation) {
			// is it String?
			if (node.getParent().getProperty("j2eif.typeBinding") == stringTypeBinding) {
				// check if this is a single argument String constructor use
				IMethodBinding constructorBinding = (IMethodBinding) node.getParent().getProperty("j2eif.methodBinding");
				if (constructorBinding.getParameterTypes().length == 1) {
					// set the method binding to String(char[] value)
					node.getParent().setProperty("j2eif.methodBinding", 
							getStringConstructor(ast));
					
					// no need to create a new instance
					// should already be a new instance
					return;
				}
			}
		}
		
		// create a new string instance creation
		ClassInstanceCreation classInstanceCreation = ast.newClassInstanceCreation();
		classInstanceCreation.setProperty("j2eif.methodBinding",
				getStringConstructor(ast));
		// The literal is cloned because it stays attached to its parent until replaceNode below.
		classInstanceCreation.arguments().add(ASTUtilities.cloneNode(node));
		
		// set the class type
		SimpleName simpleName = ast.newSimpleName("String");
		classInstanceCreation.setType(ast.newSimpleType(simpleName));
		classInstanceCreation.setProperty("j2eif.typeBinding", stringTypeBinding);
        simpleName.setProperty("j2eif.binding", stringTypeBinding);
		simpleName.setProperty("j2eif.typeBinding", stringTypeBinding);
	    
	    ASTUtilities.replaceNode(node, classInstanceCreation);
	}
	
	private IMethodBinding getStringConstructor(AST ast) {
		// use cached value
		if (STRING_CONSTRUCTOR_BINDING != null) {
			return STRING_CONSTRUCTOR_BINDING;
		}
		
		// search for the proper method
		for (IMethodBinding mb : ast.resolveWellKnownType("java.lang.String").getDeclaredMethods()) {
			if (!mb.isConstructor()) {
				continue;
			}
			
			// only one parameter
			if (mb.getParameterTypes().length != 1) {
				continue;
			}
			
			// check the type name to make sure it is the char version
			ITypeBinding tb = mb.getParameterTypes()[0];
			// An array binding is named "char[]", which singles out this constructor among the
			// one-parameter ones such as String(String).
			if (!tb.getName().equals("char[]")) {
				continue;
			}
			
			// This one is from java.lang.String
			// and has only one parameter which is of char[]
			STRING_CONSTRUCTOR_BINDING = mb;
			return mb;
		}
		
		// this should NEVER happen - so smth went wrong fetching it
		throw new RuntimeException("String constructor method not found?!");
	}
}
