/*
 * Runs Elasticsearch CRUD operations and parameterised searches over streamed JSON and writes the
 * results as one JSON array to an output stream. Each public call first runs preIntegrate, which
 * resets the statistics, writes the opening bracket and builds the schema parser, cluster
 * configuration, document factory, composer and input parser. The operation then runs,
 * finalizeIntegrate closes and flushes the array, and postIntegrate closes the parser even after a
 * failure. CRUD calls read an input array of documents and emit one result document per handled
 * item. Search calls fill a query template from each top-level input object and stream every hit.
 */
package com.drarara.xdi.elasticsearch.integrator;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import com.drarara.xdi.elasticsearch.common.Authentication;
import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.common.Operator;
import com.drarara.xdi.elasticsearch.common.SslStore;
import com.drarara.xdi.elasticsearch.factory.SpringDataContextFactory;
import com.drarara.xdi.elasticsearch.json.JsonDocumentComposer;
import com.drarara.xdi.elasticsearch.json.JsonDocumentInstanciator;
import com.drarara.xdi.elasticsearch.json.JsonDocumentMerger;
import com.drarara.xdi.elasticsearch.json.JsonSchemaParser;
import com.drarara.xdi.elasticsearch.json.QueryParser;
import com.drarara.xdi.elasticsearch.json.SpringDataKeyword;
import com.drarara.xdi.elasticsearch.springdata.ElasticSearchConfiguration;
import com.drarara.xdi.elasticsearch.springdata.SpringDataComponent;
import com.drarara.xdi.elasticsearch.springdata.SpringDataDocumentModel;
import com.drarara.xdi.elasticsearch.transformer.ElasticSearchOutputStreamTransformerV8;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import net.bytebuddy.dynamic.loading.ByteArrayClassLoader.ChildFirst;

import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.query.Query;

public class ElasticSearchOutputStreamIntegratorV8 {

	private static final byte[] ARRAY_OPEN_BYTES = "[".getBytes();
	private static final byte[] ARRAY_CLOSE_BYTES = "]".getBytes();
	private static final byte[] ELEMENT_SEPARATOR_BYTES = ",".getBytes();

	public static final String HITS_FIELD = "hits";
	/**
	 * Written right after the outer "[" from preIntegrate, so a search produces
	 * [{"hits":[hit,hit,...]}] once HITS_CLOSE and ARRAY_CLOSE_BYTES follow.
	 */
	private static final byte[] HITS_OPEN = new StringBuilder("{")
			.append(JsonDocumentComposer.enquote(HITS_FIELD)).append(":")
			.append("[").toString().getBytes();
	private static final byte[] HITS_CLOSE = new StringBuilder("]")
			.append("}").toString().getBytes();

	private static final String CREATED_FIELD = "created";
	private static final String FOUND_FIELD = "found";
	private static final String INDEX_FIELD = "index";
	private static final String SCORE_FIELD = "score";

	protected static final String INSERT_STAT = "ESEARCH_INSERT";
	protected static final String UPDATE_STAT = "ESEARCH_UPDATE";
	protected static final String DELETE_STAT = "ESEARCH_DELETE";
	protected static final String GET_STAT = "ESEARCH_GET";
	protected static final String SEARCH_STAT = "ESEARCH_HIT";

	/**
	 * CRUD calls use only the first entry; searches and the document factory use all of them.
	 */
	private List<String> indices;
	private String httpUrl;
	private SSLContext sslContext;
	private Authentication authentication;

	/**
	 * Replaced by a new map on every call, so it only holds counts for the latest operation.
	 */
	private Map<String, Long> statistics;

	private SpringDataContextFactory springDataContextFactory;
	private JsonParser jsonDataParser;
	private JsonSchemaParser jsonSchemaParser;
	private ElasticSearchConfiguration configuration;

	private JsonDocumentComposer jsonDocumentComposer;

	private OutputStream outputStream;

	/**
	 * Resolved from the factory by field name; setDocumentFieldValue skips any that are null, so a
	 * schema without these fields just omits them from the output.
	 */
	private Field indexField;
	private Field createdField;
	private Field foundField;

