/*
 * Holds the state of one editing session and stores it on disk as a Parcel. That state covers the
 * chosen media and music, photo flag sets, duration and music start, the result and analysis
 * paths, layout and crop choices, titles and a random id. writeToParcel writes the fields in a
 * fixed order and the Parcel constructor reads them back in exactly that order, so the two must
 * always change together. loadFromFile and saveToFile move the parcel to and from one of two app
 * files, "original" or "edited"; saving and deleting run on an AsyncTask worker thread. A static
 * FinalCut cache is shared by every instance, built lazily from the analysis path and dropped when
 * that path is set. Static helpers keep tutorial progress in SharedPreferences, apart from the
 * session files.
 */
package com.allevan.graava.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.allevan.graava.Graava;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.utils.FileUtils;
import com.allevan.graava.utils.ParcelableUtil;
import com.allevan.graavaengine.engine.GraavaEngine;
import com.allevan.graavaengine.model.EngineMedia;
import com.allevan.graavaengine.model.FinalCut;
import com.allevan.graavaengine.model.Interval;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session implements Parcelable {

    /**
     * Each Image item counts as this many milliseconds in getDurationOfSelectedItems.
     */
    public static final int IMAGE_DURATION_IN_MILISECONDS = 2000;
    public static final long MINIMUM_OUTPUT_LENGTH = 6;
    /**
     * Seven seconds, expressed in milliseconds.
     */
    public static final long MINIMUM_INPUT_LENGTH_MILLISECONDS = 7000L;
    // File holding the original session
    private static final String ORIGINAL_FILENAME ="session.parcel";
    // File holding the edited session
    private static final String EDITED_FILENAME ="session_edited.parcel";
    private List<MediaItem> mSelectedMediaItemsList;
    private List<MusicItem> mSelectedMusicItemList;
    // Paths of flagged, selected and unflagged photos
    private Set<String> mFlaggedPhotos, mSelectedPhotos, mUnflaggedPhotos;
    /**
     * Read and written through getVideoDuration and setVideoDuration.
     */
    private long mDurationSelectedForResult;
    private double mStartSelectedMusicForResult;
    private String mVideoResultPath;
    private String mAnalysisResultPath;
    private boolean mKeepVideoSound;
    private boolean mSquaredVideo;
    private boolean mSquaredVideoFixed;
    private boolean mItemsOrderingEditedByUser;
    private boolean mScreenplayCreated;
    /**
     * Random id that prefixes the preview file names, so each session gets its own preview files.
     */
    private String mSessionId;
    /**
     * Keyed by string; stored in the parcel as a count followed by key and Rect pairs.
     */
    private HashMap<String, Rect> mEditedRoi;
    private HashMap<String, String> mTitles;
    private GraavaEngine.ClipsLayoutStrategy mLayoutStrategy;
    private Set<String> mDiscardedVideos;

    /**
     * Static and not part of the parcel, so it is shared by all sessions and outlives reloading a
     * session from file; setAnalysisResultPath is the only method here that clears it.
     */
    private static FinalCut finalCut;


    /**
     * Defaults for a new session: video sound kept, wide (not squared) output, timestamp ordering
     * and a fresh random id.
     */
    public Session() {

        mSelectedMediaItemsList = new ArrayList<>();
        mSelectedMusicItemList = new ArrayList<>();
        mFlaggedPhotos = new HashSet<>();
        mSelectedPhotos = new HashSet<>();
        mUnflaggedPhotos = new HashSet<>();
        mDurationSelectedForResult = 0;
        mStartSelectedMusicForResult = 0;
        mVideoResultPath = "";
        mAnalysisResultPath = "";
        mKeepVideoSound = true;
        mSquaredVideo = false;
        mSquaredVideoFixed = false;
        mItemsOrderingEditedByUser = false;
        mScreenplayCreated = false;
        mSessionId = UUID.randomUUID().toString();
        mEditedRoi = new HashMap<>();
        mTitles = new HashMap<>();
        mLayoutStrategy = GraavaEngine.ClipsLayoutStrategy.SortByTimestamp;
        mDiscardedVideos = new HashSet<>();
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. Each nullable collection is
     * preceded by a presence byte, 1 meaning a list follows. A 0 still yields an empty collection
     * rather than null, so a restored session never holds null for these sets and lists.
     */
    protected Session(Parcel in) {
        // If not null
        if (in.readByte() == 1) {
            mSelectedMediaItemsList = new ArrayList<>();
            in.readList(mSelectedMediaItemsList, MediaItem.class.getClassLoader());
        }
        else {
            mSelectedMediaItemsList = new ArrayList<>();
        }
        if (in.readByte() == 1) {
            mSelectedMusicItemList = new ArrayList<>();
            in.readList(mSelectedMusicItemList, MusicItem.class.getClassLoader());
        }
        else {
            mSelectedMusicItemList = new ArrayList<>();
        }
        if (in.readByte() == 1) {
            List<String> tmpFlaggedList = new ArrayList<>();
            in.readStringList(tmpFlaggedList);
            mFlaggedPhotos = new HashSet<>(tmpFlaggedList);
        }
        else {
            mFlaggedPhotos = new HashSet<>();
        }
        if (in.readByte() == 1) {
            List<String> tmpUnflaggedList = new ArrayList<>();
            in.readStringList(tmpUnflaggedList);
            mUnflaggedPhotos = new HashSet<>(tmpUnflaggedList);
        }
        else {
            mUnflaggedPhotos = new HashSet<>();
        }
        // Primitive and string fields are written without a presence byte and are read back
        // directly.
        mDurationSelectedForResult = in.readLong();
        mStartSelectedMusicForResult = in.readDouble();
        mVideoResultPath = in.readString();
        mAnalysisResultPath = in.readString();
        mKeepVideoSound = in.readByte() == 1;
        mSquaredVideo = in.readByte() == 1;
        // If not null
        if (in.readByte() == 1) {
            List<String> tmpDiscardedList = new ArrayList<>();
            in.readStringList(tmpDiscardedList);
            mDiscardedVideos = new HashSet<>(tmpDiscardedList);
        }
        else {
            mDiscardedVideos = new HashSet<>();
        }
        // Get layout strtegy from array, by its index
        mLayoutStrategy = GraavaEngine.ClipsLayoutStrategy.values()[in.readInt()];
        mSquaredVideoFixed = in.readByte() == 1;

        // Count first, then that many key and Rect pairs, matching the loop in writeToParcel.
        int numberOfRois = in.readInt();
        mEditedRoi = new HashMap<>();
        for (int i=0; i< numberOfRois; i++){
            String key = in.readString();
            Rect value = in.readParcelable(Rect.class.getClassLoader());
            mEditedRoi.put(key, value);
        }

        // Read here, after the ROI map, because that is where writeToParcel puts it.
        mItemsOrderingEditedByUser = in.readByte() == 1;

        int titlesSize = in.readInt();
        mTitles = new HashMap<>();
        for (int i=0 ;i < titlesSize; i++ )
        {
            String titlekey = in.readString();
            String titleval = in.readString();
            mTitles.put(titlekey,titleval);
        }
        mScreenplayCreated = in.readByte() == 1;
        mSessionId = in.readString();

        // A null id in the parcel gets a new UUID. Preview files named with any earlier id are
        // then no longer found by getPreviewFile.
        if (mSessionId == null) {
            mSessionId = UUID.randomUUID().toString();
        }

        // Selected photos come last in the stream, after the session id.
        if (in.readByte() == 1) {
            List<String> tmpSelectedList = new ArrayList<>();
            in.readStringList(tmpSelectedList);
            mSelectedPhotos = new HashSet<>(tmpSelectedList);
        }
        else {
            mSelectedPhotos = new HashSet<>();
        }
    }

    /**
     * Used by loadFromFile to rebuild a Session from the stored bytes.
     */
    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    /**
     * Returns null when the file is missing or any exception occurs while reading, so callers must
     * handle null. The flag picks between the original and the edited file.
     */
    public static synchronized Session loadFromFile(Context context, boolean original) {
        Session newSession = null;
        try {
            newSession = ParcelableUtil.loadFromFile(context, Session.CREATOR, original? ORIGINAL_FILENAME:EDITED_FILENAME);
        }
        catch (Exception ignore) {
        }
        return newSession;
    }

    /**
     * Deletion runs on a worker thread, so this returns before the file is gone. Only deleting the
     * original also removes the whole session folder.
     */
    public static synchronized void deleteSession(final Context context, final boolean original) {
        AsyncTask.execute(new Runnable(){
            public void run()  {
                context.deleteFile(original ? ORIGINAL_FILENAME :EDITED_FILENAME);
                if (original) {
                    // Removing the session folder
                    deleteSessionFolder();
                }
            }
        });
    }

    /**
     * The parcel is built when the background task runs, not at the call. Changes made to this
     * instance in between may therefore end up in the file. synchronized covers only the
     * scheduling of the task.
     */
    public synchronized void saveToFile(final Context context, final boolean original) {
        AsyncTask.execute(new Runnable(){
            public void run()  {
                ParcelableUtil.saveToFile(context,
                        Session.this,
                        original ? ORIGINAL_FILENAME : EDITED_FILENAME);
            }
        });
    }

    /**
     * The app files directory plus "session" and a trailing separator, so callers can append file
     * names directly.
     */
    public static String getSessionPath() {
        return Graava.getAppContext().getFilesDir() + File.separator + "session" + File.separator;
    }

    /**
     * Runs "rm -r" as a separate process and returns without waiting for it to finish. An
     * IOException from starting the process is ignored, and nothing happens when the folder does
     * not exist.
     */
    public static void deleteSessionFolder() {
        String sessionPath = Session.getSessionPath();
        File sessionDir = new File(sessionPath);
        if (sessionDir.exists()) {
            String Command ="rm -r " + sessionPath;
            Runtime runtime = Runtime.getRuntime();
            try
            {
                runtime.exec(Command);
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Picks the square or wide variant from the session's current squared flag.
     */
    public File getPreviewFile() {
        return getPreviewFile(isSquaredVideo());
    }

    /**
     * Previews folder + session id + "_preview_" + "square" or "wide" + ".mp4"; for example, id
     * "abc" and squared=true give "abc_preview_square.mp4".
     */
    private File getPreviewFile(boolean squared) {
        String previewPath = FileUtils.getPreviewsFolder(Graava.getAppContext()) + mSessionId + "_preview_" + (squared ? "square" : "wide") + ".mp4";
        return new File(previewPath);
    }

    /**
     * Deletes both variants, since either may have been rendered before the analysis changed.
     */
    private void removePreviews() {
        File file = getPreviewFile(false);
        if (file.exists()) {
            file.delete();
        }
        file = getPreviewFile(true);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format read by the Parcel constructor. Each nullable collection
     * gets a 0/1 presence byte, and sets are copied to ArrayLists so they can be written as string
     * lists.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mSelectedMediaItemsList == null) {
            dest.writeByte((byte)0);
        }
        else {
            dest.writeByte((byte)1);
            dest.writeList(mSelectedMediaItemsList);
        }
        if (mSelectedMusicItemList == null) {
            dest.writeByte((byte)0);
        }
        else {
            dest.writeByte((byte)1);
            dest.writeList(mSelectedMusicItemList);
        }
        if (mFlaggedPhotos == null) {
            dest.writeByte((byte)0);
        }
        else {
            dest.writeByte((byte)1);
            dest.writeStringList(new ArrayList<>(mFlaggedPhotos));
        }
        if (mUnflaggedPhotos == null) {
            dest.writeByte((byte)0);
        }
        else {
            dest.writeByte((byte)1);
            dest.writeStringList(new ArrayList<>(mUnflaggedPhotos));
        }
        dest.writeLong(mDurationSelectedForResult);
        dest.writeDouble(mStartSelectedMusicForResult);
        dest.writeString(mVideoResultPath);
        dest.writeString(mAnalysisResultPath);
        dest.writeByte((byte)(mKeepVideoSound ? 1:0));
        dest.writeByte((byte)(mSquaredVideo ? 1:0));
        if (mDiscardedVideos == null) {
            dest.writeByte((byte)0);
        }
        else {
            dest.writeByte((byte)1);
            dest.writeStringList(new ArrayList<>(mDiscardedVideos));
        }
        // Stored as the enum ordinal, so reordering or inserting ClipsLayoutStrategy constants
        // changes which strategy a saved file maps back to.
        dest.writeInt(mLayoutStrategy.ordinal());
        dest.writeByte((byte)(mSquaredVideoFixed ? 1:0));

        // mEditedRoi and mTitles have no presence byte, so they must be non-null here. The HashMap
        // iteration order does not matter because the reader rebuilds a map.
        dest.writeInt(mEditedRoi.size());
        for (String key: mEditedRoi.keySet()){
            dest.writeString(key);
            dest.writeParcelable(mEditedRoi.get(key), 0);
        }
        dest.writeByte((byte)(mItemsOrderingEditedByUser ? 1:0));
        dest.writeInt(mTitles.size());
        for (String key: mTitles.keySet()){
            dest.writeString(key);
            dest.writeString(mTitles.get(key));
        }
        dest.writeByte((byte) (mScreenplayCreated ? 1 : 0));
        // Written before the selected photos, mirroring the read order.
        dest.writeString(mSessionId);

        if (mSelectedPhotos == null) {
            dest.writeByte((byte)0);
        }
        else {
            dest.writeByte((byte)1);
            dest.writeStringList(new ArrayList<>(mSelectedPhotos));
        }
    }

    /**
     * Returns the live list, not a copy; changes by callers alter the session directly.
     */
    public final List<MediaItem> getSelectedMediaItems() {
        return mSelectedMediaItemsList;
    }

    public void clearSelectedMusics()
    {
        // Replaces the list with a new empty one, so lists handed out earlier by getSelectedMusics
        // are not cleared.
        mSelectedMusicItemList = new ArrayList<MusicItem>();
    }

    public List<MusicItem> getSelectedMusics()
    {
        return mSelectedMusicItemList;
    }

    public void setSelectedMusics(List<MusicItem> selelectedMusics)
    {
        mSelectedMusicItemList  = selelectedMusics;
    }

    public long getVideoDuration() { return mDurationSelectedForResult; }

    public void setVideoDuration(long videoDuration) {
        mDurationSelectedForResult = videoDuration;
    }

    public double getMusicStartInterval() { return mStartSelectedMusicForResult; }

    public void setMusicStartInterval(double musicStartInterval) {
        mStartSelectedMusicForResult = musicStartInterval;
    }

    public void setSelectedMediaItems(List<MediaItem> selectedMediaItems)
    {
        mSelectedMediaItemsList = selectedMediaItems;
    }

    /**
     * Sums videos by their own duration and images at IMAGE_DURATION_IN_MILISECONDS; other media
     * types add nothing and an empty list gives 0. Example: two images and one 5000 ms video give
     * 2000 + 2000 + 5000 = 9000 ms.
     */
    public long getDurationOfSelectedItems() {
        long duration = 0;

        for(MediaItem item : mSelectedMediaItemsList) {
            if (item.getType() == EngineMedia.MediaType.Video) {
                duration += item.getDurationMillis();
            }
            else if (item.getType() == EngineMedia.MediaType.Image) {
                duration +=IMAGE_DURATION_IN_MILISECONDS;
            }
        }
        return duration;
    }

    public void setVideoResultPath(String videoResultPath) {
        mVideoResultPath = videoResultPath;
    }

    public String getAnalysisResultPath() {
        return mAnalysisResultPath;
    }

    /**
     * Built once from the current analysis path and then reused from the static cache. Building a
     * new one resets this session's screenplay flag to false.
     */
    public FinalCut getFinalCut() {
        if(finalCut == null) {
            finalCut = new FinalCut(getAnalysisResultPath());
            setScreenplayCreated(false);
        }
        return finalCut;
    }

    /**
     * A new analysis invalidates the cached FinalCut and the preview files rendered from the old
     * one, so both are dropped here.
     */
    public void setAnalysisResultPath(String analysisResultPath) {
        mAnalysisResultPath = analysisResultPath;
        finalCut = null;
        removePreviews();
    }

    public boolean isKeepVideoSound() { return mKeepVideoSound; }

    public void setKeepVideoSound(boolean keepVideoSound) {
        mKeepVideoSound = keepVideoSound;
    }

    public boolean isSquaredVideo() { return mSquaredVideo; }

    public void setSquaredVideo(boolean squaredVideo) {
        mSquaredVideo = squaredVideo;
    }

    /**
     * A photo counts as flagged when the user flagged it or when it was selected from the final
     * cut.
     */
    public boolean isPhotoFlagged(String photoPath) {
        return mFlaggedPhotos.contains(photoPath) || mSelectedPhotos.contains(photoPath);
    }

    /**
     * Moves the path out of the unflagged set; the selected set is left as it is.
     */
    public void setPhotoFlagged(String photoPath) {
        mUnflaggedPhotos.remove(photoPath);
        mFlaggedPhotos.add(photoPath);
    }

    /**
     * Removes the path from both the flagged and selected sets, so isPhotoFlagged returns false
     * afterwards.
     */
    public void setPhotoUnflagged(String photoPath) {
        mFlaggedPhotos.remove(photoPath);
        mSelectedPhotos.remove(photoPath);
        mUnflaggedPhotos.add(photoPath);
    }

    /**
     * Replaces the selected set with the paths of all Image intervals in the given cut. The
     * parameter hides the static finalCut field.
     */
    public void loadSelectedPhotosFromFinalCut(FinalCut finalCut) {
        mSelectedPhotos.clear();
        for (Interval interval : finalCut.getIntervals()) {
            if (interval.getType() == FinalCut.IntervalType.Image) {
                mSelectedPhotos.add(interval.getPath());
            }
        }
    }

    public Set<String> getFlaggedPhotos() {
        return mFlaggedPhotos;
    }

    public Set<String> getUnflaggedPhotos() {
        return mUnflaggedPhotos;
    }

    public void setUnflaggedPhotos(Set<String> unflaggedPhotos) {
        mUnflaggedPhotos = unflaggedPhotos;
    }

    public Set<String> getDiscardedVideos() {
        return mDiscardedVideos;
    }

    public void setDiscardedVideos(Set<String> discardedVideos) {
        mDiscardedVideos = discardedVideos;
    }

    public GraavaEngine.ClipsLayoutStrategy getLayoutStrategy() {
        return mLayoutStrategy;
    }

    public void setLayoutStrategy(GraavaEngine.ClipsLayoutStrategy layoutStrategy) {
        mLayoutStrategy = layoutStrategy;
    }

    public boolean isSquaredVideoFixed() {
        return mSquaredVideoFixed;
    }

    public void setSquaredVideoFixed(boolean squaredVideoFixed) {
        mSquaredVideoFixed = squaredVideoFixed;
    }

    public void setEditedRoi(HashMap<String, Rect> editedRoi) {
        mEditedRoi = editedRoi;
    }

    public HashMap<String, Rect> getEditedRoi() {
        return mEditedRoi;
    }

    public boolean isItemsOrderingEditedByUser() {
        return mItemsOrderingEditedByUser;
    }

    public void setItemsOrderingEditedByUser(boolean mItemsOrderingEditedByUser) {
        this.mItemsOrderingEditedByUser = mItemsOrderingEditedByUser;
    }

    public void setTitles(HashMap<String, String> titles)
    {
        mTitles = titles;
    }

    public HashMap<String, String> getTitles()
    {
        return mTitles;
    }

    /**
     * Saved by ordinal in getCameraTutorialStage and setCameraTutorialStage, so the constant order
     * is part of the stored format.
     */
    public enum TutorialStages
    {
        CAMERA,
        LIBRARY,
        DURATION,
        VIDEO_RESULT,
        ADJUST,
        INACTIVE,
        EXTRA_ONE,
        EXTRA_ADJUST_PHOTO,
        EXTRA_ADJUST_VIDEO;
    };

    /**
     * Used both as the preferences file name and as the key inside it.
     */
    private final static String TUTORIAL_STAGE = "tutorial_stage";
    /**
     * apply() commits the edit in memory at once and writes it to disk in the background.
     */
    public static void setCameraTutorialStage(Session.TutorialStages stage)
    {

        SharedPreferences PreferencesManager = Graava.getAppContext().getSharedPreferences(TUTORIAL_STAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor PreferencesEditor = PreferencesManager.edit();
        PreferencesEditor.putInt(TUTORIAL_STAGE, stage.ordinal());
        PreferencesEditor.apply();
    }

    /**
     * Defaults to CAMERA when nothing is stored. A stored ordinal beyond the enum's size throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Session.TutorialStages getCameraTutorialStage()
    {
        SharedPreferences prefs = Graava.getAppContext().getSharedPreferences(TUTORIAL_STAGE, Context.MODE_PRIVATE);
        return TutorialStages.values()[prefs.getInt(TUTORIAL_STAGE, TutorialStages.CAMERA.ordinal())];
    }

    public static final String TUTORIAL = "Tutorial";
    public static final String TUTORIAL_EXTRA_ONE_COMPLETED = "TUTORIAL_EXTRA_ONE_COMPLETED";
    public static final String TUTORIAL_EXTRA_ADJUST_VIDEO_COMPLETED = "TUTORIAL_EXTRA_ADJUST_VIDEO_COMPLETED";
    public static final String TUTORIAL_EXTRA_ADJUST_PHOTO_COMPLETED = "TUTORIAL_EXTRA_ADJUST_PHOTO_COMPLETED";
    public static final String TUTORIAL_EXTRA_PHOTO_VIDEO_CHECKED = "TUTORIAL_EXTRA_PHOTO_VIDEO_CHECKED";
    /**
     * Boolean tutorial flags live in the "Tutorial" preferences file, separate from the stage
     * file.
     */
    private static void setTutorialFlag(String flagName, boolean set)
    {
        SharedPreferences PreferencesManager = Graava.getAppContext().getSharedPreferences(TUTORIAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor PreferencesEditor = PreferencesManager.edit();
        PreferencesEditor.putBoolean(flagName, set);
        PreferencesEditor.apply();
    }

    /**
     * An unset flag reads as false.
     */
    private static boolean getTutorialFlag(String flagName)
    {
        SharedPreferences PreferencesManager = Graava.getAppContext().getSharedPreferences(TUTORIAL, Context.MODE_PRIVATE);
        return PreferencesManager.getBoolean(flagName, false);
    }

    /**
     * Stored in the same "Tutorial" file as the extra-step flags.
     */
    private final static String SKIP_TUTORIAL = "skip_tutorial";
    public static void setSkipTutorial(boolean skip) {setTutorialFlag(SKIP_TUTORIAL, skip);}
    public static boolean shouldSkipTutorial() { return getTutorialFlag(SKIP_TUTORIAL); }

    public static void setTutorialExtraOneCompleted(boolean completed){setTutorialFlag(TUTORIAL_EXTRA_ONE_COMPLETED, completed);}
    public static boolean tutorialExtraOneCompleted(){return getTutorialFlag(TUTORIAL_EXTRA_ONE_COMPLETED);}
    public static void setTutorialExtraAdjustVideoCompleted(boolean completed){setTutorialFlag(TUTORIAL_EXTRA_ADJUST_VIDEO_COMPLETED, completed);}
    public static boolean tutorialExtraAdjustVideoCompleted(){return getTutorialFlag(TUTORIAL_EXTRA_ADJUST_VIDEO_COMPLETED);}
    public static void setTutorialExtraAdjustPhotoCompleted(boolean completed){setTutorialFlag(TUTORIAL_EXTRA_ADJUST_PHOTO_COMPLETED, completed);}
    public static boolean tutorialExtraAdjustPhotoCompleted(){return getTutorialFlag(TUTORIAL_EXTRA_ADJUST_PHOTO_COMPLETED);}
    public static void setTutorialExtraPhotoVideoChecked(boolean completed){setTutorialFlag(TUTORIAL_EXTRA_PHOTO_VIDEO_CHECKED, completed);}
    public static boolean tutorialExtraPhotoVideoChecked(){return getTutorialFlag(TUTORIAL_EXTRA_PHOTO_VIDEO_CHECKED);}

    /**
     * Set to false by getFinalCut whenever it builds a new FinalCut.
     */
    public boolean isScreenplayCreated() {
        return mScreenplayCreated;
    }

    public void setScreenplayCreated(boolean screenplayCreated) {
        mScreenplayCreated = screenplayCreated;
    }
}
