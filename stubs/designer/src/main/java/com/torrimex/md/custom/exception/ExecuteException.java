/*
 * Stand-in for the designer's failure of an action run on md nodes.
 */
package com.torrimex.md.custom.exception;

public class ExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExecuteException(final Throwable cause) {
		super(cause);
	}

	public ExecuteException(final String message) {
		super(message);
	}
}