	/**
	 * Set to the first index for CRUD calls and overwritten with each hit's index during a search;
	 * setCrudOutput copies it into every result document.
	 */
	private String index;

	/**
	 * Reset at the start of each search and shared across all query objects, so hit counts and
	 * comma placement span the whole output rather than one query.
	 */
	private long searchCounter;
	private boolean firstLine;

	// Used when the SSL store explicitly disables certificate validation
	private static final TrustStrategy DISABLED_CERTIFICATE_VALIDATION = (chain, authType) -> true;

	public ElasticSearchOutputStreamIntegratorV8(String httpUrl,
			Authentication authentication, SslStore sslStore, String[] indices)
			throws ElasticSearchException {
		super();
		this.httpUrl = httpUrl;
		this.authentication = authentication;
		this.indices = Arrays.asList(indices);
		this.sslContext = setSslContext(sslStore);
	}

	/**
	 * A null store leaves the builder null and returns a null context. When certificate validation
	 * is enabled the trust strategy is null, so chains are checked against the trust store only.
	 * Key material is loaded only if the key store has a password. Any failure while loading or
	 * building is wrapped in ElasticSearchException.
	 */
	public static SSLContext setSslContext(SslStore sslStore)
			throws ElasticSearchException {
		SSLContextBuilder sslBuilder = null;
		SSLContext sslContext = null;
		try {
			if (sslStore != null) {
				final TrustStrategy trustStrategy = sslStore
						.isCertificateValidationEnabled() ? null
							: DISABLED_CERTIFICATE_VALIDATION;
				final SslStore.Store trustStoreParam = sslStore
						.getTrustStore();
				final KeyStore trustStore = trustStoreParam.getStore();
				sslBuilder = SSLContexts.custom().loadTrustMaterial(trustStore,
						trustStrategy);
				final SslStore.Store keyStoreParams = sslStore
						.getKeyStore();
				final KeyStore keyStore = keyStoreParams.getStore();
				final String keyStorePass = keyStoreParams.getPassword();
				if (keyStorePass != null) {
					sslBuilder = sslBuilder.loadKeyMaterial(keyStore,
							keyStorePass.toCharArray());
				}
			}
			sslContext = sslBuilder != null ? sslBuilder.build() : null;
		} catch (Exception e) {
			throw new ElasticSearchException(e);
		}
		return sslContext;
	}

	public Map<String, Long> getStatistics() {
		return statistics;
	}

	/**
	 * The operator picks one CRUD path over documents read from the input array. An operator
	 * matching no case writes nothing between the brackets, giving "[]". finalizeIntegrate sits
	 * inside the try, so on a failure the array stays unclosed but the parser is still closed by
	 * the finally block.
	 */
	public void integrateCrud(String rawJsonSchema, Operator operator,
			InputStream inputStream, OutputStream outputStream)
			throws ElasticSearchException {
		try {
			this.preIntegrate(rawJsonSchema, inputStream, outputStream);
			// Only the first configured index is used for every CRUD operation and written into
			// every result document.
			index = indices.get(0);
	
			Class<? extends SpringDataDocumentModel> documentClass = this.springDataContextFactory
					.getConcreteDocumentClass(index);
			JsonDocumentMerger jsonDocumentMerger = new JsonDocumentMerger(
					documentClass);
			List<SpringDataDocumentModel> inputDocuments = readInputJson(documentClass);

			SpringDataComponent<SpringDataDocumentModel> component = this.springDataContextFactory
					.getComponentInstance(index);
			Field idField = this.springDataContextFactory
					.getDocumentField(SpringDataKeyword.ID_FIELD);

			// Looked up once per call and shared by every setCrudOutput call that follows.
			indexField = this.springDataContextFactory
					.getDocumentField(INDEX_FIELD);
			createdField = this.springDataContextFactory
					.getDocumentField(CREATED_FIELD);
			foundField = this.springDataContextFactory
					.getDocumentField(FOUND_FIELD);
			switch (operator) {
			case INSERT:
				this.integrateCrudInsert(component, inputDocuments, idField);
				break;
			case UPDATE:
				this.integrateCrudUpdate(component, inputDocuments, idField, jsonDocumentMerger);
				break;
			case DELETE:
				this.integrateCrudDelete(component, inputDocuments, idField);
				break;
			case GET:
				this.integrateCrudGet(component, inputDocuments, idField);
				break;
			case UPSERT:
				this.integrateCrudUpsert(component, inputDocuments, idField,
						jsonDocumentMerger);
				break;
			default:
			}
			this.finalizeIntegrate();
		} finally {
			this.postIntegrate();
		}
	}

