/*
 * Parses one page of media: meta goes through Gson, each data entry through
 * InstagramMedia.fromJson, and the pagination cursor into nextMaxId for requesting the next page.
 */
package com.allevan.graava.instagram.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramMediaResponse {
    @SerializedName("data")
    public InstagramMedia[] media;
    @SerializedName("meta")
    public InstagramMetaResponse meta;
    public String nextMaxId;

    public static InstagramMediaResponse fromJson(JSONObject json) {
        Gson gson = new Gson();
        InstagramMediaResponse response = new InstagramMediaResponse();
        // A JSONException ends parsing early but keeps what was read, so a missing pagination
        // object still leaves media filled and nextMaxId null.
        try {
            // A missing meta key yields null here, and Gson then returns null, leaving meta unset.
            response.meta = gson.fromJson(json.optString("meta", null), InstagramMetaResponse.class);

            JSONArray mediaJSONList = json.getJSONArray("data");
            response.media = new InstagramMedia[mediaJSONList.length()];
            for (int i = 0; i < response.media.length; i++) {
                JSONObject mediaJSON = mediaJSONList.getJSONObject(i);
                response.media[i] = InstagramMedia.fromJson(mediaJSON);
            }

            JSONObject pagination = json.getJSONObject("pagination");
            // With no next_max_id, nextMaxId stays null, marking the last page.
            if (pagination.has("next_max_id")) {
                response.nextMaxId = pagination.getString("next_max_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }
}
