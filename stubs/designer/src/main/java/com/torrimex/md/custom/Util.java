/*
 * Stand-in for the designer's md utilities: the XPath expressions of a node's technology. Of the
 * JSON technology, TO_JSON_SCHEMA is here: it gives the JSON schema of a node reversed from JSON
 * (see JSonReverseComposite), whose children carry their JSON type in the "type" property.
 */
package com.torrimex.md.custom;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrimex.md.MdNode;
import com.torrimex.tech.XpathExpression;

public final class Util {

	public static final String TO_JSON_SCHEMA = "TO_JSON_SCHEMA"; //$NON-NLS-1$
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Util() {
	}

	/**
	 * Null when the node's technology has no expression of that name.
	 */
	public static XpathExpression findXpathExpressions(final MdNode node, final String name) {
		return TO_JSON_SCHEMA.equals(name) ? new XpathExpression(name, root -> schema(root, "object").toString()) : null; //$NON-NLS-1$
	}

	private static ObjectNode schema(final MdNode node, final String type) {
		final ObjectNode schema = MAPPER.createObjectNode().put("type", type); //$NON-NLS-1$
		if ("object".equals(type)) { //$NON-NLS-1$
			final ObjectNode properties = schema.putObject("properties"); //$NON-NLS-1$
			for (final MdNode child : node.getNode()) {
				properties.set(child.getName(), schema(child, child.getProperty("type"))); //$NON-NLS-1$
			}
		} else if ("array".equals(type) && !node.getNode().isEmpty()) { //$NON-NLS-1$
			final MdNode items = node.getNode().get(0);
			schema.set("items", schema(items, items.getProperty("type"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return schema;
	}
}
