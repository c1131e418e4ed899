/*
 * Stand-in for the document root of an .md file (see MdPackage): it holds the file's top node.
 */
package com.torrimex.md;

import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class DocumentRoot extends DynamicEObjectImpl {

	public DocumentRoot() {
		super(MdPackage.eINSTANCE.getDocumentRoot());
	}

	public MdNode getNode() {
		return (MdNode) eGet(MdPackage.eINSTANCE.getDocumentRoot_Node());
	}
}