	/**
	 * Expects the input to start with an array; any other first event returns an empty list, which
	 * gives an empty result array. Each element's first event goes to the instanciator, which
	 * reads the rest of that element from the same parser. Reading stops at END_ARRAY or when the
	 * stream runs out.
	 */
	private List<SpringDataDocumentModel> readInputJson(
			Class<? extends SpringDataDocumentModel> documentClass)
					throws ElasticSearchException {
		List<SpringDataDocumentModel> inputDocuments = new ArrayList<>();
		Event event = jsonDataParser.hasNext() ? jsonDataParser.next() : null;
		if (jsonDataParser.hasNext() && Event.START_ARRAY.equals(event)) {
			try {
				Constructor<? extends SpringDataDocumentModel> documentConstructor = documentClass
						.getConstructor();
				JsonDocumentInstanciator jsonDocumentInstanciator = new JsonDocumentInstanciator(
						documentConstructor, this.jsonSchemaParser);
				
				for (event = jsonDataParser.next();(jsonDataParser.hasNext()
						&& !Event.END_ARRAY.equals(event)); event = jsonDataParser.next()) {
					SpringDataDocumentModel document = jsonDocumentInstanciator
							.instanciate(jsonDataParser, event);
					inputDocuments.add(document);
				}
			} catch (Exception e) {
				throw new ElasticSearchException(e);
			}
		}
		return inputDocuments;
	}

	/**
	 * Results are matched to inputs by position, so component.insert must return ids in input
	 * order. With three inputs, commas follow indexes 0 and 1 but not 2. Each result has
	 * created=true and found=false.
	 */
	private void integrateCrudInsert(
			SpringDataComponent<SpringDataDocumentModel> component,
			List<SpringDataDocumentModel> inputDocuments, Field idField)
					throws ElasticSearchException {
		// The schema's id field gives the document id, as for the other operators.
		if (idField != null) {
			List<String> givenIds = getIds(idField, inputDocuments);
			for (int documentIndex = 0; documentIndex < givenIds.size(); documentIndex++) {
				inputDocuments.get(documentIndex).setId(givenIds.get(documentIndex));
			}
		}
		List<String> ids = component.insert(inputDocuments);

		long inputDocumentsNumber = inputDocuments.size();

		for (int documentIndex = 0; documentIndex < inputDocumentsNumber; documentIndex++) {
			SpringDataDocumentModel document = inputDocuments
					.get(documentIndex);
			String id = ids.get(documentIndex);
			document.setId(id);

			this.setCrudOutput(document, true, false, documentIndex,
					inputDocumentsNumber - 1);
		}
		statistics.put(INSERT_STAT, inputDocumentsNumber);
	}

	/**
	 * All stored documents are fetched in one get call and keyed by id, then merged with the
	 * inputs in order. The created, found and index fields are set on each merged document while
	 * its output is written, so those values are already on the documents handed to
	 * component.update.
	 */
	private void integrateCrudUpdate(
			SpringDataComponent<SpringDataDocumentModel> component,
			List<SpringDataDocumentModel> inputDocuments, Field idField,
			JsonDocumentMerger jsonDocumentMerger) throws ElasticSearchException {

		List<String> ids = getIds(idField, inputDocuments);

		Map<String, SpringDataDocumentModel> existingDocuments = new HashMap<>();
		setExistingDocuments(component, ids, existingDocuments);

		long inputDocumentsNumber = inputDocuments.size();

		// The cast is needed because the count is held as a long for setCrudOutput.
		List<SpringDataDocumentModel> mergedDocuments = new ArrayList<>(
				(int) inputDocumentsNumber);

		for (int documentIndex = 0; documentIndex < inputDocumentsNumber; documentIndex++) {

			SpringDataDocumentModel document = mergeDocument(idField,
					jsonDocumentMerger, inputDocuments, existingDocuments,
					documentIndex, mergedDocuments);

			this.setCrudOutput(document, false, true, documentIndex,
					inputDocumentsNumber - 1);
		}

		component.update(mergedDocuments);
		statistics.put(UPDATE_STAT, inputDocumentsNumber);
	}

