/*
 * Tests script statements and per-category retries against a local BigQuery server that can be
 * told to fail a given number of upcoming jobs with a named error. One server and one client are
 * started for the whole class, with the client's own retry settings turned off so the attempts
 * counted by failuresLeft come only from RetryErrorParameters. The failure queues are shared by
 * all tests, so each check that leaves failures behind resets its category to 0 before the next
 * check runs.
 */
package com.torrimex.jdbc.bigquery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.NoCredentials;
import com.google.cloud.ServiceOptions;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.torrimex.stubs.bigquery.BigQueryStandIn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Script statements, rows streamed through a script into BigQuery, and the retries per error
 * category, against the stand-in with the client's own retries off.
 */
class BigQueryScriptRetryTest {

	private static BigQueryStandIn standIn;
	private static BigQuery bigQuery;

	@BeforeAll
	static void startStandIn() throws Exception {
		// The client is pointed at whatever port the server reports rather than a fixed one.
		standIn = BigQueryStandIn.start(0, 100);
		bigQuery = BigQueryOptions.newBuilder().setProjectId("test").setHost("http://127.0.0.1:" + standIn.getPort())
				.setCredentials(NoCredentials.getInstance()).setRetrySettings(ServiceOptions.getNoRetrySettings())
				.build().getService();
		// Created once with no retries; the streaming test inserts into ds.events and expects
		// exactly four rows back, so no other test may write to it.
		statement("CREATE SCHEMA ds", BigQueryStatementTest.NO_RETRY).executeUpdate();
		statement("CREATE TABLE ds.events (id BIGINT, label VARCHAR(20))", BigQueryStatementTest.NO_RETRY).executeUpdate();
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.close();
	}

	private static BigQueryPreparedStatement statement(final String sql, final RetryErrorParameters retries) throws SQLException {
		return new BigQueryPreparedStatement(bigQuery, null, sql, null, retries);
	}

	@Test
	void scriptRunsAQueryAndReturnsItsRowCount() throws Exception {
		// The script gets the client as __bigquery__ and a job id as __jobid__, runs SELECT 40 +
		// 2, and puts the single value in __return__.nbRows, which executeUpdate returns as 42.
		final String script = "script:js\n"
				+ "var JobInfo = Java.type('com.google.cloud.bigquery.JobInfo');\n"
				+ "var QueryJobConfiguration = Java.type('com.google.cloud.bigquery.QueryJobConfiguration');\n"
				+ "var result = __bigquery__.create(JobInfo.of(__jobid__, QueryJobConfiguration.of('SELECT 40 + 2'))).getQueryResults();\n"
				+ "__return__.nbRows = result.iterateAll().iterator().next().get(0).getLongValue();\n";
		try (BigQueryPreparedStatement statement = statement(script, BigQueryStatementTest.NO_RETRY)) {
			assertEquals(42, statement.executeUpdate());
			// The same statement object takes new script text through execute(String) and
			// executeUpdate(String); with 40 + 2 replaced by 5 the count becomes 5.
			statement.execute(script.replace("40 + 2", "5"));
			assertEquals(5, statement.executeUpdate(script.replace("40 + 2", "5")));
		}
	}

	@Test
	void rowsStreamedThroughAScriptAreReadBack() throws Exception {
		// The script parses each line of the piped stream as a JSON object into a Map and sends
		// them all in one insertAll when the stream ends; the close handler waits on the latch so
		// close() returns only after that insert, which the SELECT below relies on.
		final String script = "script:js\n"
				+ "var InsertAllRequest = Java.type('com.google.cloud.bigquery.InsertAllRequest');\n"
				+ "var TableId = Java.type('com.google.cloud.bigquery.TableId');\n"
				+ "var done = new java.util.concurrent.CountDownLatch(1);\n"
				+ "__preparedObject__.setPipedStream(function (input) {\n"
				+ "  var reader = new java.io.BufferedReader(new java.io.InputStreamReader(input, 'UTF-8'));\n"
				+ "  var mapper = new com.fasterxml.jackson.databind.ObjectMapper();\n"
				+ "  var request = InsertAllRequest.newBuilder(TableId.of('ds', 'events'));\n"
				+ "  for (var line = reader.readLine(); line != null; line = reader.readLine()) {\n"
				+ "    request.addRow(mapper.readValue(line, java.util.Map.class));\n"
				+ "  }\n"
				+ "  __bigquery__.insertAll(request.build());\n"
				+ "  done.countDown();\n"
				+ "});\n"
				+ "__preparedObject__.addColumn('id');\n"
				+ "__preparedObject__.addColumn('label');\n"
				+ "__preparedObject__.addCloseHandler(function () { done.await(); });\n";
		try (BigQueryPreparedStatement stream = statement(script, BigQueryStatementTest.NO_RETRY)) {
			// Three rows are batched and the fourth is sent with execute; executeBatch then
			// reports one count of 4 covering all of them.
			for (long id = 1; id <= 3; id++) {
				stream.setLong(1, id);
				stream.setString(2, "e" + id);
				stream.addBatch();
			}
			stream.setLong(1, 4);
			stream.setNull(2, Types.VARCHAR);
			stream.execute();
			assertArrayEquals(new int[] { 4 }, stream.executeBatch());
		}
		try (BigQueryPreparedStatement select = statement("SELECT id, label FROM ds.events ORDER BY id", BigQueryStatementTest.NO_RETRY)) {
			final ResultSet rows = select.executeQuery();
			for (int id = 1; id <= 4; id++) {
				assertTrue(rows.next());
				assertEquals(id, rows.getInt(1));
				// Row 4 was set with setNull, so its label reads back as NULL; rows 1 to 3 read e1
				// to e3.
				assertEquals(id == 4 ? null : "e" + id, rows.getString(2));
			}
			assertFalse(rows.next());
		}
	}

