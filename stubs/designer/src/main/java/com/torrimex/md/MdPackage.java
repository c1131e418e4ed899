/*
 * Stand-in for the designer's md model package (the host's model of metadata nodes), which can't
 * be had here: a small EMF model built with the Ecore API. Its document root is found through
 * ExtendedMetaData, and .md files are saved and loaded as XML with that metadata.
 */
package com.torrimex.md;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

public class MdPackage extends EPackageImpl {

	public static final String eNS_URI = "http://www.torrimex.com/md"; //$NON-NLS-1$

	public static final MdPackage eINSTANCE = init();

	private EClass documentRoot;
	private EClass mdNode;
	private EClass property;
	private EReference documentRootNode;
	private EReference mdNodeNode;

	private static MdPackage init() {
		final MdPackage mdPackage = new MdPackage();
		mdPackage.setName("md"); //$NON-NLS-1$
		mdPackage.setNsPrefix("md"); //$NON-NLS-1$
		mdPackage.setNsURI(eNS_URI);
		mdPackage.setEFactoryInstance(MdFactory.eINSTANCE);
		mdPackage.createContents();
		EPackage.Registry.INSTANCE.put(eNS_URI, mdPackage);
		// Unlike a generated EMF package, whose init leaves resource factories to plugin
		// registration or to the caller, this stub also puts an XML resource factory for the md
		// extension in the global registry when the package is first used, with extended metadata
		// on for both save and load.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("md", new XMLResourceFactoryImpl() { //$NON-NLS-1$
			@Override
			public Resource createResource(final URI uri) {
				final XMLResource resource = new XMLResourceImpl(uri);
				for (final java.util.Map<Object, Object> options : java.util.List.of(resource.getDefaultSaveOptions(), resource.getDefaultLoadOptions())) {
					options.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
					options.put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);
				}
				return resource;
			}
		});
		// A generated EMF package's init calls freeze() on the package before returning it; this
		// stub returns the package without freezing it.
		return mdPackage;
	}

	private void createContents() {
		final ExtendedMetaData metaData = ExtendedMetaData.INSTANCE;
		final EcorePackage ecore = EcorePackage.eINSTANCE;

		final EEnum version = EcoreFactory.eINSTANCE.createEEnum();
		version.setName("Version"); //$NON-NLS-1$
		version.setInstanceClass(Version.class);
		for (final Version value : Version.values()) {
			final EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(value.getName());
			literal.setLiteral(value.getLiteral());
			literal.setValue(value.getValue());
			literal.setInstance(value);
			version.getELiterals().add(literal);
		}
		getEClassifiers().add(version);

		this.property = eClass("Property"); //$NON-NLS-1$
		attribute(this.property, "name", ecore.getEString()); //$NON-NLS-1$
		attribute(this.property, "value", ecore.getEString()); //$NON-NLS-1$

		this.mdNode = eClass("MdNode"); //$NON-NLS-1$
		this.mdNode.setInstanceClass(MdNode.class);
		attribute(this.mdNode, "name", ecore.getEString()); //$NON-NLS-1$
		attribute(this.mdNode, "defType", ecore.getEString()); //$NON-NLS-1$
		attribute(this.mdNode, "internalVersion", version); //$NON-NLS-1$
		reference(this.mdNode, "property", this.property, true, -1); //$NON-NLS-1$
		this.mdNodeNode = reference(this.mdNode, "node", this.mdNode, true, -1); //$NON-NLS-1$
		reference(this.mdNode, "ref", ecore.getEObject(), false, 1); //$NON-NLS-1$

		this.documentRoot = eClass("DocumentRoot"); //$NON-NLS-1$
		this.documentRoot.setInstanceClass(DocumentRoot.class);
		metaData.setName(this.documentRoot, ""); //$NON-NLS-1$
		metaData.setContentKind(this.documentRoot, ExtendedMetaData.MIXED_CONTENT);
		final EAttribute mixed = attribute(this.documentRoot, "mixed", ecore.getEFeatureMapEntry()); //$NON-NLS-1$
		mixed.setUpperBound(-1);
		metaData.setName(mixed, ":mixed"); //$NON-NLS-1$
		metaData.setFeatureKind(mixed, ExtendedMetaData.ELEMENT_WILDCARD_FEATURE);
		prefixMap("xMLNSPrefixMap", "xmlns:prefix"); //$NON-NLS-1$ //$NON-NLS-2$
		prefixMap("xSISchemaLocation", "xsi:schemaLocation"); //$NON-NLS-1$ //$NON-NLS-2$
		this.documentRootNode = reference(this.documentRoot, "node", this.mdNode, true, EStructuralFeature.UNSPECIFIED_MULTIPLICITY); //$NON-NLS-1$
		this.documentRootNode.setVolatile(true);
		this.documentRootNode.setTransient(true);
		this.documentRootNode.setDerived(true);
		metaData.setNamespace(this.documentRootNode, eNS_URI);
	}

	private EClass eClass(final String name) {
		final EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		getEClassifiers().add(eClass);
		ExtendedMetaData.INSTANCE.setName(eClass, name);
		ExtendedMetaData.INSTANCE.setContentKind(eClass, ExtendedMetaData.ELEMENT_ONLY_CONTENT);
		return eClass;
	}

	private static EAttribute attribute(final EClass owner, final String name, final EClassifier type) {
		final EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		owner.getEStructuralFeatures().add(attribute);
		ExtendedMetaData.INSTANCE.setFeatureKind(attribute, ExtendedMetaData.ATTRIBUTE_FEATURE);
		return attribute;
	}

	private static EReference reference(final EClass owner, final String name, final EClass type, final boolean containment, final int upperBound) {
		final EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setContainment(containment);
		reference.setUpperBound(upperBound);
		owner.getEStructuralFeatures().add(reference);
		ExtendedMetaData.INSTANCE.setFeatureKind(reference, ExtendedMetaData.ELEMENT_FEATURE);
		return reference;
	}

	private void prefixMap(final String name, final String xmlName) {
		final EReference map = reference(this.documentRoot, name, EcorePackage.eINSTANCE.getEStringToStringMapEntry(), true, -1);
		map.setTransient(true);
		ExtendedMetaData.INSTANCE.setName(map, xmlName);
		ExtendedMetaData.INSTANCE.setFeatureKind(map, ExtendedMetaData.ATTRIBUTE_FEATURE);
	}

	public EClass getDocumentRoot() {
		return this.documentRoot;
	}

	public EReference getDocumentRoot_Node() {
		return this.documentRootNode;
	}

	public EClass getMdNode() {
		return this.mdNode;
	}

	public EReference getMdNode_Node() {
		return this.mdNodeNode;
	}

	public EClass getProperty() {
		return this.property;
	}
}
