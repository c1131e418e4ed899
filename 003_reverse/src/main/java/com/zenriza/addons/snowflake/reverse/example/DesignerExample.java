/*
 * Runs one of two manual checks of the plug-in. Without arguments it builds a single property row
 * from a UIControlDescriptor and a JsonStructureControlFactory inside an SWT shell, then pumps the
 * display until the shell is closed. With "variant" it first fills the table over JDBC. It then
 * builds the server, schema, table and column node chain that ReverseVariant reads, runs the
 * reverse on the column and prints the column's child tree. The public node helper is shared with
 * ReverseVariantTest, which builds the same chain.
 */
package com.zenriza.addons.snowflake.reverse.example;

import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.zenriza.addons.snowflake.reverse.JsonStructureControlFactory;
import com.zenriza.addons.snowflake.reverse.ReverseVariant;
import com.zenriza.ui.custom.out.common.properties.UIControl;
import com.zenriza.ui.custom.out.common.properties.UIControlDescriptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Does the designer's part for the plug-in. With no argument: a shell with the dataStructure
 * property row of a VARIANT column, whose "..." button the plug-in adds. With "variant": the
 * reverse of the VARIANT column DATA of a table ORDERS in the database of the example.url
 * setting (an in-memory H2 database by default), printing the column's nodes before and after.
 */
public final class DesignerExample {

	private DesignerExample() {
	}

	public static void main(final String[] args) throws Exception {
		if (args.length > 0 && "variant".equals(args[0])) {
			reverseVariant(System.getProperty("example.url", "jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1"));
			return;
		}
		final Display display = new Display();
		final Shell shell = new Shell(display);
		shell.setText("Designer - DATA properties");
		shell.setLayout(new GridLayout(1, false));
		PlatformUI.setHostShell(shell);
		final UIControlDescriptor descriptor = new UIControlDescriptor("dataStructure", new JsonStructureControlFactory());
		// null is the row's starting value; the test passes "previous" in the same place and later
		// reads the row's value back through getValue.
		new UIControl(shell, descriptor, null);
		shell.setSize(600, 120);
		shell.open();
		// Usual SWT loop: readAndDispatch returns false when the queue is empty, so the thread
		// sleeps until the next event instead of spinning; the display is disposed only after the
		// shell has closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Creates a node with the given definition type and name and appends it to the parent's child
	 * list, so calls can nest to build a chain; a null parent gives a detached root node.
	 */
	public static MdNode node(final MdNode parent, final String defType, final String name) {
		final MdNode node = MdFactory.eINSTANCE.createMdNode();
		node.setDefType(defType);
		node.setName(name);
		if (parent != null) {
			parent.getNode().add(node);
		}
		return node;
	}

	private static void reverseVariant(final String url) throws Exception {
		try (Connection connection = DriverManager.getConnection(url)) {
			// The table column is plain VARCHAR holding JSON text; only the column node's
			// TYPE_NAME below marks it as VARIANT.
			connection.createStatement().execute("CREATE TABLE ORDERS (DATA VARCHAR(1000))");
			final PreparedStatement insert = connection.prepareStatement("INSERT INTO ORDERS (DATA) VALUES (?)");
			for (final String data : new String[] { "{\"id\":1,\"items\":[{\"sku\":\"a\"}]}", "{\"id\":2,\"note\":\"x\"}" }) {
				insert.setString(1, data);
				insert.executeUpdate();
			}
			// ReverseVariant reads the JDBC URL from this root node, so the reverse reads the
			// database just filled.
			final MdNode server = node(null, "com.torrimex.rdbms.dataServer", "SNOWFLAKE");
			server.setProperty("URL", url);
			final MdNode table = node(node(server, "com.torrimex.rdbms.schema", "PUBLIC"), "com.torrimex.rdbms.table", "ORDERS");
			final MdNode column = node(table, "com.torrimex.rdbms.column", "DATA");
			column.setProperty("TYPE_NAME", "VARIANT");
			column.setProperty("dataStructure", "{}");
			// A stale child, so the printout shows whether the reverse replaces existing children;
			// ReverseVariantTest expects it gone after a successful run.
			node(column, "com.torrimex.rdbms.column", "old");
			print(column, "before: ");
			new ReverseVariant().run(column, null, Map.of());
			print(column, "after: ");
		}
	}

	private static void print(final MdNode node, final String indent) {
		System.out.println(indent + node.getName() + " " + node.getProperty("TYPE_NAME"));
		for (final MdNode child : node.getNode()) {
			// Each level's prefix is the parent's prefix with every non-blank character turned
			// into a space, plus two spaces: "before: " (8 characters) gives 10 spaces for
			// children and 12 for grandchildren.
			print(child, "  " + indent.replaceAll("\\S", " "));
		}
	}
}
