/*
 * Runs every operator end to end through TransformerRun against one ElasticsearchStandIn, started
 * once for the class without protection. It asks for port 0 and reads back the port that was
 * taken. Each test writes under its own index name, so tests share the server in any order without
 * seeing each other's documents. The tests read the JSON the transformer writes and the counters
 * it reports through the statistic handler. They cover INSERT, GET, UPDATE, UPSERT, DELETE and
 * SEARCH, schema-driven field names, direct construction of document classes, and input that does
 * not fit the schema.
 */
package com.drarara.xdi.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.elasticsearch.common.Authentication;
import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.factory.SpringDataContextFactory;
import com.drarara.xdi.elasticsearch.springdata.ElasticSearchConfiguration;
import com.drarara.xdi.stubs.elasticsearch.ElasticsearchStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job through transform against the Elasticsearch stand-in, one index a test.
 */
class ElasticSearchJobsTest {

	/**
	 * Parses the transformer's output text for the assertions.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static ElasticsearchStandIn standIn;
	private static String url;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = ElasticsearchStandIn.start(0, ElasticsearchStandIn.Protection.NONE);
		// Every job in this class is pointed at this plain HTTP address.
		url = "http://127.0.0.1:" + standIn.getPort();
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.close();
	}

	/**
	 * Fixes httpUrl to the shared server. Because no jsonSchema is passed, the run uses
	 * TransformerRun.SCHEMA. Map.of refuses null values, so every argument must be non-null.
	 */
	private static TransformerRun run(final String indexes, final String operator, final String input) throws Exception {
		return TransformerRun.run(Map.of("indexes", indexes, "httpUrl", url, "operator", operator), input);
	}

	private static JsonNode json(final TransformerRun run) throws Exception {
		return MAPPER.readTree(run.output);
	}

	/**
	 * Seeds a document with id a1, age 30, two tags and a nested address, which several tests read
	 * back or change.
	 */
	private static void insertAlice(final String index) throws Exception {
		run(index, "INSERT", "[{\"id\":\"a1\",\"name\":\"alice\",\"age\":30,\"tags\":[\"x\",\"y\"],\"address\":{\"city\":\"Paris\"}}]");
	}

	@Test
	void insertStoresUnderTheGivenIdAndRefusesItTwice() throws Exception {
		// The second input has no id, so the test expects the output to report a generated,
		// non-empty id for it.
		final TransformerRun run = run("ins", "INSERT",
				"[{\"id\":\"a1\",\"name\":\"alice\",\"age\":30,\"tags\":[\"x\"],\"address\":{\"city\":\"Paris\"}},{\"name\":\"bob\"}]");
		final JsonNode documents = json(run);
		assertEquals(2, documents.size());
		assertEquals("a1", documents.get(0).get("id").asText());
		// A fresh insert reports created true and found false.
		assertTrue(documents.get(0).get("created").asBoolean());
		assertFalse(documents.get(0).get("found").asBoolean());
		assertEquals("ins", documents.get(1).get("index").asText());
		assertFalse(documents.get(1).get("id").asText().isEmpty());
		// The counter counts both inserted documents, including the one whose id was generated.
		assertEquals(2L, run.statistics.get("ESEARCH_INSERT"));

		// A repeated id does not produce a per-item result: the whole run fails with this message.
		final ElasticSearchException e = assertThrows(ElasticSearchException.class,
				() -> run("ins", "INSERT", "[{\"id\":\"a1\",\"name\":\"again\"}]"));
		assertEquals("A document already exists with id a1", e.getMessage());
	}

	@Test
	void getReturnsTheStoredDocuments() throws Exception {
		insertAlice("get");
		// Two ids are asked for, but only a1 exists. The missing one produces no output element,
		// so the array holds one entry and the GET counter is 1.
		final TransformerRun run = run("get", "GET", "[{\"id\":\"a1\"},{\"id\":\"nope\"}]");
		final JsonNode documents = json(run);
		assertEquals(1, documents.size());
		assertEquals("alice", documents.get(0).get("name").asText());
		assertEquals("Paris", documents.get(0).get("address").get("city").asText());
		assertEquals("y", documents.get(0).get("tags").get(1).asText());
		assertTrue(documents.get(0).get("found").asBoolean());
		assertEquals(1L, run.statistics.get("ESEARCH_GET"));
	}

