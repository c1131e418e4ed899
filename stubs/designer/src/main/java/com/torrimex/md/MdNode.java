/*
 * Stand-in for a node of the designer's md model (see MdPackage): a typed node (defType) with a
 * name, named text properties, child nodes and a reference to its technology.
 */
package com.torrimex.md;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.w3c.dom.Element;

public class MdNode extends DynamicEObjectImpl {

	public MdNode() {
		super(MdPackage.eINSTANCE.getMdNode());
	}

	private Object get(final String feature) {
		return eGet(eClass().getEStructuralFeature(feature));
	}

	private void set(final String feature, final Object value) {
		eSet(eClass().getEStructuralFeature(feature), value);
	}

	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	public void setName(final String name) {
		set("name", name); //$NON-NLS-1$
	}

	public String getDefType() {
		return (String) get("defType"); //$NON-NLS-1$
	}

	public void setDefType(final String defType) {
		set("defType", defType); //$NON-NLS-1$
	}

	public Version getInternalVersion() {
		return (Version) get("internalVersion"); //$NON-NLS-1$
	}

	public void setInternalVersion(final Version version) {
		set("internalVersion", version); //$NON-NLS-1$
	}

	public EObject getRef() {
		return (EObject) get("ref"); //$NON-NLS-1$
	}

	public void setRef(final EObject ref) {
		set("ref", ref); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	public EList<MdNode> getNode() {
		return (EList<MdNode>) get("node"); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	private EList<EObject> getProperties() {
		return (EList<EObject>) get("property"); //$NON-NLS-1$
	}

	private static String text(final EObject property, final String feature) {
		return (String) property.eGet(property.eClass().getEStructuralFeature(feature));
	}

	public String getProperty(final String name) {
		for (final EObject property : getProperties()) {
			if (name.equals(text(property, "name"))) { //$NON-NLS-1$
				return text(property, "value"); //$NON-NLS-1$
			}
		}
		return null;
	}

	public void setProperty(final String name, final String value) {
		getProperties().removeIf(property -> name.equals(text(property, "name"))); //$NON-NLS-1$
		if (value != null) {
			final EObject property = EcoreUtil.create(MdPackage.eINSTANCE.getProperty());
			property.eSet(property.eClass().getEStructuralFeature("name"), name); //$NON-NLS-1$
			property.eSet(property.eClass().getEStructuralFeature("value"), value); //$NON-NLS-1$
			getProperties().add(property);
		}
	}

	/**
	 * Evaluates an XPath 1.0 expression on an element whose attributes are the node's properties,
	 * and returns its string value.
	 */
	public String evaluate(final String expression) throws Exception {
		final Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("node"); //$NON-NLS-1$
		for (final EObject property : getProperties()) {
			element.setAttribute(text(property, "name"), text(property, "value")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return XPathFactory.newInstance().newXPath().evaluate(expression, element);
	}
}
