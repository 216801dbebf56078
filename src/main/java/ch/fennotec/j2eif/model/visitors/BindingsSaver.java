/*
 * Stores what JDT can resolve for each node as node properties under "j2eif." keys, which
 * XmlPrinter later writes out. preVisit runs on every node before its children, and each
 * instanceof check below is independent, so one node can collect several properties. A Name, for
 * instance, is also an Expression and gets both a type binding and a general binding. Null
 * bindings and false flags store nothing, so a missing key means no value.
 */
package ch.fennotec.j2eif.model.visitors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;

/**
 * Visitor that will store all bindings on the nodes where it can get them.
 * 
 */
public class BindingsSaver extends ASTVisitor {

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#preVisit(org.eclipse.jdt.core.dom.ASTNode)
	 */
	@Override
	public void preVisit(final ASTNode node) {
		if (node instanceof Expression) {
			ITypeBinding binding = ((Expression) node).resolveTypeBinding();
			if (binding != null) {
				node.setProperty("j2eif.typeBinding", binding);
			}
			
			// Boxing and unboxing are set only when true, so a reader must treat an absent key as
			// false.
			boolean boxing = ((Expression) node).resolveBoxing();
			if (boxing) {
				node.setProperty("j2eif.boxing", true);
			}
			
			boolean unboxing = ((Expression) node).resolveUnboxing();
			if (unboxing) {
				node.setProperty("j2eif.unboxing", true);
			}
			
			// A non-null value here means the expression is a compile-time constant, such as the
			// literal 3 or "a" + "b".
			Object constantExpressionValue = ((Expression) node).resolveConstantExpressionValue();
			if (constantExpressionValue != null) {
				node.setProperty("j2eif.constantExpressionValue", constantExpressionValue);
			}
		}
		
		if (node instanceof Name) {
			IBinding binding = ((Name) node).resolveBinding();
			if (binding != null) {
				node.setProperty("j2eif.binding", binding);
			}
		}
		
		if (node instanceof SuperMethodInvocation) {
			IMethodBinding binding = ((SuperMethodInvocation) node).resolveMethodBinding();
			if (binding != null) {
				node.setProperty("j2eif.methodBinding", binding);
			}
			
		}
		
		// MethodInvocation, SuperMethodInvocation and the three constructor node kinds all use
		// "j2eif.methodBinding". These are separate AST classes, so no node reaches two of these
		// branches and none overwrites another.
		if (node instanceof MethodInvocation) {
			IMethodBinding binding = ((MethodInvocation) node).resolveMethodBinding();
			if (binding != null) {
				node.setProperty("j2eif.methodBinding", binding);
			}
			
		}
		
		if (node instanceof ClassInstanceCreation) {
			IMethodBinding binding = ((ClassInstanceCreation) node).resolveConstructorBinding();
			if (binding != null) {
				node.setProperty("j2eif.methodBinding", binding);
			}
		}
		
		// ConstructorInvocation and SuperConstructorInvocation are statements, not Expressions, so
		// they get no type binding above.
		if (node instanceof ConstructorInvocation) {
			IMethodBinding binding = ((ConstructorInvocation) node).resolveConstructorBinding();
			if (binding != null) {
				node.setProperty("j2eif.methodBinding", binding);
			}
		}
		
		if (node instanceof SuperConstructorInvocation) {
			IMethodBinding binding = ((SuperConstructorInvocation) node).resolveConstructorBinding();
			if (binding != null) {
				node.setProperty("j2eif.methodBinding", binding);
			}
		}
		
	}
	
}