	@Test
	void updateMergesIntoTheStoredDocument() throws Exception {
		insertAlice("upd");
		// The update carries only age.
		final TransformerRun run = run("upd", "UPDATE", "[{\"id\":\"a1\",\"age\":31}]");
		assertEquals(1L, run.statistics.get("ESEARCH_UPDATE"));
		// Reading the document back shows age changed and name kept, so UPDATE merges into the
		// stored document rather than replacing it.
		final JsonNode stored = json(run("upd", "GET", "[{\"id\":\"a1\"}]")).get(0);
		assertEquals(31, stored.get("age").asInt());
		assertEquals("alice", stored.get("name").asText());

		// UPDATE of an id that does not exist fails the run instead of creating the document.
		final ElasticSearchException e = assertThrows(ElasticSearchException.class,
				() -> run("upd", "UPDATE", "[{\"id\":\"zz\",\"age\":1}]"));
		assertEquals("No document found with id zz", e.getMessage());
	}

	@Test
	void upsertUpdatesExistingAndCreatesNew() throws Exception {
		insertAlice("ups");
		// a1 exists and is updated, while b2 does not and is created. The counters split one and
		// one.
		final TransformerRun run = run("ups", "UPSERT", "[{\"id\":\"a1\",\"name\":\"alicia\"},{\"id\":\"b2\",\"name\":\"bob\"}]");
		final JsonNode documents = json(run);
		assertTrue(documents.get(0).get("found").asBoolean());
		assertTrue(documents.get(1).get("created").asBoolean());
		assertEquals(1L, run.statistics.get("ESEARCH_INSERT"));
		assertEquals(1L, run.statistics.get("ESEARCH_UPDATE"));
		final JsonNode stored = json(run("ups", "GET", "[{\"id\":\"a1\"},{\"id\":\"b2\"}]"));
		assertEquals("alicia", stored.get(0).get("name").asText());
		// age was not in the upsert input, so the inserted value 30 is expected to remain.
		assertEquals(30, stored.get(0).get("age").asInt());
		assertEquals(2, stored.size());
	}

	@Test
	void deleteReportsWhatWasFoundAndRemovesIt() throws Exception {
		insertAlice("del");
		// DELETE emits one element per input, even for the id that was never stored, and found
		// tells the two apart. The counter counts both inputs.
		final TransformerRun run = run("del", "DELETE", "[{\"id\":\"a1\"},{\"id\":\"nope\"}]");
		final JsonNode documents = json(run);
		assertTrue(documents.get(0).get("found").asBoolean());
		assertFalse(documents.get(1).get("found").asBoolean());
		assertEquals(2L, run.statistics.get("ESEARCH_DELETE"));
		assertEquals(0, json(run("del", "GET", "[{\"id\":\"a1\"}]")).size());
	}

	@Test
	void searchFillsTheQueryForEachInputObjectOverTwoIndices() throws Exception {
		insertAlice("sa");
		run("sb", "INSERT", "[{\"id\":\"b1\",\"name\":\"bob\"},{\"id\":\"b2\",\"name\":\"alice\"}]");
		// An explicit refresh makes the documents just inserted visible to search before SEARCH
		// runs.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/_refresh"))
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());

