package com.allevan.graava.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.model.Post;

import java.io.UnsupportedEncodingException;

/**
 * Counts one view of a wall post on the backend and delivers the answer's body.
 */
public class IncreasePostViewCounter extends Request<String> {

	/**
	 * Read once when the class loads, so the application context must already exist.
	 */
	private static final String GRAAVA_API_URL = Graava.getAppContext().getResources().getString(R.string.graava_api_url);

	private final Response.Listener<String> mListener;

	/**
	 * @param post          the post that was watched
	 * @param listener      callback fired when response captured
	 * @param errorListener callback fired when error occurred
	 */
	public IncreasePostViewCounter(Post post,
								   Response.Listener<String> listener,
								   Response.ErrorListener errorListener) {
		super(Request.Method.POST, String.format("%srest/post/%s/view", GRAAVA_API_URL, post.getId()), errorListener);
		mListener = listener;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}
}
