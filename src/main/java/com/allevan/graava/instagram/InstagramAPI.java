/*
 * Fetches pages of the signed-in user's recent media over HTTP and turns each response into a
 * callback on an InstagramAPIListener. getUserMedia builds the URL from a configured base, the
 * token and an optional max id, queues a JSON request, and hands back an InstagramSearchUserMedia
 * at once. The queued callbacks later fill that same object's error, completion flag and next max
 * id before calling the listener. Because the search stores the next max id, calling
 * continueSearch on it requests the following page through this class again.
 */
package com.allevan.graava.instagram;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.allevan.graava.R;
import com.allevan.graava.instagram.model.InstagramMediaResponse;

import org.json.JSONObject;

/**
 * Client for the authenticated user's recent media endpoint. All instances share one Volley
 * request queue.
 */
public class InstagramAPI {
    /**
     * Created once, on the first construction, from the application context so it is not tied to
     * the lifetime of the first caller's context; later instances reuse it.
     */
    private static RequestQueue sQueue;
    private String mAccessToken;
    private RequestQueue mQueue;
    /**
     * Used for string resources, read both while building the URL and inside the response
     * callbacks.
     */
    private Context mContext;

    public InstagramAPI(Context context, String accessToken) {
        mContext = context;
        mAccessToken = accessToken;
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        mQueue = sQueue;
    }

    public void getUserMedia(final InstagramAPIListener listener) {
        // Fetches the first page; the returned search is dropped, so this caller cannot cancel it.
        getUserMedia(null, listener);
    }

    /**
     * Returns the search at once and the listener fires later from the queue, unless the search is
     * cancelled by then. Without a token, though, the listener is called before this method
     * returns. A null withMaxId fetches the first page.
     */
    public InstagramSearchUserMedia getUserMedia(String withMaxId, final InstagramAPIListener listener) {
        // Starts with no max id and not completed; the callbacks below mutate this same object,
        // which the caller already holds.
        final InstagramSearchUserMedia search = new InstagramSearchUserMedia(null, false);

        if (mAccessToken != null) {
            // Empty unless paging: a withMaxId of "abc" appends "&max_id=abc" to the query.
            String maxId = "";
            if (withMaxId != null)
                maxId = "&max_id=" + withMaxId;

            String url = mContext.getString(R.string.instagram_api_url) + "/v1/users/self/media/recent?access_token=" + mAccessToken + maxId;

            JsonObjectRequest request = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A search cancelled before its response arrives tells the listener nothing.
                            if (search.cancelled) {
                                return;
                            }
                            InstagramMediaResponse mediaResponse = InstagramMediaResponse.fromJson(response);

                            // A meta block with an error type wins over any media in the same
                            // body: the listener gets null media, and the search is completed with
                            // the API's message.
                            if (mediaResponse.meta != null && mediaResponse.meta.errorType != null) {
                                search.errorMessage = mediaResponse.meta.errorMessage;
                                search.completed = true;
                                Crashlytics.getInstance().answers.logCustom(new CustomEvent("InstagramAPI.getUserMedia: Instagram API error")
                                        .putCustomAttribute("errorType", mediaResponse.meta.errorType)
                                        .putCustomAttribute("errorMessage", mediaResponse.meta.errorMessage));
                                listener.onResponse(null, search);
                            } else if (mediaResponse.media != null) {
                                search.errorMessage = null;
                                search.setMaxId(mediaResponse.nextMaxId);
                                if (mediaResponse.nextMaxId == null) {
                                    search.completed = true;
                                }
                                listener.onResponse(mediaResponse.media, search);
                            } else {
                                search.errorMessage = mContext.getString(R.string.error_unknown);
                                search.completed = true;
                                Crashlytics.getInstance().answers.logCustom(new CustomEvent("InstagramAPI.getUserMedia: Instagram API Error")
                                        .putCustomAttribute("error", "result value is nil and error is nil"));
                                listener.onResponse(null, search);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (search.cancelled) {
                                return;
                            }
                            // A missing connection gets a user-facing string; other Volley errors
                            // use their localized message, which can be null.
                            if (error instanceof NoConnectionError) {
                                search.errorMessage = mContext.getString(R.string.error_no_internet_connection);
                            } else {
                                search.errorMessage = error.getLocalizedMessage();
                            }
                            search.completed = true;
                            Crashlytics.getInstance().answers.logCustom(new CustomEvent("InstagramAPI.getUserMedia: Instagram API error")
                                    .putCustomAttribute("error", error.toString()));
                            listener.onResponse(null, search);
                        }
                    });
            mQueue.add(request);
        } else {
            search.errorMessage = mContext.getString(R.string.search_user_not_authenticated);
            search.completed = true;
            Crashlytics.getInstance().answers.logCustom(new CustomEvent("InstagramAPI.getUserMedia: User not authenticated"));
            listener.onResponse(null, search);
        }
        return search;
    }
}
