/*
 * InstagramMediaItem is a media item whose source is an Instagram URL and whose local copy lives
 * in the Instagram cache dir. The id is prefixed with "instagram_", and the file name is built
 * from that id plus the extension taken from the URL. The item counts as local once that file
 * exists on disk, while its thumbnail stays the remote URL. Durations are fetched on demand by
 * reading metadata from the remote URL.
 */
package com.allevan.graava.model.media;

import android.media.MediaMetadataRetriever;
import android.os.Parcel;

import com.allevan.graava.Graava;
import com.allevan.graava.utils.FileUtils;
import com.allevan.graavaengine.model.EngineMedia;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class InstagramMediaItem extends MediaItem {

    private static final String TAG = InstagramMediaItem.class.getSimpleName();


    private String itemURL;

    private String mThumbnailURL;

    public InstagramMediaItem(String id, String itemURL, String thumbnailURL, EngineMedia.MediaType type,
                              Long timestampMillis) {

        // For example, id "42" and a URL ending "clip.mp4" give the cache path +
        // "instagram_42.mp4"; the cache path is joined directly, with no separator added.
        super("instagram_" + id,
                FileUtils.getInstaCache(Graava.getAppContext()) + "instagram_" + id + "." + FilenameUtils
                        .getExtension(itemURL), type,
                timestampMillis);

        this.itemURL = itemURL;
        mThumbnailURL = thumbnailURL;
    }

    @Override
    public boolean isLocal() {
        // The disk is checked on every call, so the result changes as soon as the download lands
        // or the file is removed.
        return (new File(getFilePath())).exists();
    }

    public String getItemURL() {
        return itemURL;
    }

    @Override
    public String getThumbnailPath() {
        return mThumbnailURL;
    }

    /**
     * Reads the video length from the item URL if it is not known yet.
     */
    public void loadDurationSync() {
        // Only videos whose duration is null or 0 are fetched, so a known duration is never
        // fetched again, while 0 is retried.
        if (getType() == EngineMedia.MediaType.Video
                && (getDurationMillis() == null || getDurationMillis() == 0)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Reading metadata from the URL with an empty header map goes over the network and
                // blocks the calling thread.
                retriever.setDataSource(itemURL, new HashMap<String, String>());
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Missing or empty metadata stores 0, which leaves the item eligible for a later
                // retry; text that is not a number throws NumberFormatException.
                setDurationMillis(time != null && !time.isEmpty() ? Long.parseLong(time) : 0l);
            } finally {
                // Releasing in finally frees the retriever even when setDataSource throws; an
                // IOException from release is ignored.
                try { retriever.release(); } catch (java.io.IOException ignored) { }
            }
        }
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // itemURL gets a presence byte, while mThumbnailURL relies on writeString, which accepts
        // null itself.
        if (itemURL == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeString(itemURL);
        }
        out.writeString(mThumbnailURL);
    }

    /**
     * The superclass fields come first, matching the order in writeToParcel.
     */
    protected InstagramMediaItem(Parcel in) {
        super(in);

        itemURL = in.readByte() == 0 ? null : in.readString();
        mThumbnailURL = in.readString();
    }

    public static final Creator<InstagramMediaItem> CREATOR =
            new Creator<InstagramMediaItem>() {
                @Override public InstagramMediaItem createFromParcel(Parcel in) {
                    return new InstagramMediaItem(in);
                }

                @Override public InstagramMediaItem[] newArray(int size) {
                    return new InstagramMediaItem[size];
                }
            };


}
