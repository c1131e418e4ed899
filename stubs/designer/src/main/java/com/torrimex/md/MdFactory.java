/*
 * Stand-in for the factory of the designer's md model (see MdPackage).
 */
package com.torrimex.md;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class MdFactory extends EFactoryImpl {

	public static final MdFactory eINSTANCE = new MdFactory();

	@Override
	public EObject create(final EClass eClass) {
		if (eClass == MdPackage.eINSTANCE.getMdNode()) {
			return createMdNode();
		} else if (eClass == MdPackage.eINSTANCE.getDocumentRoot()) {
			return new DocumentRoot();
		}
		// Unlike EFactoryImpl.create, no check rejects abstract classes or other packages'
		// classes.
		return new DynamicEObjectImpl(eClass);
	}

	public MdNode createMdNode() {
		return new MdNode();
	}
}
