/*
 * Checks two configuration errors: an operator name that is not known, and a schema property that
 * has no type. Both runs point at port 1 and are expected to fail with a precise message.
 */
package com.drarara.xdi.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.xdi.elasticsearch.common.ElasticSearchException;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Rules that transform checks before it reaches any server.
 */
class TransformerRulesTest {

	@Test
	void unknownOperatorIsRefusedWithItsName() {
		// The lowercase name merge is refused, and the message repeats it as given.
		final ElasticSearchException e = assertThrows(ElasticSearchException.class, () -> TransformerRun
				.run(Map.of("indexes", "a", "httpUrl", "http://127.0.0.1:1", "operator", "merge"), "[]"));
		assertEquals("Unknown operator: merge", e.getMessage());
	}

	@Test
	void schemaNodeWithoutTypeIsNamedByItsPath() {
		final ElasticSearchException e = assertThrows(ElasticSearchException.class,
				() -> TransformerRun.run(Map.of("indexes", "a", "httpUrl", "http://127.0.0.1:1", "operator", "GET",
						"jsonSchema", "{\"type\":\"object\",\"properties\":{\"name\":{}}}"), "[]"));
		// This message is on the cause of the thrown exception. It names the node by a path that
		// starts at JsonSchema and follows the property name.
		assertEquals("The JSON schema node JsonSchema.name has no type", e.getCause().getMessage());
	}
}
