/*
 * Stand-in for EMF Transaction's editing domain: Central serves only a build that needs an OSGi
 * runtime, so this one hands on to EMF edit's editing domain and basic command stack.
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;

public interface TransactionalEditingDomain extends EditingDomain {

	interface Factory {
		Factory INSTANCE = () -> {
			final Domain domain = new Domain();
			domain.getResourceSet().eAdapters().add(new AdapterFactoryEditingDomain.EditingDomainProvider(domain));
			return domain;
		};

		TransactionalEditingDomain createEditingDomain();
	}

	/**
	 * Releases the domain: its resource set no longer gives it back, and its adapter factory and
	 * command stack are emptied. The resources stay loaded.
	 */
	void dispose();

	/**
	 * The domain over its own resource set, which gives it back to its objects.
	 */
	final class Domain extends AdapterFactoryEditingDomain implements TransactionalEditingDomain {
		Domain() {
			// A basic command stack means no transactions, so edits outside a command don't throw
			// as they do in EMF Transaction.
			super(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE), new BasicCommandStack());
		}

		@Override
		public void dispose() {
			getResourceSet().eAdapters().removeIf(AdapterFactoryEditingDomain.EditingDomainProvider.class::isInstance);
			((ComposedAdapterFactory) getAdapterFactory()).dispose();
			getCommandStack().flush();
		}
	}
}
