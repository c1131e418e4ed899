/*
 * Stand-in for the BigQuery REST API, which can't be had here. A small server on 127.0.0.1 plays
 * the calls that the BigQuery client makes for query jobs (jobs.insert, jobs.get,
 * jobs.getQueryResults, tabledata.list) and for streaming rows (tabledata.insertAll), and hands
 * the SQL to an in-memory H2 database, which does the real work, with the job's positional
 * parameters bound as JDBC parameters. A dataset is an H2 schema.
 *
 * Start: BigQueryStandIn with the system properties stub.port (default 9050) and stub.pageSize
 * (rows a page of table data, default 100).
 */
package com.torrimex.stubs.bigquery;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class BigQueryStandIn implements AutoCloseable {

	private static final Pattern PATH = Pattern.compile(
			"/bigquery/v2/projects/([^/]+)/(jobs|queries)(?:/([^/?]+))?|/bigquery/v2/projects/([^/]+)/datasets/([^/]+)/tables/([^/]+)/(data|insertAll)");
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	/** A job as the client sees it, with the rows of a query that returned some. */
	private record StoredJob(JsonObject resource, JsonArray fields, List<List<Object>> rows) {
	}

	private final HttpServer server;
	private final Connection connection;
	private final int pageSize;
	private final Map<String, StoredJob> jobs = new ConcurrentHashMap<>();
	private final Map<String, Integer> failures = new ConcurrentHashMap<>();

	private BigQueryStandIn(final int port, final int pageSize) throws Exception {
		this.pageSize = pageSize;
		this.connection = DriverManager.getConnection("jdbc:h2:mem:bigquery-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public static BigQueryStandIn start(final int port, final int pageSize) throws Exception {
		return new BigQueryStandIn(port, pageSize);
	}

	public int getPort() {
		return this.server.getAddress().getPort();
	}

	/**
	 * The next count job insertions fail with this BigQuery error reason, as a busy service would.
	 */
	public void failNextJobs(final String reason, final int count) {
		this.failures.put(reason, count);
	}

	public int failuresLeft(final String reason) {
		return this.failures.getOrDefault(reason, 0);
	}

	private void handle(final HttpExchange exchange) {
		try (exchange) {
			final Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
			final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			JsonObject answer;
			int status = 200;
			try {
				if (!path.matches()) {
					throw new BigQueryError(404, "notFound", "Not found: " + exchange.getRequestURI().getPath());
				} else if (path.group(2) != null && path.group(3) == null) {
					answer = insertJob(path.group(1), JsonParser.parseString(body(exchange)).getAsJsonObject());
				} else if ("jobs".equals(path.group(2))) {
					answer = job(path.group(3)).resource();
				} else if ("queries".equals(path.group(2))) {
					answer = queryResults(job(path.group(3)));
				} else if ("data".equals(path.group(7))) {
					// The table id is looked up as a stored job id and the dataset is ignored, so
					// only query results can be listed; BigQuery's tabledata.list reads the rows
					// of any table.
					answer = tableData(job(path.group(6)), query);
				} else {
					answer = insertAll(path.group(5), path.group(6), JsonParser.parseString(body(exchange)).getAsJsonObject());
				}
			} catch (final BigQueryError e) {
				status = e.code;
				answer = e.toJson();
			}
			final byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private static String body(final HttpExchange exchange) throws Exception {
		InputStream body = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(body);
		}
		return new String(body.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(final String rawQuery) {
		final Map<String, String> parameters = new HashMap<>();
		if (rawQuery != null) {
			for (final String pair : rawQuery.split("&")) {
				final String[] nameValue = pair.split("=", 2);
				parameters.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	private StoredJob job(final String jobId) throws BigQueryError {
		final StoredJob job = this.jobs.get(jobId);
		if (job == null) {
			throw new BigQueryError(404, "notFound", "Not found: Job " + jobId);
		}
		return job;
	}

	private synchronized JsonObject insertJob(final String project, final JsonObject job) throws BigQueryError {
		for (final Map.Entry<String, Integer> failure : this.failures.entrySet()) {
			if (failure.getValue() > 0) {
				failure.setValue(failure.getValue() - 1);
				throw new BigQueryError(500, failure.getKey(), "Stand-in failure: " + failure.getKey());
			}
		}
		final JsonObject configuration = job.getAsJsonObject("configuration");
		final JsonObject queryConfiguration = configuration.getAsJsonObject("query");
		final String sql = queryConfiguration.get("query").getAsString();
		final JsonObject reference = job.has("jobReference") ? job.getAsJsonObject("jobReference") : new JsonObject();
		final String jobId = reference.has("jobId") ? reference.get("jobId").getAsString() : "job_" + UUID.randomUUID().toString().replace("-", "");
		reference.addProperty("projectId", project);
		reference.addProperty("jobId", jobId);

		final JsonObject statistics = new JsonObject();
		final JsonObject queryStatistics = new JsonObject();
		JsonArray fields = null;
		final List<List<Object>> rows = new ArrayList<>();
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			bind(statement, queryConfiguration.getAsJsonArray("queryParameters"));
			if (statement.execute()) {
				queryStatistics.addProperty("statementType", "SELECT");
				try (ResultSet resultSet = statement.getResultSet()) {
					fields = fields(resultSet.getMetaData());
					while (resultSet.next()) {
						final List<Object> row = new ArrayList<>();
						for (int column = 1; column <= fields.size(); column++) {
							row.add(resultSet.getObject(column));
						}
						rows.add(row);
					}
				}
				final JsonObject destination = new JsonObject();
				destination.addProperty("projectId", project);
				destination.addProperty("datasetId", "_results");
				destination.addProperty("tableId", jobId);
				queryConfiguration.add("destinationTable", destination);
			} else {
				queryStatistics.addProperty("statementType", sql.trim().split("\\s+")[0].toUpperCase());
				queryStatistics.addProperty("numDmlAffectedRows", String.valueOf(Math.max(0, statement.getUpdateCount())));
			}
		} catch (final SQLException e) {
			throw new BigQueryError(400, "invalidQuery", e.getMessage());
		}
		final long now = System.currentTimeMillis();
		statistics.addProperty("creationTime", String.valueOf(now));
		statistics.addProperty("startTime", String.valueOf(now));
		statistics.addProperty("endTime", String.valueOf(now));
		statistics.add("query", queryStatistics);
		final JsonObject status = new JsonObject();
		// Jobs run to the end inside jobs.insert and always come back DONE; BigQuery may answer
		// PENDING or RUNNING and leave the client to poll.
		status.addProperty("state", "DONE");

		final JsonObject resource = new JsonObject();
		resource.addProperty("kind", "bigquery#job");
		resource.addProperty("id", project + ":" + jobId);
		resource.add("jobReference", reference);
		resource.add("configuration", configuration);
		resource.add("status", status);
		resource.add("statistics", statistics);
		// A jobId already stored is replaced here; BigQuery refuses a duplicate job id with a 409
		// duplicate error.
		this.jobs.put(jobId, new StoredJob(resource, fields, rows));
		return resource;
	}

	private static void bind(final PreparedStatement statement, final JsonArray parameters) throws SQLException {
		if (parameters == null) {
			return;
		}
		for (int index = 0; index < parameters.size(); index++) {
			final JsonObject parameter = parameters.get(index).getAsJsonObject();
			final String type = parameter.getAsJsonObject("parameterType").get("type").getAsString();
			final JsonElement value = parameter.has("parameterValue") ? parameter.getAsJsonObject("parameterValue").get("value") : null;
			if (value == null || value.isJsonNull()) {
				statement.setNull(index + 1, Types.NULL);
			} else {
				switch (type) {
				case "INT64" -> statement.setLong(index + 1, value.getAsLong());
				case "NUMERIC", "BIGNUMERIC" -> statement.setBigDecimal(index + 1, value.getAsBigDecimal());
				case "FLOAT64" -> statement.setDouble(index + 1, value.getAsDouble());
				case "BOOL" -> statement.setBoolean(index + 1, value.getAsBoolean());
				default -> statement.setString(index + 1, value.getAsString());
				}
			}
		}
	}

	private static JsonArray fields(final ResultSetMetaData metaData) throws SQLException {
		final JsonArray fields = new JsonArray();
		for (int column = 1; column <= metaData.getColumnCount(); column++) {
			final JsonObject field = new JsonObject();
			field.addProperty("name", metaData.getColumnLabel(column));
			field.addProperty("type", switch (metaData.getColumnType(column)) {
			case Types.BIGINT, Types.INTEGER, Types.SMALLINT, Types.TINYINT -> "INTEGER";
			case Types.NUMERIC, Types.DECIMAL -> "NUMERIC";
			case Types.DOUBLE, Types.FLOAT, Types.REAL -> "FLOAT";
			case Types.BOOLEAN, Types.BIT -> "BOOLEAN";
			case Types.DATE -> "DATE";
			case Types.TIME -> "TIME";
			case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP";
			case Types.BINARY, Types.VARBINARY -> "BYTES";
			default -> "STRING";
			});
			field.addProperty("mode", "NULLABLE");
			fields.add(field);
		}
		return fields;
	}

	private static JsonObject schema(final StoredJob job) {
		final JsonObject schema = new JsonObject();
		schema.add("fields", job.fields());
		return schema;
	}

	private static JsonObject queryResults(final StoredJob job) {
		final JsonObject results = new JsonObject();
		results.addProperty("kind", "bigquery#getQueryResultsResponse");
		results.add("jobReference", job.resource().get("jobReference"));
		// No rows are returned here, only the schema and row count, so clients must page through
		// tabledata.list; BigQuery's getQueryResults also returns the first page of rows.
		results.addProperty("jobComplete", true);
		if (job.fields() != null) {
			results.add("schema", schema(job));
			results.addProperty("totalRows", String.valueOf(job.rows().size()));
		} else {
			results.add("numDmlAffectedRows", job.resource().getAsJsonObject("statistics").getAsJsonObject("query").get("numDmlAffectedRows"));
		}
		return results;
	}

	/**
	 * One page of rows; the page token is the index of the page's first row, and it is honoured
	 * over startIndex.
	 */
	private JsonObject tableData(final StoredJob job, final Map<String, String> query) {
		final int first = Integer.parseInt(query.getOrDefault("pageToken", query.getOrDefault("startIndex", "0")));
		final int size = query.containsKey("maxResults") ? Math.min(this.pageSize, Integer.parseInt(query.get("maxResults"))) : this.pageSize;
		final boolean int64Timestamps = "true".equals(query.get("formatOptions.useInt64Timestamp"));
		final int last = Math.min(job.rows().size(), first + size);
		final JsonArray rows = new JsonArray();
		for (final List<Object> row : job.rows().subList(first, last)) {
			final JsonArray cells = new JsonArray();
			for (final Object value : row) {
				final JsonObject cell = new JsonObject();
				cell.addProperty("v", cellValue(value, int64Timestamps));
				cells.add(cell);
			}
			final JsonObject jsonRow = new JsonObject();
			jsonRow.add("f", cells);
			rows.add(jsonRow);
		}
		final JsonObject data = new JsonObject();
		data.addProperty("kind", "bigquery#tableDataList");
		data.addProperty("totalRows", String.valueOf(job.rows().size()));
		data.add("rows", rows);
		if (last < job.rows().size()) {
			data.addProperty("pageToken", String.valueOf(last));
		}
		return data;
	}

	// Timestamps go out as seconds since the epoch, or microseconds when the client asks for
	// 64-bit integers; bytes as base64; everything else as its text.
	private static String cellValue(final Object value, final boolean int64Timestamps) {
		if (value == null) {
			return null;
		} else if (value instanceof Timestamp timestamp) {
			final long micros = timestamp.getTime() / 1000 * 1_000_000 + timestamp.getNanos() / 1000;
			return int64Timestamps ? String.valueOf(micros) : new BigDecimal(micros).movePointLeft(6).toPlainString();
		} else if (value instanceof byte[] bytes) {
			return java.util.Base64.getEncoder().encodeToString(bytes);
		} else if (value instanceof BigDecimal decimal) {
			return decimal.toPlainString();
		}
		return value.toString();
	}

	/**
	 * Streams rows into the table named by dataset and table, each row's JSON keys naming the
	 * columns.
	 */
	private synchronized JsonObject insertAll(final String dataset, final String table, final JsonObject request) throws BigQueryError {
		try {
			for (final JsonElement element : request.getAsJsonArray("rows")) {
				final JsonObject json = element.getAsJsonObject().getAsJsonObject("json");
				final List<String> columns = new ArrayList<>(json.keySet());
				final StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(dataset)).append('.').append(quote(table)).append(" (");
				final StringBuilder marks = new StringBuilder();
				for (final String column : columns) {
					sql.append(marks.length() == 0 ? "" : ", ").append(quote(column));
					marks.append(marks.length() == 0 ? "?" : ", ?");
				}
				sql.append(") VALUES (").append(marks).append(')');
				try (PreparedStatement statement = this.connection.prepareStatement(sql.toString())) {
					for (int index = 0; index < columns.size(); index++) {
						final JsonElement value = json.get(columns.get(index));
						statement.setObject(index + 1, value.isJsonNull() ? null : value.getAsString());
					}
					statement.executeUpdate();
				}
			}
		} catch (final SQLException e) {
			// A failing row ends the whole request with 400, leaving earlier rows inserted;
			// BigQuery reports row-level failures in insertErrors of a 200 answer.
			throw new BigQueryError(400, "invalid", e.getMessage());
		}
		final JsonObject answer = new JsonObject();
		answer.addProperty("kind", "bigquery#tableDataInsertAllResponse");
		return answer;
	}

	// H2 keeps unquoted names in upper case, so a dataset, table or column named by the client is
	// quoted in upper case too.
	private static String quote(final String name) {
		return '"' + name.toUpperCase().replace("\"", "\"\"") + '"';
	}

	private static final class BigQueryError extends Exception {
		private static final long serialVersionUID = 1L;
		private final int code;
		private final String reason;

		BigQueryError(final int code, final String reason, final String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}

		JsonObject toJson() {
			final JsonObject error = new JsonObject();
			error.addProperty("reason", this.reason);
			error.addProperty("message", getMessage());
			final JsonArray errors = new JsonArray();
			errors.add(error);
			final JsonObject body = new JsonObject();
			body.addProperty("code", this.code);
			body.addProperty("message", getMessage());
			body.add("errors", errors);
			final JsonObject answer = new JsonObject();
			answer.add("error", body);
			return answer;
		}
	}

	@Override
	public void close() throws Exception {
		this.server.stop(0);
		this.connection.close();
	}

	public static void main(final String[] args) throws Exception {
		final BigQueryStandIn standIn = start(Integer.getInteger("stub.port", 9050), Integer.getInteger("stub.pageSize", 100));
		System.out.println("BigQuery stand-in listening on 127.0.0.1:" + standIn.getPort());
	}
}
