/*
 * Presents a BigQuery TableResult through the JDBC ResultSet interface as a forward-only,
 * read-only cursor. The three setters must supply the metadata and the result before reading; the
 * Statement is only handed back by getStatement. next moves one FieldValueList at a time through
 * all pages. Each typed getter goes through value, which checks that a row is current and the
 * index is in range, and records SQL NULL for wasNull. Label getters resolve the label with
 * findColumn and delegate to the index form. getObject and getTimestamp also read the metadata to
 * choose a conversion. Every other method of the interface throws SQLFeatureNotSupportedException.
 */
package com.torrimex.jdbc.bigquery;

import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.TableResult;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * Forward-only result set over the rows of a BigQuery query result, all pages included. Columns
 * are numbered from 1 in the order of the metadata.
 */
public class BigQueryResultSet implements ResultSet {

	/**
	 * Supplies the column count, labels, type names and java.sql.Types codes read by findColumn,
	 * getTimestamp and getObject. It must be set before any of them runs, or those reads fail on
	 * null.
	 */
	private ResultSetMetaData metadata;
	/**
	 * A single pass over the result. Nothing here rewinds it or replaces it except another
	 * setTableResult.
	 */
	private Iterator<FieldValueList> rows;
	/**
	 * The row the getters read. It is null before the first next and again once next has passed
	 * the last row, and value turns that into an SQLException.
	 */
	private FieldValueList row;
	private Statement statement;
	/**
	 * Set by each value call that gets past both checks. It therefore describes the column read
	 * most recently, including the read getObject makes before converting.
	 */
	private boolean lastWasNull;
	/**
	 * Only records close for isClosed. No other method here consults it.
	 */
	private boolean closed;

	public void setMetadata(final ResultSetMetaData metadata) {
		this.metadata = metadata;
	}

	/**
	 * iterateAll spans every page of the result, so next keeps going past the first page with no
	 * paging logic in this class. This must be called before next.
	 */
	public void setTableResult(final TableResult tableResult) {
		this.rows = tableResult.iterateAll().iterator();
	}

	/**
	 * Kept only so that getStatement can return it.
	 */
	public void setStatement(final Statement statement) {
		this.statement = statement;
	}

	/**
	 * Builds a new exception on each call, so every refusal carries the stack trace of its own
	 * call.
	 */
	private static SQLFeatureNotSupportedException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean next() throws SQLException {
		// When the iterator is exhausted, row becomes null. A later getter then fails with No
		// current row, and each further next keeps returning false.
		this.row = this.rows.hasNext() ? this.rows.next() : null;
		return this.row != null;
	}

	@Override
	public void close() throws SQLException {
		this.closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.closed;
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Reports on the last column read through value. It stays false until a getter has run,
		// and next does not reset it.
		return this.lastWasNull;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Whatever setMetadata supplied, or null if it was never called.
		return this.metadata;
	}

	@Override
	public Statement getStatement() throws SQLException {
		return this.statement;
	}

	/**
	 * Compares labels ignoring case, from column 1 up to the column count inclusive. A label NAME
	 * therefore finds a column labelled name. When two columns share a label, the lower-numbered
	 * one is returned. A label that matches nothing raises an SQLException naming it.
	 */
	@Override
	public int findColumn(final String columnLabel) throws SQLException {
		for (int column = 1; column <= this.metadata.getColumnCount(); column++) {
			if (this.metadata.getColumnLabel(column).equalsIgnoreCase(columnLabel)) {
				return column;
			}
		}
		throw new SQLException("Unknown column " + columnLabel);
	}