	/**
	 * The statistic is the size of the result map, so an id given twice is counted once.
	 */
	private void integrateCrudDelete(
			SpringDataComponent<SpringDataDocumentModel> component,
			List<SpringDataDocumentModel> inputDocuments, Field idField)
					throws ElasticSearchException {
		List<String> ids = getIds(idField, inputDocuments);
		Map<String, Boolean> deletes = component.delete(ids);

		int documentIndex=0;
		// Each input document gets the result of its own id, so an id given twice is reported
		// twice, and the output holds one entry per input.
		for(String id: ids) {
			SpringDataDocumentModel document = inputDocuments
					.get(documentIndex);
			boolean deleted = deletes.get(id);
			this.setCrudOutput(document, false, deleted, documentIndex,
					inputDocuments.size()-1);
			documentIndex++;
		}

		statistics.put(DELETE_STAT, (long) deletes.size());
	}

	/**
	 * The output follows the documents the component returns, not the inputs, so ids with no
	 * stored document produce no entry; the comma logic uses the output count. Each returned
	 * document is reported with found=true.
	 */
	private void integrateCrudGet(
			SpringDataComponent<SpringDataDocumentModel> component,
			List<SpringDataDocumentModel> inputDocuments, Field idField)
					throws ElasticSearchException {

		List<String> ids = getIds(idField, inputDocuments);
		List<SpringDataDocumentModel> outputDocuments = component.get(ids);

		long outputDocumentsNumber = outputDocuments.size();
		long lastOutputDocumentIndex = outputDocumentsNumber - 1;
		for (int documentIndex = 0; documentIndex < outputDocumentsNumber; documentIndex++) {
			SpringDataDocumentModel document = outputDocuments
					.get(documentIndex);
			this.setCrudOutput(document, false, true, documentIndex,
					lastOutputDocumentIndex);
		}
		statistics.put(GET_STAT, outputDocumentsNumber);
	}

	/**
	 * Ids come from the schema's id field and are set on each document, so a null id is also
	 * written. Only non-null ids go to the lookup, so documents without an id merge against
	 * nothing.
	 */
	private void integrateCrudUpsert(
			SpringDataComponent<SpringDataDocumentModel> component,
			List<SpringDataDocumentModel> inputDocuments, Field idField,
			JsonDocumentMerger jsonDocumentMerger)
					throws ElasticSearchException {
		List<String> ids = new ArrayList<>();
		int inputDocumentsNumber = inputDocuments.size();
		if (idField != null) {
			for (int documentIndex = 0; documentIndex < inputDocumentsNumber; documentIndex++) {
				SpringDataDocumentModel document = inputDocuments
						.get(documentIndex);
				try {
					String id = (String) idField.get(document);
					document.setId(id);
					if (id != null) {
						ids.add(id);
					}
				} catch (Exception e) {
					throw new ElasticSearchException(e);
				}
			}
		}

		Map<String, SpringDataDocumentModel> existingDocuments = new HashMap<>();
		setExistingDocuments(component, ids, existingDocuments);

		List<SpringDataDocumentModel> mergedDocuments = new ArrayList<>(
				inputDocumentsNumber);

		for (int documentIndex = 0; documentIndex < inputDocumentsNumber; documentIndex++) {
			this.mergeDocument(idField, jsonDocumentMerger, inputDocuments,
					existingDocuments, documentIndex, mergedDocuments);
		}

		// The map is keyed by document id; for example two inputs, one already stored, give INSERT
		// 1 and UPDATE 1.
		Map<String, Boolean> upsertResults = component.upsert(mergedDocuments);
		int documentIndex = 0;
		long insertCounter = 0;
		long updateCounter = 0;
		// As in delete, each merged document gets the result of its own id, which the save has
		// set on it. A true value counts as an update and false as an insert.
		for (SpringDataDocumentModel document : mergedDocuments) {
			boolean update = upsertResults.get(document.getId());
			this.setCrudOutput(document, !update, update, documentIndex,
					inputDocumentsNumber - 1);
			if (update) {
				updateCounter++;
			} else {
				insertCounter++;
			}
			documentIndex ++;
		}

		statistics.put(INSERT_STAT, insertCounter);
		statistics.put(UPDATE_STAT, updateCounter);

	}

