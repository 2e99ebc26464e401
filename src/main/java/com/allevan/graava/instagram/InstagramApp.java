package com.allevan.graava.instagram;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.allevan.graava.R;
import com.allevan.graava.views.fragments.InstagramLoginFragment;

import org.json.JSONObject;

/**
 * Instagram login and session. The login fragment shows Instagram's authorize page; the access
 * token from its redirect is checked by asking Instagram for the token's user, and then the token
 * and the user's names are stored for later runs.
 */
public class InstagramApp {
    private static final String TAG = InstagramApp.class.getSimpleName();

    private static RequestQueue sRequestQueue;

    /**
     * The redirect InstagramLoginFragment watches for. The token is the text after the first '='.
     */
    private static final String CALLBACK_URL = "http://oauth-redirect.example/instagram_login_redirect";

    private final Context mContext;
    private final InstagramSession mSession;
    private OAuthAuthenticationListener mListener;

    public interface OAuthAuthenticationListener {
        void onSuccess();

        void onFail(String error);
    }

    public InstagramApp(Context context) {
        mContext = context.getApplicationContext();
        mSession = new InstagramSession(mContext);
    }

    public void setListener(OAuthAuthenticationListener listener) {
        mListener = listener;
    }

    public boolean hasAccessToken() {
        return mSession.getAccessToken() != null;
    }

    public InstagramSession getSession() {
        return mSession;
    }

    public String getUserName() {
        return mSession.getUsername();
    }

    public String getName() {
        return mSession.getName();
    }

    public void resetAccessToken() {
        mSession.resetAccessToken();
    }

    /**
     * A new login fragment on every call, loading the authorize page. The listener set through
     * setListener hears the outcome.
     */
    public InstagramLoginFragment getLoginFragment() {
        InstagramLoginFragment fragment = new InstagramLoginFragment();
        fragment.setUrl(getAuthorizeUrl());
        fragment.setListener(new InstagramLoginFragment.OAuthFragmentListener() {
            @Override
            public void onComplete(String token) {
                fetchUser(token);
            }

            @Override
            public void onError(String error) {
                mListener.onFail(error);
            }
        });
        return fragment;
    }

    /**
     * Implicit grant: Instagram sends the token straight to the redirect, after '#access_token='.
     */
    private String getAuthorizeUrl() {
        return mContext.getString(R.string.instagram_api_url) + "/oauth/authorize/?client_id="
                + mContext.getString(R.string.instagram_client_id) + "&redirect_uri=" + CALLBACK_URL
                + "&response_type=token";
    }

    /**
     * The token is kept only when Instagram names its user. The answer comes on the main thread.
     */
    private void fetchUser(final String token) {
        String url = mContext.getString(R.string.instagram_api_url) + "/v1/users/self?access_token=" + token;
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject user = response.optJSONObject("data");
                        if (user != null) {
                            mSession.storeAccessToken(token, user.optString("username"), user.optString("full_name"));
                            mListener.onSuccess();
                        } else {
                            mListener.onFail(mContext.getString(R.string.error_unknown));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Could not read the Instagram user: " + error);
                        // Without a connection the token couldn't be checked; otherwise Instagram refused it.
                        mListener.onFail(mContext.getString(error instanceof NoConnectionError
                                ? R.string.error_no_internet_connection : R.string.search_user_not_authenticated));
                    }
                });
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(mContext);
        }
        sRequestQueue.add(request);
    }

    /**
     * The stored login: access token, user name and full name, in private preferences.
     */
    public static class InstagramSession {
        private static final String SHARED = "Instagram_Preferences";
        private static final String API_ACCESS_TOKEN = "access_token";
        private static final String API_USERNAME = "username";
        private static final String API_NAME = "name";

        private final SharedPreferences mSharedPref;

        InstagramSession(Context context) {
            mSharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
        }

        void storeAccessToken(String accessToken, String username, String name) {
            mSharedPref.edit()
                    .putString(API_ACCESS_TOKEN, accessToken)
                    .putString(API_USERNAME, username)
                    .putString(API_NAME, name)
                    .apply();
        }

        void resetAccessToken() {
            mSharedPref.edit().clear().apply();
        }

        String getUsername() {
            return mSharedPref.getString(API_USERNAME, null);
        }

        String getName() {
            return mSharedPref.getString(API_NAME, null);
        }

        public String getAccessToken() {
            return mSharedPref.getString(API_ACCESS_TOKEN, null);
        }
    }
}
