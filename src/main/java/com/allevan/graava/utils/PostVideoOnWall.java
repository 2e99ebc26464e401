/*
 * A Volley POST to "rest/post" under the API base URL from resources. It sends a JSON body and
 * parses the reply into a JSONObject, using the charset from the response headers. It sends a
 * no-cache header and delivers the result only to a non-null listener.
 */
package com.allevan.graava.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.allevan.graava.Graava;
import com.allevan.graava.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostVideoOnWall extends JsonObjectRequest {

	private final Response.Listener<JSONObject> mListener;
	/**
	 * Read from resources when the class loads, so the app context must exist before first use.
	 * "rest/post" is appended directly, so a base "X/" gives "X/rest/post".
	 */
	private static final String GRAAVA_API_URL = Graava.getAppContext().getResources().getString(R.string.graava_api_url);

	/**
	 * @param body          JSONObject with all post params
	 * @param listener      callback fired when response captured
	 * @param errorListener callback fired when error occurred
	 */
	public PostVideoOnWall(JSONObject body,
						   Response.Listener<JSONObject> listener,
						   Response.ErrorListener errorListener) {
		super(Request.Method.POST, String.format("%srest/post", GRAAVA_API_URL), body, listener, errorListener);

		mListener = listener;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// Decodes the body with the charset from Content-Type, or Volley's default, and attaches a
		// cache entry built from the headers. An unsupported charset or invalid JSON becomes a
		// ParseError for the error listener.
		try {
			String jsonString =
					new String(response.data,
							HttpHeaderParser.parseCharset(response.headers));

			Response<JSONObject> sucess = Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
			return sucess;
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	/**
	 * Passing some request headers
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Overrides the parent's headers, so Cache-Control: no-cache is the only header added
		// here.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Cache-Control", "no-cache");
		return headers;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// The listener is kept in this class so that delivery can skip a null listener.
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
