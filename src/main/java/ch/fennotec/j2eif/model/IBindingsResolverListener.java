/*
 * Callback through which a bindings resolver reports each type binding it resolves.
 */
package ch.fennotec.j2eif.model;

import org.eclipse.jdt.core.dom.ITypeBinding;

public interface IBindingsResolverListener {
	public void bindingResolved(ITypeBinding typeBinding);
}