	/**
	 * The value of the current row's column, null for a SQL NULL, which wasNull reports.
	 */
	private FieldValue value(final int columnIndex) throws SQLException {
		// Both checks run before the NULL test, so reading with no current row or outside the row
		// is an error rather than a NULL. The width checked is the row's own size, not the
		// metadata's column count.
		if (this.row == null) {
			throw new SQLException("No current row");
		}
		if (columnIndex < 1 || columnIndex > this.row.size()) {
			throw new SQLException("Invalid column index " + columnIndex);
		}
		// JDBC numbers columns from 1 and FieldValueList from 0, so column 3 is element 2.
		final FieldValue value = this.row.get(columnIndex - 1);
		this.lastWasNull = value.isNull();
		// Returning null for SQL NULL lets each getter choose its JDBC default: null for objects,
		// 0 for numbers and false for booleans.
		return this.lastWasNull ? null : value;
	}

	@Override
	public String getString(final int columnIndex) throws SQLException {
		final FieldValue value = value(columnIndex);
		// Returns the field's text form, so any column type can be read as a string.
		return value == null ? null : value.getStringValue();
	}

	@Override
	public long getLong(final int columnIndex) throws SQLException {
		final FieldValue value = value(columnIndex);
		// SQL NULL reads as 0, and only wasNull tells it apart from a stored 0.
		return value == null ? 0 : value.getLongValue();
	}

	@Override
	public int getInt(final int columnIndex) throws SQLException {
		// Narrows the long with a plain cast, so a value outside int range keeps its low 32 bits
		// without any error. For example, 5000000000 minus 4294967296 leaves 705032704.
		return (int) getLong(columnIndex);
	}

	@Override
	public short getShort(final int columnIndex) throws SQLException {
		// The same narrowing to 16 bits: 70000 minus 65536 gives 4464.
		return (short) getLong(columnIndex);
	}

	@Override
	public double getDouble(final int columnIndex) throws SQLException {
		final FieldValue value = value(columnIndex);
		// SQL NULL reads as 0.0, and only wasNull tells it apart.
		return value == null ? 0 : value.getDoubleValue();
	}

	@Override
	public float getFloat(final int columnIndex) throws SQLException {
		// Rounds the double to the nearest float, so digits beyond float precision are lost.
		return (float) getDouble(columnIndex);
	}

	@Override
	public boolean getBoolean(final int columnIndex) throws SQLException {
		final FieldValue value = value(columnIndex);
		// SQL NULL reads as false.
		return value != null && value.getBooleanValue();
	}

	@Override
	public BigDecimal getBigDecimal(final int columnIndex) throws SQLException {
		final FieldValue value = value(columnIndex);
		// SQL NULL reads as null, the only numeric getter here that keeps NULL apart from zero
		// without wasNull.
		return value == null ? null : value.getNumericValue();
	}

	@Override
	public Date getDate(final int columnIndex) throws SQLException {
		final FieldValue value = value(columnIndex);
		// Keeps the first ten characters, the year-month-day part, so any time part after them is
		// dropped. Text shorter than ten characters makes substring throw
		// StringIndexOutOfBoundsException rather than an SQLException.
		return value == null ? null : Date.valueOf(value.getStringValue().substring(0, 10));
	}

	@Override
	public Time getTime(final int columnIndex) throws SQLException {
		final FieldValue value = value(columnIndex);
		// Keeps the first eight characters, the hours, minutes and seconds, so 12:34:56.789
		// becomes 12:34:56 and the fraction is lost.
		return value == null ? null : Time.valueOf(value.getStringValue().substring(0, 8));
	}

	/**
	 * A TIMESTAMP comes as microseconds since the epoch; a DATETIME as its text.
	 */
	@Override
	public Timestamp getTimestamp(final int columnIndex) throws SQLException {
		final FieldValue value = value(columnIndex);
		if (value == null) {
			return null;
		}
		// The path is chosen by the metadata's type name compared with exact case. Only a column
		// typed DATETIME takes the text path, and every other column is read as epoch
		// microseconds.
		if (this.metadata.getColumnTypeName(columnIndex).equals("DATETIME")) {
			// Timestamp.valueOf expects a space between the date and the time, so the T separator
			// is replaced first. A fraction of a second in the text is kept by valueOf.
			return Timestamp.valueOf(value.getStringValue().replace('T', ' '));
		}
		final long micros = value.getTimestampValue();
		// floorDiv and floorMod round toward negative infinity, so values before the epoch stay
		// correct. For 1500001 microseconds, the Timestamp gets 1500 ms, and setNanos then
		// replaces the fraction with 500001 times 1000, which is 500001000 ns. For -1 microsecond,
		// it gets -1 ms, then 999999000 ns, which lands one microsecond before the epoch. The cast
		// applies before the multiplication, and at most 999999000 fits in an int.
		final Timestamp timestamp = new Timestamp(Math.floorDiv(micros, 1000L));
		timestamp.setNanos((int) Math.floorMod(micros, 1_000_000L) * 1000);
		return timestamp;
	}

