/*
 * Base for web service replies; it reads the "status" field into a StatusCode when a subclass is
 * built.
 */
package ru.selrotor.google.api.models;

import com.google.gson.JsonObject;

/**
 * A reply of the Google web services: its "status" read into a StatusCode.
 */
public abstract class Result {

	public static enum StatusCode {
		OK, ZeroResults, OverQueryLimit, RequestDenied, InvalidRequest, Unknown;

		/**
		 * Maps the service's status strings. Null, which comes from a missing "status", or any
		 * other text gives Unknown.
		 */
		static StatusCode from(String status) {
			if ("OK".equals(status)) return OK;
			if ("ZERO_RESULTS".equals(status)) return ZeroResults;
			if ("OVER_QUERY_LIMIT".equals(status)) return OverQueryLimit;
			if ("REQUEST_DENIED".equals(status)) return RequestDenied;
			if ("INVALID_REQUEST".equals(status)) return InvalidRequest;
			return Unknown;
		}
	}

	private StatusCode statusCode;

	public Result(JsonObject jsonObject) {
		statusCode = StatusCode.from(jsonObject.has("status") ? jsonObject.get("status").getAsString() : null);
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