		// The unquoted name inside the match is filled from each input object's name field, once
		// per input. Two indices are given comma-separated. size, timeout and rescore are included
		// to show that the parser accepts them.
		final TransformerRun run = TransformerRun.run(Map.of("indexes", "sa,sb", "httpUrl", url, "operator", "SEARCH",
				"query", "{\"query\":{\"match\":{\"name\":name}},\"size\":10,\"timeout\":\"1500ms\","
						+ "\"rescore\":{\"window_size\":5,\"query\":{\"rescore_query\":{\"match\":{\"name\":\"alice\"}}}}}"),
				"[{\"name\":\"alice\"},{\"name\":\"bob\"}]");
		// The first input's name matches one document in sa and one in sb, and the second input's
		// name matches one in sb. All three hits are expected under output element 0, and the hit
		// counter is 3.
		final JsonNode hits = json(run).get(0).get("hits");
		assertEquals(3, hits.size());
		assertEquals(3L, run.statistics.get("ESEARCH_HIT"));
		assertEquals("a1", hits.get(0).get("id").asText());
		assertEquals("sa", hits.get(0).get("index").asText());
		assertTrue(hits.get(0).get("score").asDouble() > 0);
		assertEquals("sb", hits.get(2).get("index").asText());
		assertEquals("bob", hits.get(2).get("name").asText());
	}

	@Test
	void keywordFieldsKeepTheirNamesBesideTheirSurrogates() throws Exception {
		// The schema declares id0, the numbered form the normalizer gives a clashing name, beside
		// id, and a field named document. A mutable copy is needed because operator is replaced
		// between the two runs.
		final Map<String, String> properties = new java.util.HashMap<>(Map.of("indexes", "kw", "httpUrl", url, "operator", "INSERT",
				"jsonSchema", "{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},"
						+ "\"id0\":{\"type\":\"string\"},\"document\":{\"type\":\"string\"}}}"));
		TransformerRun.run(properties, "[{\"id\":\"k1\",\"id0\":\"z\",\"document\":\"d\"}]");
		properties.put("operator", "GET");
		final JsonNode stored = MAPPER.readTree(TransformerRun.run(properties, "[{\"id\":\"k1\"}]").output).get(0);
		// Each of the three names must come back with its own value after the INSERT and GET round
		// trip.
		assertEquals("k1", stored.get("id").asText());
		assertEquals("z", stored.get("id0").asText());
		assertEquals("d", stored.get("document").asText());
	}

	@Test
	void anIdGivenTwiceIsReportedForEachInput() throws Exception {
		insertAlice("twice");
		// The same id a1 appears twice in one UPSERT, followed by a new id c3.
		final JsonNode upserted = json(run("twice", "UPSERT",
				"[{\"id\":\"a1\",\"name\":\"x\"},{\"id\":\"a1\",\"name\":\"y\"},{\"id\":\"c3\",\"name\":\"z\"}]"));
		// Each input gets its own output element, and the second a1 element shows its own name y.
		assertEquals(3, upserted.size());
		assertEquals("a1", upserted.get(1).get("id").asText());
		assertEquals("y", upserted.get(1).get("name").asText());
		assertEquals("c3", upserted.get(2).get("id").asText());
		assertTrue(upserted.get(2).get("created").asBoolean());

		// Deleting c3 twice in one run reports found for both inputs.
		final JsonNode deleted = json(run("twice", "DELETE", "[{\"id\":\"c3\"},{\"id\":\"c3\"}]"));
		assertEquals(2, deleted.size());
		assertTrue(deleted.get(1).get("found").asBoolean());
	}

	@Test
	void innerFieldsUnderElasticNamesAreReadAndWrittenBack() throws Exception {
		// The nested property names contain hyphens, so they cannot be Java field names as they
		// stand. One of them is an object and one is an array.
		final Map<String, String> properties = new java.util.HashMap<>(Map.of("indexes", "inner", "httpUrl", url, "operator", "INSERT",
				"jsonSchema", "{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},\"home\":{\"type\":\"object\","
						+ "\"properties\":{\"zip-code\":{\"type\":\"string\"},\"geo-point\":{\"type\":\"object\",\"properties\":"
						+ "{\"lat\":{\"type\":\"number\"}}},\"phone-numbers\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}}}}}}"));
		TransformerRun.run(properties, "[{\"id\":\"h1\",\"home\":{\"zip-code\":null,\"geo-point\":{\"lat\":48.5},"
				+ "\"phone-numbers\":[\"0102\"]}}]");
		properties.put("operator", "GET");
		final JsonNode home = MAPPER.readTree(TransformerRun.run(properties, "[{\"id\":\"h1\"}]").output).get(0).get("home");
		// The null zip-code must come back as an explicit JSON null, not as a missing key.
		assertTrue(home.get("zip-code").isNull());
		assertEquals(48.5, home.get("geo-point").get("lat").asDouble());
		assertEquals("0102", home.get("phone-numbers").get(0).asText());
	}

	@Test
	void documentClassesAreBuiltOverAnOrdinaryClassLoader() throws Exception {
		// Builds the factory directly on the test's own class loader with one index and one String
		// field, outside the transformer.
		final SpringDataContextFactory factory = new SpringDataContextFactory(getClass().getClassLoader(),
				new ElasticSearchConfiguration(url, new Authentication(false, "", ""), null).getElasticsearchClient(),
				Set.of("loader"), Map.of("name", String.class));
		// The generated class for the index is expected to extend the factory's abstract document
		// class.
		assertEquals(factory.getAbstractDocumentClass(), factory.getConcreteDocumentClass("loader").getSuperclass());
	}

	@Test
	void inputNotMatchingTheSchemaIsRefusedWithItsMessage() {
		// age is a number in TransformerRun.SCHEMA, so a string is refused with both the expected
		// and the found Java types.
		final ElasticSearchException wrongType = assertThrows(ElasticSearchException.class,
				() -> run("err", "INSERT", "[{\"name\":\"x\",\"age\":\"x\"}]"));
		assertTrue(wrongType.getMessage().contains("Wrong type for the field age: expected java.lang.Number, found java.lang.String"),
				wrongType.getMessage());
		// color is not in the schema at all, and the run is refused with its name.
		final ElasticSearchException unknownField = assertThrows(ElasticSearchException.class,
				() -> run("err", "INSERT", "[{\"color\":\"red\"}]"));
		assertTrue(unknownField.getMessage().contains("Unknown field color in"), unknownField.getMessage());
	}
}
