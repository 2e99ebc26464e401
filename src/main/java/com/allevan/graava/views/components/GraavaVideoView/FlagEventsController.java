/*
 * Keeps per-video lists of flagged time spans and turns user edits into flag and unflag lists that
 * are written out to flag files. The displayed map is filled from an engine final cut, while flag
 * files are read through FlagFileReader callbacks into the original and user-created maps.
 * Inserting a flag merges it into the displayed and user-flag lists and cuts it out of the user
 * unflags, and removing does the mirror image. The merge helpers expect each list ordered by start
 * with no overlaps and keep it so. Edits and finished loads notify a weakly held listener, and the
 * five maps can be parceled to an app-private file and restored.
 */
package com.allevan.graava.views.components.GraavaVideoView;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.util.Log;

import com.allevan.graava.Graava;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.utils.ParcelableUtil;
import com.allevan.graava.utils.flagFiles.FlagFileReader;
import com.allevan.graava.utils.flagFiles.FlagFileWriter;
import com.allevan.graavaengine.model.EngineMedia;
import com.allevan.graavaengine.model.FinalCut;
import com.allevan.graavaengine.model.Interval;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * insertFlagEvent, removeItem, the save task and the load callbacks lock this instance; the
 * getters, hasFlagEventForThisSecond and loadFlagMapFromFinalCut do not.
 */
public class FlagEventsController implements Parcelable {
    private static final String TAG = FlagEventsController.class.getSimpleName();

    // the flag events displayed to the user, per file
    private HashMap<String, ArrayList<FlagEvent>> mFlagEventMap;

    // original flags and unflags as loaded from the flag files
    private HashMap<String, ArrayList<FlagEvent>> mOriginalFlagsMap;
    private HashMap<String, ArrayList<FlagEvent>> mOriginalUnflagsMap;

    // user created flags and unflags, written to the flag files
    private HashMap<String, ArrayList<FlagEvent>> mUserCreatedFlagsMap;
    private HashMap<String, ArrayList<FlagEvent>> mUserCreatedUnflagsMap;

    // keep track of if a flagEvent is in progress.
    private long mFlagInProgressStart = -1;

    /**
     * Held weakly so the controller does not keep its listener alive; each notification checks for
     * both an unset and a cleared reference.
     */
    private WeakReference<FlagEventControllerListener> mListener;
    /**
     * App-private file name shared by loadFromFile, saveToFile and deleteFlagControllerFile.
     */
    private static final String FILENAME = "flagscontroller.parcel";

    /**
     * Starts with all five maps empty and non-null, no listener and no flag in progress.
     */
    public FlagEventsController() {
        mFlagEventMap = new HashMap<>();
        mOriginalFlagsMap = new HashMap<>();
        mOriginalUnflagsMap = new HashMap<>();
        mUserCreatedFlagsMap = new HashMap<>();
        mUserCreatedUnflagsMap = new HashMap<>();
    }

    /**
     * Reads five presence-byte and map pairs in the order writeToParcel writes them; a byte other
     * than 0x01 leaves that map null. The field initializer still sets the in-progress start to
     * -1.
     */
    protected FlagEventsController(Parcel in) {
        if (in.readByte() == 0x01) {
            mFlagEventMap = new HashMap<String, ArrayList<FlagEvent>>();
            in.readMap(mFlagEventMap, getClass().getClassLoader());
        } else {
            mFlagEventMap = null;
        }

        if (in.readByte() == 0x01) {
            mOriginalFlagsMap = new HashMap<String, ArrayList<FlagEvent>>();
            in.readMap(mOriginalFlagsMap, getClass().getClassLoader());
        } else {
            mOriginalFlagsMap = null;
        }

        if (in.readByte() == 0x01) {
            mOriginalUnflagsMap = new HashMap<String, ArrayList<FlagEvent>>();
            in.readMap(mOriginalUnflagsMap, getClass().getClassLoader());
        } else {
            mOriginalUnflagsMap = null;
        }

        if (in.readByte() == 0x01) {
            mUserCreatedFlagsMap = new HashMap<String, ArrayList<FlagEvent>>();
            in.readMap(mUserCreatedFlagsMap, getClass().getClassLoader());
        } else {
            mUserCreatedFlagsMap = null;
        }

        if (in.readByte() == 0x01) {
            mUserCreatedUnflagsMap = new HashMap<String, ArrayList<FlagEvent>>();
            in.readMap(mUserCreatedUnflagsMap, getClass().getClassLoader());
        } else {
            mUserCreatedUnflagsMap = null;
        }
    }

