/*
 * MediaItem is the abstract base for selectable media and adds an id, a duration, a title and a
 * music option on top of EngineMedia. Subclasses decide whether the media is local and where its
 * thumbnail is. Parcel writing appends these fields after EngineMedia's own, with a presence byte
 * before each nullable one. Equality depends only on the id.
 */
package com.allevan.graava.model.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.allevan.graavaengine.model.EngineMedia;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public abstract class MediaItem extends EngineMedia implements Parcelable {

    /**
     * Hours are printed only when non-zero, with ":" after them only if they were printed; minutes
     * and seconds are always printed with two digits. For example, 65,000 ms gives "01:05" and
     * 3,725,000 ms gives "1:02:05".
     */
    private static final PeriodFormatter durationFormatter =
            new PeriodFormatterBuilder().appendHours()
            .appendSeparatorIfFieldsBefore(":")
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendMinutes()
            .appendSeparatorIfFieldsBefore(":")
            .appendSeconds()
            .toFormatter();

    public enum MusicOption {
        Normal,
        Down,
        Off
    }

    private String mId;
    private Long mDurationMillis;
    private String mTitle;
    private MusicOption mMusicOption = MusicOption.Normal;

    public abstract boolean isLocal();

    public abstract String getThumbnailPath();

    public MediaItem(String id, String filePath, MediaType type,
                     Long timestampMillis) {
        super(filePath, type, timestampMillis);
        mId = id;
    }

    public void setId(String id) {mId = id;};
    public String getId() {
        return mId;
    }

    public Long getDurationMillis() {
        return mDurationMillis;
    }

    public void setDurationMillis(Long durationMillis) {
        mDurationMillis = durationMillis;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public MusicOption getMusicOption() {
        return mMusicOption;
    }

    public void setMusicOption(MusicOption musicOption) {
        mMusicOption = musicOption;
    }

    public void toggleMusicOption() {
        // Increment next value
        int nextValueIndex = (mMusicOption.ordinal() + 1) % MusicOption.values().length;
        mMusicOption = MusicOption.values()[nextValueIndex];
    }

    public String getDescription() {
        Duration videoDuration = new Duration(getDurationMillis());
        // Milliseconds are not printed, so 59,999 ms shows as "00:59".
        return durationFormatter.print(videoDuration.toPeriod());
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeString(mId);
        if (mDurationMillis == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeLong(mDurationMillis);
        }

        if (mTitle == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeString(mTitle);
        }

        if (mMusicOption == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeSerializable(mMusicOption);
        }
    }

    protected MediaItem(Parcel in) {
        super(in);

        mId = in.readString();
        // Each presence byte is read before its value, mirroring writeToParcel, and the music
        // option comes back through readSerializable.
        mDurationMillis = in.readByte() == 0 ? null : in.readLong();
        mTitle = in.readByte() == 0 ? null : in.readString();
        mMusicOption = in.readByte() == 0 ? null : (MusicOption) in.readSerializable();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof MediaItem) {
            MediaItem itemToCompare = (MediaItem) object;
            // Only ids are compared, so items of different subclasses with the same id are equal;
            // a null id on this item throws.
            return getId().equals(itemToCompare.getId());
        } else {
            return false;
        }
    }

}
