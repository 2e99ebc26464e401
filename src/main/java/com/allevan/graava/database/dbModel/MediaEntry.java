/*
 * Holds one media file's record as plain get/set fields: local path, hash, server link, transfer
 * id, sync state, two flags, time added and id. It can cross Android component boundaries as a
 * Parcelable. writeToParcel and the Parcel constructor must write and read the same fields in the
 * same order, and CREATOR routes unparcelling through that constructor.
 */
package com.allevan.graava.database.dbModel;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaEntry implements Parcelable {
    private String mFilePath;
    /**
     * Starts as an empty string rather than null, but after a parcel round trip it holds whatever
     * was written, null included.
     */
    private String mLinkOnServer = "";
    private String mHash;
    /**
     * Nullable, so the parcel format marks null with a leading byte, since writeInt cannot carry
     * it.
     */
    private Integer mAmazonTransferId;
    /**
     * May be null; toString and both parcel methods pass a null state through.
     */
    private SyncState mSynced;
    private boolean isRecorderByGraava;
    private boolean isExportedToWall;
    private long mDateAddedTimestamp;
    private String mId;

    /**
     * Leaves every field at its Java default except mLinkOnServer, so callers fill the record
     * through the setters.
     */
    public MediaEntry() {
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }

    public String getLinkOnServer() {
        return mLinkOnServer;
    }

    public void setLinkOnServer(String mLinkOnServer) {
        this.mLinkOnServer = mLinkOnServer;
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String md5) {
        mHash = md5;
    }

    public Integer getAmazonTransferId() {
        return mAmazonTransferId;
    }

    public void setAmazonTransferId(Integer transferId) {
        mAmazonTransferId = transferId;
    }

    public SyncState getSyncronizationState() {
        return mSynced;
    }

    public void setSyncronizationState(SyncState syncState) {
        mSynced = syncState;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public boolean getEntryRecorderByGraava() {
        return isRecorderByGraava;
    }

    public void setEntryRecorderByGraava(boolean isRecorderByGraava) {
        this.isRecorderByGraava = isRecorderByGraava;
    }

    public boolean getExportedToWall() {
        return isExportedToWall;
    }

    public void setEntryExportedToWall(boolean isExportedToWall) {
        this.isExportedToWall = isExportedToWall;
    }

    public long getDateAddedTimestamp() {
        return mDateAddedTimestamp;
    }

    public void setDateAddedTimestamp(long mDateAddedTimestamp) {
        this.mDateAddedTimestamp = mDateAddedTimestamp;
    }

    @Override
    public String toString() {
        return "MediaEntry{" +
                "mFilePath='" + mFilePath + '\'' +
                ", mHash='" + mHash + '\'' +
                ", mDateAddedTimestamp=" + mDateAddedTimestamp +
                ", mAmazonTransferId=" + mAmazonTransferId +
                ", mSynced=" + mSynced +
                ", isRecorderByGraava=" + isRecorderByGraava +
                ", isExportedToWall=" + isExportedToWall +
                ", mId='" + mId + '\'' +
                ", mLinkOnServer='" + mLinkOnServer + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mFilePath);
        out.writeLong(mDateAddedTimestamp);
        out.writeString(mHash);
        out.writeString(mLinkOnServer);
        // A presence byte precedes the optional id: 42 writes byte 1 then int 42, while null
        // writes only byte 0.
        if (mAmazonTransferId == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeInt(mAmazonTransferId);
        }
        // writeValue tags the value's type, so a null state survives and readValue can restore the
        // enum with the given class loader.
        out.writeValue(mSynced);
        // Booleans travel as single bytes, 1 for true and 0 for false.
        out.writeByte((byte) (isRecorderByGraava ? 1 : 0));
        out.writeByte((byte) (isExportedToWall ? 1 : 0));
        out.writeString(mId);
    }

    public static final Creator<MediaEntry> CREATOR = new Creator<MediaEntry>() {
        @Override
        public MediaEntry createFromParcel(Parcel in) {
            return new MediaEntry(in);
        }

        @Override
        public MediaEntry[] newArray(int size) {
            return new MediaEntry[size];
        }
    };

    /**
     * Reads mirror the order in writeToParcel exactly; any field added there must be read here at
     * the same position.
     */
    protected MediaEntry(Parcel in) {
        mFilePath = in.readString();
        mDateAddedTimestamp = in.readLong();
        mHash = in.readString();
        mLinkOnServer = in.readString();
        // A presence byte of 0 means the id was null, so no int follows it.
        if (in.readByte() == 0) {
            mAmazonTransferId = null;
        } else {
            mAmazonTransferId = in.readInt();
        }
        mSynced = (SyncState) in.readValue(SyncState.class.getClassLoader());
        // Any non-zero byte reads as true.
        isRecorderByGraava = in.readByte() != 0;
        isExportedToWall = in.readByte() != 0;
        mId = in.readString();
    }
}
