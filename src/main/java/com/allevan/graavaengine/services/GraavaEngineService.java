/*
 * Turns a selection of photos, videos and music passed in a start intent into one rendered video.
 * It runs face detection on the photos, caches video analysis, orders the items by time, and hands
 * them to a GraavaEngine, reporting status through broadcasts. onHandleIntent reads the extras,
 * copies asset files into the cache dir, starts an asynchronous Bolts task chain in
 * startVideoProcessing, then polls once a second until graavaEngine is null again. The volatile
 * graavaEngine field is the shared run state: non-null means a run is active, and finishProcessing
 * clears it. Cancel requests skip the worker queue: onStartCommand sets engine.needCancel, which
 * the analysis delegates and progress callback check.
 */
package com.allevan.graavaengine.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.allevan.graavaengine.engine.GraavaEngine;
import com.allevan.graavaengine.model.EngineMedia;
import com.allevan.graavaengine.utils.ImageAnalysisUtil;
import com.allevan.graavaengine.utils.ProgressReporter;
import com.allevan.graavaengine.utils.VideoAnalysisUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * IntentService handles queued intents one at a time on a single worker thread, and onHandleIntent
 * here blocks until the run ends, so the next queued start intent waits behind it.
 */
public class GraavaEngineService extends IntentService {
    /**
     * Extra keys are read from the start intent in onHandleIntent, and most of them are written
     * back into the completion broadcast so the receiver gets the same selection and options.
     */
    public final static String FLAGGED_PHOTOS_EXTRA_KEY = "FLAGGED_PHOTOS";
    public final static String UNFLAGGED_PHOTOS_EXTRA_KEY = "UNFLAGGED_PHOTOS";
    public final static String PROGRESS_EXTRA_KEY = "progress";
    public final static String COMPLETED_EXTRA_KEY = "completed";
    public final static String SILENT_EXTRA_KEY = "silent";
    public final static String NEED_CANCEL_EXTRA_KEY = "need_cancel";
    public final static String OUTPUT_FILE_NAME_EXTRA_KEY = "fileName";
    public final static String OUTPUT_ANALYSIS_RESULT = "analysis_result";
    public static final String SELECTED_MEDIA_ITEMS_EXTRA_KEY = "SELECTED_MEDIA_ITEMS_EXTRA_KEY";
    public static final String SELECTED_MUSIC_EXTRA_KEY = "SELECTED_MUSICS";
    public final static String VIDEO_DURATION_EXTRA_KEY = "VIDEO_DURATION";
    public final static String PROGRESS_STEP = "step";
    public final static String STATUS = "status";
    public final static String LAYOUT_STRATEGY = "LAYOUT_STRATEGY";
    public static final String SELECT_MUSIC_START = "MUSIC_INTERVAL_START";
    public final static String KEEP_VIDEO_SOUND = "KEEP_VIDEO_SOUND";
    public static final String EDITED_ROIS = "EDITED_ROIS";
    public static final String TITLES = "TITLES";
    public static final String DISCARDED_VIDEOS_EXTRA_KEY = "DISCARDED_VIDEOS";
    public static final String RESPECT_INPUT_ORDER = "RESPECT_INPUT_ORDER";

    /**
     * Values of the STATUS extra: in-progress comes from sendProgressBroadcast, and completed,
     * error and cancelled each have their own send method.
     */
    public final static int STATUS_IN_PROGRESS = 1;
    public final static int STATUS_COMPLETED = 2;
    public final static int STATUS_ERROR = 3;
    public final static int STATUS_CANCELLED = 4;

    private final static String TAG = GraavaEngineService.class.getSimpleName();