	@Override
	public byte[] getBytes(final int columnIndex) throws SQLException {
		final FieldValue value = value(columnIndex);
		// The column's text is decoded as Base64. Text that is not valid Base64 makes the decoder
		// throw IllegalArgumentException.
		return value == null ? null : Base64.getDecoder().decode(value.getStringValue());
	}

	/**
	 * The Java object of the column's java.sql.Types: Long, Double, BigDecimal, Boolean, Date,
	 * Time, Timestamp, byte[], or String for every other type.
	 */
	@Override
	public Object getObject(final int columnIndex) throws SQLException {
		// This first read settles NULL and sets wasNull. Each branch below then reads the column
		// again through its own getter.
		if (value(columnIndex) == null) {
			return null;
		}
		// The conversion is chosen by the metadata's java.sql.Types code for the column, not by
		// the value. A BIGINT column comes back as a boxed Long, and any code without a case here
		// comes back as the field's text.
		switch (this.metadata.getColumnType(columnIndex)) {
		case Types.BIGINT:
			return getLong(columnIndex);
		case Types.DOUBLE:
			return getDouble(columnIndex);
		case Types.NUMERIC:
			return getBigDecimal(columnIndex);
		case Types.BOOLEAN:
			return getBoolean(columnIndex);
		case Types.DATE:
			return getDate(columnIndex);
		case Types.TIME:
			return getTime(columnIndex);
		case Types.TIMESTAMP:
			return getTimestamp(columnIndex);
		case Types.BINARY:
			return getBytes(columnIndex);
		default:
			return getString(columnIndex);
		}
	}

	@Override
	public String getString(final String columnLabel) throws SQLException {
		// Each label overload resolves the label with findColumn and calls the index form. Each
		// one therefore gets the case-insensitive lookup and the index form's NULL and range
		// rules.
		return getString(findColumn(columnLabel));
	}

