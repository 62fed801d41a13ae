/*
 * Holds GCM's reply to one send: the multicast id, the success, failure and canonical-id counters,
 * and one Result per entry in the results array. parse fills the instance it is called on and
 * returns it, so GcmRequest can chain new GcmResponse().parse(body). It returns null when the body
 * is not valid JSON or a field has the wrong type. Result keeps each error as the raw string and
 * maps it to the Error enum only on request.
 */
package com.syrifen.coc.gcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GcmResponse implements Serializable {
	private static final long serialVersionUID = -8776890587953113800L;
	
	public static class Result {
		/**
		 * Constant names match the error strings in GCM replies, which getError(String) relies on;
		 * Unknown stands for any string not listed.
		 */
		public enum Error {
			Unknown, MissingRegistration, InvalidRegistration, MismatchSenderId, NotRegistered, MessageTooBig, InvalidDataKey, InvalidTtl,
			Authorization, Unavailable, InternalServerError, InvalidPackageName, DeviceMessageRateExceeded
		}

		private String messageId;
		private String registrationId;
		private String error;

		public String getMessageId() {
			return messageId;
		}

		public void setMessageId(String messageId) {
			this.messageId = messageId;
		}

		public String getRegistrationId() {
			return registrationId;
		}

		public void setRegistrationId(String registrationId) {
			this.registrationId = registrationId;
		}

		public String getError() {
			return error;
		}

		/**
		 * A linear scan avoids valueOf's IllegalArgumentException: "NotRegistered" maps to
		 * NotRegistered, while null or "Foo" map to Unknown. It maps the string passed in, not the
		 * stored error field.
		 */
		public Error getError(String error) {
			for (Error e : Error.values()) {
				if (e.name().equals(error)) {
					return Error.valueOf(error);
				}
			}
			return Error.Unknown;
		}

		public void setError(String error) {
			this.error = error;
		}
	}

	private class Name {
		protected static final String MULTICAST_ID = "multicast_id";
		protected static final String SUCCESS = "success";
		protected static final String FAILURE = "failure";
		protected static final String CANONICAL_IDS = "canonical_ids";
		protected static final String RESULTS = "results";
		protected static final String MESSAGE_ID = "message_id";
		protected static final String REGISTRATION_ID = "registration_id";
		protected static final String ERROR = "error";
	}

	/**
	 * The counters stay 0 when the reply omits them.
	 */
	private int multicastId;
	private int success;
	private int failure;
	private int canonicalIds;
	private List<Result> results;

	public GcmResponse() {
		// Starts empty, and parse only ever replaces it with another list, so getResults never
		// returns null.
		results = new ArrayList<GcmResponse.Result>();
	}

	public int getMulticastId() {
		return multicastId;
	}

	public int getSuccess() {
		return success;
	}

	public int getFailure() {
		return failure;
	}

	public int getCanonicalIds() {
		return canonicalIds;
	}

	public List<Result> getResults() {
		return results;
	}

	public GcmResponse parse(String response) {
		try {
			JSONObject jsonObj = new JSONObject(response);
			if (jsonObj.has(Name.MULTICAST_ID))
				multicastId = jsonObj.getInt(Name.MULTICAST_ID);
			if (jsonObj.has(Name.SUCCESS))
				success = jsonObj.getInt(Name.SUCCESS);
			if (jsonObj.has(Name.FAILURE))
				failure = jsonObj.getInt(Name.FAILURE);
			if (jsonObj.has(Name.CANONICAL_IDS))
				canonicalIds = jsonObj.getInt(Name.CANONICAL_IDS);
			if (jsonObj.has(Name.RESULTS)) {
				JSONArray jsonResults = jsonObj.getJSONArray(Name.RESULTS);
				// Replaces any earlier list rather than appending, sized to the array length.
				results = new ArrayList<GcmResponse.Result>(jsonResults.length());
				for (int i = 0; i < jsonResults.length(); i++) {
					JSONObject jsonResult = jsonResults.getJSONObject(i);
					Result result = new Result();
					// Each key is optional, and a missing one leaves that Result field null, so
					// callers must null-check the getters.
					if (jsonResult.has(Name.MESSAGE_ID))
						result.setMessageId(jsonResult.getString(Name.MESSAGE_ID));
					if (jsonResult.has(Name.REGISTRATION_ID))
						result.setRegistrationId(jsonResult.getString(Name.REGISTRATION_ID));
					if (jsonResult.has(Name.ERROR))
						result.setError(jsonResult.getString(Name.ERROR));

					results.add(result);
				}
			}

			return this;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