    /**
     * Read from the main thread in onStartCommand, from the worker thread's poll loop, and from
     * Bolts continuations and engine callbacks, hence volatile; non-null marks an active run.
     */
    private volatile GraavaEngine graavaEngine;
    private ProgressReporter progressReporter;
    private ArrayList<EngineMedia> mListOfMediaItems;
    private ArrayList<String> mListOfMusic;
    /**
     * Collects videos shorter than one second; cleared at the start of each run, and the engine's
     * failed videos are appended at completion.
     */
    private ArrayList<String> mDiscardedVideos = new ArrayList<>();
    private Set<String> mFlaggedPhotos;
    private Set<String> mUnflaggedPhotos;
    private float mMusicStart;
    /**
     * Target duration from the start intent; one is added to it before it is passed to
     * processVideo.
     */
    private long mVideoDuration;
    private String mLogoPath;
    private boolean mSilent;
    private boolean mKeepVideoSound;
    private boolean mShouldRespectItemsOrdering;
    /**
     * startnow is set when processing starts and endnow on completion; their difference is only
     * logged.
     */
    private long startnow;
    private long endnow;
    private GraavaEngine.ClipsLayoutStrategy mLayoutStrategy;
    /**
     * Keyed by the strings from the EDITED_ROIS map; rebuilt here from flattened strings and
     * flattened again in sendCompleteBroadcast.
     */
    private Map<String, Rect> editedRois;
    private Map<String, String> titles;

    /**
     * Photo path to detected face rectangles, set when face detection succeeds and read when
     * photos are added to the engine.
     */
    private Map<String, List<Rect>> detectedFaces;

    /**
     * The timestamp is mutable because getSortedInternalEngineItems shifts it to avoid overlaps;
     * it holds index * 1000 in ordered mode and seconds in time-sorted mode.
     */
    class InternalEngineMedia {
        Long timestamp;
        String path;

        public InternalEngineMedia(String path, Long timestamp) {
            this.path = path;
            this.timestamp = timestamp;
        }
    }

    /**
     * Side-file paths hold an empty string when the file is absent; duration is in seconds and is
     * set only by populateInfo.
     */
    class InternalEngineVideo extends InternalEngineMedia {
        Float duration;
        String accelerometerPath;
        String gpsPath;
        String flagPath;
        String unflagPath;

        public InternalEngineVideo(String path, Long timestamp) {
            super(path, timestamp);
        }

        /**
         * Looks for side files by base name in the app files dir. For example, clip01.mp4 maps to
         * clip01.linearaccel, clip01.nmea, flags/clip01.flags (falling back to clip01.flags in the
         * files dir root) and flags/clip01.unflags, which is only looked for in the flags folder.
         * Returns false when the duration can't be read, and the caller then drops the video.
         */
        public boolean populateInfo() {
            String basename = FilenameUtils.getBaseName(path);
            File accelerometerFile = new File(getApplicationContext().getFilesDir() + "/" + basename + ".linearaccel");
            File gpsFile = new File(getApplicationContext().getFilesDir() + "/" + basename + ".nmea");
            File flagFile = new File(getFlagFilePath(path, "flags", true));
            if (!flagFile.exists()) {
                flagFile = new File(getFlagFilePath(path, "flags", false));
            }
            File unflagFile = new File(getFlagFilePath(path, "unflags", true));

            accelerometerPath = (accelerometerFile.exists() ? accelerometerFile.getAbsolutePath() : "");
            gpsPath = (gpsFile.exists() ? gpsFile.getAbsolutePath() : "");
            flagPath = (flagFile.exists() ? flagFile.getAbsolutePath() : "");
            unflagPath = (unflagFile.exists() ? unflagFile.getAbsolutePath() : "");

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // The metadata value is milliseconds as text, so "12500" becomes 12.5 seconds; a
                // missing value makes parseFloat throw, which is caught and yields false.
                duration = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            } catch (Exception e) {
                Log.d(TAG, "Error retrieving duration from file at path: " + path);
                e.printStackTrace();
                return false;
            } finally {
                // Released in finally so the retriever is freed on both the success and the
                // failure path.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    class InternalEngineImage extends InternalEngineMedia {
        public InternalEngineImage(String path, Long timestamp) {
            super(path, timestamp);
        }
    }


    public GraavaEngineService() {
        super("GraavaEngineService");
    }

