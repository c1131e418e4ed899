/*
 * Stand-in for the reverse method of the designer's RDBMS technology, limited to what a VARIANT
 * column needs: it reads the column's values through the connection and turns the JSON found in
 * them into child column nodes, one per attribute with its type, objects and arrays of objects
 * nested.
 */
package com.torrimex.md.custom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MdReverse {

	public static final String DEFTYPE_COLUMN = "com.torrimex.rdbms.column"; //$NON-NLS-1$
	public static final String DEFTYPE_SCHEMA = "com.torrimex.rdbms.schema"; //$NON-NLS-1$
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Connection connection;
	private String conf;
	private MdNode node;
	private final Map<String, String> properties = new HashMap<>();

	public void setConnection(final Connection connection) {
		this.connection = connection;
	}

	public void setConf(final String conf) {
		this.conf = conf;
	}

	public void setNode(final MdNode node) {
		this.node = node;
	}

	public void setProperty(final String name, final String value) {
		this.properties.put(name, value);
	}

	public String getProperty(final String name) {
		return this.properties.get(name);
	}

	/**
	 * The attribute columns found in the JSON values of a column, under a detached copy of it.
	 */
	public MdNode reverseColumn(final MdNode column) throws SQLException {
		final MdNode table = (MdNode) column.eContainer();
		final String quote = this.connection.getMetaData().getIdentifierQuoteString();
		final String qualifiedTable = table.eContainer() instanceof MdNode schema && DEFTYPE_SCHEMA.equals(schema.getDefType())
				? quote + schema.getName() + quote + "." + quote + table.getName() + quote //$NON-NLS-1$
				: quote + table.getName() + quote;
		final MdNode reversed = MdFactory.eINSTANCE.createMdNode();
		try (Statement statement = this.connection.createStatement();
				ResultSet values = statement.executeQuery("SELECT " + quote + column.getName() + quote + " FROM " + qualifiedTable)) { //$NON-NLS-1$ //$NON-NLS-2$
			while (values.next()) {
				final String value = values.getString(1);
				if (value != null) {
					addAttributes(reversed, MAPPER.readTree(value));
				}
			}
		} catch (final com.fasterxml.jackson.core.JsonProcessingException e) {
			throw new SQLException(e);
		}
		return reversed;
	}

	private static void addAttributes(final MdNode parent, final JsonNode json) {
		if (json.isArray()) {
			for (final JsonNode element : json) {
				addAttributes(parent, element);
			}
			return;
		}
		for (final Iterator<Map.Entry<String, JsonNode>> fields = json.fields(); fields.hasNext();) {
			final Map.Entry<String, JsonNode> field = fields.next();
			final JsonNode value = field.getValue();
			final List<MdNode> known = parent.getNode().stream().filter(child -> field.getKey().equals(child.getName())).toList();
			final MdNode attribute = known.isEmpty() ? MdFactory.eINSTANCE.createMdNode() : known.get(0);
			if (known.isEmpty()) {
				attribute.setDefType(DEFTYPE_COLUMN);
				attribute.setName(field.getKey());
				parent.getNode().add(attribute);
			}
			if (attribute.getProperty("TYPE_NAME") == null && !value.isNull()) { //$NON-NLS-1$
				attribute.setProperty("TYPE_NAME", value.isObject() ? "OBJECT" : value.isArray() ? "ARRAY" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						: value.isNumber() ? "NUMBER" : value.isBoolean() ? "BOOLEAN" : "VARCHAR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (value.isContainerNode()) {
				addAttributes(attribute, value);
			}
		}
	}
}