	/**
	 * Fields are set before composing so they appear in the JSON. A comma follows unless
	 * documentIndex equals lastDocumentIndex, so a caller passing -1 for an empty list writes no
	 * comma.
	 */
	private void setCrudOutput(SpringDataDocumentModel document,
			boolean created, boolean found, int documentIndex,
			long lastDocumentIndex) throws ElasticSearchException {
		this.setDocumentFieldValue(document, createdField, created);
		this.setDocumentFieldValue(document, foundField, found);
		this.setDocumentFieldValue(document, indexField, index);
		String jsonDocument = jsonDocumentComposer.composeJsonDocument(document);
		try {
			outputStream.write(jsonDocument.getBytes(StandardCharsets.UTF_8));
			if (documentIndex != lastDocumentIndex) {
				outputStream.write(ELEMENT_SEPARATOR_BYTES);
			}
		} catch (Exception e) {
			throw new ElasticSearchException(e);
		}
	}

	private void setDocumentFieldValue(SpringDataDocumentModel document,
			Field field, Object value) throws ElasticSearchException {
		if (field != null) {
			try {
				field.set(document, value);
			} catch (Exception e) {
				throw new ElasticSearchException(e);
			}
		}
	}

	/**
	 * Each top-level input object is one set of query parameters. level tracks object nesting:
	 * entering level 1 resets the query to the raw template, and scalar values at level 1 are
	 * substituted under the last key name. Leaving level 1 runs the search. Arrays and nulls are
	 * not handled and change nothing, and values in nested objects are not substituted.
	 */
	public void integrateSearch(String rawJsonSchema, final String rawQuery,
			InputStream inputStream, OutputStream outputStream)
					throws ElasticSearchException {
		try {
			this.preIntegrate(rawJsonSchema, inputStream, outputStream);
			
			Map<String, Class<? extends SpringDataDocumentModel>> indexDocumentAssociation = this.springDataContextFactory
					.getIndexDocumentAssociation();
			Event event;
			String key;
			String value;
			int level;
			String findReplaceQuery;
			try {
				this.outputStream.write(HITS_OPEN);
				level = 0;
				searchCounter = 0;
				firstLine=true;
				findReplaceQuery = null;
				key=null;
				while (jsonDataParser.hasNext()) {
					event = jsonDataParser.next();
					switch (event) {
					case START_OBJECT:
						if (++level==1) {
							findReplaceQuery = rawQuery;
						}
						break;
					case KEY_NAME:
						key = jsonDataParser.getString();
						break;
					case VALUE_STRING:
					case VALUE_NUMBER:
						value = jsonDataParser.getValue().toString();
						findReplaceQuery = findReplaceQuery(level,findReplaceQuery, key, value);
						break;
					case VALUE_TRUE:
						findReplaceQuery = findReplaceQuery(level,findReplaceQuery, key, "true");
						break;
					case VALUE_FALSE:
						findReplaceQuery = findReplaceQuery(level,findReplaceQuery, key, "false");
						break;
					case END_OBJECT:
						this.integrateSearchEndObject(level, findReplaceQuery, indexDocumentAssociation);
						// Decremented after the handler, so the handler sees level 1 for a
						// top-level object.
						level--;
						break;
					default:
						break;
					}
				}
				this.outputStream.write(HITS_CLOSE);
			} catch (Exception e) {
				throw new ElasticSearchException(e);
			}
			// Reached only if the stream was read without error; the counter holds hits from every
			// query object.
			statistics.put(SEARCH_STAT, searchCounter);
			this.finalizeIntegrate();
		} finally {
			this.postIntegrate();
		}
	}

