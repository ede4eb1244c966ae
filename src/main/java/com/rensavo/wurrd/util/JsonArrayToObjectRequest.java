/*
 * Volley request that sends a JSON array as its body but expects a JSON object back. The
 * constructor turns the array into text, or sends no body when it is null. The parser decodes the
 * bytes with the charset named in the response headers, falling back to the protocol charset, and
 * attaches the cache headers. Bad encoding or malformed JSON becomes a ParseError.
 */
package com.rensavo.wurrd.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayToObjectRequest extends JsonRequest<JSONObject> {

	public JsonArrayToObjectRequest(int method, String url, JSONArray jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
	}

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			
			// A response body that is a JSON array rather than an object fails here with a
			// JSONException.
			result = Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		
		return result;
	}

}
