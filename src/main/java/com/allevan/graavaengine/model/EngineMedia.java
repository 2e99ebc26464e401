/*
 * A Parcelable value pairing a media file path with an image or video type and a timestamp in
 * milliseconds, so it can travel in Android bundles and intents. writeToParcel writes the path,
 * the type name and the timestamp, and the Parcel constructor reads them back in that same order.
 */
package com.allevan.graavaengine.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EngineMedia implements Parcelable {

    public enum MediaType {
        Image,
        Video
    }

    private String mFilePath;
    private MediaType mType;
    private Long mTimestampMillis;

    public EngineMedia(String filePath, MediaType mediaType, Long timestampMillis) {
        mFilePath = filePath;
        mType = mediaType;
        mTimestampMillis = timestampMillis;
    }

    protected EngineMedia(Parcel in) {
        // The read order must match writeToParcel. The type is restored by enum name, so an
        // unknown name throws IllegalArgumentException.
        this(in.readString(), MediaType.valueOf(in.readString()), in.readLong());
    }

    public String getFilePath() {
        return mFilePath;
    }

    public MediaType getType() {
        return mType;
    }

    public Long getTimestampMillis() {
        return mTimestampMillis;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFilePath);
        dest.writeString(mType.toString());
        // writeLong unboxes the Long, so a null timestamp throws NullPointerException here; a null
        // type does the same one line above.
        dest.writeLong(mTimestampMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EngineMedia> CREATOR = new Creator<EngineMedia>() {
        @Override
        public EngineMedia createFromParcel(Parcel in) {
            return new EngineMedia(in);
        }

        @Override
        public EngineMedia[] newArray(int size) {
            return new EngineMedia[size];
        }
    };
}
