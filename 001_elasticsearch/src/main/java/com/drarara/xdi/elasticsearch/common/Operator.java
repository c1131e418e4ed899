/*
 * Enumerates the supported operations and parses them from text without regard to case.
 */
package com.drarara.xdi.elasticsearch.common;

public enum Operator {

	INSERT, UPDATE, DELETE, GET,UPSERT, SEARCH;
	
	
	
	/**
	 * Upper-cases before valueOf, so "upsert" gives UPSERT. Null or unmatched text raises
	 * ElasticSearchException carrying the bundle message.
	 */
	public static Operator fromString(final String rawValue) throws ElasticSearchException {
		if (rawValue == null) {
			throw new ElasticSearchException(String.format(Messages.getString(Messages.NO_OPERATOR), rawValue));
		}
		try {
			return Operator.valueOf(rawValue.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ElasticSearchException(String.format(Messages.getString(Messages.UNKNOWN_OPERATOR), rawValue));
		}
	}

	/**
	 * True for every constant except SEARCH.
	 */
	public boolean isCrud() {
		return !Operator.SEARCH.equals(this);
	}
	
	
	
	
}
