package com.torrimex.jdbc.bigquery;

/**
 * How often, and after how many milliseconds, each category of BigQuery error is retried.
 */
public record RetryErrorParameters(int backendErrorRetryNumber, int backendErrorRetryDelay,
		int internalErrorRetryNumber, int internalErrorRetryDelay, int tableUnavailableErrorRetryNumber,
		int tableUnavailableErrorRetryDelay, int quotaExceededErrorRetryNumber, int quotaExceededErrorRetryDelay) {
}