	@Override
	public long getLong(final String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	@Override
	public int getInt(final String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	@Override
	public short getShort(final String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	@Override
	public double getDouble(final String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	@Override
	public float getFloat(final String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	@Override
	public boolean getBoolean(final String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	@Override
	public BigDecimal getBigDecimal(final String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	@Override
	public Date getDate(final String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	@Override
	public Time getTime(final String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	@Override
	public Timestamp getTimestamp(final String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	@Override
	public byte[] getBytes(final String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	@Override
	public Object getObject(final String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	/**
	 * Every method from here to the end throws the exception built by unsupported. That covers
	 * scrolling and repositioning, row updates, streams, LOBs, arrays and refs, the Calendar and
	 * typed getObject variants, warnings, fetch settings, holdability, and unwrap.
	 */
	@Override
	public boolean absolute(int row) throws SQLException { throw unsupported(); }
	@Override
	public void afterLast() throws SQLException { throw unsupported(); }
	@Override
	public void beforeFirst() throws SQLException { throw unsupported(); }
	@Override
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	@Override
	public void clearWarnings() throws SQLException { throw unsupported(); }
	@Override
	public void deleteRow() throws SQLException { throw unsupported(); }
	@Override
	public boolean first() throws SQLException { throw unsupported(); }
	@Override
	public Array getArray(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw unsupported(); }
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public Blob getBlob(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public Blob getBlob(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public byte getByte(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public byte getByte(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public Clob getClob(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public Clob getClob(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public int getConcurrency() throws SQLException { throw unsupported(); }
	@Override
	public String getCursorName() throws SQLException { throw unsupported(); }
	@Override
	public Date getDate(String columnLabel, Calendar calendar) throws SQLException { throw unsupported(); }
	@Override
	public Date getDate(int columnIndex, Calendar calendar) throws SQLException { throw unsupported(); }
	@Override
	public int getFetchDirection() throws SQLException { throw unsupported(); }
	@Override
	public int getFetchSize() throws SQLException { throw unsupported(); }
	@Override
	public int getHoldability() throws SQLException { throw unsupported(); }
	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public NClob getNClob(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public NClob getNClob(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public String getNString(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public String getNString(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw unsupported(); }
	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw unsupported(); }
	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	@Override
	public Ref getRef(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public int getRow() throws SQLException { throw unsupported(); }
	@Override
	public RowId getRowId(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public Time getTime(String columnLabel, Calendar calendar) throws SQLException { throw unsupported(); }
	@Override
	public Time getTime(int columnIndex, Calendar calendar) throws SQLException { throw unsupported(); }
	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException { throw unsupported(); }
	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException { throw unsupported(); }
	@Override
	public int getType() throws SQLException { throw unsupported(); }
	@Override
	public URL getURL(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
	@Override
	public void insertRow() throws SQLException { throw unsupported(); }
	@Override
	public boolean isAfterLast() throws SQLException { throw unsupported(); }
	@Override
	public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
	@Override
	public boolean isFirst() throws SQLException { throw unsupported(); }
	@Override
	public boolean isLast() throws SQLException { throw unsupported(); }
	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException { throw unsupported(); }
	@Override
	public boolean last() throws SQLException { throw unsupported(); }
	@Override
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	@Override
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	@Override
	public boolean previous() throws SQLException { throw unsupported(); }
	@Override
	public void refreshRow() throws SQLException { throw unsupported(); }
	@Override
	public boolean relative(int rows) throws SQLException { throw unsupported(); }
	@Override
	public boolean rowDeleted() throws SQLException { throw unsupported(); }
	@Override
	public boolean rowInserted() throws SQLException { throw unsupported(); }
	@Override
	public boolean rowUpdated() throws SQLException { throw unsupported(); }
	@Override
	public void setFetchDirection(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public void setFetchSize(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public <T> T unwrap(Class<T> type) throws SQLException { throw unsupported(); }
	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported(); }
	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported(); }
	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported(); }
	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported(); }
	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported(); }
	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported(); }
	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported(); }
	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported(); }
	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported(); }
	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported(); }
	@Override
	public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported(); }
	@Override
	public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported(); }
	@Override
	public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported(); }
	@Override
	public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported(); }
	@Override
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(String columnLabel, NClob x) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void updateNClob(int columnIndex, NClob x) throws SQLException { throw unsupported(); }
	@Override
	public void updateNString(String columnLabel, String x) throws SQLException { throw unsupported(); }
	@Override
	public void updateNString(int columnIndex, String x) throws SQLException { throw unsupported(); }
	@Override
	public void updateNull(String columnLabel) throws SQLException { throw unsupported(); }
	@Override
	public void updateNull(int columnIndex) throws SQLException { throw unsupported(); }
	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported(); }
	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported(); }
	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported(); }
	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
	@Override
	public void updateRow() throws SQLException { throw unsupported(); }
	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported(); }
	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
	@Override
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw unsupported(); }
	@Override
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw unsupported(); }
	@Override
	public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported(); }
	@Override
	public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported(); }
	@Override
	public void updateString(String columnLabel, String x) throws SQLException { throw unsupported(); }
	@Override
	public void updateString(int columnIndex, String x) throws SQLException { throw unsupported(); }
	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported(); }
	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported(); }
	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported(); }
	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported(); }
}
