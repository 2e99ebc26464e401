/*
 * Post is a model of one posted video whose fields map to JSON keys through Gson names, which
 * Android can pass between components as a Parcelable, and which sorts by timestamp. Two static
 * helpers convert paths by base name: a video path becomes a PNG path in the app cache dir, and a
 * thumbnail path becomes an MP4 path in the engine media dir. setCreatedDate also sets the
 * timestamp, so the sort order follows creation time unless setTimestamp later overrides it.
 * Equality and hashing use only the id, while ordering uses the timestamp, so two posts can have
 * the same order and still not be equal.
 */
package com.allevan.graava.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.allevan.graava.Graava;
import com.allevan.graavaengine.services.EngineHelper;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;

public class Post implements Comparable<Post>, Parcelable, Comparator<Post> {

    @SerializedName("id")
    private String id;

    @SerializedName("userId")
    private String userId;

    @SerializedName("location")
    private Location location;

    @SerializedName("thumbnail")
    private String thumbnail;

    @SerializedName("video")
    private Video video;

    @SerializedName("createdDate")
    private DateTime createdDate;

    @SerializedName("counter")
    private Long counter;

    @SerializedName("timestamp")
    private Long timestamp;

    @SerializedName("public")
    private boolean isPublic;

    @SerializedName("deleted")
    private boolean deleted;

    /**
     * @return path where thumbnail should be saved in the cache dir
     */
    public static String getThumbnailPathFromVideo(String videoFilePath) {

        // Only the base name is kept, so both directory and extension are dropped; for example
        // "/sd/clips/trip_01.mp4" becomes the cache dir + "/trip_01.png".
        return Graava.getAppContext().getCacheDir() + File.separator + FilenameUtils.getBaseName(videoFilePath) + ".png";
    }

    public static String getVideoPathFromThumbnail(String filePath) {
        // This reverses the thumbnail mapping when the base names match: "…/trip_01.png" becomes
        // the media storage dir + "/trip_01.mp4".
        return EngineHelper.getMediaStorageDir() + File.separator + FilenameUtils.getBaseName(filePath) + ".mp4";
    }

    public Post() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.userId);
        // writeValue stores a type tag with each value, null included, so readValue in the parcel
        // constructor can rebuild the object.
        dest.writeValue(this.location);
        dest.writeString(this.thumbnail);
        dest.writeValue(this.video);
        dest.writeValue(this.createdDate);
        // The Long fields may be null, so a marker byte (0 for null, 1 for present) goes before
        // the long; the parcel constructor reads the marker first.
        if (this.counter == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.counter);
        }
        if (this.timestamp == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.timestamp);
        }
        dest.writeByte(this.isPublic ? (byte) 1 : (byte) 0);
        dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; changing one side alone
     * shifts every later field.
     */
    protected Post(Parcel in) {
        this.id = in.readString();
        this.userId = in.readString();
        this.location = (Location) in.readValue(Location.class.getClassLoader());
        this.thumbnail = in.readString();
        this.video = (Video) in.readValue(Video.class.getClassLoader());
        this.createdDate = (DateTime) in.readValue(DateTime.class.getClassLoader());
        if (in.readByte() == 0) {
            this.counter = null;
        } else {
            this.counter = in.readLong();
        }
        if (in.readByte() == 0) {
            this.timestamp = null;
        } else {
            this.timestamp = in.readLong();
        }
        this.isPublic = in.readByte() != 0;
        this.deleted = in.readByte() != 0;
    }

    public static final Creator<Post> CREATOR = new Creator<Post>() {
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    /**
     * Delegating to compareTo lets any Post instance act as a comparator that sorts by ascending
     * timestamp.
     */
    @Override public int compare(Post lhs, Post rhs) {
        return lhs.compareTo(rhs);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Post post = (Post) o;

        // Posts are equal when both ids are null or the ids are equal; every other field is
        // ignored.
        return !(id != null ? !id.equals(post.id) : post.id != null);

    }

    @Override public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int compareTo(Post another) {
        Long thisTimeStamp;
        Long itemTimeStamp;
        // A null timestamp counts as -1, so it sorts before any non-negative timestamp: null
        // compared with 0 gives -1 against 0, a negative result, so the null one comes first.
        itemTimeStamp = another.getTimestamp() == null ? -1 : another.getTimestamp();
        thisTimeStamp = this.getTimestamp() != null ? this.getTimestamp() : -1;
        return thisTimeStamp.compareTo(itemTimeStamp);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Long getCounter() {
        return counter;
    }

    public void setCounter(Long counter) {
        this.counter = counter;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(DateTime createdDate) {
        this.createdDate = createdDate;
        // The timestamp is derived as epoch millis from the date, and a null createdDate throws
        // here.
        this.setTimestamp(createdDate.toDateTime().getMillis());
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    @Override
    public String toString() {
        return "Post{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", location=" + location +
                ", thumbnail='" + thumbnail + '\'' +
                ", video=" + video +
                ", createdDate=" + createdDate +
                ", counter=" + counter +
                ", timestamp=" + timestamp +
                ", isPublic=" + isPublic +
                ", deleted=" + deleted +
                '}';
    }

}
