/*
 * Checks three helpers in memory, with no server: JavaIdentifierNormalizer turning JSON names into
 * Java field names, JsonDocumentMerger combining a stored document with an update, and QueryParser
 * reading query options into a Spring Data query. Each test builds its input directly and compares
 * exact results, so the expected values below are the behaviour these helpers are held to.
 */
package com.drarara.xdi.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.common.JavaIdentifierNormalizer;
import com.drarara.xdi.elasticsearch.json.JsonDocumentMerger;
import com.drarara.xdi.elasticsearch.json.QueryParser;
import com.drarara.xdi.elasticsearch.springdata.SpringDataDocumentModel;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Pageable;

/**
 * The rules that the jobs rest on: identifier normalisation, the merger's number and array
 * rules, and the query options' units, paging and script parameters.
 */
class DocumentRulesTest {

	/**
	 * Document type handed to the merger. Its data sits in the public fields, and the id sits in
	 * the private field of SpringDataDocumentModel. age is typed Number so that it can hold a
	 * Long, an Integer or a BigDecimal.
	 */
	public static class Person extends SpringDataDocumentModel {
		public Number age;
		public List<Object> tags;
	}

	@Test
	void fieldNamesAreCleanedAndClashesNumbered() {
		// A LinkedHashSet keeps the input order, and that order decides which name gets a suffix.
		// a-b comes first and becomes ab. The literal ab then clashes and becomes ab0. a.b, also
		// reduced to ab, becomes ab1.
		final Map<String, String> names = JavaIdentifierNormalizer
				.normalizeJavaFieldsNames(new LinkedHashSet<>(List.of("a-b", "ab", "a.b", "class", "1st")));
		// A Java keyword gains a trailing underscore, and a name that starts with a digit gains a
		// leading one.
		assertEquals(Map.of("a-b", "ab", "ab", "ab0", "a.b", "ab1", "class", "class_", "1st", "_1st"), names);
	}

	@Test
	void mergeTakesUpdatedNumbersAndTheCommonPrefixOfArrays() throws Exception {
		final Person original = new Person();
		original.age = 3L;
		original.tags = Arrays.asList("a", "b", "c");
		original.setId("p1");
		final Person update = new Person();
		update.age = new BigDecimal("3.5");
		update.tags = Arrays.asList("x", null);

		final Person merged = (Person) new JsonDocumentMerger(Person.class).mergeJsonDocument(original, update);
		assertEquals(new BigDecimal("3.5"), merged.age);
		// The result takes the update's length of two. Position 0 takes x. The null at position 1
		// keeps the stored b. The stored c, beyond the update's length, is dropped.
		assertEquals(List.of("x", "b"), merged.tags);
		// The update carries no id, so the stored id p1 survives the merge.
		assertEquals("p1", merged.getId());

		update.age = 7;
		update.tags = null;
		final Person kept = (Person) new JsonDocumentMerger(Person.class).mergeJsonDocument(original, update);
		// An Integer update is expected back as the Long 7, and a null tags list leaves the stored
		// list in place.
		assertEquals(7L, kept.age);
		assertEquals(original.tags, kept.tags);
	}

	@Test
	void timeoutUnitsAndPagingReachTheQuery() throws Exception {
		assertEquals(Duration.ofMillis(1500), new QueryParser("{\"timeout\":\"1500ms\"}").getQuery().getTimeout());
		// 5 microseconds are expected as 5000 nanoseconds.
		assertEquals(Duration.ofNanos(5000), new QueryParser("{\"timeout\":\"5micros\"}").getQuery().getTimeout());
		assertEquals(Duration.ofMinutes(2), new QueryParser("{\"timeout\":\"2m\"}").getQuery().getTimeout());
		assertEquals(Duration.ofSeconds(30), new QueryParser("{\"timeout\":\"30s\"}").getQuery().getTimeout());
		// The unit is rejected by the constructor itself, before getQuery is called.
		final ElasticSearchException e = assertThrows(ElasticSearchException.class,
				() -> new QueryParser("{\"timeout\":\"3y\"}"));
		assertEquals("Inconsistent time unit: expected one of d, h, m, s, ms, micros or nanos", e.getMessage());

		// from 20 with size 10 gives offset 20, which is the third page of ten.
		final Pageable page = new QueryParser("{\"from\":20,\"size\":10}").getQuery().getPageable();
		assertEquals(20, page.getOffset());
		assertEquals(10, page.getPageSize());
		assertEquals(5, new QueryParser("{\"size\":5}").getQuery().getPageable().getPageSize());

		// 5000000000 is beyond int range, both at the top level and inside a nested array, and
		// must come back whole. 2.5 and 2.7 must keep their fractions.
		final Map<String, Object> params = new QueryParser("{\"script_fields\":{\"f\":{\"script\":{\"source\":\"params.a\","
				+ "\"params\":{\"a\":2.5,\"b\":5000000000,\"o\":{\"x\":2.7,\"y\":[6000000000]}}}}}}").getQuery()
				.getScriptedFields().get(0).getScriptData().params();
		assertEquals(2.5, ((Number) params.get("a")).doubleValue());
		assertEquals(5000000000L, ((Number) params.get("b")).longValue());
		assertEquals(2.7, ((Number) ((Map<?, ?>) params.get("o")).get("x")).doubleValue());
		assertEquals(6000000000L, ((Number) ((List<?>) ((Map<?, ?>) params.get("o")).get("y")).get(0)).longValue());
	}
}
