/*
 * Sends an IMRequest through a newly created IMHttpClient and returns the response as a
 * JSONObject, a String, a JSONArray or nothing, depending on the method called. For error statuses
 * the body is read as a JSON object, and its errorCode and errorMessage fields become a
 * ParrotException. A body that cannot be parsed becomes a ParrotException carrying the parser's
 * message. logRequest and logResponse write to ParrotLog only when its enabled flag is set.
 */
package com.dalvomex.im;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RequestExecutor {
	
	
	public JSONObject executeForObject(final IMRequest request) throws ParrotException {

		IMResponse response = null;
		// Only JSONException is caught below, so a ParrotException thrown inside this try passes
		// straight to the caller.
		try {
			response = IMHttpClient.create().execute(request);
			if (!response.isSuccessful()) {
				String responseAsString = response.getResponseAsString();
				logRequest(request);
				logResponse(responseAsString);
				JSONObject responseObj = new JSONObject(responseAsString);
				// optInt and optString fall back to 0 and an empty message when a field is
				// missing, so an error body of {} still yields a ParrotException.
				throw new ParrotException(responseObj.optInt("errorCode"), responseObj.optString("errorMessage"));
			}
			JSONObject json = response.parseResponse(JSONObject.class);
			logRequest(request);
			logResponse(json.toString());
			return json;
		} catch (JSONException e) {
			logRequest(request);
			logResponse(response.getResponseAsString());
            // A body of the literal text null is not a JSON object, so it is reported as
            // OBJECT_NOT_FOUND instead of as a parse failure.
            if("null".equals(response.getResponseAsString())){
                throw new ParrotException(ParrotException.OBJECT_NOT_FOUND, "object not found.");
            }
            throw new ParrotException("Unable to parse the response as JSONObject.\n" + e.getMessage());
		}
	}

    public void execute(final IMRequest request) throws ParrotException{
        final IMResponse response = IMHttpClient.create().execute(request);
        // On success the body is neither parsed nor logged; only the request is logged.
        if(response.isSuccessful()){
            logRequest(request);
            return;
        }

        String responseAsString = response.getResponseAsString();
        try {
            // The error body must be a JSON object; plain text lands in the catch below and is
            // reported as a parse failure.
            JSONObject responseObj = new JSONObject(responseAsString);
            throw new ParrotException(responseObj.optInt("errorCode"), responseObj.optString("errorMessage"));
        } catch (JSONException e) {
            logRequest(request);
            logResponse(response.getResponseAsString());
            throw new ParrotException("Unable to parse the response as JSONObject.\n" + e.getMessage());
        }
    }

    public String executeForString(final IMRequest request) throws ParrotException{
        final IMResponse response = IMHttpClient.create().execute(request);
        try {
            /**
             * If the response is not successful, the error message is parsed.
             */
            if (!response.isSuccessful()) {
                String responseAsString = response.getResponseAsString();
                logRequest(request);
                logResponse(responseAsString);
                // Same error-body handling as executeForObject.
                JSONObject responseObj = new JSONObject(responseAsString);
                throw new ParrotException(responseObj.optInt("errorCode"), responseObj.optString("errorMessage"));
            }
            if (response.isSuccessful()) {
                logRequest(request);
                logResponse(response.getResponseAsString());
                return response.parseResponse(String.class);
            }
            throw new ParrotException("Unknown error occurs.");
        } catch (JSONException e) {
            logRequest(request);
            logResponse(response.getResponseAsString());
            throw new ParrotException("Unable to parse the response as JSONObject.\n" + e.getMessage());
        }
    }

	public JSONArray executeForArray(final IMRequest request) throws ParrotException {
		final IMResponse response = IMHttpClient.create().execute(request);
        try {
            // A 404 returns null with nothing logged. No other status is checked here, so any
            // other response body goes to parseResponse as an array.
            if (response.getStatusCode() == 404) {
                return null;
            }
            JSONArray json = response.parseResponse(JSONArray.class);
            logRequest(request);
            logResponse(json.toString());
            return json;
        } catch (JSONException e) {
            logRequest(request);
            logResponse(response.getResponseAsString());
            throw new ParrotException("Unable to parse the response as JSONArray.\n" + e.getMessage());
        }
	}

	private void logResponse(String responseText) {
		// Returning early means no log strings are built while logging is off.
		if (!ParrotLog.enabled) {
			return;
		}
		ParrotLog.d("[Parrot:IMRestClient]", "Receive Response {\n");
		// TextUtils.isEmpty is true for both null and an empty string, so only the braces are
		// logged.
		if (TextUtils.isEmpty(responseText)) {
			ParrotLog.d("[Parrot:IMRestClient]", "}");
		} else if (responseText.length() > 400) {
			ParrotLog.d("[Parrot:IMRestClient]", "\n\tresponse=" + responseText.substring(0, 400));
			ParrotLog.d("[Parrot:IMRestClient]", "\n}");
		} else {
			ParrotLog.d("[Parrot:IMRestClient]", "\n\tresponse=" + responseText);
			ParrotLog.d("[Parrot:IMRestClient]", "\n}");
		}
	}

	private void logRequest(IMRequest request) {
		// Same early return as logResponse, so getBodyString is not called while logging is off.
		if (!ParrotLog.enabled) {
			return;
		}
		ParrotLog.d("[Parrot:IMRestClient]", "Send Request {\n");
		ParrotLog.d("[Parrot:IMRestClient]", "\turl=" + request.getUrl().toString());
		ParrotLog.d("[Parrot:IMRestClient]", "\n\tmethod=" + request.getMethodName());
		ParrotLog.d("[Parrot:IMRestClient]", "\n\tbody=" + request.getBodyString());
		ParrotLog.d("[Parrot:IMRestClient]", "\n}");
	}
}