    /**
     * Rebuilds through CREATOR, so the listener and in-progress start are not restored. Being
     * static and synchronized, it locks the class rather than any instance.
     */
    public synchronized static FlagEventsController loadFromFile(Context context) {
        return ParcelableUtil.loadFromFile(context, FlagEventsController.CREATOR, FILENAME);
    }

    /**
     * Queues the deletion on AsyncTask's background executor and returns at once, so the file may
     * still exist right after this call.
     */
    public synchronized static void deleteFlagControllerFile(final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                context.deleteFile(FILENAME);
            }
        });
    }

    /**
     * The parcel is written later on a background thread from the live object, under this
     * object's lock, so it never sees a half-done edit; edits made after this call may still land
     * in the file.
     */
    public synchronized void saveToFile(final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (FlagEventsController.this) {
                    ParcelableUtil.saveToFile(context, FlagEventsController.this, FILENAME);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; a null listener makes notifications no-ops because get then
     * returns null.
     */
    public void setListener(FlagEventControllerListener listener) {
        mListener = new WeakReference<>(listener);
    }

    /**
     * Removes the first displayed event whose span covers currentSecond, both ends included,
     * comparing it directly with event start and end. The removed span is merged into the user
     * unflags and cut out of the user flags, then both of this file's lists are written out. With
     * no covering event nothing changes beyond creating an empty displayed list for the file.
     */
    public synchronized void removeItem(final String filePath, long currentSecond) {
        if (!mFlagEventMap.containsKey(filePath)) {
            mFlagEventMap.put(filePath, new ArrayList<FlagEvent>());
        }

        ArrayList<FlagEvent> flagEventArrayList = mFlagEventMap.get(filePath);
        for (FlagEvent item: flagEventArrayList) {
            if (currentSecond >= item.getStart() && currentSecond <= item.getEnd()) {
                flagEventArrayList.remove(item);

                // update user created unflag array
                if (!mUserCreatedUnflagsMap.containsKey(filePath)) {
                    mUserCreatedUnflagsMap.put(filePath, new ArrayList<FlagEvent>());
                }

                ArrayList<FlagEvent> unflagEvents = mUserCreatedUnflagsMap.get(filePath);
                mergeEventIntoList(item, unflagEvents);

                // remove user created flag
                if (!mUserCreatedFlagsMap.containsKey(filePath)) {
                    mUserCreatedFlagsMap.put(filePath, new ArrayList<FlagEvent>());
                }
                // Example: user flags [0,5000] with removed span [1000,2000] leave [0,1000] and
                // [2000,5000].
                mergeNewFlagWithOppositeFlags(item, mUserCreatedFlagsMap.get(filePath));

                if (mListener != null
                        && mListener.get() != null) {
                    mListener.get().eventSetChanged();
                }

                writeFlagEvents(filePath, mUserCreatedUnflagsMap.get(filePath), mUserCreatedFlagsMap.get(filePath));
                Log.i(TAG, "RemoveFlagEvent: " + flagEventArrayList.toString());
                // Stopping here is required: the list was changed inside the for-each, and going
                // on would make its iterator throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Returns the stored list itself, so a caller's edits change the controller; an unknown file
     * gets a fresh empty list that is not stored.
     */
    public ArrayList<FlagEvent> getAllEvents(final String filePath) {
        return mFlagEventMap.containsKey(filePath) ? mFlagEventMap.get(filePath) : new ArrayList<FlagEvent>();
    }

    /**
     * Same contract as getAllEvents, for the user-created flags.
     */
    public ArrayList<FlagEvent> getUserFlags(final String filePath) {
        return mUserCreatedFlagsMap.containsKey(filePath) ? mUserCreatedFlagsMap.get(filePath) : new ArrayList<FlagEvent>();
    }

    /**
     * Same contract as getAllEvents, for the user-created unflags.
     */
    public ArrayList<FlagEvent> getUserUnflags(final String filePath) {
        return mUserCreatedUnflagsMap.containsKey(filePath) ? mUserCreatedUnflagsMap.get(filePath) : new ArrayList<FlagEvent>();
    }

    /**
     * -1 is the marker for no flag in progress, so a real start of -1 reads as none.
     */
    public boolean flaggingInProgress() {
        return mFlagInProgressStart != -1;
    }

    public long getFlagInProgressStart() {
        return mFlagInProgressStart;
    }

    public void setFlagInProgressStart(long flagEventStart) {
        mFlagInProgressStart = flagEventStart;
    }

    /**
     * Same inclusive coverage test as removeItem but read-only; a file with no list gives false.
     */
    public boolean hasFlagEventForThisSecond(String filePath, long currentSecond) {
        boolean hasFlagEvent = false;
        ArrayList<FlagEvent> flagEventArrayList = mFlagEventMap.get(filePath);

        if (flagEventArrayList != null) {
            for (FlagEvent item: flagEventArrayList) {
                if (currentSecond >= item.getStart() && currentSecond <= item.getEnd()) {
                    hasFlagEvent = true;
                    break;
                }
            }
        }
        return hasFlagEvent;
    }

    /**
     * Merges newEvent into the displayed list and the user flags, cuts its span out of the user
     * unflags, then writes this file's unflags and flags. Each of the two merges notifies the
     * listener, so one insert notifies twice.
     */
    public synchronized void insertFlagEvent(final String filePath, FlagEvent newEvent) {
        if (!mFlagEventMap.containsKey(filePath)) {
            mFlagEventMap.put(filePath, new ArrayList<FlagEvent>());
        }
        ArrayList<FlagEvent> flagEventArrayList = mFlagEventMap.get(filePath);
        mergeEventIntoList(newEvent, flagEventArrayList);

        // update user created flag array
        if (!mUserCreatedFlagsMap.containsKey(filePath)) {
            mUserCreatedFlagsMap.put(filePath, new ArrayList<FlagEvent>());
        }

        ArrayList<FlagEvent> userFlagEvents = mUserCreatedFlagsMap.get(filePath);
        mergeEventIntoList(newEvent, userFlagEvents);

        // remove user created unflag
        if (!mUserCreatedUnflagsMap.containsKey(filePath)) {
            mUserCreatedUnflagsMap.put(filePath, new ArrayList<FlagEvent>());
        }
        mergeNewFlagWithOppositeFlags(newEvent, mUserCreatedUnflagsMap.get(filePath));

        writeFlagEvents(filePath, mUserCreatedUnflagsMap.get(filePath), mUserCreatedFlagsMap.get(filePath));
    }

    /**
     * Cuts the span of newEvent out of a list ordered by start, scanning from the end so that
     * removing or inserting at i leaves the unvisited indices below it in place. Each overlapping
     * event is dropped, split or trimmed, and every rebuilt piece is typed USER. Example:
     * [1000,6000] against new [2000,3000] becomes [1000,2000] and [3000,6000].
     */
    private void mergeNewFlagWithOppositeFlags(FlagEvent newEvent, final List<FlagEvent> oppositeFlagsList) {
        for (int i = oppositeFlagsList.size() - 1; i >= 0; i--) {
            FlagEvent event = oppositeFlagsList.get(i);

            // events starting after the new event ends are skipped
            if (event.getStart() <= newEvent.getEnd()) {
                if (event.getEnd() < newEvent.getStart()) {
                    // this event ends before the new event starts, so no earlier event can overlap it
                    return;
                }
                // Bounds are inclusive, so an event equal to newEvent is removed outright.
                if (event.getStart() >= newEvent.getStart() && event.getEnd() <= newEvent.getEnd()) {
                    // this event is contained in the new event, so we can just remove this event
                    oppositeFlagsList.remove(i);
                } else if (event.getStart() < newEvent.getStart() && event.getEnd() > newEvent.getEnd()) {
                    // this event contains the new event in it, so we need to split it into two events
                    oppositeFlagsList.set(i, new FlagEvent(event.getStart(), newEvent.getStart() - event.getStart(), FlagEvent.FlagEventType.USER));
                    // The later piece goes right after i, keeping the order, and sits above the
                    // scan so it is not revisited.
                    oppositeFlagsList.add(i + 1, new FlagEvent(newEvent.getEnd(), event.getEnd() - newEvent.getEnd(), FlagEvent.FlagEventType.USER));
                } else if (event.getStart() < newEvent.getStart()) {
                    // this event starts before the new event, so we need to trim off the end of this event
                    oppositeFlagsList.set(i, new FlagEvent(event.getStart(), newEvent.getStart() - event.getStart(), FlagEvent.FlagEventType.USER));
                } else if (event.getEnd() >= newEvent.getEnd()) {
                    // this event starts inside the new event, so we need to trim off the beginning of this event
                    oppositeFlagsList.set(i, new FlagEvent(newEvent.getEnd(), event.getEnd() - newEvent.getEnd(), FlagEvent.FlagEventType.USER));
                }
            }
        }
    }

    /**
     * Inserts newEvent into a list ordered by start, fusing it with every event it touches or
     * overlaps into one USER event, then notifies the listener. Walking backwards, events starting
     * after the new end are kept, overlapping ones widen the bounds and are removed, and the first
     * event ending before the new start fixes the insert slot. Example:
     * [0,1000],[2000,3000],[5000,6000] plus [2500,4000] gives [0,1000],[2000,4000],[5000,6000].
     */
    private void mergeEventIntoList(FlagEvent newEvent, ArrayList<FlagEvent> flagEventArrayList) {
        long newStart = newEvent.getStart();
        long newEnd = newEvent.getEnd();

        // find where the new flagEvent belongs to update mergeStart
        // iterate backwards so that we can remove from the arraylist as we iterate
        int mergeStart=-1;
        for (int i = flagEventArrayList.size() - 1; i >= 0; i--) {
            FlagEvent flagEvent = flagEventArrayList.get(i);
            if (flagEvent.getEnd() < newEvent.getStart()) {
                // Every removal so far was above i, so i + 1 is still the slot just after this
                // event.
                mergeStart = i + 1;
                break;
            } else if (flagEvent.getStart() <= newEvent.getEnd()) {
                // update new start and end time if we are going to be removing this item.
                newStart = Math.min(newStart, flagEvent.getStart());
                newEnd = Math.max(newEnd, flagEvent.getEnd());

                flagEventArrayList.remove(i);
            }
        }

        // no earlier event was found, so insert at the front
        mergeStart = Math.max(mergeStart, 0);

        // insert the new merged flagEvent
        flagEventArrayList.add(mergeStart, new FlagEvent(newStart, newEnd - newStart, FlagEvent.FlagEventType.USER));

        if (mListener != null
                && mListener.get() != null) {
            mListener.get().eventSetChanged();
        }
    }

    /**
     * Hands flags and unflags to two separate FlagFileReader tasks; each callback locks this
     * controller before touching the maps and then notifies the listener.
     */
    public void loadOriginalFlags(List<MediaItem> mediaItemList) {
        loadFlags(mediaItemList);
        loadUnflags(mediaItemList);
    }

    /**
     * Only video items are read. For each, the user file under the flags folder is preferred and
     * the file directly in the files directory is the fallback; each pair holds the flag file
     * path, then the media path.
     */
    private void loadFlags(List<MediaItem> mediaItemList) {
        List<Pair<String, String>> flagsFilePairs = new ArrayList<Pair<String, String>>();
        for (MediaItem mediaItem : mediaItemList) {
            if (mediaItem.getType() == EngineMedia.MediaType.Video) {
                String userPath = getFlagFilePath(mediaItem.getFilePath(), "flags", true);
                if (!new File(userPath).exists()) {
                    userPath = getFlagFilePath(mediaItem.getFilePath(), "flags", false);
                }
                flagsFilePairs.add(Pair.create(userPath, mediaItem.getFilePath()));
            }
        }

        FlagFileReader flagsReader = new FlagFileReader(new FlagFileReader.AsyncTaskListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onTaskComplete(HashMap<String, ArrayList<FlagEvent>> flags) {
                synchronized (FlagEventsController.this) {
                    for (String key : flags.keySet()) {
                        // The originals get their own copy of each list, while putAll below stores
                        // the loaded lists themselves in the user map, so later user edits leave
                        // the originals unchanged.
                        mOriginalFlagsMap.put(key, new ArrayList<FlagEvent>(flags.get(key)));
                    }

                    // Any existing user lists under the same keys are replaced.
                    mUserCreatedFlagsMap.putAll(flags);
                }

                // The listener is called after the lock is released.
                if (mListener != null
                        && mListener.get() != null) {
                    mListener.get().eventSetChanged();
                }
            }

            @Override
            public void onTaskCancelled() {
            }
        });
        flagsReader.execute(flagsFilePairs.toArray(new Pair[flagsFilePairs.size()]));
    }

    /**
     * Unlike loadFlags, only the user unflag file under the flags folder is named, with no
     * fallback path.
     */
    private void loadUnflags(List<MediaItem> mediaItemList) {
        List<Pair<String, String>> flagsFilePairs = new ArrayList<Pair<String, String>>();
        for (MediaItem mediaItem : mediaItemList) {
            if (mediaItem.getType() == EngineMedia.MediaType.Video) {
                flagsFilePairs.add(Pair.create(getFlagFilePath(mediaItem.getFilePath(), "unflags", true), mediaItem.getFilePath()));
            }
        }

        FlagFileReader unflagsReader = new FlagFileReader(new FlagFileReader.AsyncTaskListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onTaskComplete(HashMap<String, ArrayList<FlagEvent>> unflags) {
                synchronized (FlagEventsController.this) {
                    for (String key : unflags.keySet()) {
                        // Same split as loadFlags: copies for the originals, the loaded lists
                        // themselves for the user map.
                        mOriginalUnflagsMap.put(key, new ArrayList<FlagEvent>(unflags.get(key)));
                    }

                    mUserCreatedUnflagsMap.putAll(unflags);
                }

                if (mListener != null
                        && mListener.get() != null) {
                    mListener.get().eventSetChanged();
                }
            }

            @Override
            public void onTaskCancelled() {
            }
        });
        unflagsReader.execute(flagsFilePairs.toArray(new Pair[flagsFilePairs.size()]));
    }

    /**
     * Replaces the displayed map with the video intervals of finalCut, scaling start and duration
     * by 1000 and truncating to long; example: start 1.5 and duration 2.25 give 1500 and 2250. A
     * null finalCut leaves the map empty. Intervals are appended in list order without merging,
     * and the listener is not notified.
     */
    public void loadFlagMapFromFinalCut(FinalCut finalCut) {
        mFlagEventMap.clear();
        if (finalCut != null) {
            List<Interval> intervalList = finalCut.getIntervals();
            for (Interval interval: intervalList) {
                if (interval.getType() == FinalCut.IntervalType.Video) {
                    FlagEvent flagEvent = new FlagEvent((long)(interval.getStart() * 1000), (long)(interval.getDuration() * 1000), FlagEvent.FlagEventType.GRAAVA_ENGINE);
                    if (mFlagEventMap.containsKey(interval.getPath())) {
                        mFlagEventMap.get(interval.getPath()).add(flagEvent);
                    } else {
                        ArrayList<FlagEvent> flagEventArrayList = new ArrayList<>();
                        flagEventArrayList.add(flagEvent);
                        mFlagEventMap.put(interval.getPath(), flagEventArrayList);
                    }
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the five maps in a fixed order, each behind a presence byte, 0x00 for null or 0x01
     * followed by the map, matching the parcel constructor. The in-progress start and listener are
     * not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mFlagEventMap == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeMap(mFlagEventMap);
        }

        if (mOriginalFlagsMap == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeMap(mOriginalFlagsMap);
        }

        if (mOriginalUnflagsMap == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeMap(mOriginalUnflagsMap);
        }


        if (mUserCreatedFlagsMap == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeMap(mUserCreatedFlagsMap);
        }

        if (mUserCreatedUnflagsMap == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeMap(mUserCreatedUnflagsMap);
        }
    }

    public static final Creator<FlagEventsController> CREATOR = new Creator<FlagEventsController>() {
        @Override
        public FlagEventsController createFromParcel(Parcel in) {
            return new FlagEventsController(in);
        }

        @Override
        public FlagEventsController[] newArray(int size) {
            return new FlagEventsController[size];
        }
    };


    /**
     * Uses the base name without folder or extension; example: "/sdcard/clip01.mp4" with "flags"
     * and isUserFile true gives the files directory plus "/flags/clip01.flags", and with false the
     * files directory plus "/clip01.flags".
     */
    public static String getFlagFilePath(String fileUrl, String extension, final boolean isUserFile) {
        return isUserFile
            ? Graava.getAppContext().getFilesDir().getAbsolutePath() + "/" + "flags/" + FilenameUtils.getBaseName(fileUrl) + "." + extension
            : Graava.getAppContext().getFilesDir().getAbsolutePath() + "/" + FilenameUtils.getBaseName(fileUrl) + "." + extension;
    }

    /**
     * Makes only the single flags folder, not parents; returns true if it already exists,
     * otherwise mkdir's result.
     */
    public static boolean createFlagsFolder() {
        boolean success = true;
        File theDir = new File(Graava.getAppContext().getFilesDir().getAbsolutePath() + "/" + "flags");
        if (!theDir.exists()) {
            success = theDir.mkdir();
        }

        return success;
    }

    /**
     * Passes the whole original maps rather than copies, with the extension list ordered to match
     * the maps given to execute: unflags, then flags.
     */
    public void writeOriginalFlagEvents() {
        List<String> fileExStringList = new ArrayList<>();
        fileExStringList.add("unflags");
        fileExStringList.add("flags");
        FlagFileWriter flagFileWriter = new FlagFileWriter(fileExStringList, null);
        flagFileWriter.execute(mOriginalUnflagsMap, mOriginalFlagsMap);
    }

    /**
     * Writes only this file's unflags and flags, keeping the same extension-to-map order as
     * writeOriginalFlagEvents.
     */
    private void writeFlagEvents(String filePath, ArrayList<FlagEvent> unflagEvents, ArrayList<FlagEvent> flagEvents) {
        List<String> fileExStringList = new ArrayList<>();
        fileExStringList.add("unflags");
        fileExStringList.add("flags");
        FlagFileWriter flagFileWriter = new FlagFileWriter(fileExStringList, null);

        HashMap<String, ArrayList<FlagEvent>> unflagsMap = new HashMap<>();
        // Copies, as the writer reads them on its own thread while edits go on.
        unflagsMap.put(filePath, new ArrayList<FlagEvent>(unflagEvents));
        HashMap<String, ArrayList<FlagEvent>> flagMap = new HashMap<>();
        flagMap.put(filePath, new ArrayList<FlagEvent>(flagEvents));
        flagFileWriter.execute(unflagsMap, flagMap);
    }
}
