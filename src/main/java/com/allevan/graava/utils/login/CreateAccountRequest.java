/*
 * A Volley POST request that registers an account by sending the username and password as form
 * parameters to the registeruser endpoint under the API base URL. The raw response body is handed
 * back as a string to the listener given to the constructor, while failures go to Volley's error
 * listener.
 */
package com.allevan.graava.utils.login;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.allevan.graava.Graava;
import com.allevan.graava.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CreateAccountRequest extends Request<String> {

    /**
     * Resolved once, when the class loads, from the app context's resources, so the application
     * context must already exist at that point.
     */
    private static final String GRAAVA_API_URL = Graava.getAppContext().getResources().getString(R.string.graava_api_url);

    private static final String LOGIN_URL = "registeruser";

    private final Response.Listener<String> mListener;
    private Map<String, String> mParams;

    public CreateAccountRequest(String username, String password, Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        super(Request.Method.POST, GRAAVA_API_URL + LOGIN_URL, errorListener);
        mListener = listener;
        mParams = new HashMap<>();
        mParams.put("username", username);
        mParams.put("password", password);
    }

    /**
     * Volley encodes this map as the form body of the POST.
     */
    @Override public Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        String body;
        try {
            // The charset comes from the response's Content-Type header, and Volley falls back to
            // ISO-8859-1 when the header names none.
            body = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
        } catch (UnsupportedEncodingException e) {
            // The account was made all the same, so a charset the runtime lacks falls back to the default.
            body = new String(networkResponse.data);
        }
        // The cache entry is built from the response headers.
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
