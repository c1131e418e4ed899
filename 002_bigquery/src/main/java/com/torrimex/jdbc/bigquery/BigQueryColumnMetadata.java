package com.torrimex.jdbc.bigquery;

import com.google.cloud.bigquery.LegacySQLTypeName;
import com.torrimex.udriver.jdbc.ResultSetMetaDataImpl.ColumnMetadata;

/**
 * A result column with the BigQuery type that it came with.
 */
public class BigQueryColumnMetadata extends ColumnMetadata {

	/**
	 * The type BigQuery gave the column, kept next to the JDBC metadata.
	 */
	public final LegacySQLTypeName bigQueryType;

	public BigQueryColumnMetadata(final LegacySQLTypeName bigQueryType) {
		this.bigQueryType = bigQueryType;
	}
}