    /**
     * Runs on the main thread before anything is queued. A cancel intent never reaches the queue:
     * it flags the running engine and broadcasts the cancel at once. Any other intent is queued
     * only when no run exists or the current one is cancelled; otherwise it is dropped and 0 is
     * returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = 0;
        GraavaEngine engine = graavaEngine;
        if (intent != null) {
            if (intent.getBooleanExtra(NEED_CANCEL_EXTRA_KEY, false)) {
                if (engine != null) {
                    engine.needCancel = true;
                    sendCancelBroadcast();
                }
            } else if (engine == null || engine.needCancel) {
                ret = super.onStartCommand(intent, flags, startId);
            }
        }
        return ret;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent: " + intent);
        if (graavaEngine != null) {
            return;
        }

        if (intent != null) {
            mSilent = intent.getBooleanExtra(SILENT_EXTRA_KEY, false);

            mVideoDuration = intent.getLongExtra(VIDEO_DURATION_EXTRA_KEY, 0);
            mListOfMediaItems = intent.getParcelableArrayListExtra(SELECTED_MEDIA_ITEMS_EXTRA_KEY);
            mListOfMusic = intent.getStringArrayListExtra(SELECTED_MUSIC_EXTRA_KEY);
            // The HashSet constructor throws on a missing list, so start intents must carry both
            // photo lists, and also the EDITED_ROIS map, whose keySet is read below.
            mFlaggedPhotos = new HashSet<String>(intent.getStringArrayListExtra(FLAGGED_PHOTOS_EXTRA_KEY));
            mUnflaggedPhotos = new HashSet<>(intent.getStringArrayListExtra(UNFLAGGED_PHOTOS_EXTRA_KEY));
            mMusicStart = intent.getFloatExtra(SELECT_MUSIC_START, 0f);
            mLayoutStrategy = (GraavaEngine.ClipsLayoutStrategy) intent.getSerializableExtra(LAYOUT_STRATEGY);
            // When these extras are absent, video sound and input ordering default to true, unlike
            // the other boolean, silent, which defaults to false.
            mKeepVideoSound = intent.getBooleanExtra(KEEP_VIDEO_SOUND, true);
            mShouldRespectItemsOrdering = intent.getBooleanExtra(RESPECT_INPUT_ORDER, true);

            // edited rois are passed as flattened descriptions and unflattened back here
            HashMap<String, String> editedRoisDesc = (HashMap<String, String>)intent.getSerializableExtra(EDITED_ROIS);
            editedRois = new HashMap<>();
            // Each value uses Rect's flattened form "left top right bottom", so "10 20 110 220"
            // becomes a Rect with right 110 and bottom 220.
            for (String roiDescrKey : editedRoisDesc.keySet()) {
                Rect roiRect = Rect.unflattenFromString(editedRoisDesc.get(roiDescrKey));
                editedRois.put(roiDescrKey, roiRect);
            }
            titles = (HashMap<String, String>)intent.getSerializableExtra(TITLES);

            // Assets are copied into the cache dir so the engine can open them as plain files; the
            // logo path is kept for setLogoFilePath.
            prepareCacheFile("fuzzy10BinRules.txt");
            prepareCacheFile("quantTable.txt");
            mLogoPath = prepareCacheFile("graava-logo.png");
            prepareCacheFile("graava-logo.png");
            prepareCacheFile("no_music.peaks");

            startVideoProcessing();
        }

        // Keeps the worker thread, and so the service, alive while the asynchronous chain runs.
        // The delegate is set again each second, and the loop ends once finishProcessing nulls the
        // field. The field is read once per pass into a local so the check and the use see the
        // same engine.
        GraavaEngine engine;
        while ((engine = graavaEngine) != null) {
            try {
                engine.delegate = engineDelegate;
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the asset only when the file is absent, so an existing cache file is never refreshed.
     * The whole asset is read into one buffer sized by available(). Any failure is rethrown as a
     * RuntimeException, which leaves onHandleIntent before processing starts.
     */
    private String prepareCacheFile(String mFileName) {
        File f = new File(getCacheDir()+"/"+mFileName);
        if (!f.exists())
            try {

                InputStream is = getAssets().open(mFileName);

                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                FileOutputStream fos = new FileOutputStream(f);
                fos.write(buffer);
                fos.close();

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        return f.getAbsolutePath();
    }

    /**
     * Must run while graavaEngine is non-null. Success without a cancel sends the complete
     * broadcast with the engine's failed videos and chosen strategy. Failure sends a cancel or an
     * error broadcast, depending on needCancel. Success after a cancel sends nothing here, since
     * onStartCommand already broadcast the cancel. Clearing the field afterwards ends the poll
     * loop.
     */
    private void finishProcessing(Boolean res, String fileName){

        if (res && !graavaEngine.needCancel){
            String [] failedVideos = graavaEngine.getFailedVideos();

            GraavaEngine.ClipsLayoutStrategy chosenLayoutStrategy = graavaEngine.getLayoutStrategy();

            sendCompleteBroadcast(true, fileName, makeAnalysisResultFileName(), failedVideos, chosenLayoutStrategy);
        }
        else if (!res) {
            if (graavaEngine.needCancel) {
                sendCancelBroadcast();
            }
            else {
                sendErrorBroadcast();
            }
        }

        graavaEngine = null;
    }

    /**
     * Only the path of result.intervals in the cache dir is built here; it is passed to the
     * receiver in the complete broadcast.
     */
    private String makeAnalysisResultFileName(){
        return FilenameUtils.concat(getCacheDir().getAbsolutePath(), "result.intervals");
    }

    /**
     * Returns right after wiring the chain, and the work continues on Bolts threads. The chain
     * runs face detection on the photo paths, then video analysis caching, then builds the engine
     * inputs and calls processVideo. Each onSuccess stage runs only if the previous one succeeded;
     * a fault or cancellation skips straight to the final continueWithTask.
     */
    private void startVideoProcessing() {
        if (graavaEngine != null) {
            return;
        }
        graavaEngine = new GraavaEngine();
        final String cachePath = getCacheDir().getAbsolutePath();
        graavaEngine.setCacheFolder(cachePath);
        graavaEngine.setLogoFilePath(mLogoPath);

        startnow = SystemClock.uptimeMillis();

        graavaEngine.delegate = engineDelegate;

        // Each combined value from the reporter is multiplied by 100 and truncated, so 0.376 is
        // broadcast as 37, always with step 0.
        progressReporter = new ProgressReporter(new ProgressReporter.Delegate() {
            @Override
            public void onProgress(float progress) {
                sendProgressBroadcast(0, (int)(progress * 100));
            }
        });
        progressReporter.reportProgress(ProgressReporter.ProgressStep.ImageAnalysis, 0.0f);

        final ArrayList<String> listOfVideos = new ArrayList<String>();
        final ArrayList<String> listOfPhotos = new ArrayList<String>();
        for (final EngineMedia media :
                mListOfMediaItems) {
            if (media.getType() == EngineMedia.MediaType.Image) {
                listOfPhotos.add(media.getFilePath());
            } else if (media.getType() == EngineMedia.MediaType.Video) {
                listOfVideos.add(media.getFilePath());
            }
        }

        final VideoAnalysisUtil videoAnalysisUtil = new VideoAnalysisUtil();
        videoAnalysisUtil.setDelegate(new VideoAnalysisUtil.Delegate() {
            @Override
            public void onVideoAnalysisProgress(float progress) {
                progressReporter.reportProgress(ProgressReporter.ProgressStep.VideoAnalysis, progress);
            }

            // Returns true once the run has finished or a cancel was requested, letting the
            // analysis stop early; the image delegate below does the same.
            @Override
            public boolean needCancel() {
                return (graavaEngine == null || graavaEngine.needCancel);
            }
        });
        mDiscardedVideos.clear();
        final ImageAnalysisUtil imageAnalysisUtil = new ImageAnalysisUtil();
        imageAnalysisUtil.setDelegate(new ImageAnalysisUtil.Delegate() {
            @Override
            public void onImageAnalysisProgress(float progress) {
                progressReporter.reportProgress(ProgressReporter.ProgressStep.ImageAnalysis, progress);
            }

            @Override
            public boolean needCancel() {
                return (graavaEngine == null || graavaEngine.needCancel);
            }
        });
        ImageAnalysisUtil.init(getApplicationContext());
        imageAnalysisUtil.detectFaces(listOfPhotos, cachePath)
                .onSuccessTask(new Continuation<Map<String, List<Rect>>, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Map<String, List<Rect>>> task) throws Exception {
                // Stored in a field so the next stage can attach faces to photos; video analysis
                // is given the engine so it can write into it.
                detectedFaces = task.getResult();
                return videoAnalysisUtil.cacheVideoAnalysis(listOfVideos, cachePath, graavaEngine);
            }
        }).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {

                // call graava engine process
                final String outputVideoPath = EngineHelper.getOutputMediaFile(2).getAbsolutePath();

                List<InternalEngineMedia> internalMediaList = getSortedInternalEngineItems();
                for (InternalEngineMedia media : internalMediaList) {
                    if (media instanceof InternalEngineVideo) {
                        InternalEngineVideo video = (InternalEngineVideo) media;
                        // Durations are in seconds, so videos under one second are not sent to the
                        // engine and are reported as discarded instead.
                        if (video.duration < 1.0f) {
                            mDiscardedVideos.add(video.path);
                            continue;
                        }
                        graavaEngine.addInputVideo(video.path, video.accelerometerPath, video.gpsPath, video.flagPath, video.unflagPath, video.duration, video.timestamp);

                        Log.d(TAG, String.format("startVideoProcessing() adding to video input: %s, accel: %s, gps: %s, flag: %s, unflag: %s, duration: %f, timestamp: %d",
                                                 video.path,
                                                 video.accelerometerPath,
                                                 video.gpsPath,
                                                 video.flagPath,
                                                 video.unflagPath,
                                                 video.duration,
                                                 video.timestamp));

                    } else if (media instanceof InternalEngineImage) {
                        InternalEngineImage image = (InternalEngineImage) media;
                        List<String> photoFaces = new ArrayList<String>();
                        // Photos with no entry get an empty face array; faces travel to the engine
                        // as flattened Rect strings.
                        if (detectedFaces.containsKey(image.path)) {
                            for (Rect r : detectedFaces.get(image.path)) {
                                photoFaces.add(r.flattenToString());
                            }
                        }
                        String[] facesStringArray = new String[photoFaces.size()];
                        photoFaces.toArray(facesStringArray);

                        // Unflagged photos were already excluded by getSortedInternalEngineItems,
                        // so only the flagged state is decided here.
                        boolean flagged = mFlaggedPhotos.contains(image.path);
                        graavaEngine.addPhoto(image.path, flagged, image.timestamp, facesStringArray);

                        Log.d( TAG, "startVideoProcessing() adding to photo input: " + image.path +
                               ", flagged: " + (flagged ? "TRUE" : "FALSE") +
                               ", timestamp: " + image.timestamp +
                               ", detected faces count: " + photoFaces.size() );
                    }
                }

                // setSongTrack is called for every path, in list order. A missing music file is
                // only logged and still passed to the engine.
                for (String music : mListOfMusic) {
                    graavaEngine.setSongTrack( music, mMusicStart);

                    File musicFile = new File( music );
                    if( !musicFile.exists() ) {
                        Log.e( TAG, "Music file doesn't exist: " + musicFile.getAbsolutePath() );
                    }

                    Log.d( TAG, "startVideoProcessing() adding to music input: " + music + ", start: " + mMusicStart);
                }

                graavaEngine.setLayoutStrategy(mLayoutStrategy);

                // One second is added to the target, so 30 becomes 31.0. The success path calls
                // finishProcessing only from engineDelegate.onGraavaEngineCompleted, and the
                // logged return value is not used otherwise.
                Log.d(TAG, "Pass to JNI target duration: " + (mVideoDuration + 1.0f));
                Log.i(TAG, "GraavaEngine: " + graavaEngine.processVideo(outputVideoPath, 0.0f, (mVideoDuration + 1.0f), 0));
                return null;
            }
        }).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
                // Runs whether the chain succeeded or not. On a fault or cancellation it reports
                // failure, which sends a cancel or error broadcast and clears the engine, ending
                // the poll loop. The task is then swapped for a completed one so the error goes no
                // further; on success the task passes through unchanged.
                if (task.isCancelled() || task.isFaulted()) {
                    finishProcessing(false, null);
                    task = Task.forResult(null);
                }
                return task;
            }
        });
    }

    /**
     * Ordered mode gives timestamps of index * 1000, so items 0, 1 and 2 get 0, 1000 and 2000 and
     * keep their input order. Otherwise timestamps are seconds from capture or file time, sorted
     * ascending. Unflagged photos are left out in both modes. The final pass drops missing files
     * and unreadable videos and shifts timestamps so videos don't overlap and photos don't share a
     * value.
     */
    private List<InternalEngineMedia> getSortedInternalEngineItems() throws Exception {
        List<InternalEngineMedia> items = new ArrayList<InternalEngineMedia>();

        if (mShouldRespectItemsOrdering) {
            for (int i = 0; i < mListOfMediaItems.size(); i++) {
                EngineMedia media = mListOfMediaItems.get(i);

                if (media.getType() == EngineMedia.MediaType.Video) {
                    items.add(new InternalEngineVideo(media.getFilePath(), i * 1000L));
                } else if (media.getType() == EngineMedia.MediaType.Image && !mUnflaggedPhotos.contains(media.getFilePath())) {
                    items.add(new InternalEngineImage(media.getFilePath(), i * 1000L));
                }
            }
        }
        else {
            for (EngineMedia media : mListOfMediaItems) {
                if (media.getType() == EngineMedia.MediaType.Video) {
                    String basename = FilenameUtils.getBaseName(media.getFilePath());
                    // The first line of the .meta file takes precedence, then a non-zero media
                    // timestamp, then the file's modification time. A bad .meta value throws out
                    // of this method, which faults the chain and ends in finishProcessing(false).
                    File timeFile = new File(getApplicationContext().getFilesDir() + "/" + basename + ".meta");
                    long timestamp;
                    if (timeFile.exists()) {
                        BufferedReader timeReader = new BufferedReader(new FileReader(timeFile));
                        try {
                            timestamp = Long.parseLong(timeReader.readLine());
                        } finally {
                            timeReader.close();
                        }
                    } else if (media.getTimestampMillis() != null && media.getTimestampMillis() != 0) {
                        timestamp = media.getTimestampMillis();
                    } else {
                        timestamp = (new File(media.getFilePath()).lastModified());
                    }
                    // Milliseconds become whole seconds, truncating: 1500123 becomes 1500.
                    timestamp = timestamp / 1000;
                    items.add(new InternalEngineVideo(media.getFilePath(), timestamp));
                } else if (media.getType() == EngineMedia.MediaType.Image && !mUnflaggedPhotos.contains(media.getFilePath())) {
                    // For photos only null falls back to the file time; a zero timestamp is used
                    // as it is.
                    long timestamp = (media.getTimestampMillis() == null ? (new File(media.getFilePath()).lastModified()) : media.getTimestampMillis());
                    timestamp = timestamp / 1000;
                    items.add(new InternalEngineImage(media.getFilePath(), timestamp));
                }
            }
            // Collections.sort is stable, so items with equal timestamps keep their input order.
            Collections.sort(items, new Comparator<InternalEngineMedia>() {
                @Override
                public int compare(InternalEngineMedia lhs, InternalEngineMedia rhs) {
                    return lhs.timestamp < rhs.timestamp ? -1 : (lhs.timestamp > rhs.timestamp) ? 1 : 0;
                }
            });
        }

        // lastIncreaseInTimestamp is the shift applied to the latest video and carried on to the
        // photos after it. lastPhotoIncreaseInTimestamp counts the cumulative one-second bumps and
        // never resets. lastPhotoTimestamp detects a photo landing on the previous photo's time.
        long lastIncreaseInTimestamp = 0;
        long lastPhotoIncreaseInTimestamp = 0;
        long lastPhotoTimestamp = -1;
        InternalEngineVideo previousVideo = null;
        Iterator<InternalEngineMedia> iter = items.iterator();
        InternalEngineMedia item;
        while (iter.hasNext()) {
            item = iter.next();
            // Removal goes through the iterator so the list can shrink while being walked.
            if (!new File(item.path).exists()) {
                iter.remove();
            } else if (item instanceof InternalEngineVideo) {
                InternalEngineVideo video = (InternalEngineVideo) item;
                if (!video.populateInfo()) {
                    iter.remove();
                    continue;
                }

                // A video starting before the previous one ends is moved to the end of the
                // previous one. For example, a previous video at 100 lasting 12.5 and a next one
                // at 105 give a difference of 5, which is under 12.5, so the next moves to 113
                // with a shift of 8. Because the previous timestamp may itself have been shifted,
                // shifts cascade along a run of overlapping videos.
                if (previousVideo != null) {
                    long timestampDifference = video.timestamp - previousVideo.timestamp;
                    if (timestampDifference < previousVideo.duration) {
                        long newTimestamp = previousVideo.timestamp + (long) Math.ceil(previousVideo.duration);
                        lastIncreaseInTimestamp = newTimestamp - video.timestamp;
                        video.timestamp = newTimestamp;
                    } else {
                        lastIncreaseInTimestamp = 0;
                    }
                }
                previousVideo = video;
            } else {
                // Photos take the current video shift plus all earlier bumps. For example, three
                // photos at 200, 200 and 201 become 200, 201 and 202: the second collides and is
                // bumped, and the third is shifted by that bump.
                item.timestamp = item.timestamp + lastIncreaseInTimestamp + lastPhotoIncreaseInTimestamp;
                if (lastPhotoTimestamp == item.timestamp) {
                    item.timestamp++;
                    lastPhotoIncreaseInTimestamp++;
                }
                lastPhotoTimestamp = item.timestamp;
            }
        }
        return items;
    }

    /**
     * With user true the path is files/flags/<base>.<extension>; otherwise it is
     * files/<base>.<extension>.
     */
    private String getFlagFilePath(String fileUrl, String extension, boolean user) {
        return (user ? (getApplicationContext().getFilesDir().getAbsolutePath() + "/flags/" + FilenameUtils.getBaseName(fileUrl) + "." + extension) :
                (getApplicationContext().getFilesDir().getAbsolutePath() + "/" + FilenameUtils.getBaseName(fileUrl) + "." + extension));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "GraavaEngineService onDestroy");
    }

    /**
     * Every broadcast from this class uses the simple class name as its action and carries the
     * silent flag from the start intent.
     */
    public void sendProgressBroadcast(int step, int progress) {
        Intent intent = new Intent();
        intent.setAction(TAG);
        intent.putExtra(STATUS, STATUS_IN_PROGRESS);
        intent.putExtra(PROGRESS_STEP, step);
        intent.putExtra(PROGRESS_EXTRA_KEY, progress);
        intent.putExtra(SILENT_EXTRA_KEY, mSilent);
        sendBroadcast(intent);
    }

    /**
     * Echoes the run's inputs back alongside the results. The discardedVideos argument receives
     * the engine's failed videos, which are appended to the short videos already collected, so
     * DISCARDED_VIDEOS holds both. Edited ROIs are flattened again to strings, the same form they
     * arrived in.
     */
    public void sendCompleteBroadcast(boolean res, String fileName, String analysisResultFileName, String [] discardedVideos, GraavaEngine.ClipsLayoutStrategy chosenLayoutStrategy) {
        Intent intent = new Intent();
        intent.setAction(TAG);
        intent.putExtra(STATUS, STATUS_COMPLETED);
        intent.putExtra(COMPLETED_EXTRA_KEY, res);
        intent.putExtra(OUTPUT_FILE_NAME_EXTRA_KEY, fileName);
        intent.putExtra(OUTPUT_ANALYSIS_RESULT, analysisResultFileName);
        intent.putExtra(SELECTED_MEDIA_ITEMS_EXTRA_KEY, mListOfMediaItems);
        intent.putStringArrayListExtra(UNFLAGGED_PHOTOS_EXTRA_KEY, new ArrayList<>(mUnflaggedPhotos));
        intent.putExtra(SELECTED_MUSIC_EXTRA_KEY, mListOfMusic);
        intent.putExtra(VIDEO_DURATION_EXTRA_KEY, mVideoDuration);
        intent.putExtra(SELECT_MUSIC_START, mMusicStart);
        intent.putExtra(LAYOUT_STRATEGY, chosenLayoutStrategy);
        intent.putExtra(SILENT_EXTRA_KEY, mSilent);
        intent.putExtra(KEEP_VIDEO_SOUND, mKeepVideoSound);
        intent.putExtra(RESPECT_INPUT_ORDER, mShouldRespectItemsOrdering);
        HashMap<String, String> editedRoiDescr = new HashMap<>();
        for (String roiKey : editedRois.keySet()) {
            editedRoiDescr.put(roiKey, editedRois.get(roiKey).flattenToString());
        }
        intent.putExtra(EDITED_ROIS, editedRoiDescr);
        intent.putExtra(TITLES, (Serializable)titles);

        mDiscardedVideos.addAll(Arrays.asList(discardedVideos));
        intent.putStringArrayListExtra(DISCARDED_VIDEOS_EXTRA_KEY, mDiscardedVideos);

        sendBroadcast(intent);
    }

    public void sendCancelBroadcast() {
        Intent intent = new Intent();
        intent.setAction(TAG);
        intent.putExtra(STATUS, STATUS_CANCELLED);
        intent.putExtra(SILENT_EXTRA_KEY, mSilent);
        sendBroadcast(intent);
    }

    public void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction(TAG);
        intent.putExtra(STATUS, STATUS_ERROR);
        intent.putExtra(SILENT_EXTRA_KEY, mSilent);
        sendBroadcast(intent);
    }

    /**
     * Set on the engine at start and again on every poll. Engine progress arrives as 0 to 100 and
     * is scaled to a fraction, so 45 becomes 0.45. Step 0 maps to image analysis and any other
     * step to motion analysis. Reports are ignored after a cancel or once the run has finished.
     */
    private final GraavaEngine.GraavaEngineDelegate engineDelegate = new GraavaEngine.GraavaEngineDelegate() {

        @Override
        public void onGraavaEngineProgress(int step, float progress) {
            Log.d(TAG, String.format("Called progressCallback: %d %f", step, progress));
            if (graavaEngine != null && !graavaEngine.needCancel) {
                ProgressReporter.ProgressStep progressStep;
                if (step == 0) {
                    progressStep = ProgressReporter.ProgressStep.EngineImageAnalysis;
                }
                else {
                    progressStep = ProgressReporter.ProgressStep.EngineMotionAnalysis;
                }
                progressReporter.reportProgress(progressStep, progress / 100.0f);
            }
        }

        @Override
        public void onGraavaEngineCompleted(boolean res, String fileName) {
            // The logged time spans everything since startVideoProcessing began, face detection
            // and video analysis included, not just processVideo.
            finishProcessing(res, fileName);

            endnow = SystemClock.uptimeMillis();
            Log.d(TAG, "graavaEngine.processVideo execution time: " + (endnow - startnow) + " ms");
        }

    };
}
