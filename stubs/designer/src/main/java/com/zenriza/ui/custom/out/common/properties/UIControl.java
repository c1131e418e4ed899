/*
 * Stand-in for a property row of the designer's property sheet: the property's name, its value
 * in a read-only text, and a composite for the controls that a plug-in adds. The row is the
 * property's setter: a changed value is kept and shown.
 */
package com.zenriza.ui.custom.out.common.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UIControl {

	private final Text valueText;
	private final Composite additionalControlComposite;
	private Object value;

	public UIControl(final Composite parent, final UIControlDescriptor desc, final Object value) {
		final Composite row = new Composite(parent, SWT.NONE);
		row.setLayout(new GridLayout(3, false));
		row.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		new Label(row, SWT.NONE).setText(desc.getPropertyName());
		this.valueText = new Text(row, SWT.BORDER | SWT.READ_ONLY);
		this.valueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.additionalControlComposite = new Composite(row, SWT.NONE);
		this.additionalControlComposite.setLayout(new GridLayout(0, false));
		desc.setPropertySetter(this::setValue);
		setValue(value);
		desc.getAdditionalControlBuilder().createControl(desc, this);
	}

	private void setValue(final Object value) {
		this.value = value;
		this.valueText.setText(value == null ? "" : value.toString()); //$NON-NLS-1$
	}

	public Object getValue() {
		return this.value;
	}

	public Composite getAdditionalControlComposite() {
		return this.additionalControlComposite;
	}

	/**
	 * Lays the control out in the row's additional composite; grab makes it take the free width.
	 */
	public void addControl(final Control control, final boolean grab) {
		((GridLayout) this.additionalControlComposite.getLayout()).numColumns++;
		control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, grab, false));
		this.additionalControlComposite.getParent().layout(true, true);
	}
}
