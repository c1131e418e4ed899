/*
 * Runs SQL text and small scripts against BigQuery behind the JDBC prepared-statement interface.
 * doSetQuery sorts the text first. Text starting with "script:" is evaluated by a javax.script
 * engine, which gets the BigQuery client, the storage client, a Return holder and the
 * PreparedObject as bindings. Any other text has its optional jobLabels prefix removed by
 * doPrepareQuery, gets its positional parameters bound in doExecuteQuery, and runs as one
 * standard-SQL job, retried for recognised error categories, whose schema becomes a
 * BigQueryResultSet. Once a script gives the PreparedObject an output stream, execute and addBatch
 * write the bound parameters as JSON lines and run no query.
 */
package com.torrimex.jdbc.bigquery;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryError;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.JobStatistics;
import com.google.cloud.bigquery.JobStatistics.QueryStatistics;
import com.google.cloud.bigquery.JobStatistics.QueryStatistics.StatementType;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.QueryParameterValue;
import com.google.cloud.bigquery.TableResult;
import com.google.cloud.storage.Storage;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.torrimex.udriver.jdbc.PreparedStatementImpl;
import com.torrimex.udriver.jdbc.ResultSetMetaDataImpl;
import com.torrimex.udriver.jdbc.ResultSetMetaDataImpl.ColumnMetadata;
import com.torrimex.udriver.jdbc.tools.ScriptManagerUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.xml.bind.DatatypeConverter;

public class BigQueryPreparedStatement extends PreparedStatementImpl {  
	
    /**
     * All default counts and delays are -1. A counter starting at -1 reaches 0 on the first
     * failure, and 0 >= -1 ends the retry loop, so the defaults mean one attempt and a zero wait.
     */
    public static final int BACKEND_ERROR_RETRY_NUMBER_DEFAULT = -1;
    public static final int BACKEND_ERROR_RETRY_DELAY_DEFAULT = -1;
    public static final int INTERNAL_ERROR_RETRY_NUMBER_DEFAULT = -1;
    public static final int INTERNAL_ERROR_RETRY_DELAY_DEFAULT = -1;
    public static final int TABLE_UNAVAILABLE_ERROR_RETRY_NUMBER_DEFAULT = -1;
    public static final int TABLE_UNAVAILABLE_ERROR_RETRY_DELAY_DEFAULT = -1;
    public static final int QUOTA_EXCEEDED_ERROR_RETRY_NUMBER_DEFAULT = -1;
    public static final int QUOTA_EXCEEDED_ERROR_RETRY_DELAY_DEFAULT = -1;
    /**
     * Matched as substrings of the upper-cased exception message. JOBINTERNALERROR also contains
     * INTERNALERROR, so the job checks must come before the plain internal check.
     */
    public static final String JOB_BACKEND_ERROR = "JOBBACKENDERROR";
    public static final String JOB_INTERNAL_ERROR = "JOBINTERNALERROR";
    public static final String INTERNAL_ERROR = "INTERNALERROR";
    public static final String TABLE_UNAVAILABLE_ERROR = "TABLEUNAVAILABLE";
    public static final String QUOTA_EXCEEDED_ERROR = "QUOTAEXCEEDED";
    
    /**
     * Carries an error that matches no retry category out of the retry loops. The catch around
     * each loop rethrows the cause unchanged.
     */
    class WrappingException extends SQLException {
    
        WrappingException(SQLException ex) {
            super(ex);
        }
        
    }

