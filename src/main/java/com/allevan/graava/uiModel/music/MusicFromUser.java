/*
 * A track the user picked from the device, given by an explicit path and duration, with every
 * field immutable. Unlike the app's own tracks, the duration is a plain long and is parcelled
 * directly with no presence flag. Equality covers all four fields and allows null strings.
 */
package com.allevan.graava.uiModel.music;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicFromUser implements MusicItem {
	private final String mArtist;
	private final String mTitle;
	private final String mPath;
	private final long mDurationInMilliseconds;

	public MusicFromUser(String artist, String title, String path, long durationInMilliseconds) {
		mArtist = artist;
		mTitle = title;
		mPath = path;
		mDurationInMilliseconds = durationInMilliseconds;
	}

	/**
	 * Reads in the same order writeToParcel writes: artist, title, path, then duration.
	 */
	protected MusicFromUser(Parcel in) {
		mArtist = in.readString();
		mTitle = in.readString();
		mPath = in.readString();
		mDurationInMilliseconds = in.readLong();
	}

	public String getArtist() {
		return mArtist;
	}

	public String getTitle() {
		return mTitle;
	}

	public long getDurationInMilliseconds() {
		return mDurationInMilliseconds;
	}

	public String getPath() {
		return mPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mArtist);
		dest.writeString(mTitle);
		dest.writeString(mPath);
		dest.writeLong(mDurationInMilliseconds);
	}

	public static final Parcelable.Creator<MusicFromUser> CREATOR = new Parcelable.Creator<MusicFromUser>() {
		public MusicFromUser createFromParcel(Parcel in) {
			return new MusicFromUser(in);
		}

		public MusicFromUser[] newArray(int size) {
			return new MusicFromUser[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MusicFromUser that = (MusicFromUser) o;

		// These three checks reject pairs where exactly one side is null. After them, each field
		// is null on both sides or non-null on both, so the equals calls below always have a
		// non-null receiver.
		if (mArtist == null && that.mArtist != null || mArtist != null && that.mArtist == null) return false;
		if (mTitle == null && that.mTitle != null || mTitle != null && that.mTitle == null) return false;
		if (mPath == null && that.mPath != null || mPath != null && that.mPath == null) return false;

		if (mArtist != null && !mArtist.equals(that.mArtist)) return false;
		if (mTitle != null && !mTitle.equals(that.mTitle)) return false;
		if (mPath != null && !mPath.equals(that.mPath)) return false;

		return mDurationInMilliseconds == that.mDurationInMilliseconds;
	}

	@Override
	public int hashCode() {
		// Null strings hash as 0. The long duration is folded into an int by XOR-ing its high and
		// low 32 bits, the same result as Long.hashCode.
		int result = mArtist != null ? mArtist.hashCode() : 0;
		result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
		result = 31 * result + (mPath != null ? mPath.hashCode() : 0);
		result = 31 * result + (int) (mDurationInMilliseconds ^ (mDurationInMilliseconds >>> 32));
		return result;
	}

	/**
	 * Duration is not part of validity; only the three strings must be non-null.
	 */
	public boolean isValid() {
		return mTitle != null && mArtist != null && mPath != null;
	}
}
