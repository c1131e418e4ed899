/*
 * Stand-in for EMF Transaction's utilities (see TransactionalEditingDomain).
 */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public final class TransactionUtil {

	private TransactionUtil() {
	}

	/**
	 * The transactional domain of the object's resource set, null when it has none.
	 */
	public static TransactionalEditingDomain getEditingDomain(final EObject object) {
		return AdapterFactoryEditingDomain.getEditingDomainFor(object) instanceof TransactionalEditingDomain domain ? domain : null;
	}
}
