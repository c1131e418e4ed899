/*
 * Stand-in for the designer's base of actions run on a node of a JDBC data model.
 */
package com.zenriza.jdbc.editor;

import com.torrimex.md.custom.exception.ExecuteException;

import java.util.Map;

public abstract class JdbcConnectionNew {
	public abstract Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException;
}
