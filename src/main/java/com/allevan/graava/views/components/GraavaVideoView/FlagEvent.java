/*
 * Immutable time span, a start plus a duration, tagged as coming from the engine or from the user,
 * that can be passed through an Android Parcel. The end is worked out from start and duration
 * rather than stored, and equality and hashing look only at start and duration.
 */
package com.allevan.graava.views.components.GraavaVideoView;

import android.os.Parcel;
import android.os.Parcelable;

public class FlagEvent implements Parcelable {
    private static final String TAG = FlagEvent.class.getSimpleName();

    public static final long MINIMUM_EVENT_LENGTH = 1000; // 1 second

    private final long mStart;
    private final long mDuration;

    public enum FlagEventType {
        GRAAVA_ENGINE,
        USER
    }

    private final FlagEventType mType;


    public FlagEvent(long start, long duration, FlagEventType type) {
        this.mStart = start;
        this.mDuration = duration;
        this.mType = type;
    }

    public long getStart() {
        return mStart;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Example: start 2000 and duration 500 give 2500; the controller's coverage tests treat this
     * end as inclusive.
     */
    public long getEnd() {
        return mStart + mDuration;
    }

    public FlagEventType getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "FlagEvent{" +
                "mStart=" + mStart +
                ", mDuration=" + mDuration +
                '}';
    }

    /**
     * The type is ignored, so an engine event and a user event with the same start and duration
     * are equal; hashCode matches this by hashing only the same two longs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FlagEvent flagEvent = (FlagEvent) o;

        if (mStart != flagEvent.mStart) return false;
        return mDuration == flagEvent.mDuration;

    }

    @Override
    public int hashCode() {
        int result = (int) (mStart ^ (mStart >>> 32));
        result = 31 * result + (int) (mDuration ^ (mDuration >>> 32));
        return result;
    }

    /**
     * Reads start, duration, then the type as a generic value, the exact order writeToParcel
     * writes them; changing one side without the other corrupts restored events.
     */
    protected FlagEvent(Parcel in) {
        mStart = in.readLong();
        mDuration = in.readLong();
        mType = (FlagEventType) in.readValue(FlagEventType.class.getClassLoader());
    }

    public static final Creator<FlagEvent> CREATOR = new Creator<FlagEvent>() {
        @Override
        public FlagEvent createFromParcel(Parcel in) {
            return new FlagEvent(in);
        }

        @Override
        public FlagEvent[] newArray(int size) {
            return new FlagEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mStart);
        dest.writeLong(mDuration);
        dest.writeValue(mType);
    }
}
