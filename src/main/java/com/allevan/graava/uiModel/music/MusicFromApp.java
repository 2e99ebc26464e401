/*
 * A music track shipped with the app: title, artist, file name, download URL and a duration that
 * may be unknown. Its audio lives in the app's music folder under the file name plus ".m4a".
 * isLocal checks that this file exists, and getDurationInMilliseconds reads the length from it
 * with a MediaPlayer when none is set. Download listener, flag and progress are kept only in
 * memory. Parcelling writes the four strings, then a presence byte and an optional long.
 */
package com.allevan.graava.uiModel.music;

import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class MusicFromApp implements MusicItem {
	private final String mTitle;
	private final String mArtist;
	private final String mFileName;
	private final String mURL;
	/**
	 * Boxed so that an unknown duration can be null; writeToParcel marks its presence with a flag
	 * byte.
	 */
	private Long mDurationInMilliseconds;

	/**
	 * The download state is mutable and left out of writeToParcel, equals and hashCode. An item
	 * rebuilt from a parcel therefore starts with no listener, not downloading, and progress 0.
	 */
	private MusicDownloadListener mDownloadListener;
	private boolean mDownloading;
	private float mDownloadProgress;

	public MusicFromApp(String title, String artist, String fileName, String url, long durationInMilliseconds) {
		mTitle = title;
		mArtist = artist;
		mFileName = fileName;
		mURL = url;

		mDurationInMilliseconds = durationInMilliseconds;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; a flag byte of 0 means no
	 * duration follows, otherwise a long is read.
	 */
	private MusicFromApp(Parcel in) {
		mTitle = in.readString();
		mArtist = in.readString();
		mFileName = in.readString();
		mURL = in.readString();

		mDurationInMilliseconds = in.readByte() == 0 ? null : in.readLong();
	}

	public String getTitle() {
		return mTitle;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getUrl() {
		return mURL;
	}

	public MusicDownloadListener getDownloadListener() {
		return mDownloadListener;
	}

	public void setDownloadListener(MusicDownloadListener downloadListener) {
		mDownloadListener = downloadListener;
	}

	public boolean isDownloading() {
		return mDownloading;
	}

	public void setDownloading(boolean downloading) {
		mDownloading = downloading;
	}

	public float getDownloadProgress() {
		return mDownloadProgress;
	}

	public void setDownloadProgress(float downloadProgress) {
		mDownloadProgress = downloadProgress;
	}

	@Override
	public long getDurationInMilliseconds() {
		// With no known duration, the file at getPath is prepared in a MediaPlayer to read its
		// length, which is then cached. On IOException, 0 is returned and the field stays null, so
		// the next call tries again.
		if (mDurationInMilliseconds == null) {
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(this.getPath());
				mp.prepare();

				mDurationInMilliseconds = Long.valueOf(mp.getDuration()); // duration in millisecond

			} catch (IOException ex) {
				return 0;
			} finally {
				mp.release();
			}
		}
		return mDurationInMilliseconds;
	}

	@Override
	public String getPath() {
		// The folder path already ends in a separator, so a file name "song" gives "<files
		// dir>/music/song.m4a".
		return FileUtils.getMusicFolderPath(Graava.getAppContext()) + mFileName + ".m4a";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
		dest.writeString(mArtist);
		dest.writeString(mFileName);
		dest.writeString(mURL);

		// A Parcel cannot hold a null Long, so a byte of 0 or 1 tells the reader whether a long
		// follows.
		if (mDurationInMilliseconds == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(mDurationInMilliseconds.longValue());
		}
	}

	public static final Parcelable.Creator<MusicFromApp> CREATOR = new Parcelable.Creator<MusicFromApp>() {
		public MusicFromApp createFromParcel(Parcel in) {
			return new MusicFromApp(in);
		}

		public MusicFromApp[] newArray(int size) {
			return new MusicFromApp[size];
		}
	};

	/**
	 * Equality uses only title, artist, file name and URL, so two items that differ only in
	 * duration or download state are equal; hashCode uses the same four fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MusicFromApp that = (MusicFromApp) o;

		if (!mTitle.equals(that.mTitle)) return false;
		if (!mArtist.equals(that.mArtist)) return false;
		if (!mFileName.equals(that.mFileName)) return false;
		return mURL.equals(that.mURL);

	}

	@Override
	public int hashCode() {
		int result = mTitle.hashCode();
		result = 31 * result + mArtist.hashCode();
		result = 31 * result + mFileName.hashCode();
		result = 31 * result + mURL.hashCode();
		return result;
	}

	/**
	 * Duration is not checked; only the four strings must be non-null.
	 */
	public boolean isValid() {
		return mTitle != null && mArtist != null && mFileName != null && mURL != null;
	}

	public boolean isLocal() {
		File f = new File(getPath());
		return f.exists();
	}

	/**
	 * Shared placeholder for "no music": a localized title, empty artist and URL, file name
	 * no_music and a fixed duration of 2 × 3,600,000 = 7,200,000 ms. It is built when the class
	 * loads, so the app context must already be available.
	 */
	public static MusicFromApp NoMusicItem = new MusicFromApp(Graava.getAppContext().getString(R.string.music_no_music),
			"", "no_music", "", 2 * DateUtils.HOUR_IN_MILLIS);

	/**
	 * Receives progress values and a final success flag for a download of this item.
	 */
	public interface MusicDownloadListener {
		public void onDownloadProgress(float progress);

		public void onDownloadFinished(boolean success);
	}
}
