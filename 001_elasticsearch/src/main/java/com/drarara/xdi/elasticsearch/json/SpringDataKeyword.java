/*
 * Holds the two reserved property names, "document" and "id", and reports whether a raw name
 * matches one of them exactly, with case counting.
 */
package com.drarara.xdi.elasticsearch.json;

public enum SpringDataKeyword {
	DOCUMENT("document"),
	ID("id")	
	;
	private String fieldName;
	
	public static final String DOCUMENT_FIELD = DOCUMENT.fieldName;
	public static final String ID_FIELD = ID.fieldName;
	
	
		
	SpringDataKeyword(final String fieldName) {
		this.fieldName = fieldName;
	}




	public static boolean contains(final String rawValue) {
		if(DOCUMENT_FIELD.equals(rawValue)||ID_FIELD.equals(rawValue)) {
			return true;
		}else {
			return false;
		}		
	}
}
