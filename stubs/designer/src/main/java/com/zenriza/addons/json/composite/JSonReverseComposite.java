/*
 * Stand-in for the designer's JSON reverse composite: the user pastes sample JSON and reverses it
 * into md nodes, one attribute node per JSON attribute with its JSON type in the "type" property
 * (objects nested, an array's item type in its "items" child). The composite's owner is told the
 * outcome through the handle methods, and adds a footer of its own.
 */
package com.zenriza.addons.json.composite;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class JSonReverseComposite extends Composite {

	public static final String DEFTYPE_JSON_ATTRIBUTE = "com.torrimex.json.attribute"; //$NON-NLS-1$
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The node reversed from the sample, null until a reverse succeeds.
	 */
	public MdNode jSonReverseNode;

	private final Text sample;

	public JSonReverseComposite(final Composite parent, final int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		new Label(this, SWT.NONE).setText("Sample JSON:"); //$NON-NLS-1$
		this.sample = new Text(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		final GridData sampleData = new GridData(SWT.FILL, SWT.FILL, true, true);
		sampleData.widthHint = 500;
		sampleData.heightHint = 150;
		this.sample.setLayoutData(sampleData);
		final Button reverse = new Button(this, SWT.PUSH);
		reverse.setText("Reverse"); //$NON-NLS-1$
		reverse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				reverse();
			}
		});
		createFooter(this);
	}

	protected abstract void createFooter(Composite composite);

	public abstract boolean isComplete();

	public abstract void handleMessage(String message);

	public abstract void handleIsComplete(boolean complete);

	public abstract void handleErrorMessage(String message);

	public abstract MdNode getRoot();

	/**
	 * Reverses the sample into a node of the root's type; invalid JSON, or JSON that is not an
	 * object, is reported as the error message.
	 */
	private void reverse() {
		try {
			final JsonNode json = MAPPER.readTree(this.sample.getText());
			if (json == null || !json.isObject()) {
				throw new IllegalArgumentException("The sample JSON must be an object"); //$NON-NLS-1$
			}
			final MdNode node = MdFactory.eINSTANCE.createMdNode();
			node.setDefType(getRoot().getDefType());
			addAttributes(node, json);
			this.jSonReverseNode = node;
			handleErrorMessage(null);
			handleMessage("Reversed " + node.getNode().size() + " attributes"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (final Exception e) {
			this.jSonReverseNode = null;
			handleErrorMessage(e.getMessage());
		}
		handleIsComplete(isComplete());
	}

	private static void addAttributes(final MdNode parent, final JsonNode object) {
		for (final Iterator<Map.Entry<String, JsonNode>> fields = object.fields(); fields.hasNext();) {
			final Map.Entry<String, JsonNode> field = fields.next();
			parent.getNode().add(attribute(field.getKey(), field.getValue()));
		}
	}

	private static MdNode attribute(final String name, final JsonNode value) {
		final MdNode attribute = MdFactory.eINSTANCE.createMdNode();
		attribute.setDefType(DEFTYPE_JSON_ATTRIBUTE);
		attribute.setName(name);
		final String type = value.isObject() ? "object" : value.isArray() ? "array" : value.isNumber() ? "number" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				: value.isBoolean() ? "boolean" : "string"; //$NON-NLS-1$ //$NON-NLS-2$
		attribute.setProperty("type", type); //$NON-NLS-1$
		if (value.isObject()) {
			addAttributes(attribute, value);
		} else if (value.isArray() && !value.isEmpty()) {
			attribute.getNode().add(attribute("items", value.get(0))); //$NON-NLS-1$
		}
		return attribute;
	}
}
