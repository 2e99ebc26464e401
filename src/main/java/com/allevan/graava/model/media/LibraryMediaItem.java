/*
 * LibraryMediaItem is a media item for a file already on the device, so it always reports itself
 * as local and uses the file itself as its thumbnail. For videos, the duration is looked up from
 * the file path when the item is constructed. It adds no parcel fields, so the parcel constructor
 * only restores base-class state.
 */
package com.allevan.graava.model.media;

import android.os.Parcel;

import com.allevan.graava.Graava;
import com.allevan.graava.mediaTasks.MediaLoaderHelper;

public class LibraryMediaItem extends MediaItem {

    public LibraryMediaItem(String id, String imagePath, MediaType type,
                            Long timestampMillis) {
        super(id, imagePath, type, timestampMillis);

        // Populate the video duration immediately
        if (type == MediaType.Video) {
            // The duration is computed eagerly here; items rebuilt from a parcel take the stored
            // duration instead of looking it up again.
            setDurationMillis(MediaLoaderHelper.getVideoLength(Graava.getAppContext(), imagePath));
        }
    }

    @Override public boolean isLocal() {
        return true;
    }

    @Override
    public String getThumbnailPath() {
        return getFilePath();
    }

    protected LibraryMediaItem(Parcel in) {
        super(in);
    }

    public static final Creator<LibraryMediaItem> CREATOR =
            new Creator<LibraryMediaItem>() {
                @Override public LibraryMediaItem createFromParcel(Parcel in) {
                    return new LibraryMediaItem(in);
                }

                @Override public LibraryMediaItem[] newArray(int size) {
                    return new LibraryMediaItem[size];
                }
            };
}
