package com.torrimex.udriver.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Base statement of the driver framework. A driver's statement overrides what its database
 * supports; every other method answers that the feature is not supported. Closing is kept here.
 */
public class PreparedStatementImpl implements PreparedStatement {

	private boolean closed;

	protected static SQLFeatureNotSupportedException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	@Override
	public void close() throws SQLException {
		this.closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.closed;
	}

	/**
	 * Runs the prepared statement and returns its result set, null when it gave none.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException {
		execute();
		return getResultSet();
	}

	@Override
	public void addBatch() throws SQLException { throw unsupported(); }
	@Override
	public void addBatch(String sql) throws SQLException { throw unsupported(); }
	@Override
	public void cancel() throws SQLException { throw unsupported(); }
	@Override
	public void clearBatch() throws SQLException { throw unsupported(); }
	@Override
	public void clearParameters() throws SQLException { throw unsupported(); }
	@Override
	public void clearWarnings() throws SQLException { throw unsupported(); }
	@Override
	public void closeOnCompletion() throws SQLException { throw unsupported(); }
	@Override
	public boolean execute() throws SQLException { throw unsupported(); }
	@Override
	public boolean execute(String sql, int[] value1) throws SQLException { throw unsupported(); }
	@Override
	public boolean execute(String sql, String[] value1) throws SQLException { throw unsupported(); }
	@Override
	public boolean execute(String sql, int value1) throws SQLException { throw unsupported(); }
	@Override
	public boolean execute(String sql) throws SQLException { throw unsupported(); }
	@Override
	public int[] executeBatch() throws SQLException { throw unsupported(); }
	@Override
	public ResultSet executeQuery(String sql) throws SQLException { throw unsupported(); }
	@Override
	public int executeUpdate() throws SQLException { throw unsupported(); }
	@Override
	public int executeUpdate(String sql, int[] value1) throws SQLException { throw unsupported(); }
	@Override
	public int executeUpdate(String sql, String[] value1) throws SQLException { throw unsupported(); }
	@Override
	public int executeUpdate(String sql, int value1) throws SQLException { throw unsupported(); }
	@Override
	public int executeUpdate(String sql) throws SQLException { throw unsupported(); }
	@Override
	public Connection getConnection() throws SQLException { throw unsupported(); }
	@Override
	public int getFetchDirection() throws SQLException { throw unsupported(); }
	@Override
	public int getFetchSize() throws SQLException { throw unsupported(); }
	@Override
	public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
	@Override
	public int getMaxFieldSize() throws SQLException { throw unsupported(); }
	@Override
	public int getMaxRows() throws SQLException { throw unsupported(); }
	@Override
	public ResultSetMetaData getMetaData() throws SQLException { throw unsupported(); }
	@Override
	public boolean getMoreResults() throws SQLException { throw unsupported(); }
	@Override
	public boolean getMoreResults(int parameterIndex) throws SQLException { throw unsupported(); }
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported(); }
	@Override
	public int getQueryTimeout() throws SQLException { throw unsupported(); }
	@Override
	public ResultSet getResultSet() throws SQLException { throw unsupported(); }
	@Override
	public int getResultSetConcurrency() throws SQLException { throw unsupported(); }
	@Override
	public int getResultSetHoldability() throws SQLException { throw unsupported(); }
	@Override
	public int getResultSetType() throws SQLException { throw unsupported(); }
	@Override
	public int getUpdateCount() throws SQLException { throw unsupported(); }
	@Override
	public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
	@Override
	public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
	@Override
	public boolean isPoolable() throws SQLException { throw unsupported(); }
	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException { throw unsupported(); }
	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException { throw unsupported(); }
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int value2) throws SQLException { throw unsupported(); }
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long value2) throws SQLException { throw unsupported(); }
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw unsupported(); }
	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { throw unsupported(); }
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int value2) throws SQLException { throw unsupported(); }
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long value2) throws SQLException { throw unsupported(); }
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw unsupported(); }
	@Override
	public void setBlob(int parameterIndex, InputStream x, long value2) throws SQLException { throw unsupported(); }
	@Override
	public void setBlob(int parameterIndex, InputStream x) throws SQLException { throw unsupported(); }
	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException { throw unsupported(); }
	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException { throw unsupported(); }
	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException { throw unsupported(); }
	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException { throw unsupported(); }
	@Override
	public void setCharacterStream(int parameterIndex, Reader x, int value2) throws SQLException { throw unsupported(); }
	@Override
	public void setCharacterStream(int parameterIndex, Reader x, long value2) throws SQLException { throw unsupported(); }
	@Override
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void setClob(int parameterIndex, Reader x, long value2) throws SQLException { throw unsupported(); }
	@Override
	public void setClob(int parameterIndex, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException { throw unsupported(); }
	@Override
	public void setCursorName(String sql) throws SQLException { throw unsupported(); }
	@Override
	public void setDate(int parameterIndex, Date x, Calendar calendar) throws SQLException { throw unsupported(); }
	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException { throw unsupported(); }
	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException { throw unsupported(); }
	@Override
	public void setEscapeProcessing(boolean value0) throws SQLException { throw unsupported(); }
	@Override
	public void setFetchDirection(int parameterIndex) throws SQLException { throw unsupported(); }
	@Override
	public void setFetchSize(int parameterIndex) throws SQLException { throw unsupported(); }
	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException { throw unsupported(); }
	@Override
	public void setInt(int parameterIndex, int x) throws SQLException { throw unsupported(); }
	@Override
	public void setLong(int parameterIndex, long x) throws SQLException { throw unsupported(); }
	@Override
	public void setMaxFieldSize(int parameterIndex) throws SQLException { throw unsupported(); }
	@Override
	public void setMaxRows(int parameterIndex) throws SQLException { throw unsupported(); }
	@Override
	public void setNCharacterStream(int parameterIndex, Reader x, long value2) throws SQLException { throw unsupported(); }
	@Override
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void setNClob(int parameterIndex, Reader x, long value2) throws SQLException { throw unsupported(); }
	@Override
	public void setNClob(int parameterIndex, Reader x) throws SQLException { throw unsupported(); }
	@Override
	public void setNClob(int parameterIndex, NClob x) throws SQLException { throw unsupported(); }
	@Override
	public void setNString(int parameterIndex, String x) throws SQLException { throw unsupported(); }
	@Override
	public void setNull(int parameterIndex, int x, String value2) throws SQLException { throw unsupported(); }
	@Override
	public void setNull(int parameterIndex, int x) throws SQLException { throw unsupported(); }
	@Override
	public void setObject(int parameterIndex, Object x, int value2, int value3) throws SQLException { throw unsupported(); }
	@Override
	public void setObject(int parameterIndex, Object x, int value2) throws SQLException { throw unsupported(); }
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException { throw unsupported(); }
	@Override
	public void setPoolable(boolean value0) throws SQLException { throw unsupported(); }
	@Override
	public void setQueryTimeout(int parameterIndex) throws SQLException { throw unsupported(); }
	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException { throw unsupported(); }
	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException { throw unsupported(); }
	@Override
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { throw unsupported(); }
	@Override
	public void setShort(int parameterIndex, short x) throws SQLException { throw unsupported(); }
	@Override
	public void setString(int parameterIndex, String x) throws SQLException { throw unsupported(); }
	@Override
	public void setTime(int parameterIndex, Time x, Calendar calendar) throws SQLException { throw unsupported(); }
	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException { throw unsupported(); }
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar calendar) throws SQLException { throw unsupported(); }
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { throw unsupported(); }
	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException { throw unsupported(); }
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int value2) throws SQLException { throw unsupported(); }
	@Override
	public <T> T unwrap(Class<T> type) throws SQLException { throw unsupported(); }
}