	/**
	 * Created by doPrepareQuery, which must run before doExecuteQuery. doExecuteQuery adds the
	 * positional parameters and builds queryRequest from it.
	 */
	public QueryJobConfiguration.Builder queryRequestBuilder;
	public QueryJobConfiguration queryRequest = null;
	/**
	 * Hold the id and the created job of the latest executeJob call. A new JobId is made for every
	 * attempt.
	 */
	public JobId jobId = null;
	public Job queryJob = null;
	/**
	 * Index 0 holds JDBC parameter 1. doSetValue replaces the array with a larger one when needed,
	 * and never-set slots stay null.
	 */
	public Object [] parameters = new Object [] {};
	public BigQuery bigQuery;
	public Storage storage;
	public String jobsLocation;
	/**
	 * Set by executeJob before it waits for the job. The result set built in doExecuteQuery reads
	 * its rows from here.
	 */
	public TableResult tableResult;
	public PreparedObject preparedObject = new PreparedObject(); 
	/**
	 * Only execute(String) sets this, to the result set or to null. executeQuery returns its
	 * result set without storing it.
	 */
	public java.sql.ResultSet rs;
	/**
	 * The delay chosen for the latest query failure, in milliseconds. The script loop uses a local
	 * variable instead.
	 */
	public int retryErrorDelay;
	/**
	 * Per-category failure counts, compared with the configured maxima in shouldRetryError. Only
	 * handleRetryErrorType changes them, so they add up over the life of the statement.
	 */
	public int backendErrorRetryNumber = BACKEND_ERROR_RETRY_NUMBER_DEFAULT;
	public int internalErrorRetryNumber = INTERNAL_ERROR_RETRY_NUMBER_DEFAULT;
	public int tableUnavailableErrorRetryNumber = TABLE_UNAVAILABLE_ERROR_RETRY_NUMBER_DEFAULT;
	public int quotaExceededErrorRetryNumber = QUOTA_EXCEEDED_ERROR_RETRY_NUMBER_DEFAULT;
    /**
     * Null when the query had no jobLabels prefix. In that case the builder gets setLabels(null).
     */
    private Map<String, String> labelsMap;
    /**
     * The query text after the jobLabels prefix is removed, exactly as given to the job builder.
     */
    private String processedQuery;
    /**
     * Replaced by the constructor's argument. The defaults here matter only until the constructor
     * sets it.
     */
    public RetryErrorParameters retryErrorParameters = new RetryErrorParameters(BACKEND_ERROR_RETRY_NUMBER_DEFAULT, BACKEND_ERROR_RETRY_DELAY_DEFAULT, INTERNAL_ERROR_RETRY_NUMBER_DEFAULT, INTERNAL_ERROR_RETRY_DELAY_DEFAULT,
    TABLE_UNAVAILABLE_ERROR_RETRY_NUMBER_DEFAULT, TABLE_UNAVAILABLE_ERROR_RETRY_DELAY_DEFAULT, QUOTA_EXCEEDED_ERROR_RETRY_NUMBER_DEFAULT, QUOTA_EXCEEDED_ERROR_RETRY_DELAY_DEFAULT);

	
   public Map<String, String> getLabelsMap() {
        return labelsMap;
    }

    public String getProcessedQuery() {
        return processedQuery;
    } 
   
	/**
	 * Turns bound parameter rows into newline-delimited JSON on an output stream that a script
	 * provides. The stream is either given directly or piped to a StreamHandler thread. A row
	 * exists only after newRow, one addValue per column, then endRow.
	 */
	public class PreparedObject implements AutoCloseable {
		String operation;
		OutputStream os;
		List<String> columns = new ArrayList<>();
		private JsonWriter jw;
		StreamHandler sh;
		boolean prepared;
		private Writer oswriter;
		CloseHandler ch;
		
		
		/**
		 * The handler thread reads the pipe's input end while the statement writes to the output
		 * end. Writes block when the 8192-byte buffer is full, until the handler reads.
		 */
		public OutputStream setPipedStream(StreamHandler sh) throws IOException {
			this.sh = sh;
			PipedInputStream in = new PipedInputStream(8192);
			PipedOutputStream out = new PipedOutputStream(in);
			Thread t = new Thread(() -> sh.readInputStream(in));
			t.setName("PipedStream2");
			t.start();
			os = out;
			return os;
		}
		
		public void setOutputStream(OutputStream os) {
			this.os = os;
		}
		public void setOperation(String operation) {
			this.operation = operation;
		}
		public void addColumn(String name) {
			this.columns.add(name);
		}
		
		/**
		 * Runs once, on the first row. The lenient writer accepts several top-level objects in one
		 * stream, which one object per line needs.
		 */
		void prepare() throws IOException {
			if (!prepared) {
				prepared = true;
				oswriter = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
		        
		        GsonBuilder builder = new GsonBuilder();
		        Gson gson = builder.create();
		        jw = gson.newJsonWriter(oswriter);
		        jw.setLenient(true);
			}
		}
		void newRow() throws IOException {
			jw.beginObject();
		}
		
		/**
		 * The value's runtime type picks the JSON form: strings quoted, numbers and booleans as
		 * literals, null as JSON null.
		 */
		void addValue(String field,Object value) throws IOException {
			jw.name(field);
				
			if (value instanceof String)
				jw.value((String)value);
			else if (value instanceof Number)
				jw.value((Number)value);
			else if (value instanceof Boolean)
				jw.value((Boolean)value);
			else if (value == null)
				jw.nullValue();
			else if (value instanceof Double)
				jw.value(((Double)value).doubleValue());
			else if (value instanceof Long)
				jw.value(((Long)value).longValue());
		}

		/**
		 * The newline puts one object on each line. Rows stay in the BufferedWriter until it
		 * flushes or closes.
		 */
		void endRow() throws IOException {
			jw.endObject();
			oswriter.write('\n');
		}
		
