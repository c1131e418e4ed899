/*
 * Checked exception for this module, built either by wrapping a caught exception as its cause or
 * from a message.
 */
package com.drarara.xdi.elasticsearch.common;

public class ElasticSearchException extends Exception {

	private static final long serialVersionUID = 0L;

	public ElasticSearchException(final Exception e) {
		super(e);
	}

	public ElasticSearchException(final String msg) {
		super(msg);
	}

}
