/*
 * Carries a wall post's video URL and uploader id. Gson fills them from the JSON keys url and
 * userId, and they are passed between components as a Parcelable. Only url has a getter; userId
 * can be set, and it travels in the parcel and in toString.
 */
package com.allevan.graava.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The video resource of a wall post: where the file is and who uploaded it.
 */
public class Video implements Parcelable {

    @SerializedName("url")
    private String url;

    /**
     * A missing key leaves this null; writeString and readString carry null through the parcel.
     */
    @SerializedName("userId")
    private String userId;

    public Video() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.userId);
    }

    /**
     * Reads url then userId, mirroring writeToParcel. Both are strings, so a swapped order would
     * raise no error and would exchange the two values.
     */
    protected Video(Parcel in) {
        this.url = in.readString();
        this.userId = in.readString();
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "Video{" +
                "url='" + url + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }
}
