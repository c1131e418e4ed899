/*
 * Stand-in for the designer's description of a property row: the property's name, the setter
 * that writes its value, and the builder of the row's additional controls (a plug-in's).
 */
package com.zenriza.ui.custom.out.common.properties;

public class UIControlDescriptor {

	/**
	 * Adds controls, such as a "..." button, to a property row.
	 */
	public interface IAddtionalControlBuilder {
		void createControl(UIControlDescriptor desc, UIControl uiControl);
	}

	/**
	 * Writes a new value into the property.
	 */
	public interface IPropertySetter {
		void changeValue(Object value);
	}

	private final String propertyName;
	private final IAddtionalControlBuilder additionalControlBuilder;
	private IPropertySetter propertySetter;

	public UIControlDescriptor(final String propertyName, final IAddtionalControlBuilder additionalControlBuilder) {
		this.propertyName = propertyName;
		this.additionalControlBuilder = additionalControlBuilder;
	}

	public String getPropertyName() {
		return this.propertyName;
	}

	public IAddtionalControlBuilder getAdditionalControlBuilder() {
		return this.additionalControlBuilder;
	}

	public IPropertySetter getPropertySetter() {
		return this.propertySetter;
	}

	public void setPropertySetter(final IPropertySetter propertySetter) {
		this.propertySetter = propertySetter;
	}
}
