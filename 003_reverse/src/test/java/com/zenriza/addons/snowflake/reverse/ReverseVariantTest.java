/*
 * Checks ReverseVariant.run on column node chains built with DesignerExample.node. A successful
 * run against H2 rows replaces the column's children with the keys found in the JSON, nesting
 * array contents. Refused runs throw ExecuteException and leave the existing children untouched.
 */
package com.zenriza.addons.snowflake.reverse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;
import com.zenriza.addons.snowflake.reverse.example.DesignerExample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The reverse of a VARIANT column over JDBC, against an in-memory H2 table standing in for
 * Snowflake.
 */
class ReverseVariantTest {

	/**
	 * Puts the URL on the server node and the type and dataStructure on the column, plus one child
	 * "old" that a successful reverse must drop.
	 */
	private static MdNode column(final String url, final String typeName, final String dataStructure) {
		final MdNode server = DesignerExample.node(null, "com.torrimex.rdbms.dataServer", "SNOWFLAKE");
		server.setProperty("URL", url);
		final MdNode table = DesignerExample.node(DesignerExample.node(server, "com.torrimex.rdbms.schema", "PUBLIC"),
				"com.torrimex.rdbms.table", "ORDERS");
		final MdNode column = DesignerExample.node(table, "com.torrimex.rdbms.column", "DATA");
		column.setProperty("TYPE_NAME", typeName);
		column.setProperty("dataStructure", dataStructure);
		DesignerExample.node(column, "com.torrimex.rdbms.column", "old");
		return column;
	}

	private static List<String> names(final MdNode node) {
		// Lists children as name:TYPE_NAME; a child without that property shows as name:null, as
		// "old" does.
		return node.getNode().stream().map(child -> child.getName() + ":" + child.getProperty("TYPE_NAME")).toList();
	}

	@Test
	void columnChildrenFollowTheJsonFoundAndStaleOnesGo() throws Exception {
		final String url = "jdbc:h2:mem:variant;DB_CLOSE_DELAY=-1";
		try (Connection connection = DriverManager.getConnection(url)) {
			connection.createStatement().execute("CREATE TABLE ORDERS (DATA VARCHAR(1000))");
			final PreparedStatement insert = connection.prepareStatement("INSERT INTO ORDERS VALUES (?)");
			// Keys are merged over all rows: id comes from both, items only from the first, note
			// only from the second; the NULL row must not break the reverse.
			for (final String data : new String[] { "{\"id\":1,\"items\":[{\"sku\":\"a\"}]}", "{\"id\":2,\"note\":\"x\"}", null }) {
				insert.setString(1, data);
				insert.executeUpdate();
			}
			final MdNode column = column(url, "VARIANT", "{}");
			new ReverseVariant().run(column, null, Map.of());
			// 1 and 2 give NUMBER, the array gives ARRAY and "x" gives VARCHAR, and "old" no
			// longer appears.
			assertEquals(List.of("id:NUMBER", "items:ARRAY", "note:VARCHAR"), names(column));
			// Index 1 is items; its children come from the objects inside the array.
			assertEquals(List.of("sku:VARCHAR"), names(column.getNode().get(1)));
		}
	}

	@Test
	void invalidColumnOrConnectionIsRefused() {
		final String unreachable = "jdbc:unknown:orders";
		// A non-VARIANT type and a null dataStructure both fail with the requirements message, not
		// with an error from the unreachable URL, and "old" stays.
		for (final MdNode column : new MdNode[] { column(unreachable, "NUMBER", "{}"), column(unreachable, "VARIANT", null) }) {
			final ExecuteException e = assertThrows(ExecuteException.class, () -> new ReverseVariant().run(column, null, Map.of()));
			assertEquals(Messages.ReverseVariant_invalidRequirements, e.getMessage());
			assertEquals(List.of("old:null"), names(column));
		}
		// With valid requirements the unknown JDBC scheme is reached, and its SQLException comes
		// back as the cause.
		final ExecuteException e = assertThrows(ExecuteException.class,
				() -> new ReverseVariant().run(column(unreachable, "VARIANT", "{}"), null, Map.of()));
		assertInstanceOf(SQLException.class, e.getCause());
	}
}
