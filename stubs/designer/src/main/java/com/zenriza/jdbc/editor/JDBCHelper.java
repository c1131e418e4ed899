/*
 * Stand-in for the designer's JDBC helper: it opens the connection that the data server node
 * above a node describes (its URL, USER and PASSWORD properties) through DriverManager.
 */
package com.zenriza.jdbc.editor;

import com.torrimex.md.MdNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.eclipse.emf.ecore.EObject;

public final class JDBCHelper {

	public static final String DEFTYPE_DATA_SERVER = "com.torrimex.rdbms.dataServer"; //$NON-NLS-1$
	public static final JDBCHelper INSTANCE = new JDBCHelper();

	private JDBCHelper() {
	}

	public Connection createJDBCConnection(final MdNode node) throws SQLException {
		for (EObject current = node; current instanceof MdNode server; current = current.eContainer()) {
			if (DEFTYPE_DATA_SERVER.equals(server.getDefType())) {
				return DriverManager.getConnection(server.getProperty("URL"), server.getProperty("USER"), server.getProperty("PASSWORD")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		throw new SQLException("No data server above the node " + node.getName()); //$NON-NLS-1$
	}
}
