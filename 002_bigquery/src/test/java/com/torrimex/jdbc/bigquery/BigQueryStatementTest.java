/*
 * Checks the prepared statement's query, DML, label and parameter handling against a local
 * BigQuery server shared by one client for the whole class. Setup creates people and inserts rows
 * with ids 1 to 4, the fourth with a null name; the select, count and update tests all depend on
 * those rows. NO_RETRY is also used by the script and retry tests.
 */
package com.torrimex.jdbc.bigquery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.torrimex.jdbc.bigquery.example.BigQueryExample;
import com.torrimex.stubs.bigquery.BigQueryStandIn;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queries, DML and job labels through the statement against the BigQuery stand-in, whose
 * table data pages hold two rows.
 */
class BigQueryStatementTest {

	/**
	 * A retry number of -1 gives one attempt per statement, and the 0 delays mean no waiting.
	 */
	static final RetryErrorParameters NO_RETRY = new RetryErrorParameters(-1, 0, -1, 0, -1, 0, -1, 0);
	private static BigQueryStandIn standIn;
	private static BigQuery bigQuery;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = BigQueryStandIn.start(0, 2);
		// Reuses the example's client, so these tests also cover the settings of
		// BigQueryExample.client.
		bigQuery = BigQueryExample.client(standIn.getPort());
		update("CREATE TABLE people (id BIGINT, name VARCHAR(40), salary NUMERIC(12, 2), born DATE, seen TIMESTAMP, active BOOLEAN)");
		try (BigQueryPreparedStatement insert = statement("INSERT INTO people VALUES (?, ?, ?, ?, ?, ?)")) {
			for (long id = 1; id <= 3; id++) {
				insert.setLong(1, id);
				insert.setString(2, "p" + id);
				insert.setBigDecimal(3, new BigDecimal("1234.50"));
				insert.setDate(4, Date.valueOf("1990-04-01"));
				insert.setTimestamp(5, Timestamp.valueOf("2024-05-06 07:08:09.123"));
				insert.setBoolean(6, true);
				assertEquals(1, insert.executeUpdate());
			}
			// Row 4 keeps salary, born, seen and active from row 3 because parameters stay set
			// between executions; only id and name change.
			insert.setLong(1, 4);
			insert.setNull(2, Types.VARCHAR);
			assertEquals(1, insert.executeUpdate());
		}
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.close();
	}

	/**
	 * Each call makes a new statement that the caller must close, as update does with
	 * try-with-resources.
	 */
	static BigQueryPreparedStatement statement(final String sql) throws SQLException {
		return new BigQueryPreparedStatement(bigQuery, null, sql, null, NO_RETRY);
	}

	static int update(final String sql) throws SQLException {
		try (BigQueryPreparedStatement statement = statement(sql)) {
			return statement.executeUpdate();
		}
	}

	@Test
	void selectWithParametersReadsEveryPage() throws Exception {
		try (BigQueryPreparedStatement select = statement("SELECT id, name, salary, born, seen, active FROM people WHERE id >= ? ORDER BY id")) {
			select.setLong(1, 1);
			final ResultSet rows = select.executeQuery();
			final ResultSetMetaData metaData = rows.getMetaData();
			assertEquals(6, metaData.getColumnCount());
			assertArrayEquals(new int[] { Types.BIGINT, Types.VARCHAR, Types.NUMERIC, Types.DATE, Types.TIMESTAMP, Types.BOOLEAN },
					new int[] { metaData.getColumnType(1), metaData.getColumnType(2), metaData.getColumnType(3),
							metaData.getColumnType(4), metaData.getColumnType(5), metaData.getColumnType(6) });
			// Names come back upper-case though the table was created with lower-case ones, and
			// getLong("ID") finds the column by that name.
			assertEquals("NAME", metaData.getColumnName(2));
			int count = 0;
			while (rows.next()) {
				count++;
				assertEquals(count, rows.getLong("ID"));
				assertEquals(new BigDecimal("1234.50"), rows.getBigDecimal(3));
				assertEquals(Date.valueOf("1990-04-01"), rows.getDate(4));
				assertEquals(Timestamp.valueOf("2024-05-06 07:08:09.123"), rows.getTimestamp(5));
				assertTrue(rows.getBoolean(6));
				// getString comes just before wasNull, so wasNull reports on column 2, true only
				// for row 4.
				assertEquals(count == 4, rows.getString(2) == null, "the null set with setNull is read back");
				assertEquals(count == 4, rows.wasNull());
			}
			// All four rows must arrive, so the result set has to fetch the next page once row 2
			// is passed.
			assertEquals(4, count);
		}
	}

	@Test
	void dmlCountsAffectedRows() throws Exception {
		try (BigQueryPreparedStatement update = statement("UPDATE people SET active = ? WHERE id <= ?")) {
			update.setBoolean(1, true);
			update.setLong(2, 2);
			// Ids 1 and 2 match id <= 2; with the bound raised to 3, the batch of one counts three
			// rows.
			assertEquals(2, update.executeUpdate());
			update.setLong(2, 3);
			update.addBatch();
			assertArrayEquals(new int[] { 3 }, update.executeBatch());
		}
	}

	@Test
	void jobLabelsAreTakenOffTheQueryAndSetOnTheJob() throws Exception {
		try (BigQueryPreparedStatement select = statement("jobLabels={\"team\":\"data\"} SELECT COUNT(*) FROM people")) {
			final ResultSet rows = select.executeQuery();
			assertTrue(rows.next());
			assertEquals(4, rows.getInt(1));
			assertEquals(Map.of("team", "data"), select.getLabelsMap());
			// The processed query is the text after the closing brace of the label JSON, leading
			// space kept.
			assertEquals(" SELECT COUNT(*) FROM people", select.getProcessedQuery());
			assertEquals(Map.of("team", "data"), select.queryJob.<QueryJobConfiguration>getConfiguration().getLabels());
		}
		// Label text that is not valid JSON fails in the constructor, before any execute, with a
		// RuntimeException rather than an SQLException.
		final RuntimeException malformed = assertThrows(RuntimeException.class, () -> statement("jobLabels={team} SELECT 1"));
		assertEquals("Job label format error", malformed.getMessage());
	}

	@Test
	void badStatementGivesTheNumberedBigQueryErrors() {
		final SQLException e = assertThrows(SQLException.class, () -> update("SELECT FROM"));
		assertTrue(e.getMessage().contains("Error 1 of 1: "), e.getMessage());
		// Errors returned by BigQuery come out as a plain SQLException, not as the
		// WrappingException subclass.
		assertFalse(e instanceof BigQueryPreparedStatement.WrappingException);
	}

	@Test
	void settersSendBigQueryFormats() throws Exception {
		try (BigQueryPreparedStatement statement = statement("SELECT ?")) {
			// Indexes are set out of order and beyond the single ?, so parameters must be stored
			// by index, not by call order or placeholder count.
			statement.setTime(3, Time.valueOf("23:15:02"));
			statement.setTimestamp(1, Timestamp.valueOf("2019-04-01 23:15:02.5"));
			statement.setDate(2, Date.valueOf("2019-04-01"));
			statement.setBytes(4, new byte[] { 1, 2, 3 });
			statement.setBinaryStream(5, new ByteArrayInputStream(new byte[] { 4 }));
			statement.setShort(6, (short) 7);
			// Timestamps and times get six fraction digits, dates stay yyyy-MM-dd, bytes and
			// streams become Base64 ({1,2,3} gives AQID, {4} gives BA==), and the short stays a
			// Short.
			assertArrayEquals(new Object[] { "2019-04-01 23:15:02.500000", "2019-04-01", "23:15:02.000000", "AQID", "BA==", (short) 7 },
					statement.parameters);
		}
	}
}
