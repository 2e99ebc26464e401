/*
 * Builds media items from two JSON shapes: the constructor reads a flat object (id, code,
 * dimensions, date, thumbnail_src, display_src, is_video), while fromJson reads a nested object
 * with user, images, caption and videos. Both set type to "video" or "image", which isVideo and
 * getType compare without regard to case. For videos, loadDuration starts a background task on the
 * shared thread pool that reads the length from the video's metadata and stores it in the volatile
 * durationMillis. getDurationMillis stays null until that task finishes. Equality depends on id
 * alone.
 */
package com.allevan.graava.instagram.model;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.allevan.graavaengine.model.EngineMedia;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramMedia {
    private static final String TAG = InstagramMedia.class.getSimpleName();


    private String type;
    private String username;
    private long createdTimestamp;
    private InstagramMediaImage thumbnail;
    private InstagramMediaImage image;
    private String videoURL;
    private String caption;

    public List<String> tags;
    public boolean loadingDetails;

    private String id;
    private int width;
    private int height;
    /**
     * Volatile because the background task writes it and other threads read it; null means the
     * length has not been looked up yet.
     */
    private volatile Long durationMillis;

    private String code;

    private InstagramMedia() {};

    /**
     * Expects a dimensions object; without one, optJSONObject returns null and reading width
     * throws NullPointerException.
     */
    public InstagramMedia(JSONObject mediaJSON) {
        id = mediaJSON.optString("id");
        code = mediaJSON.optString("code");
        width = mediaJSON.optJSONObject("dimensions").optInt("width");
        height = mediaJSON.optJSONObject("dimensions").optInt("height");
        // Seconds since the epoch, read as an int; getTimestampMillis turns it into milliseconds.
        createdTimestamp = mediaJSON.optInt("date");
        caption = mediaJSON.optString("caption");

        InstagramMediaImage thumbnail = new InstagramMediaImage();
        String thumbnailUrl = mediaJSON.optString("thumbnail_src");
        if (thumbnailUrl != null) {
            thumbnail.url = normalizeImageUrl(thumbnailUrl);
        }
        this.thumbnail = thumbnail;

        InstagramMediaImage image = new InstagramMediaImage();
        String imageUrl = mediaJSON.optString("display_src");
        if (imageUrl != null) {
            image.url = normalizeImageUrl(imageUrl);
        }
        this.image = image;

        // A missing or false is_video gives "image".
        this.type = mediaJSON.optBoolean("is_video") ? "video" : "image";
    }

    /**
     * On a JSONException the stack trace is printed and the half-built media is returned: fields
     * read before the failure keep their values and the rest stay null or zero.
     */
    public static InstagramMedia fromJson(JSONObject json) {
        Gson gson = new Gson();

        InstagramMedia media = new InstagramMedia();
        try {
            media.id = json.getString("id");
            media.type = json.getString("type");
            media.username = json.getJSONObject("user").getString("username");
            // created_time arrives as a string of seconds; a non-numeric value throws
            // NumberFormatException, which this catch does not handle.
            media.createdTimestamp = Long.valueOf(json.getString("created_time"));

            JSONObject images = json.getJSONObject("images");
            // Gson fills url, width and height of InstagramMediaImage from the matching keys of
            // each image object.
            media.thumbnail = gson.fromJson(images.getString("thumbnail"), InstagramMediaImage.class);
            media.image = gson.fromJson(images.getString("standard_resolution"), InstagramMediaImage.class);

            // A JSON null caption reads back as the string "null", so this check skips it and
            // caption stays null.
            if (json.has("caption") && !json.getString("caption").equals("null")) {
                JSONObject caption = json.getJSONObject("caption");
                media.caption = caption.getString("text");
            }

            // Videos take their size from the standard-resolution video; other media take the
            // standard image's size.
            if (json.has("videos")) {
                JSONObject videos = json.getJSONObject("videos");
                JSONObject videoResolution = videos.getJSONObject("standard_resolution");
                media.videoURL = videoResolution.getString("url");

                media.width = videoResolution.getInt("width");
                media.height = videoResolution.getInt("height");
            } else {
                media.width = media.image.width;
                media.height = media.image.height;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return media;
    }

    public boolean isVideo() {
        return type.equalsIgnoreCase("video");
    }

    public String getThumbnailURL() {
        return thumbnail.url;
    }

    public EngineMedia.MediaType getType() {
        return isVideo() ? EngineMedia.MediaType.Video : EngineMedia.MediaType.Image;
    }

    public String getVideoURL() {
        return videoURL;
    }


    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public String getImageURL() {
        return image.url;
    }

    public long getTimestampMillis() {
        // For example, 1500000000 seconds becomes 1500000000000 milliseconds.
        return createdTimestamp * 1000;
    }

    public String getId() {
        return id;
    }

    public Long getDurationMillis() {
        return durationMillis;
    }

    public void loadDuration() {
        // Runs only for videos whose length is still unknown; a task that found no duration stores
        // 0, so a later call tries again.
        if (isVideo() && (durationMillis == null || durationMillis == 0)) {
            new LoadDurationAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public String getCode() {
        return code;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Inner class so it can read videoURL and write durationMillis of the media it belongs to;
     * SneakyThrows rethrows checked exceptions without declaring them.
     */
    private class LoadDurationAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        @SneakyThrows
        protected Void doInBackground(Void... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Passes an empty header map so the remote URL is fetched with no extra headers.
                retriever.setDataSource(videoURL, new HashMap<String, String>());
                String durationAsString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                durationMillis = (durationAsString != null && !durationAsString.isEmpty()) ? Long.parseLong(durationAsString) : 0;
            } finally {
                // Releasing in finally frees the retriever even when setDataSource or
                // extractMetadata throws.
                retriever.release();
            }
            return null;
        }
    }

    private String normalizeImageUrl(String url) {
        // Cuts everything from "?ig_cache_key" on, so "photo.jpg?ig_cache_key=abc" becomes
        // "photo.jpg"; URLs without it are returned unchanged.
        int cacheKeyPosition = url.indexOf("?ig_cache_key");
        if (cacheKeyPosition != -1) {
            return url.substring(0, cacheKeyPosition);
        }
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof InstagramMedia) {
            InstagramMedia media = (InstagramMedia) obj;
            equal = getId().equals(media.getId());
        }

        return equal;
    }
}
