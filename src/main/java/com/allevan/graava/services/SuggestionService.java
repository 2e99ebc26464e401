/*
 * Checks the device media library on a daily alarm for photos and videos added since the last
 * check. When enough new material has accumulated, it builds a processing session with suggested
 * music and starts the engine service silently. The path is: an ACTION_SCHEDULE intent arms a
 * repeating alarm that delivers ACTION_SUGGEST, then checkNewContent finds new entries,
 * suggestedDuration sizes the output, and createSession builds the session for
 * GraavaEngineService. An ACTION_PROCESSING_COMPLETE intent carrying a session posts a
 * notification that opens the result preview, and ACTION_CANCEL_NOTIFICATION removes it. Runs
 * share state through default SharedPreferences keys (last suggestion date, next alarm time, last
 * library open) and the static mScheduled flag.
 */
package com.allevan.graava.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.BuildConfig;
import com.allevan.graava.R;
import com.allevan.graava.database.dbModel.MediaEntry;
import com.allevan.graava.mediaTasks.MediaLoaderHelper;
import com.allevan.graava.model.media.LibraryMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.session.Session;
import com.allevan.graava.session.SessionHelper;
import com.allevan.graava.uiModel.music.MusicFromApp;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.utils.CameraHelper;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.allevan.graava.utils.music.MusicManager;
import com.allevan.graava.views.activities.MediaLibraryActivity;
import com.allevan.graava.views.activities.VideoResultActivity;
import com.allevan.graavaengine.model.EngineMedia;
import com.allevan.graavaengine.services.EngineHelper;
import com.allevan.graavaengine.services.GraavaEngineService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class SuggestionService extends IntentService {

    private static final String TAG = SuggestionService.class.getSimpleName();
    /**
     * Static, so it only lasts as long as the process; after a restart, the stored alarm time
     * checked in schedule() is what prevents re-arming the alarm on the same day.
     */
    private static boolean mScheduled = false;

    /**
     * IntentService handles intents one at a time on a single worker thread, so the blocking music
     * download in getMusicForSuggestion does not hold up the main thread.
     */
    public SuggestionService() {
        super(TAG);
    }

    public static String ACTION_SCHEDULE = "ACTION_SCHEDULE";
    public static String ACTION_PROCESSING_COMPLETE = "ACTION_PROCESSING_COMPLETE";
    private static String ACTION_SUGGEST = "ACTION_SUGGEST";
    private static String ACTION_CANCEL_NOTIFICATION = "ACTION_CANCEL_NOTIFICATION";
    public static String EXTRA_SESSION = "EXTRA_SESSION";
    private static String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
    private static String EXTRA_WAS_DISMISSED = "EXTRA_WAS_DISMISSED";
    /**
     * The same id is used by notify() and by makeDismissIntent, so a dismiss intent cancels
     * exactly the suggestion notification, and each new suggestion replaces the previous one.
     */
    private static int NOTIFICATION_ID = 30000;

    /**
     * Seconds of output credited to each still image, both when choosing a target length and when
     * capping it to the available content.
     */
    private static float DURATION_PER_IMAGE = 2.0f;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() == null) {
            Log.w(TAG, "Received intent without action specified!");
        }
        else if (intent.getAction().equals(ACTION_SCHEDULE)) {
            // Only the first ACTION_SCHEDULE in a process does any work; later ones are ignored.
            if (!mScheduled) {
                schedule();
                mScheduled = true;
            }
        }
        else if (intent.getAction().equals(ACTION_SUGGEST)) {
            Log.d(TAG, " ----------------- START CHECK FOR NEW CONTENT -------------------");
            // Debug alarms are built from "now plus five minutes", so re-arming on every run keeps
            // debug checks coming at that short interval.
            if (BuildConfig.DEBUG_MODE) {
                schedule();
            }
            // Null asks checkNewContent to take its start date from the stored last suggestion
            // date rather than a forced one.
            checkNewContent(null);
        }
        else if (intent.getAction().equals(ACTION_CANCEL_NOTIFICATION)) {
            // -1 marks a missing id: nothing is cancelled, but the dismissal check below still
            // runs.
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            if (notificationId > -1) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
            //Log user reaction to suggestion
            boolean wasDismissed = intent.getBooleanExtra(EXTRA_WAS_DISMISSED, false);
            // makeDismissIntent does not set EXTRA_WAS_DISMISSED, so intents built only by it
            // default to false and log nothing here.
            if (wasDismissed) {
                Map<String, String> params = new HashMap<>();
                params.put("ShowResult", "False");
                FlurryAgent.logEvent("Suggestion_UserReaction", params);
            }
        }
        else if (intent.getAction().equals(ACTION_PROCESSING_COMPLETE)) {
            Session engineSession = intent.getParcelableExtra(EXTRA_SESSION);
            // FLAG_CANCEL_CURRENT replaces any earlier activity PendingIntent with request code 0,
            // so the notification always opens the session from this completion.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, makeShowResultPreviewIntent(engineSession), PendingIntent.FLAG_CANCEL_CURRENT);
            makeSuggestionNotification(pendingIntent);
        }
    }

    /**
     * Release example: called Tuesday at 22:30, tomorrow is Wednesday, and start of day plus nine
     * hours gives Wednesday 09:00 in the default time zone.
     */
    private void schedule() {
        Log.d(TAG, "Start scheduling next new content check.");
        DateTime now = new DateTime();
        DateTime alarmTime;
        if (BuildConfig.DEBUG_MODE) {
            alarmTime = now.plusMinutes(5);
        }
        else {
            DateTime tomorrow = now.plusDays(1);
            alarmTime = tomorrow.withTimeAtStartOfDay().plusHours(9); //check new content tomorrow at 9 am
        }

        // A release alarm time is fixed for the whole day, so repeated calls on one day are
        // skipped; on a later day the millis differ, and the identical PendingIntent replaces the
        // earlier alarm.
        if (getNextSuggestionScheduledDate() == alarmTime.getMillis()) {
            Log.w(TAG, "Already scheduled new content check at: " + alarmTime.toString());
            return;
        }

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent targetIntent = new Intent(this, SuggestionService.class);
        targetIntent.setAction(ACTION_SUGGEST);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, targetIntent, 0);

        if (BuildConfig.DEBUG_MODE) {
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getMillis(), 0, pendingIntent);
        }
        else {
            // The first check fires tomorrow at 9:00 and then repeats roughly once a
            // day.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }

        Log.d(TAG, "Next new content check scheduled at: " + alarmTime.toString());
        // Saved only after the alarm is set; it is the value compared above on the next call.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("NEXT_SUGGESTION_SCHEDULED_DATE", alarmTime.getMillis()).apply();
    }

    private long getNextSuggestionScheduledDate() {
        // 0 means never scheduled and can never equal a real alarm time.
        return PreferenceManager.getDefaultSharedPreferences(this).getLong("NEXT_SUGGESTION_SCHEDULED_DATE", 0);
    }

    /**
     * forceFromDate is non-null only for the Monday retry made from this method, which also stops
     * that retry from recursing again.
     */
    private void checkNewContent(DateTime forceFromDate) {
        FlurryAgent.logEvent("Suggestion_StartCheckNewContent");

        DateTime now = new DateTime();
        DateTime fromDate = forceFromDate;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // On the very first run there is no stored date, so fromDate stays null and the method
        // only records a baseline date before returning.
        if (fromDate == null && sharedPreferences.contains("LAST_SUGGESTION_DATE")) {
            long dateLong = sharedPreferences.getLong("LAST_SUGGESTION_DATE", 0);
            if (dateLong > 0) {
                fromDate = new DateTime(dateLong);
            }
        }
        // Written before the permission and threshold checks, so the date advances even when
        // notifications are off or the library read fails; a forced retry writes it again.
        sharedPreferences.edit().putLong("LAST_SUGGESTION_DATE", now.getMillis()).apply(); //store last suggestion date
        boolean notificationsAllowed = sharedPreferences.getBoolean("SHARED_PREFERENCE_NOTIFICATIONS", true);
        if (fromDate == null || !notificationsAllowed) {
            return;
        }

        DateTime toDate;
        // Release window example: a run on Wednesday at 09:00 searches from Tuesday 00:00 to
        // Wednesday 00:00. If the library was opened Tuesday at 15:00, the search starts there
        // instead; an open after Wednesday 00:00 leaves the window empty.
        if (!BuildConfig.DEBUG_MODE) {
            if (forceFromDate == null) {
                fromDate = now.minusDays(1).withTimeAtStartOfDay();
            }
            long lastOpen = sharedPreferences.getLong("LAST_MEDIA_LIBRARY_OPEN_DATE", 0);
            if (lastOpen > 0 && lastOpen > fromDate.getMillis()) {
                fromDate = new DateTime(lastOpen);
            }
            toDate = now.withTimeAtStartOfDay();
        }
        else {
            // Debug builds search from the stored last suggestion date up to the present moment.
            toDate = now;
        }

        Log.d(TAG, "Check new media in library for period: [" + fromDate.toString() + " - " + toDate.toString() + "]");
        List<MediaEntry> selectedMedia;
        try {
            selectedMedia = getNewMediaEntries(fromDate.getMillis(), toDate.getMillis());
            Log.d(TAG, "Found new media entries in library: " + selectedMedia.size());
        }
        catch (SecurityException e) {
            e.printStackTrace();
            Log.w(TAG, "Suggestion service failed on access to media library. Details: " + e.getLocalizedMessage());
            FlurryAgent.logEvent("Suggestion_FailedOnPermissions");
            return;
        }

        int suggestedDuration = suggestedDuration(selectedMedia);
        if (suggestedDuration > 0) {
            startBackgroundProcessing(selectedMedia, suggestedDuration);
        }
        else if (forceFromDate == null && now.getDayOfWeek() == DateTimeConstants.MONDAY) {
            Log.d(TAG, "Second try to use more content from weekend!!!");
            fromDate = fromDate.minusDays(1).withTimeAtStartOfDay();
            checkNewContent(fromDate);
        }
    }

    /**
     * If createSession returns null because no music could be obtained, nothing is started and no
     * processing event is logged.
     */
    private void startBackgroundProcessing(List<MediaEntry> selectedMedia, int suggestedDuration) {
        //NO notification - just start processing and wait for processing complete
        Session session = createSession(selectedMedia, suggestedDuration);
        if (session != null) {
            Intent startProcessingIntent = new Intent(getApplicationContext(), GraavaEngineService.class);
            startProcessingIntent.putExtra("silent", true); //flag to not show success notification in engine
            Map<String,String> flurryParams = new HashMap<>();
            // The same flurryParams map is passed to SessionHelper.bundleSessionToEngine and then
            // logged with the start event.
            SessionHelper.bundleSessionToEngine(startProcessingIntent, session, flurryParams);
            startService(startProcessingIntent);

            FlurryAgent.logEvent("Suggestion_StartProcessing", flurryParams);
        }
    }

    /**
     * Builds the intent for other components to start this service and cancel the suggestion
     * notification by its shared id.
     */
    public static Intent makeDismissIntent(Context context) {
        Intent intent = new Intent(context, SuggestionService.class);
        intent.setAction(ACTION_CANCEL_NOTIFICATION);
        intent.putExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID);
        return intent;
    }

    private void makeSuggestionNotification(PendingIntent pendingIntent) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String contentText = getString(R.string.suggestion_PLACEHOLDER_USER_we_made_a_video);
        // The resource is used as a format string with the name as its only argument; the leading
        // space is added only when a name exists, so a missing name leaves no stray space.
        String userName = CognitoSyncClientManager.getInstance().openOrCreateDataset("userInfo").get("facebook_first_name");
        if (userName == null) {
            userName = "";
        }
        else {
            userName = " " + userName;
        }
        contentText = String.format(Locale.ENGLISH, contentText, userName);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_graava_notification_bar)
                .setContentTitle(getString(R.string.graava))
                .setContentText(contentText)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setColor(getResources().getColor(R.color.orange_red))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Release builds suggest when there are at least 20 new images or 120 seconds of new video;
     * debug builds need 5 images or 20 seconds. Files that are neither image nor video are
     * ignored, and 0 means no suggestion.
     */
    private int suggestedDuration(List<MediaEntry> mediaEntries) {
        boolean needSuggest = false;
        int newImageCount = 0, newVideoCount = 0;
        float newVideoDuration = 0;
        for (MediaEntry mediaEntry : mediaEntries) {
            if (MediaLoaderHelper.isImageFile(mediaEntry.getFilePath())) {
                newImageCount++;
            } else if (MediaLoaderHelper.isVideoFile(mediaEntry.getFilePath())) {
                newVideoCount++;
                newVideoDuration += MediaLoaderHelper.getVideoLength(this, mediaEntry.getFilePath());
            }
        }
        newVideoDuration /= 1000.0f; //to seconds

        if (BuildConfig.DEBUG_MODE) {
            if (newImageCount >= 5 || newVideoDuration >= 20) {
                needSuggest = true;
            }
        }
        else if (newImageCount >= 20 || newVideoDuration >= 120) {
            needSuggest = true;
        }


        int suggestedDuration = 0;
        if (needSuggest) {
            suggestedDuration = calculateTargetDuration(newImageCount, newVideoDuration);
        }

        // Logged before the cap below, so SuggestedDuration here is the uncapped value; counts are
        // passed through SessionHelper.makeRangeString rather than sent raw.
        Map<String,String> params = new HashMap<>();
        params.put("NeedSuggest", needSuggest ? "True" : "False");
        params.put("NewImageCount", SessionHelper.makeRangeString(newImageCount, 5));
        params.put("NewVideoCount", SessionHelper.makeRangeString(newVideoCount, 3));
        params.put("NewVideoDuration", SessionHelper.makeRangeString((int)newVideoDuration, 30));
        params.put("SuggestedDuration", "" + suggestedDuration);
        FlurryAgent.logEvent("Suggestion_CheckNewContent", params);

        // Caps output to the available content. Debug example: 5 images and no video give 10 s of
        // content; the target from calculateTargetDuration is 15, so the result is 10.
        suggestedDuration = (int)Math.min(suggestedDuration, (newImageCount * DURATION_PER_IMAGE + newVideoDuration));
        Log.d(TAG, "Found new images: " + newImageCount + ", new videos: " + newVideoCount + " with total duration: " + newVideoDuration + ". Suggested output duration: " + suggestedDuration);

        return suggestedDuration;
    }

    /**
     * Example: 30 images and 40 s of video give 60 + 40 = 100 s, a quarter is 25, and closest
     * picks 30.
     */
    private int calculateTargetDuration(int imageCount, float totalVideoDuration) {
        float imagesVideoDuration = imageCount * DURATION_PER_IMAGE;
        //find duration that is closest to 25% of total duration <15, 30, 60>
        float targetDuration = (totalVideoDuration + imagesVideoDuration) * 0.25f;
        return closest((int)targetDuration, new int[] { 15, 30, 60 });
    }

    /**
     * Expects a non-empty array sorted ascending. Values below the first element return the first,
     * values above the last return the last, and ties go to the lower value. Example: 22 gives 15
     * (7 vs 8 away), 23 gives 30, 45 gives 30 (tie), and 70 gives 60.
     */
    private int closest(int needle, int[] haystack) {
        int index = 0;
        if (needle < haystack[0])
            return haystack[0];

        for (index = 1; index < haystack.length; index++) {
            // The loop walks past every element smaller than needle and stops at the first one
            // that is greater or equal, so index and index-1 bracket needle.
            if(needle > haystack[index]) {
            } else {
                break;
            }
        }
        if (index >= haystack.length)
            return haystack[haystack.length-1];
        else if ((Math.abs(needle-haystack[index]) < Math.abs(needle-haystack[index-1])))
            return haystack[index];

        return haystack[index-1];
    }

    /**
     * Opens the media library activity in REPROCESS mode with a prepared session; returns null
     * when createSession fails. Building the session may block on a music download.
     */
    private Intent makeStartProcessingIntent(List<MediaEntry> mediaEntries, int suggestedDuration) {
        Intent intent = new Intent(this, MediaLibraryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID);

        Session session = createSession(mediaEntries, suggestedDuration);
        if (session == null) {
            intent = null;
       }
        else {
            intent.putExtra("VIDEO_PROCESSING_SESSION", session);
            intent.putExtra("EDIT_MODE", "REPROCESS");
        }
        return intent;
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing VideoResultActivity instance is brought forward
     * and receives this intent instead of a new one being stacked.
     */
    private Intent makeShowResultPreviewIntent(Session session) {
        Intent intent = new Intent(this, VideoResultActivity.class);
        intent.putExtra("VIDEO_PROCESSING_SESSION", session);

        intent.putExtra("EXTRA_FROM_SUGGESTION", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Returns null when no music is available, since a suggestion needs a track. Entries that are
     * neither image nor video are left out of the session.
     */
    @Nullable
    private Session createSession(List<MediaEntry> mediaEntries, int suggestedDuration) {
        Session session = new Session();
        ArrayList<MediaItem> listOfMedia = new ArrayList<>();
        for (MediaEntry mediaEntry : mediaEntries) {
            LibraryMediaItem mediaEngine = null;
            String entryPath = mediaEntry.getFilePath();
            if (MediaLoaderHelper.isImageFile(entryPath)) {
                mediaEngine = new LibraryMediaItem(mediaEntry.getId(), entryPath, EngineMedia.MediaType.Image, mediaEntry.getDateAddedTimestamp());
            }
            else if (MediaLoaderHelper.isVideoFile(entryPath)) {
                mediaEngine = new LibraryMediaItem(mediaEntry.getId(), entryPath, EngineMedia.MediaType.Video, mediaEntry.getDateAddedTimestamp());
            }

            if (mediaEngine != null) {
                listOfMedia.add(mediaEngine);
            }
        }
        session.setSelectedMediaItems(listOfMedia);

        List<MusicItem> selectedMusic = new ArrayList<>();
        MusicItem musicItem = getMusicForSuggestion();
        if (musicItem == null) {
            Log.e(TAG, "Unsuccessfully tried to download music for suggestion!");
            session = null;
        }
        else {
            selectedMusic.add(musicItem);
            session.setSelectedMusics(selectedMusic);
            // Duration in seconds is the shorter of the track and the suggestion. Example: a 95000
            // ms track gives 95 s, so a 30 s suggestion stays 30; a 20000 ms track cuts it to 20.
            session.setVideoDuration(Math.min(musicItem.getDurationInMilliseconds() / 1000L, suggestedDuration));
            session.setKeepVideoSound(false);
        }
        return session;
    }

    /**
     * Local tracks are returned at once; remote ones are downloaded while this worker thread
     * waits. A failed download sets an error rather than a result, so getResult yields null, and
     * createSession treats that as failure.
     */
    private MusicItem getMusicForSuggestion() {
        MusicItem item;
        final MusicFromApp suggestedMusic = MusicManager.getInstance().getNextSuggestedMusic(this);
        if (suggestedMusic.isLocal()) {
            Log.d(TAG, "Using local suggested music: " + suggestedMusic.getPath());
            item = suggestedMusic;
        }
        else {
            Log.d(TAG, "Need to download suggested music from: " + suggestedMusic.getUrl());

            final TaskCompletionSource<MusicFromApp> downloadTaskSource = new TaskCompletionSource<>();
            // The listener is attached before startDownload, so a download that finishes
            // immediately still completes the task.
            suggestedMusic.setDownloadListener(new MusicFromApp.MusicDownloadListener() {
                @Override
                public void onDownloadProgress(float progress) {}

                @Override
                public void onDownloadFinished(boolean success) {
                    if (success) {
                        downloadTaskSource.setResult(suggestedMusic);
                    }
                    else {
                        downloadTaskSource.setError(new Exception("Error while downloading music"));
                    }
                }
            });
            MusicManager.getInstance().startDownload(suggestedMusic);

            // block this worker thread until the download finishes
            Task<MusicFromApp> downloadTask = downloadTaskSource.getTask();
            try {
                downloadTask.waitForCompletion();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            item = downloadTask.getResult();
        }
        return item;
    }

    @NonNull
    private List<MediaEntry> getNewMediaEntries(long from, long to) {
        List<String> additionalAlbumPathList = new ArrayList<>();
        File albumDir = EngineHelper.getAlbumStorageDir();
        if (albumDir != null) {
            additionalAlbumPathList.add(albumDir.getAbsolutePath());
        }
        additionalAlbumPathList.add(CameraHelper.GRAAVA_MOVIE_FOLDER);
        additionalAlbumPathList.add(CameraHelper.GRAAVA_PICTURE_FOLDER);
        String[] possibleCamFolders = {"Camera", "100MEDIA", "100ANDRO"};
        for (String folder : possibleCamFolders) {
            File dcimCameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
            additionalAlbumPathList.add(dcimCameraDir.getAbsolutePath());
        }

        List<MediaEntry> newMedia;
        List<MediaEntry> allMedia = MediaLoaderHelper.LoadMediaToDB(this, from / 1000, additionalAlbumPathList);
        // keep only media added within (from, to]
        List<MediaEntry> selectedMedia = new ArrayList<>();
        for (MediaEntry media : allMedia) {
            long added = media.getDateAddedTimestamp();
            // The lower bound is exclusive, so an item added exactly at a window boundary counts
            // only in the later window and consecutive daily windows do not count it twice.
            if (from < added && added <= to)
                selectedMedia.add(media);
        }
        newMedia = selectedMedia;
        return newMedia;
    }

}
