/*
 * Holds one group of library media items for display: an ordered list of items, a lookup by file
 * path, a description and an expanded flag. addMedia keeps the list and the map in step. The group
 * can be written to a Parcel and rebuilt from one, so it can be passed between Android components.
 */
package com.allevan.graava.uiModel.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.allevan.graava.model.media.LibraryMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graavaengine.model.EngineMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIMediaGroup implements Parcelable {

    private String mDescription;
    private boolean mExpanded = false;
    /**
     * Maps a file path to its item. A second item with the same path replaces the first here,
     * while both stay in the list.
     */
    private final Map<String, LibraryMediaItem> mFilenameToMediaItemMap;
    /**
     * Keeps items in the order addMedia received them; size, getItem and countOfItemsByType all
     * read this list.
     */
    private final List<LibraryMediaItem> mChildrenMediaItemList;


    public UIMediaGroup() {
        super();

        mFilenameToMediaItemMap = new HashMap<>();
        mChildrenMediaItemList = new ArrayList<>();
    }

    /**
     * Must read in the same order writeToParcel writes: list, map, expanded, then description. A leading 0x01
     * means the field was non-null.
     */
    protected UIMediaGroup(Parcel in) {
        // Items in both collections are recreated with the MediaItem class loader. A collection is
        // left null only when the writer recorded it as null.
        if (in.readByte() == 0x01) {
            mChildrenMediaItemList = new ArrayList<>();
            in.readList(mChildrenMediaItemList, MediaItem.class.getClassLoader());
        } else {
            mChildrenMediaItemList = null;
        }
        if (in.readByte() == 0x01) {
            mFilenameToMediaItemMap = new HashMap<>();
            in.readMap(mFilenameToMediaItemMap, MediaItem.class.getClassLoader());
        } else {
            mFilenameToMediaItemMap = null;
        }
        mExpanded = in.readByte() == 0x01;
        mDescription = in.readString();
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    /**
     * Adds the item to both collections, so lookup by path and access by position stay consistent.
     */
    public void addMedia(LibraryMediaItem media) {
        mChildrenMediaItemList.add(media);
        mFilenameToMediaItemMap.put(media.getFilePath(), media);
    }

    public int getNumberOfMediaOnGroup() {
        return mChildrenMediaItemList.size();
    }

    public int size() {
        return mChildrenMediaItemList.size();
    }

    /**
     * Positions follow insertion order, and an out-of-range pos throws from List.get.
     */
    public LibraryMediaItem getItem(int pos) {
        return mChildrenMediaItemList.get(pos);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a flag byte before each collection so that a null list or map can be restored as null
     * when read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mChildrenMediaItemList == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mChildrenMediaItemList);
        }
        if (mFilenameToMediaItemMap == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeMap(mFilenameToMediaItemMap);
        }
        dest.writeByte((byte) (mExpanded ? 0x01 : 0x00));
        dest.writeString(mDescription);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UIMediaGroup> CREATOR = new Parcelable.Creator<UIMediaGroup>() {
        @Override
        public UIMediaGroup createFromParcel(Parcel in) {
            return new UIMediaGroup(in);
        }

        @Override
        public UIMediaGroup[] newArray(int size) {
            return new UIMediaGroup[size];
        }
    };

    /**
     * Counts matches by scanning the list, so two items sharing a path are both counted.
     */
    public int countOfItemsByType(EngineMedia.MediaType type) {
        int count = 0;

        for (LibraryMediaItem item : mChildrenMediaItemList) {
            if (item.getType() == type) {
                count++;
            }
        }

        return count;
    }
}