	@Test
	void eachErrorCategoryIsRetriedWithItsOwnCountAndDelay() throws Exception {
		// Backend errors get 2 retries with 100 ms waits, internal errors 1, table unavailable 0
		// and quota exceeded 1, none of those three waiting.
		final RetryErrorParameters retries = new RetryErrorParameters(2, 100, 1, 0, 0, 0, 1, 0);
		standIn.failNextJobs("jobBackendError", 2);
		try (BigQueryPreparedStatement statement = statement("SELECT 1", retries)) {
			final long start = System.nanoTime();
			assertTrue(statement.execute());
			// Two failures then success means three attempts and two 100 ms waits, so at least 200
			// ms must pass.
			assertTrue((System.nanoTime() - start) / 1_000_000 >= 200, "a delay after each failure");
		}
		assertEquals(0, standIn.failuresLeft("jobBackendError"));

		// Three attempts for a retry number of 2; one for 0.
		standIn.failNextJobs("jobBackendError", 4);
		// Four queued failures against three attempts leave one unused, and the SQLException
		// message carries the error reason.
		final SQLException backend = assertThrows(SQLException.class, () -> statement("SELECT 1", retries).execute());
		assertTrue(backend.getMessage().contains("jobBackendError"), backend.getMessage());
		assertEquals(1, standIn.failuresLeft("jobBackendError"));
		standIn.failNextJobs("jobBackendError", 0);

		standIn.failNextJobs("tableUnavailable", 2);
		assertThrows(SQLException.class, () -> statement("SELECT 1", retries).execute());
		assertEquals(1, standIn.failuresLeft("tableUnavailable"));
		standIn.failNextJobs("tableUnavailable", 0);

		// The single quota retry absorbs the one queued failure, so execute succeeds.
		standIn.failNextJobs("quotaExceeded", 1);
		try (BigQueryPreparedStatement statement = statement("SELECT 1", retries)) {
			assertTrue(statement.execute());
		}

		// A job internal error is a backend one: two attempts, whatever the internal number.
		standIn.failNextJobs("jobInternalError", 5);
		// Backend retries 1 and internal retries 3: five queued failures leave 3, proving two
		// attempts.
		assertThrows(SQLException.class, () -> statement("SELECT 1", new RetryErrorParameters(1, 0, 3, 0, 0, 0, 0, 0)).execute());
		assertEquals(3, standIn.failuresLeft("jobInternalError"));
		standIn.failNextJobs("jobInternalError", 0);

		// The defaults, all -1, retry nothing and wait for nothing.
		standIn.failNextJobs("jobBackendError", 2);
		assertThrows(SQLException.class, () -> statement("SELECT 1", new RetryErrorParameters(-1, -1, -1, -1, -1, -1, -1, -1)).execute());
		assertEquals(1, standIn.failuresLeft("jobBackendError"));
		standIn.failNextJobs("jobBackendError", 0);
	}

	@Test
	void unknownErrorIsNotRetriedAndComesOutAsIs() throws Exception {
		// Three retries for every category, so any retry of accessDenied would show as fewer
		// failures left.
		final RetryErrorParameters retries = new RetryErrorParameters(3, 0, 3, 0, 3, 0, 3, 0);
		standIn.failNextJobs("accessDenied", 2);
		final SQLException denied = assertThrows(SQLException.class, () -> statement("SELECT 1", retries).execute());
		// The exact class is checked so the error is not a subclass, and the message numbers the
		// errors as Error 1 of 1.
		assertEquals(SQLException.class, denied.getClass());
		assertTrue(denied.getMessage().contains("Error 1 of 1: Stand-in failure: accessDenied"), denied.getMessage());
		assertEquals(1, standIn.failuresLeft("accessDenied"));
		standIn.failNextJobs("accessDenied", 0);

		// One internalError queued before the script's job is used up, yet the script still
		// returns 1, so that failure does not reach the caller.
		standIn.failNextJobs("internalError", 1);
		final String script = "script:js\n"
				+ "var JobInfo = Java.type('com.google.cloud.bigquery.JobInfo');\n"
				+ "var QueryJobConfiguration = Java.type('com.google.cloud.bigquery.QueryJobConfiguration');\n"
				+ "__bigquery__.create(JobInfo.of(__jobid__, QueryJobConfiguration.of('SELECT 1'))).getQueryResults();\n"
				+ "__return__.nbRows = 1;\n";
		try (BigQueryPreparedStatement statement = statement(script, retries)) {
			assertEquals(1, statement.executeUpdate());
		}
		assertEquals(0, standIn.failuresLeft("internalError"));
	}
}
