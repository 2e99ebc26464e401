/*
 * Converts a Session to and from the Intent extras exchanged with the video engine.
 * bundleSessionToEngine writes media, music, layout, sound, ordering, titles and edited regions of
 * interest as extras, and can fill bucketed analytics values. bundleEngineToSession reads the
 * engine's result intent back into a given Session. Both methods use the same string extra keys,
 * so a key renamed on one side must be renamed on the other. Regions of interest travel as
 * flattened Rect strings inside a serializable map.
 */
package com.allevan.graava.session;

import android.content.Intent;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.Log;

import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.utils.music.MusicManager;
import com.allevan.graavaengine.engine.GraavaEngine;
import com.allevan.graavaengine.model.EngineMedia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SessionHelper {

    private static final String TAG = SessionHelper.class.getSimpleName();


    /**
     * Changes the session as well as the intent: unless the user reordered the items, the selected
     * media list is sorted in place by timestamp before it is written. analyticsParams is
     * optional; when it is non-null, five values are added to it.
     */
    public static void bundleSessionToEngine(Intent intent, Session session, @Nullable Map<String, String> analyticsParams) {

        Log.d(TAG, "bundleSessionToEngine target duration: " + session.getVideoDuration());

        if (!session.isItemsOrderingEditedByUser()) {
            Collections.sort(session.getSelectedMediaItems(), new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem slhs, MediaItem srhs) {
                    MediaItem lhs = slhs;
                    MediaItem rhs = srhs;
                    // Sorts by ascending timestamp. Equal timestamps compare as 0, and
                    // Collections.sort is stable, so such items keep their current relative order.
                    return lhs.getTimestampMillis() < rhs.getTimestampMillis() ? -1 : (lhs.getTimestampMillis() > rhs.getTimestampMillis() ? 1 : 0);
                }
            });
        }

        intent.putExtra("VIDEO_DURATION", session.getVideoDuration());
        ArrayList<String> listOfMusic = new ArrayList<>();

        // Content length in milliseconds: each image adds Session.IMAGE_DURATION_IN_MILISECONDS
        // and each video adds its own duration. Other types are logged and add nothing, so two
        // images and a 4000 ms video give twice the image constant plus 4000.
        float totalDuration = 0.0f;
        int photoCount = 0;
        int videoCount = 0;
        for (MediaItem item : session.getSelectedMediaItems()) {
            if (item.getType() == EngineMedia.MediaType.Image) {
                totalDuration += Session.IMAGE_DURATION_IN_MILISECONDS;
                photoCount++;
            } else if (item.getType() == EngineMedia.MediaType.Video) {
                totalDuration += item.getDurationMillis();
                videoCount++;
            } else {
                Log.e(TAG, "Trying to bundle unknown media type: " + item.getType());
            }
        }

        // Each music item is passed to MusicManager.mapMusicItem before its path is read. Paths
        // keep their selection order and are resolved back with getItemByPath in
        // bundleEngineToSession.
        for (MusicItem item : session.getSelectedMusics()) {
            MusicManager.getInstance().mapMusicItem(item);
            listOfMusic.add(item.getPath());
        }

        intent.putStringArrayListExtra("FLAGGED_PHOTOS", new ArrayList<>(session.getFlaggedPhotos()));

        intent.putStringArrayListExtra("UNFLAGGED_PHOTOS", new ArrayList<>(session.getUnflaggedPhotos()));

        ArrayList<MediaItem> items;
        // putParcelableArrayListExtra needs an ArrayList, so the session's own list is reused when
        // it already is one and copied otherwise.
        if (session.getSelectedMediaItems() instanceof ArrayList) {
            items = (ArrayList<MediaItem>) session.getSelectedMediaItems();
        } else {
            items = new ArrayList<>(session.getSelectedMediaItems());
        }

        intent.putParcelableArrayListExtra("SELECTED_MEDIA_ITEMS_EXTRA_KEY", items);

        intent.putStringArrayListExtra("SELECTED_MUSICS", listOfMusic);
        intent.putExtra("MUSIC_INTERVAL_START", (float) session.getMusicStartInterval());
        intent.putExtra("LAYOUT_STRATEGY", session.getLayoutStrategy());
        intent.putExtra("KEEP_VIDEO_SOUND", session.isKeepVideoSound());
        intent.putExtra("RESPECT_INPUT_ORDER", session.isItemsOrderingEditedByUser());

        // handle ROIs map to make it serializable with Rect.flattenToString
        HashMap<String, String> editedRoiDescr = new HashMap<>();
        // Each Rect is stored as its flattenToString form under the same key;
        // bundleEngineToSession turns these back into Rects with Rect.unflattenFromString.
        HashMap<String, Rect> editedRois = session.getEditedRoi();
        for (String roiKey : editedRois.keySet()) {
            editedRoiDescr.put(roiKey, editedRois.get(roiKey).flattenToString());
        }
        intent.putExtra("EDITED_ROIS", editedRoiDescr);
        intent.putExtra("TITLES", session.getTitles());


        // Counts and durations are bucketed with makeRangeString. For example, 7 photos in steps
        // of 5 give "5-9", and 95000 ms of content becomes 95 seconds, reported as "90-119". The
        // target video duration is cast to int before bucketing.
        if (analyticsParams != null) {
            analyticsParams.put("PhotoCount", makeRangeString(photoCount, 5));
            analyticsParams.put("VideoCount", makeRangeString(videoCount, 3));
            analyticsParams.put("TargetDuration", makeRangeString((int) session.getVideoDuration(), 30));
            analyticsParams.put("ContentDuration", makeRangeString((int) (totalDuration / 1000.0f), 30));
            analyticsParams.put("KeepOriginalSound", String.valueOf(session.isKeepVideoSound()));
        }

    }

    /**
     * Returns a step-wide range "lower-upper", where lower is value rounded down to a multiple of
     * step by integer division. Value 12 with step 5 gives lower 10 and "10-14", and value 3 gives
     * "0-4". A zero value or a zero step returns "0" instead, which also avoids dividing by zero.
     */
    public static String makeRangeString(int value, int step) {
        String s;
        if (value == 0 || step == 0) {
            s = "0";
        } else {
            int lower = (value / step) * step;
            s = lower + "-" + (lower + step - 1);
        }
        return s;
    }

    /**
     * Fills and returns the same session object it was given. Media items are cast from
     * EngineMedia to MediaItem, so the engine must return MediaItem instances. The media,
     * unflagged photo, music, discarded video and ROI extras must be present, since each is
     * iterated or copied; only TITLES falls back to an empty map.
     */
    public static Session bundleEngineToSession(Intent intent, Session session) {
        ArrayList<MediaItem> listOfMedia = new ArrayList<>();

        HashMap<String, String> titles;
        if ((titles = (HashMap<String, String>) intent.getSerializableExtra("TITLES")) == null) {
            titles = new HashMap<>();
        }
        session.setTitles(titles);

        ArrayList<EngineMedia> engineMediaList = intent.getParcelableArrayListExtra("SELECTED_MEDIA_ITEMS_EXTRA_KEY");
        for (EngineMedia em : engineMediaList) {
            MediaItem mediaItem = (MediaItem) em;
            // A file path with no entry in titles sets that item's title to null.
            mediaItem.setTitle(titles.get(mediaItem.getFilePath()));
            listOfMedia.add(mediaItem);
        }

        session.setSelectedMediaItems(listOfMedia);

        session.setUnflaggedPhotos(new HashSet<>(intent.getStringArrayListExtra("UNFLAGGED_PHOTOS")));

        ArrayList<String> listOfMusic = intent.getStringArrayListExtra("SELECTED_MUSICS");
        ArrayList<MusicItem> sessionMusicList = new ArrayList<>();
        // Paths that MusicManager cannot resolve are dropped rather than added as null.
        for (String s : listOfMusic) {
            MusicItem musicItem = MusicManager.getInstance().getItemByPath(s);
            if (musicItem != null) {
                sessionMusicList.add(musicItem);
            }
        }

        session.setSelectedMusics(sessionMusicList);

        // Missing extras default to a duration of 0, a music start of 0, keeping video sound, and
        // not respecting input order. The fileName, analysis_result and DISCARDED_VIDEOS extras
        // are not written by bundleSessionToEngine, so the intent's producer must supply them.
        session.setVideoDuration(intent.getLongExtra("VIDEO_DURATION", 0));
        session.setVideoResultPath(intent.getStringExtra("fileName"));
        session.setAnalysisResultPath(intent.getStringExtra("analysis_result"));
        session.setMusicStartInterval(intent.getFloatExtra("MUSIC_INTERVAL_START", 0.0f));
        ArrayList<String> discardedVideos = intent.getStringArrayListExtra("DISCARDED_VIDEOS");
        session.setDiscardedVideos(new HashSet<>(discardedVideos));
        session.setLayoutStrategy((GraavaEngine.ClipsLayoutStrategy) intent.getSerializableExtra("LAYOUT_STRATEGY"));
        session.setKeepVideoSound(intent.getBooleanExtra("KEEP_VIDEO_SOUND", true));
        session.setItemsOrderingEditedByUser(intent.getBooleanExtra("RESPECT_INPUT_ORDER", false));

        session.loadSelectedPhotosFromFinalCut(session.getFinalCut());

        // rebuild ROIs map from the strings made with Rect.flattenToString
        HashMap<String, String> editedRoiDescr = (HashMap<String, String>) intent.getSerializableExtra("EDITED_ROIS");

        HashMap<String, Rect> editedRois = new HashMap<>();
        for (String roiDescrKey : editedRoiDescr.keySet()) {
            // Rect.unflattenFromString returns null for a string it cannot parse, so a key may map
            // to null.
            Rect roiRect = Rect.unflattenFromString(editedRoiDescr.get(roiDescrKey));
            editedRois.put(roiDescrKey, roiRect);
        }
        session.setEditedRoi(editedRois);

        return session;
    }

}
