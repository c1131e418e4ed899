/*
 * Runs the driver's prepared statement end to end against a BigQuery endpoint on the local host.
 * One client is shared by four statements that run in order: create the people table, insert two
 * rows, select them back with a job label, and count them in a js script. Each statement is closed
 * before the next opens, and all four use the same retry settings. The select and the count both
 * read the rows of the inserts, so reordering the blocks changes the output.
 */
package com.torrimex.jdbc.bigquery.example;

import com.google.cloud.NoCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.torrimex.jdbc.bigquery.BigQueryPreparedStatement;
import com.torrimex.jdbc.bigquery.RetryErrorParameters;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A caller of the driver's prepared statement: builds the BigQuery client for the server on
 * 127.0.0.1 at the port of the bigquery.port setting (the stand-in of stubs/bigquery), creates a
 * table, inserts rows with parameters, reads them back with a labelled query, and counts them
 * with a script statement.
 */
public final class BigQueryExample {

	/**
	 * Two retries with 100 ms waits for each of the four error categories, so a failing job is
	 * tried at most three times.
	 */
	private static final RetryErrorParameters RETRIES = new RetryErrorParameters(2, 100, 2, 100, 2, 100, 2, 100);

	private BigQueryExample() {
	}

	/**
	 * NoCredentials and the plain http host mean calls go out without a token; the tests build
	 * their client through this method too.
	 */
	public static BigQuery client(final int port) {
		return BigQueryOptions.newBuilder().setProjectId("example").setHost("http://127.0.0.1:" + port)
				.setCredentials(NoCredentials.getInstance()).build().getService();
	}

	public static void main(final String[] args) throws Exception {
		// Integer.getInteger falls back to 9050 when the bigquery.port property is unset or not a
		// number.
		final BigQuery bigQuery = client(Integer.getInteger("bigquery.port", 9050));
		try (BigQueryPreparedStatement create = new BigQueryPreparedStatement(bigQuery, null,
				"CREATE TABLE people (id BIGINT, name VARCHAR(40), salary NUMERIC(12, 2), born DATE, seen TIMESTAMP, active BOOLEAN)",
				null, RETRIES)) {
			create.executeUpdate();
		}
		try (BigQueryPreparedStatement insert = new BigQueryPreparedStatement(bigQuery, null,
				"INSERT INTO people VALUES (?, ?, ?, ?, ?, ?)", null, RETRIES)) {
			insert.setLong(1, 1);
			insert.setString(2, "alice");
			insert.setBigDecimal(3, new BigDecimal("1234.50"));
			insert.setDate(4, Date.valueOf("1990-04-01"));
			insert.setTimestamp(5, Timestamp.valueOf("2024-05-06 07:08:09.123"));
			insert.setBoolean(6, true);
			System.out.println("inserted: " + insert.executeUpdate());
			// Only id, name and active change, so row 2 keeps row 1's salary, born and seen
			// because parameters stay set between executions.
			insert.setLong(1, 2);
			insert.setNull(2, Types.VARCHAR);
			insert.setBoolean(6, false);
			System.out.println("inserted: " + insert.executeUpdate());
		}
		try (BigQueryPreparedStatement select = new BigQueryPreparedStatement(bigQuery, null,
				"jobLabels={\"team\":\"data\"} SELECT id, name, salary, born, seen, active FROM people WHERE id >= ? ORDER BY id",
				null, RETRIES)) {
			select.setLong(1, 1);
			final ResultSet rows = select.executeQuery();
			System.out.println("labels: " + select.getLabelsMap());
			final ResultSetMetaData metaData = rows.getMetaData();
			// One header line of name, type name and java.sql.Types code per column, joined by ' |
			// ' and ended by a newline after the last column.
			for (int column = 1; column <= metaData.getColumnCount(); column++) {
				System.out.print(metaData.getColumnName(column) + " " + metaData.getColumnTypeName(column) + "("
						+ metaData.getColumnType(column) + ")" + (column < metaData.getColumnCount() ? " | " : "\n"));
			}
			while (rows.next()) {
				for (int column = 1; column <= metaData.getColumnCount(); column++) {
					System.out.print(rows.getObject(column) + (column < metaData.getColumnCount() ? " | " : "\n"));
				}
			}
		}
		// The script runs its own COUNT(*) job under the __jobid__ it is given, and the value
		// stored in __return__.nbRows is what executeUpdate returns, 2 after the inserts above.
		try (BigQueryPreparedStatement script = new BigQueryPreparedStatement(bigQuery, null, "script:js\n"
				+ "var config = Java.type('com.google.cloud.bigquery.QueryJobConfiguration').of('SELECT COUNT(*) FROM people');\n"
				+ "var job = __bigquery__.create(Java.type('com.google.cloud.bigquery.JobInfo').of(__jobid__, config));\n"
				+ "__return__.nbRows = job.getQueryResults().iterateAll().iterator().next().get(0).getLongValue();", null, RETRIES)) {
			System.out.println("rows counted by the script: " + script.executeUpdate());
		}
	}
}
