package com.drarara.xdi.elasticsearch.springdata;

import org.springframework.data.annotation.Id;

/**
 * Base class of every generated document class. The id is the document id that Spring Data
 * maps; it is not a public field, so it is not serialized with the document's public fields.
 */
public abstract class SpringDataDocumentModel {

	/**
	 * Spring Data takes this field as the document id. Subclasses reach it only through the
	 * accessors below.
	 */
	@Id
	private String id;

	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}
}
