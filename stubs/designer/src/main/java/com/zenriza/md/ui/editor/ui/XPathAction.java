/*
 * Stand-in for the designer's action that runs an XPath expression of a technology on a node
 * and keeps its result; the name and label are what the designer shows for it.
 */
package com.zenriza.md.ui.editor.ui;

import com.torrimex.md.MdNode;
import com.torrimex.tech.XpathExpression;

public class XPathAction {

	private final MdNode node;
	private final XpathExpression expression;
	private String lastResult;

	public XPathAction(final MdNode node, final XpathExpression expression, final String name, final String label) {
		this.node = node;
		this.expression = expression;
	}

	/**
	 * The name shown for an expression: "TO_JSON_SCHEMA" becomes "To Json Schema".
	 */
	public static String transformName(final String expressionName) {
		final StringBuilder name = new StringBuilder();
		for (final String word : expressionName.toLowerCase().split("_")) { //$NON-NLS-1$
			if (!word.isEmpty()) {
				name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return name.toString();
	}

	public void run() {
		this.lastResult = this.expression.evaluate(this.node);
	}

	public String getLastResult() {
		return this.lastResult;
	}
}