	/**
	 * Runs only when a top-level object closes, with the query filled from that object's values.
	 * The comma goes before every hit but the first across the whole call, which keeps the hits
	 * array valid when several queries return results.
	 */
	private void integrateSearchEndObject(int level,
			String findReplaceQuery, Map<String, Class<? extends SpringDataDocumentModel>> indexDocumentAssociation) throws ElasticSearchException {
		if (level==1) {
			Query query = new QueryParser(
					findReplaceQuery).getQuery();
			Iterable<SearchHit<SpringDataDocumentModel>> searchHits = this.configuration
					.search(query, indexDocumentAssociation, indices);
			for(SearchHit<SpringDataDocumentModel> searchHit: searchHits) {
				try {
					if (firstLine) {
						firstLine=false;
					} else {
						outputStream
						.write(ELEMENT_SEPARATOR_BYTES);
					}
					SpringDataDocumentModel document = searchHit.getContent();
					index = searchHit.getIndex();
					String id = searchHit.getId();
					float score = searchHit.getScore();

					// Id, index and score come from the hit metadata and replace any values in the
					// document content before it is composed.
					Field idField = this.springDataContextFactory
							.getDocumentField(SpringDataKeyword.ID_FIELD);
					this.setDocumentFieldValue(document, idField, id);
					Field indexField = this.springDataContextFactory
							.getDocumentField(INDEX_FIELD);
					this.setDocumentFieldValue(document, indexField, index);
					Field scoreField = this.springDataContextFactory
							.getDocumentField(SCORE_FIELD);
					this.setDocumentFieldValue(document, scoreField, score);

					String jsonDocument = jsonDocumentComposer
							.composeJsonDocument(document);
					outputStream
					.write(jsonDocument.getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					throw new ElasticSearchException(e);
				}	
				
				searchCounter ++;
			}
		}
	}

	// Substitutes ":parameter" placeholders (followed by "," or "}") in the query with ":value"
	private static String findReplaceQuery(int level, String inputQuery, final String searchParameter,
			final String value) {
		// Only ":name" followed by "," or "}" is replaced, so a name that is the prefix of a
		// longer placeholder is left alone. For example, with key age and value 30, ":age}"
		// becomes ":30}" while ":ages}" is untouched. The hits key is never substituted.
		final String outputQuery;
		if (level== 1 && !HITS_FIELD.equals(searchParameter)) {
			final String prefixedParameter = new StringBuilder(":").append(searchParameter).toString();
			final String prefixedValue = new StringBuilder(":").append(value).toString();
			final String suffixedSeparatorParameter = new StringBuilder(prefixedParameter).append(",").toString();
			final String suffixedSeparatorValue = new StringBuilder(prefixedValue).append(",").toString();
			final String suffixedCloseParameter = new StringBuilder(prefixedParameter).append("}").toString();
			final String suffixedCloseValue = new StringBuilder(prefixedValue).append("}").toString();
			outputQuery = inputQuery.replace(suffixedSeparatorParameter, suffixedSeparatorValue)
					.replace(suffixedCloseParameter, suffixedCloseValue);
		} else {
			outputQuery = inputQuery;
		}
		return outputQuery;
	}

	private void preIntegrate(String rawJsonSchema, InputStream inputStream,
			OutputStream outputStream) throws ElasticSearchException {

		// Statistics and output are per call, so one instance reports only its latest call.
		this.outputStream = outputStream;
		statistics = new HashMap<>();
    	// Cleared first so postIntegrate does not close the previous call's parser if setup fails
    	// before a new one is created.
    	jsonDataParser = null;

    	// A new child-first loader over ES8_CLASS_LOADER is built per call and given to both the
    	// schema parser and the factory, so both work through the same loader.
    	ChildFirst es8ClassLoader = new ChildFirst(ElasticSearchOutputStreamTransformerV8.ES8_CLASS_LOADER,
				false, new HashMap<>());

		try {
			// Written before any setup that can fail, so a failed call can leave a lone "[" in the
			// output.
			outputStream.write(ARRAY_OPEN_BYTES);
		} catch (Exception e) {
			throw new ElasticSearchException(e);
		}
		
		jsonSchemaParser = new JsonSchemaParser(es8ClassLoader, rawJsonSchema);
		
		configuration = new ElasticSearchConfiguration(httpUrl,
				authentication, sslContext);
		
		ElasticsearchClient elasticsearchClient = configuration
				.getElasticsearchClient();
		
		Map<String, Class<?>> jsonSchema = jsonSchemaParser.getParsedJsonSchema();
		
		// The factory reaches the cluster for each index, so a refused or failed connection is
		// wrapped here like every other failure of this module.
		try {
			springDataContextFactory = new SpringDataContextFactory(es8ClassLoader, elasticsearchClient, new HashSet<>(indices),
					jsonSchema);
		} catch (RuntimeException e) {
			throw new ElasticSearchException(e);
		}

		@SuppressWarnings("unchecked")
		Class<SpringDataDocumentModel> abstractDocumentClass = (Class<SpringDataDocumentModel>)springDataContextFactory.getAbstractDocumentClass();
		jsonDocumentComposer = new JsonDocumentComposer(abstractDocumentClass, jsonSchemaParser.getFieldsElasticJava());
		// Created last, after the factory exists, so input is only read once every part it needs
		// is ready.
		jsonDataParser = Json.createParser(inputStream);
		
	}

	/**
	 * Must follow a successful operation; it is not called on failure, so the closing bracket
	 * marks a complete result.
	 */
	private void finalizeIntegrate() throws ElasticSearchException {
		try {
			outputStream.write(ARRAY_CLOSE_BYTES);
			outputStream.flush();
		} catch (Exception e) {
			throw new ElasticSearchException(e);
		}
		
	}

	/**
	 * Closing a JSON-P parser also closes its input stream, so the caller's input stream is closed
	 * after every call.
	 */
	private void postIntegrate() {
		if (jsonDataParser != null) {
			jsonDataParser.close();
		}
	}

	/**
	 * Keeps one entry per document, null ids included, so positions match the document list.
	 */
	private static List<String> getIds(Field idField,
			List<SpringDataDocumentModel> documents)
					throws ElasticSearchException {
		List<String> ids = new ArrayList<>();
		try {
			for (SpringDataDocumentModel document : documents) {
				String id = (String) idField.get(document);
				ids.add(id);
			}
		} catch (Exception e) {
			throw new ElasticSearchException(e);
		}
		return ids;
	}

	/**
	 * Ids with no stored document are just absent from the map, and an id fetched twice keeps the
	 * last document returned.
	 */
	private static void setExistingDocuments(
			SpringDataComponent<SpringDataDocumentModel> component,
			List<String> ids,
			Map<String, SpringDataDocumentModel> existingDocuments) {
		
		List<SpringDataDocumentModel> originalDocuments = component
				.get(ids);
		
		for (SpringDataDocumentModel document : originalDocuments) {
			existingDocuments.put(document.getId(), document);
		}
	}

	/**
	 * The id comes from the document, or else from the schema's id field, which is then set on the
	 * document. originalDocument is null when no stored document has that id, and that null is
	 * passed to mergeJsonDocument.
	 */
	private static SpringDataDocumentModel mergeDocument(Field idField,
			JsonDocumentMerger documentMerger,
			List<SpringDataDocumentModel> inputDocuments,
			Map<String, SpringDataDocumentModel> existingDocuments,
			int documentIndex,
			List<SpringDataDocumentModel> mergedDocuments)
					throws ElasticSearchException {
		SpringDataDocumentModel updateDocument = inputDocuments
				.get(documentIndex);
		String id = updateDocument.getId();
		if (id == null && idField != null) {
			try {
				id = (String) idField.get(updateDocument);
				updateDocument.setId(id);
			} catch (Exception e) {
				throw new ElasticSearchException(e);
			}
		}
		SpringDataDocumentModel originalDocument = existingDocuments
				.get(id);
		SpringDataDocumentModel mergedDocument = documentMerger
				.mergeJsonDocument(originalDocument, updateDocument);
		mergedDocuments.add(mergedDocument);
		return mergedDocument;
	}
}
