package ch.fennotec.j2eif.model.visitors;

import ch.fennotec.j2eif.model.IBindingsResolverListener;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Visitor that resolves the type bindings of all simple names and notifies
 * the listeners about every resolved binding.
 * 
 * It does not visit import declarations.
 * 
 */
public class BindingsResolver extends ASTVisitor {
	
	private List<IBindingsResolverListener> listeners = new LinkedList<IBindingsResolverListener>();

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.ImportDeclaration)
	 */
	@Override
	public boolean visit(final ImportDeclaration node) {
		// don't visit imports
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#endVisit(org.eclipse.jdt.core.dom.SimpleName)
	 */
	@Override
	public void endVisit(final SimpleName node) {
		// This is null when no type can be resolved for the name. Such names are not reported to
		// any listener.
		ITypeBinding binding = node.resolveTypeBinding();
		if (binding != null) {
			// binding != null means that a type is linked to
			for (IBindingsResolverListener listener : listeners) {
				// Listeners are called in the order they were added. A type used n times is
				// reported n times.
				listener.bindingResolved(binding);
			}
		}
	}
	
	/**
	 * Add the given listener.
	 * 
	 * @param listener The listener that will be notified when bindings resolve
	 */
	public void addListener(final IBindingsResolverListener listener) {
		// There is no duplicate check, so a listener added twice is notified twice per binding.
		listeners.add(listener);
	}
	
}
