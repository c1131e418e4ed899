/*
 * Wraps a Spring Data repository keyed by String id and adds batch insert, get, update, upsert and
 * delete. Each write first calls existsById for every document, then saves or deletes the whole
 * batch in one repository call, so the checks and the write are separate steps.
 */
package com.drarara.xdi.elasticsearch.springdata;

import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.common.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

public class SpringDataComponent<T extends SpringDataDocumentModel> {
	private ElasticsearchRepository<T, String> repository;

	/**
	 * Each call is one round trip to the repository.
	 */
	private boolean exists(final String id) {		
		return this.repository.existsById(id);
	}

	
	

	public SpringDataComponent(ElasticsearchRepository<T, String> repository) {
		super();	
		this.repository = repository;
	}

	/**
	 * Every id is checked before anything is saved, so one existing id stops the batch with no
	 * write. Documents without an id skip the check, and the returned ids are read from the saved
	 * documents in the order the repository returns them.
	 */
	public List<String> insert(final List<T> documents) throws ElasticSearchException {
		final List<String> ids = new ArrayList<>();
		for(final T document : documents) {
			final String id = document.getId();
			if(null != id) {
				if(this.exists(id)) {
					throw new ElasticSearchException(Messages.formatIdFound(id));
				}
			}
		}
		Iterable<T> resultDocuments = this.repository.saveAll(documents);
		for(T document: resultDocuments) {
			ids.add(document.getId());
		}
		return ids;
	}
	
	public List<T> get(final List<String> ids) {
		final List<T> documents = new ArrayList<>();
		Iterable<T> resultDocuments = this.repository.findAllById(ids);
		for(T document: resultDocuments) {
			documents.add(document);
		}
		return documents;
	}
	
	
	/**
	 * Every document must carry an id that already exists; the first null or unknown id throws
	 * before anything is saved.
	 */
	public void update(List<T> documents) throws ElasticSearchException	 {
		for(T document: documents) {
			String id = document.getId();
			if(null == id || !this.exists(id)) {
				throw new ElasticSearchException(Messages.formatIdNotFound(id));
			}				
		}
		
		this.repository.saveAll(documents);		
	}
	
	/**
	 * Maps each saved id to true if it existed before the save and to false if it was created;
	 * entries follow the order of the saved documents.
	 */
	public Map<String,Boolean> upsert(List<T> documents) {
		final Map<String,Boolean> result = new LinkedHashMap<>();
		// Ids of the documents that already existed before saving
		final Set<String> updated= new HashSet<>();
		for(T document: documents) {
			String id = document.getId();
			if(null != id) {
				if(this.exists(id)) {
					updated.add(id);
				}	
			}	
		}		
		Iterable<T> newDocuments = this.repository.saveAll(documents);
		
		for(T document: newDocuments) {
			String id = document.getId();
			result.put(id,updated.contains(id));
		}
		
		return result;		
	}

	/**
	 * @param ids ids of the documents to delete
	 * @return ordered map: true = the id existed before deletion; false = it did not exist
	 */
	public Map<String, Boolean> delete(List<String> ids) {
		// Existence is read for each id before the single deleteAllById call, since afterwards
		// every id would report false.
		final Map<String, Boolean> deleted = new LinkedHashMap<>();
		final List<String> deletedIds = new ArrayList<>();
		for(String id: ids) {
			deletedIds.add(id);
			deleted.put(id, this.exists(id));			
		}
		
		this.repository.deleteAllById(deletedIds);
		return deleted;
	}

}
