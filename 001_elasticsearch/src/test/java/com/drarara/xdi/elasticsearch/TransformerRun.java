/*
 * Configures a fresh ElasticSearchOutputStreamTransformerV8 for each call, feeds it the input
 * string as UTF-8 bytes, and returns the text it wrote together with every statistic it reported.
 */
package com.drarara.xdi.elasticsearch;

import com.drarara.xdi.elasticsearch.transformer.ElasticSearchOutputStreamTransformerV8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the transformer as the engine joins it: properties set by name, the input handed as a
 * stream, and the statistics gathered from the handler.
 */
public final class TransformerRun {

	/**
	 * Default schema. It covers the input fields id, name, age, tags and address, and also the
	 * output fields created, found, index and score.
	 */
	public static final String SCHEMA = "{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},"
			+ "\"name\":{\"type\":\"string\"},\"age\":{\"type\":\"number\"},"
			+ "\"tags\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
			+ "\"address\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}},"
			+ "\"created\":{\"type\":\"boolean\"},\"found\":{\"type\":\"boolean\"},"
			+ "\"index\":{\"type\":\"string\"},\"score\":{\"type\":\"number\"}}}";

	/**
	 * Filled through the statistic handler while transform runs.
	 */
	public final Map<String, Long> statistics = new HashMap<>();
	public String output;

	private TransformerRun() {
	}

	public static TransformerRun run(final Map<String, String> properties, final String input) throws Exception {
		final TransformerRun run = new TransformerRun();
		final ElasticSearchOutputStreamTransformerV8 transformer = new ElasticSearchOutputStreamTransformerV8();
		// Set before the caller's properties, so a jsonSchema among them is applied later and is
		// the last value given.
		transformer.setProperty("jsonSchema", SCHEMA);
		properties.forEach(transformer::setProperty);
		// Each reported name and value is stored; a name reported twice keeps its latest value.
		transformer.setStatisticHandler(run.statistics::put);
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		transformer.transform(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), output);
		// Decoded as UTF-8 to match the encoding used for the input.
		run.output = output.toString(StandardCharsets.UTF_8);
		return run;
	}
}
