package com.allevan.graava.uiModel.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A genre folder of the built-in music catalogue. Its children are shown in their own list when the
 * folder is opened.
 */
public class MusicFolder implements MusicListItem {
	private final String mTitle;
	private final List<MusicListItem> mChildren;

	public MusicFolder(String title, List<MusicListItem> children) {
		mTitle = title;
		mChildren = children;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them: title, then the children, each with
	 * its own class.
	 */
	private MusicFolder(Parcel in) {
		mTitle = in.readString();
		mChildren = new ArrayList<>();
		in.readList(mChildren, MusicFolder.class.getClassLoader());
	}

	public String getTitle() {
		return mTitle;
	}

	public List<MusicListItem> getChildren() {
		return mChildren;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
		dest.writeList(mChildren);
	}

	public static final Parcelable.Creator<MusicFolder> CREATOR = new Parcelable.Creator<MusicFolder>() {
		public MusicFolder createFromParcel(Parcel in) {
			return new MusicFolder(in);
		}

		public MusicFolder[] newArray(int size) {
			return new MusicFolder[size];
		}
	};
}