		/**
		 * Closes the JSON writer, the character writer and the stream in that order. It keeps only
		 * the first exception and throws it after the close handler runs.
		 */
		@Override
		public void close() throws Exception {
			Exception exc = null ;
			try {
				if (jw != null) {
					jw.close();
					jw = null;
				}
			}catch(Exception e) {
				exc = e;
			}
			try {
				if (oswriter != null) {
					oswriter.close();
				}
			}catch(Exception e) {
				if (exc == null)
					exc = e;
			}
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			}catch(Exception e) {
				if (exc == null)
					exc = e;
			}
			// The handler runs even after a stream failure. A BigQueryException from it becomes an
			// SQLException at once, and that exception replaces any stored stream error.
			if (ch != null) {
				try {
					ch.close();
				} catch (BigQueryException e) {
					handleBigQueryDetailException (e);
				}
			}
			if (exc != null)
				throw exc;
		}

		public void addCloseHandler(CloseHandler ch) {
			this.ch = ch;
		}
	}
	/**
	 * Receives the read end of the pipe made by setPipedStream, on the "PipedStream2" thread.
	 */
	public interface StreamHandler {
		void readInputStream(InputStream is);
	}
	/**
	 * Called last in PreparedObject.close, after the rows are flushed and the stream is closed.
	 */
	public interface CloseHandler {
		void close();
	}
	
	/**
	 * Scripts store the script's returned row count in rowCount and leave rs null. Other text is
	 * prepared anew and run, and the result is true only when a schema produced a result set.
	 */
	@Override
	public boolean execute(String paramQuery) throws SQLException {
		doSetQuery (paramQuery);
		rs = null;
		if (type == QueryType.script) {
			rowCount = doExecuteScript();
		} else {
			doPrepareQuery(queryToExecute);
			rs = doExecuteQuery();
		}
		return rs != null;
	}
	/**
	 * Accumulates JSON rows in streaming mode. A query or script sets it directly. executeUpdate
	 * and executeBatch read it and reset it to 0.
	 */
	private int rowCount = 0;
	/**
	 * In streaming mode this appends one JSON row. Otherwise it runs the whole statement at once,
	 * so executeBatch only reports the last count.
	 */
	@Override
	public void addBatch() throws SQLException {

		execute();
	}


	/**
	 * Example: a DML job affecting 3 rows returns 3, and the next call starts from 0.
	 */
	@Override
	public  int executeUpdate() throws SQLException {
		execute();
		int tmpRowCount = this.rowCount;
		rowCount = 0;
		return tmpRowCount;
	}
	
	
	/**
	 * Always a one-element array. After five streamed addBatch calls it is {5}, and rowCount is
	 * back to 0.
	 */
	@Override
	public int [] executeBatch() throws SQLException {
		 int [] rowCounts = new int[] {rowCount}; 
		rowCount = 0;
		return rowCounts;
	}
	
	
	/**
	 * Streaming mode starts as soon as a script sets preparedObject.os. Each call then adds 1 to
	 * rowCount and runs no SQL.
	 */
	@Override
	public boolean execute() throws SQLException {
		if (preparedObject.os != null) {
			try {
				preparedObject.prepare();
				preparedObject.newRow();
				// Column i takes parameters[i], that is JDBC parameter i+1. The parameters array
				// needs at least as many entries as there are columns.
				for(int i = 0;i < preparedObject.columns.size();i++) {
					Object o = parameters[i];
					String name = preparedObject.columns.get(i);
					preparedObject.addValue(name, o);
				}
				preparedObject.endRow();
				rowCount += 1;
				return true;
			}catch(IOException e) {
				throw new SQLException(e);
			}
		} else {
			// The original text keeps a script's "script:" prefix, which queryToExecute has lost.
			return execute (originalQuery);
		}
	}


	/**
	 * Only script, select and dml are ever assigned, and only script changes which path is taken.
	 */
	enum QueryType {select, ddl,  dml, unkown, script};
	QueryType type;

	

	/**
	 * Script text runs right away here, and its row count waits in rowCount. Query text is only
	 * prepared, without parameters, until an execute call.
	 */
	public BigQueryPreparedStatement(BigQuery bigQuery,Storage storage,String query, String jobsLocation, RetryErrorParameters retryErrorParameters) throws SQLException {
		this.bigQuery = bigQuery;
		this.storage = storage;
		this.jobsLocation = jobsLocation;
		this.retryErrorParameters = retryErrorParameters;
		if (query != null) {
			this.originalQuery = query;
			doSetQuery (originalQuery);
			
			if (type == QueryType.script) {
				rowCount = doExecuteScript();
			}
			else
				doPrepareQuery(queryToExecute);
		}
	}

	/**
	 * Null input keeps the previous state. The prefix checks use trimmed text and are
	 * case-sensitive, so "SELECT ..." counts as dml. Non-script text keeps its untrimmed form in
	 * queryToExecute.
	 */
	private void doSetQuery (String paramQuery) {
		if (paramQuery != null) {
			originalQuery = paramQuery;
	        final String trimmedQuery = paramQuery.trim();
			if (trimmedQuery.startsWith("script:")) {
		        // 7 is the length of "script:". The first line after it names the engine.
		        final String script = trimmedQuery.substring(7);
		        // The language name must end with a newline, or substring(0, -1) throws. Example:
		        // "script:groovy\nrun()" gives scriptLanguage "groovy" and queryToExecute "run()".
		        int index = script.indexOf("\n");
		        scriptLanguage = script.substring(0, index);
	        	type = QueryType.script;
	        	queryToExecute = script.substring(index).trim();
	        }
	        else if (trimmedQuery.startsWith("select")) {
	        	type = QueryType.select;
	        	queryToExecute = paramQuery;
	        }
			else {
				type = QueryType.dml;
				queryToExecute = paramQuery;
			}
		}
	}
	String originalQuery;
	String queryToExecute;
	String scriptLanguage;


	/**
	 * Prepares the raw sql instead of queryToExecute, so this path never runs a script. It does
	 * not store the result set in rs.
	 */
	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		doSetQuery (sql);
		doPrepareQuery(sql);
		return doExecuteQuery();
		
	}
	

  /**
   * Example: 'jobLabels={"team":"ops"} select 1' sets labelsMap to {team=ops} and leaves " select
   * 1" as the query.
   */
  public void doPrepareQuery(String query) {
    labelsMap = null;

    // Parse labels from the leading jobLabels={...} prefix
    ObjectMapper mapper = new ObjectMapper();
    // The prefix must start at the first character, with no leading whitespace. The lazy group
    // ends at the first '}', so a label value containing '}' cuts the match short.
    Pattern pattern = Pattern.compile("^jobLabels\\s*=\\s*\\{(.*?)}", Pattern.DOTALL);
    Matcher matcher = pattern.matcher(query);
    if (matcher.find()) {

      // Extract query
      query = matcher.replaceFirst("");

      // Extract labels
      try {
        // The captured text is put back in braces and read as a JSON object. Any parse failure is
        // rethrown unchecked.
        labelsMap =
            (Map<String, String>) mapper.readValue("{" + matcher.group(1) + "}", Map.class);
      } catch (Exception e) {
        throw new RuntimeException("Job label format error", e);
      }
    }

    processedQuery = query;
    // Standard SQL is forced. Parameters are added later in doExecuteQuery, so this builder has
    // none yet.
    queryRequestBuilder =
        QueryJobConfiguration.newBuilder(query).setLabels(labelsMap).setUseLegacySql(false);
  }

	 private static final String LINE_RETURN = "\r\n";
	/**
	 * Always throws. With detailed errors, the message is the exception text plus one formatted
	 * line per error, numbered from 1 with the total, such as 1 of 2 and then 2 of 2. The new
	 * exception takes the original's cause and stack trace.
	 */
	private void handleBigQueryDetailException(BigQueryException bigQueryException) throws SQLException {
		List<BigQueryError> errors = bigQueryException.getErrors();
		SQLException superEx = null;
		if(null != errors) {
			StringBuilder message = new StringBuilder(bigQueryException.getMessage()).append(LINE_RETURN);
			int errorNumber = errors.size();
			int errorIndex = 0;
			for(BigQueryError error:errors) {
				String errorFormat = Messages.getString("BigQueryDetailedErrors.0");//$NON-NLS-1$
				message = message.append(String.format(errorFormat, ++errorIndex, errorNumber,error.getMessage()));
			}
			superEx = new SQLException(message.toString(),bigQueryException.getCause());
			superEx.setStackTrace(bigQueryException.getStackTrace());
		} else {
			superEx = new SQLException(bigQueryException);
		}
		throw superEx;
	}
	
	/**
	 * Builds a JobId with no explicit job name, and with the location only when jobsLocation is
	 * set.
	 */
	private JobId getJobId() {
		com.google.cloud.bigquery.JobId.Builder jobIdBuilder = JobId.newBuilder();
		if(null != jobsLocation) {
			jobIdBuilder = jobIdBuilder.setLocation(jobsLocation);
		}
		return jobIdBuilder.build();
	}
	
	/**
	 * The delay is in milliseconds; a negative one, as in the defaults, waits for nothing. On
	 * interrupt, the thread's flag is restored before throwing.
	 */
	private void waitForNextAttempt(int delay) throws SQLException {
		try {
			Thread.sleep(Math.max(0, delay));
		} catch(InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw(new SQLException(ie));
		}
	}
	
	/**
	 * Returns the delay in milliseconds for the first category the message matches and adds one to
	 * that category's counter. A message that matches no category throws WrappingException, which
	 * stops retrying.
	 */
	private int handleRetryErrorType(SQLException sqlException) throws SQLException {
		int delay = 0;
		if(sqlException.getMessage().toUpperCase().contains(JOB_BACKEND_ERROR) || sqlException.getMessage().toUpperCase().contains(JOB_INTERNAL_ERROR)) {
			backendErrorRetryNumber++;
			delay = retryErrorParameters.backendErrorRetryDelay();
		} else if (sqlException.getMessage().toUpperCase().contains(INTERNAL_ERROR)) {
			internalErrorRetryNumber++;
			delay = retryErrorParameters.internalErrorRetryDelay();
		} else if (sqlException.getMessage().toUpperCase().contains(TABLE_UNAVAILABLE_ERROR)) {
			tableUnavailableErrorRetryNumber++;
			delay = retryErrorParameters.tableUnavailableErrorRetryDelay();
		} else if (sqlException.getMessage().toUpperCase().contains(QUOTA_EXCEEDED_ERROR)) {
			quotaExceededErrorRetryNumber++;
			delay = retryErrorParameters.quotaExceededErrorRetryDelay();
		} else { 
			throw new WrappingException(sqlException);
		}
		return delay;	
	}
	
	/**
	 * Throws a copy with the same message, cause and stack trace. A null argument does nothing.
	 */
	private void throwRetryError(SQLException sqlException) throws SQLException {
		if(null != sqlException) {
			SQLException superEx = new SQLException(sqlException.getMessage(),sqlException.getCause());
			superEx.setStackTrace(sqlException.getStackTrace());
			throw superEx;
		}
	}
	
	/**
	 * Creates the job and reads its results before waitFor. Statistics come from the job that
	 * waitFor returns, not from queryJob. An interrupt restores the thread's flag before it
	 * becomes an SQLException.
	 */
	public Job executeJob() throws SQLException{
		jobId = getJobId();
		try {
			queryJob = bigQuery.create(JobInfo.of(jobId, queryRequest));
			tableResult = queryJob.getQueryResults();
		} catch (BigQueryException e) {
			handleBigQueryDetailException (e);
			String errorMessage="";
			if (null != queryJob && null != queryJob.getStatus() && null != queryJob.getStatus().getError()) {
				errorMessage = queryJob.getStatus().getError().getMessage();
				if(null == errorMessage || errorMessage.isEmpty()) {
					errorMessage = Messages.getString("BigQueryPreparedStatement.0");//$NON-NLS-1$
				}
				throw new SQLException(errorMessage, e);
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new SQLException (ie);
		} catch (Exception e) {
			throw new SQLException (e);
		}
		Job completeJob = null;
		try {				
			completeJob = queryJob.waitFor();
		} catch (BigQueryException e) {
			handleBigQueryDetailException(e);		
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new SQLException (ie);
		} catch (Exception e) {
			throw new SQLException (e);
		}
		return completeJob;
	}

	public ResultSet doExecuteQuery() throws SQLException {
		// Parameters are bound in array order. Integer types map to INT64, BigDecimal to
		// BIGNUMERIC, and Float or Double to FLOAT64. Anything else is sent as its string form,
		// which is how the date, time and byte setters reach the query; a null goes as a null
		// STRING.
		if (parameters.length > 0) {
			QueryParameterValue paramValue = null;
			for (Object o : parameters) {
				if (o instanceof Integer) {
					paramValue = QueryParameterValue.int64((Integer)o);
				}
				else if (o instanceof Long) {
					paramValue = QueryParameterValue.int64 ((Long)o);
				}
				else if (o instanceof Short) {
					paramValue = QueryParameterValue.int64 (((Short)o).intValue());
				}
				else if (o instanceof BigDecimal) {
					paramValue = QueryParameterValue.bigNumeric ((BigDecimal)o);
				}
				else if (o instanceof Double) {
					paramValue = QueryParameterValue.float64 ((Double)o);
				}
				else if (o instanceof Float) {
					paramValue = QueryParameterValue.float64 ((Float)o);
				}
				else if (o instanceof Boolean) {
					paramValue = QueryParameterValue.bool ((Boolean)o);
				}
				else paramValue = QueryParameterValue.string(o == null ? null : o.toString());
				queryRequestBuilder.addPositionalParameter(paramValue);
			}
		}
		
		// Builds the configuration that executeJob sends. Each execute path first makes a new
		// builder in doPrepareQuery, so parameters do not pile up from earlier runs.
		queryRequest = queryRequestBuilder.build();	
		Job completeJob = null;
		
		// Logs the configured retry count and delay for each category at INFO on every run.
		Logger.getLogger(BigQueryPreparedStatement.class.getName()).info(
		        "BackendError : "+retryErrorParameters.backendErrorRetryNumber()+" "+retryErrorParameters.backendErrorRetryDelay()+
		        " - InternalError : "+retryErrorParameters.internalErrorRetryNumber()+" "+retryErrorParameters.internalErrorRetryDelay()+
		        " - TableUnavailableError "+retryErrorParameters.tableUnavailableErrorRetryNumber()+" "+retryErrorParameters.tableUnavailableErrorRetryDelay()+
		        " - QuotaExceededError : "+retryErrorParameters.quotaExceededErrorRetryNumber()+" "+retryErrorParameters.quotaExceededErrorRetryDelay());

		boolean jobSucceed = false;
		SQLException lastBqJobException = null; 
		try {
			// Retries while the latest error still has retries left. Example with backend retries
			// set to 2: the counter goes 0, 1, 2 over three failures, and the third ends the loop.
			do {
				try {
					completeJob = executeJob();
					jobSucceed = true;
				} catch(SQLException e) {
					lastBqJobException = e;				
					// The wait happens before the loop condition, so the last failed attempt also
					// waits its delay.
					retryErrorDelay = handleRetryErrorType(e);
					waitForNextAttempt(retryErrorDelay);
				} 
			} while (!jobSucceed && shouldRetryError(lastBqJobException));
		} catch(WrappingException ex) {
			throw (SQLException) ex.getCause();
		}
		// Reached after the retries run out. The last error is rethrown as a copy.
		if(!jobSucceed) {
			throwRetryError(lastBqJobException);
		}

		if (completeJob != null) {
			// SELECT statements and non-query statistics give 0. Other statement types use the DML
			// affected-row count, or 0 when there is none.
			JobStatistics stats = completeJob.getStatistics();
			if (stats instanceof QueryStatistics) {
				QueryStatistics qstats = (QueryStatistics) stats;
				StatementType statementType = qstats.getStatementType ();
				if (StatementType.SELECT.equals(statementType)) {
					rowCount = 0;
				}
				else {
					try {
						// intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE
						// wraps.
						Long numdml = qstats.getNumDmlAffectedRows ();
						if (numdml != null)
							rowCount = numdml.intValue();
						else
							rowCount = 0;
					}
					catch(Exception e) {
						throw new SQLException(e);
					}
				}
			}
			else {
				rowCount = 0;
			}
		}
		else {
			rowCount = 0;
		}
		// A result set exists only when the job returned a schema with fields. Otherwise the
		// method returns null and rowCount stays as computed above.
		if (tableResult != null && tableResult.getSchema() != null && tableResult.getSchema().getFields() != null) {
			List<ColumnMetadata> list = new ArrayList<ColumnMetadata>();	    	
			for(com.google.cloud.bigquery.Field field : tableResult.getSchema().getFields()) {
				// The field name is used both as the column name and as its label.
				BigQueryColumnMetadata cm = new BigQueryColumnMetadata(field.getType());
				cm.columnName = field.getName();
				cm.columnLabel = field.getName();
				cm.columnTypeName = field.getType().name();
				cm.columnType = getColumnType (field);
				list.add(cm);
			}
			ResultSetMetaDataImpl rsmi = new ResultSetMetaDataImpl(list);
			BigQueryResultSet rsi = new BigQueryResultSet();
			rsi.setMetadata(rsmi);
			rsi.setTableResult(tableResult);
			rsi.setStatement(this);
			return rsi;
		}
        return null;
        
	}
	
	/**
	 * Both DATETIME and TIMESTAMP map to Types.TIMESTAMP, and BIGNUMERIC shares NUMERIC with
	 * NUMERIC.
	 */
	private int getColumnType (Field field) {
		switch (field.getType ().getStandardType ()) {
		case BYTES:
			return Types.BINARY;
		case DATE:
			return Types.DATE;
		case BOOL:
			return Types.BOOLEAN;
		case FLOAT64:
			return Types.DOUBLE;
		case INT64:
			return Types.BIGINT;
		case STRING:
			return Types.VARCHAR;
		case NUMERIC:
			return Types.NUMERIC;
		case BIGNUMERIC:
			return Types.NUMERIC;
		case DATETIME:
			return Types.TIMESTAMP;
		case TIME:
			return Types.TIME;
		case TIMESTAMP:
			return Types.TIMESTAMP;
		// Any standard type not listed above is reported as VARCHAR.
		default:
			return Types.VARCHAR;
			}
	}
	
	
	
	/**
	 * A script sets nbRows through the __return__ binding. doExecuteScript returns it as the row
	 * count.
	 */
	public class Return {
		public int nbRows;
	}
	/**
	 * Each attempt binds a new JobId under __jobid__ before evaluating. BigQuery errors get
	 * detailed messages so handleRetryErrorType can classify them, and any other failure is
	 * wrapped.
	 */
	private void executeScript (ScriptEngine s) throws SQLException {
		try {
			JobId jobId = getJobId();
			Bindings b = s.getBindings(ScriptContext.ENGINE_SCOPE);

			b.put(JOB_ID_SCRIPT_VAR, jobId);
			s.eval(queryToExecute);
		} catch (BigQueryException e) {
			handleBigQueryDetailException (e);
		} catch (Exception e) {
			throw new SQLException (e);
		}
	}
	
	/**
	 * The binding name under which the script finds the JobId made for the current attempt.
	 */
	public static final String JOB_ID_SCRIPT_VAR = "__jobid__";
	
	/**
	 * All retry attempts reuse one engine, so bindings and script state from a failed attempt
	 * carry into the next.
	 */
	private int doExecuteScript() throws SQLException {
		ClassLoader classLoader = getClass().getClassLoader();
        ClassLoader contextClassLoader = null;
		try
        {
            if (classLoader!=null)
            {
                contextClassLoader = Thread.currentThread().getContextClassLoader();
                // Setting this class's loader as the context loader lets engine lookup and the
                // script see the driver's classes. The finally block puts the previous loader
                // back.
                Thread.currentThread().setContextClassLoader(classLoader);
            }
		
			ScriptEngineManager manager = ScriptManagerUtil.getScriptEngineManager(classLoader);
			// An unknown language gives no engine. The failure that follows reaches the caller as
			// an SQLException.
			ScriptEngine s = manager.getEngineByName(scriptLanguage);
	
			Bindings b = s.getBindings(ScriptContext.ENGINE_SCOPE);
			Return r = new Return();
			
			// The script reaches the BigQuery client, the result holder, the storage client and
			// the row writer through these names.
			b.put("__bigquery__", bigQuery);
			b.put("__return__", r);
			b.put("__storage__", storage);
			b.put("__preparedObject__", preparedObject);
			boolean jobSucceed = false;
			SQLException lastBqJobException = null; 
			try {
				do {
					try {
						executeScript(s);
						jobSucceed = true;
					} catch(SQLException e) {
						lastBqJobException = e;
						int retryErrorDelay = handleRetryErrorType(e);
						waitForNextAttempt(retryErrorDelay);
					} 
				} while (!jobSucceed && shouldRetryError(lastBqJobException));
			} catch(WrappingException ex) {
				throw (SQLException) ex.getCause();
			}
			if(!jobSucceed) {
				throwRetryError(lastBqJobException);
			}
			return r.nbRows;
		} 
		catch (Exception e) {
			
			// Every failure leaves here wrapped again, including SQLExceptions from the retry
			// handling, so the original error is the cause.
			throw new SQLException(e);
		}
        finally
        {
            //Important to reset the classloader
            if (contextClassLoader!=null)
            {
                // Runs only when a loader was swapped in above.
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            }
        }
	}


	@Override
	public void setInt(int parameterIndex, int x) throws SQLException{
		doSetValue(parameterIndex, x);		
	}
	
	/**
	 * Parameter indexes start at 1. Example: with two values set, setting index 4 gives [v1, v2,
	 * null, x]. An index of 0 or less stores nothing, and every call makes a new array.
	 */
	private void doSetValue(int parameterIndex, Object o) {
		int size = parameterIndex;
		if (parameters.length > size)
			size = parameters.length;
		
		final Object [] localParameters = new Object[size];

		// Copies the old values and places the new one at index-1. Any gap is left null.
		for(int i = 0;i < size;i++) {
			if (parameterIndex -1 == i)
				localParameters[i] = o;
			else if (parameters.length > i)
				localParameters[i] = parameters[i];				
		}
		this.parameters = localParameters;
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		doSetValue(parameterIndex, x);	
	}	
	
	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x)  throws SQLException {
		doSetValue(parameterIndex, x);		
	}
	
	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		doSetValue(parameterIndex, x);
	}
	
	/**
	 * convert a java.sql.Time to a bigquery time format
	 * 23:15:02.000000
	 */
	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		String timeString = null;
		if(null != x) {
			// A null value stores null, which later reaches the string branch of the binding.
			// S counts milliseconds, so the microseconds are the milliseconds padded with zeros.
			DateFormat df = new SimpleDateFormat("HH:mm:ss.SSS'000'");
			// Example: 23:15:02.123 becomes "23:15:02.123000". SimpleDateFormat uses the JVM's
			// default time zone.
			timeString = df.format(x);
		}
		doSetValue(parameterIndex, timeString);
	}
	
	/**
	 * convert a java.sql.Timestamp to a bigquery timestamp format
	 * 2019-04-01 23:15:02.000000
	 */
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		String datestring = null;
		if(null != x) {
			// S counts milliseconds, so the microseconds are the milliseconds padded with zeros.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'");
			// getTime yields whole milliseconds, so any nanoseconds below a millisecond are
			// dropped. Example: 2019-04-01 23:15:02.5 becomes "2019-04-01 23:15:02.500000".
			Date date = new Date(x.getTime());
			datestring = df.format(date);
		}
		
		doSetValue(parameterIndex, datestring);
	}
	
	/**
	 * convert a java.sql.Date to a bigquery date format
	 * 2019-04-01
	 */
	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		String datestring = null;
		if(null != x) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			datestring = df.format(x);
		}
		doSetValue(parameterIndex, datestring);
	}	
	
	/**
	 * the byte array is base64 encoded to a string
	 */
	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		String base64EncodedString = null;
		if(null != x) {
			// Example: bytes {1, 2, 3} become "AQID". The binding sends this as a STRING
			// parameter.
			base64EncodedString = DatatypeConverter.printBase64Binary(x);
		}
		doSetValue(parameterIndex, base64EncodedString);
	}
	
	
    /**
     * the input stream is base64 encoded to a string
     */
    @Override
    public void setBinaryStream(int parameterIndex,InputStream stringInputStream) throws SQLException {
        String base64EncodedString = null;
        if(null != stringInputStream) {
            byte[] inputAsBytes;
            try {
                // The whole stream is read into memory and is not closed here. A read failure
                // keeps only the message text.
                inputAsBytes = ByteStreams.toByteArray(stringInputStream);
            } catch (IOException e) {
                throw new SQLException(e.getMessage());
            }
            base64EncodedString = DatatypeConverter.printBase64Binary(inputAsBytes);
        }
        doSetValue(parameterIndex, base64EncodedString);
    }

	
	/**
	 * The stream is closed first so buffered rows are flushed and the close handler runs before
	 * the base close, which runs even when they fail.
	 */
	@Override
	public void close () throws SQLException {
		try {
			preparedObject.close();
		}
		catch(Exception e) {
			throw new SQLException(e);
		}
		finally {
			super.close();
		}
	}
	
 
	/** add null to the query parameter list
	 */
	@Override
	public void setNull(int parameterIndex, int x) throws SQLException{
		// The SQL type is ignored. The null binds as a null STRING parameter.
		doSetValue(parameterIndex, null);
	}
	
	
	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		doSetValue(parameterIndex, x);	
	}
	
	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		doSetValue(parameterIndex, x);	
	}
	
	
	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		doSetValue(parameterIndex, x);	
	}
	
	@Override
	public int executeUpdate(String sql) throws SQLException{
		execute (sql);
		int internalRowCount = rowCount;
		rowCount = 0;
		return internalRowCount;
	}

	/**
	 * Always -1, whatever ran. Row counts come from executeUpdate and executeBatch.
	 */
	@Override
	public int getUpdateCount() throws SQLException {
		return -1;
	}

	/**
	 * Returns only what the latest execute(String) stored, or null after a script or a schemaless
	 * job.
	 */
	@Override
	public ResultSet getResultSet() throws SQLException {
		return rs;
	}
    /**
     * Returns false when no category in the message still has retries left. A message that matches
     * none of the categories also yields false. A job internal error counts under the backend
     * category only, as in handleRetryErrorType.
     */
    private boolean shouldRetryError(SQLException e) {
        boolean result = true;
        if ((!((e.getMessage().toUpperCase().contains(JOB_BACKEND_ERROR)) || (e.getMessage().toUpperCase().contains(JOB_INTERNAL_ERROR))) || backendErrorRetryNumber >= retryErrorParameters.backendErrorRetryNumber()) && 
            (!(e.getMessage().toUpperCase().contains(INTERNAL_ERROR)) || e.getMessage().toUpperCase().contains(JOB_INTERNAL_ERROR) || internalErrorRetryNumber >= retryErrorParameters.internalErrorRetryNumber()) && 
            (!(e.getMessage().toUpperCase().contains(TABLE_UNAVAILABLE_ERROR)) || tableUnavailableErrorRetryNumber >= retryErrorParameters.tableUnavailableErrorRetryNumber()) && 
            (!(e.getMessage().toUpperCase().contains(QUOTA_EXCEEDED_ERROR)) || quotaExceededErrorRetryNumber >= retryErrorParameters.quotaExceededErrorRetryNumber())) {

            result = false;
            }
        return result;
    }
    /**
     * Exposes the builder from the latest doPrepareQuery, with any parameters doExecuteQuery
     * added.
     */
    public QueryJobConfiguration.Builder getQueryRequestBuilder() {
        return queryRequestBuilder;
    }

}
