/*
 * Describes a failed data request: an HTTP status code, a string error id such as one of the
 * constants below, and an optional message, all of which can be changed after construction.
 */
package com.brideza.walletmaster.dao;

public class DataError {

	public static final String ERROR_CONNECTION = "ERROR_CONNECTION";
	public static final String ERROR_TIMEOUT = "ERROR_TIMEOUT";
	public static final String ERROR_NOT_FOUND = "ERROR_NOT_FOUND";
	public static final String ERROR_UNAUTHORIZED = "ERROR_UNAUTHORIZED";
	public static final String ERROR_FORBIDDEN = "ERROR_FORBIDDEN";
	public static final String ERROR_UNKNOWN = "ERROR_UNKNOWN";

	public static final String PAYMENT_REJECTED = "PAYMENT_REJECTED";

	/**
	 * An Integer rather than an int, so it may hold null.
	 */
	private Integer statusCode;
	private String errorId;
	private String errorMessage;

	public DataError(Integer statusCode, String errorId, String errorMessage) {
		this.statusCode = statusCode;
		this.errorId = errorId;
		this.errorMessage = errorMessage;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public String getErrorId() {
		return errorId;
	}

	public void setErrorId(String errorId) {
		this.errorId = errorId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Status 401 with ERROR_UNAUTHORIZED and no message.
	 */
	public static DataError authError() {
		return new DataError(401, ERROR_UNAUTHORIZED, null);
	}
	/**
	 * Null fields print as "null".
	 */
	@Override
	public String toString() {
		return "DataError ["
			+ "statusCode=" + statusCode
			+ ", errorId=" + errorId
			+ ", errorMessage=" + errorMessage
			+ "]";
	}
}
