/*
 * Stand-in for an XPath expression of a designer technology: a named expression that a node is
 * evaluated with. The technologies' own expressions can't be had here; each stand-in expression
 * does its work in Java on the node it is given.
 */
package com.torrimex.tech;

import com.torrimex.md.MdNode;

import java.util.function.Function;

public class XpathExpression {

	private final String name;
	private final Function<MdNode, String> evaluation;

	public XpathExpression(final String name, final Function<MdNode, String> evaluation) {
		this.name = name;
		this.evaluation = evaluation;
	}

	public String getName() {
		return this.name;
	}

	public String evaluate(final MdNode node) {
		return this.evaluation.apply(node);
	}
}
