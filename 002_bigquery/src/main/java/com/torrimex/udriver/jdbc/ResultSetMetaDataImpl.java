/*
 * Answers JDBC column metadata from a list of ColumnMetadata, turning 1-based JDBC indexes into
 * list positions through one checked lookup that the name, label, type name and type getters
 * share. Every other ResultSetMetaData method, unwrap and isWrapperFor included, throws
 * SQLFeatureNotSupportedException.
 */
package com.torrimex.udriver.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;

/**
 * Result set metadata over a list of column descriptions, columns numbered from 1.
 */
public class ResultSetMetaDataImpl implements ResultSetMetaData {

	/**
	 * One column as a driver describes it; columnType is one of java.sql.Types.
	 */
	public static class ColumnMetadata {
		/**
		 * Public and mutable; the getters hand these back as they are, so a field left null comes
		 * out as null.
		 */
		public String columnName;
		public String columnLabel;
		public String columnTypeName;
		public int columnType;
	}

	/**
	 * Holds the caller's list itself, so rows added or removed later change getColumnCount and
	 * which indexes are valid.
	 */
	private final List<ColumnMetadata> columns;

	public ResultSetMetaDataImpl(final List<ColumnMetadata> columns) {
		this.columns = columns;
	}

	/**
	 * Accepts 1 to size(): with three columns, 0 and 4 throw SQLException and 3 reads element 2.
	 */
	private ColumnMetadata column(final int column) throws SQLException {
		if (column < 1 || column > this.columns.size()) {
			throw new SQLException("Invalid column index " + column);
		}
		return this.columns.get(column - 1);
	}

	@Override
	public int getColumnCount() throws SQLException {
		return this.columns.size();
	}

	@Override
	public String getColumnName(final int column) throws SQLException {
		return column(column).columnName;
	}

	@Override
	public String getColumnLabel(final int column) throws SQLException {
		return column(column).columnLabel;
	}

	@Override
	public String getColumnTypeName(final int column) throws SQLException {
		return column(column).columnTypeName;
	}

	@Override
	public int getColumnType(final int column) throws SQLException {
		return column(column).columnType;
	}

	/**
	 * Returns rather than throws, so each override can be written as throw unsupported(), which
	 * the compiler accepts as ending the method without a return value.
	 */
	private static SQLFeatureNotSupportedException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	@Override
	public String getCatalogName(int column) throws SQLException { throw unsupported(); }
	@Override
	public String getColumnClassName(int column) throws SQLException { throw unsupported(); }
	@Override
	public int getColumnDisplaySize(int column) throws SQLException { throw unsupported(); }
	@Override
	public int getPrecision(int column) throws SQLException { throw unsupported(); }
	@Override
	public int getScale(int column) throws SQLException { throw unsupported(); }
	@Override
	public String getSchemaName(int column) throws SQLException { throw unsupported(); }
	@Override
	public String getTableName(int column) throws SQLException { throw unsupported(); }
	@Override
	public boolean isAutoIncrement(int column) throws SQLException { throw unsupported(); }
	@Override
	public boolean isCaseSensitive(int column) throws SQLException { throw unsupported(); }
	@Override
	public boolean isCurrency(int column) throws SQLException { throw unsupported(); }
	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException { throw unsupported(); }
	@Override
	public int isNullable(int column) throws SQLException { throw unsupported(); }
	@Override
	public boolean isReadOnly(int column) throws SQLException { throw unsupported(); }
	@Override
	public boolean isSearchable(int column) throws SQLException { throw unsupported(); }
	@Override
	public boolean isSigned(int column) throws SQLException { throw unsupported(); }
	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException { throw unsupported(); }
	@Override
	public boolean isWritable(int column) throws SQLException { throw unsupported(); }
	@Override
	public <T> T unwrap(Class<T> type) throws SQLException { throw unsupported(); }
}
