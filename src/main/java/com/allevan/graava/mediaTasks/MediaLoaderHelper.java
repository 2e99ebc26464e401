/*
 * Reads the device's images and videos from MediaStore and turns them into dated groups for a
 * library view. LoadMediaToDB queries the external files table newest first. It drops files under
 * the engine's media storage folder and files outside an optional folder filter, and returns
 * entries with path, id and a millisecond timestamp. organizeByDate then sorts each entry into
 * image or video by extension or guessed MIME type, and splits the list into consecutive day,
 * month or year groups with display labels. Video durations are read on demand and cached in a
 * static map; sensor log files in the app's data folder are listed separately.
 */
package com.allevan.graava.mediaTasks;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.database.dbModel.MediaEntry;
import com.allevan.graava.model.media.LibraryMediaItem;
import com.allevan.graava.uiModel.media.GroupOrganizationType;
import com.allevan.graava.uiModel.media.UIMediaGroup;
import com.allevan.graavaengine.model.EngineMedia;
import com.allevan.graavaengine.services.EngineHelper;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.danlew.android.joda.DateUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class MediaLoaderHelper {
    private static final String TAG = MediaLoaderHelper.class.getSimpleName();

    /**
     * Durations in milliseconds, keyed by the exact path string. Nothing here removes an entry, so
     * a path keeps the first duration read for it while the process lives.
     */
    private static final HashMap<String, Long> videoDurationHash = new HashMap<String, Long>();

    /**
     * Both dates are taken once, when the class is loaded, and the day, month and year labels
     * compare against these fixed values.
     */
    private static final LocalDate TODAY = DateTime.now().toLocalDate();
    private static final LocalDate YESTERDAY = DateTime.now().toLocalDate().minusDays(1);

    /**
     * Media types 1 and 3 are MediaStore's image and video types. fromDate is compared to
     * date_added, which MediaStore keeps in seconds, so 0 or less loads everything. Rows come back
     * newest first; organizeByDate only compares each item with the current group, so this order
     * keeps items of one date together.
     */
    private static Cursor LoadMedia(Context context, long fromDate) {
        String searchQuery = "media_type=1 OR media_type=3";
        if (fromDate > 0) {
            searchQuery = "(" + searchQuery + ") AND date_added>" + fromDate;
        }
        
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,MediaStore.Files.FileColumns.DATA,
                                MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.TITLE,
                                MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE};
        return context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, searchQuery, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

    }

    /**
     * Loads every image and video with no date limit and no folder filter.
     */
    public static List<MediaEntry> LoadMediaToDB(Context applicationContext) {
        return LoadMediaToDB(applicationContext, 0, null);
    }
    public static List<MediaEntry> LoadMediaToDB(Context applicationContext, long fromDate, List<String> folderFilter) {

        Cursor cursor = LoadMedia(applicationContext, fromDate);
        List<MediaEntry> listOfEntry = new ArrayList<MediaEntry>();

        // Paths that contain this folder's path are treated as the app's own output and skipped;
        // when the folder is null, nothing is skipped for this reason.
        File mediaStorageDir = EngineHelper.getMediaStorageDir();
        String madeByGraavaPath = null;
        if(mediaStorageDir != null) {
            madeByGraavaPath = mediaStorageDir.getPath();
        }
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
        {
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

            if (madeByGraavaPath != null && filePath.contains(madeByGraavaPath)) {
                Log.d(TAG, "Skip made by Graava file: " + madeByGraavaPath);
                continue;
            }

            // A null filter keeps every path. Otherwise a path is kept when it contains any filter
            // item, ignoring case; for example the item camera keeps /storage/DCIM/Camera/a.jpg.
            // An empty filter list keeps nothing, because isSatisfyFilter stays false.
            if(folderFilter != null){
                boolean isSatisfyFilter = false;
                for (String filterItem : folderFilter) {
                    isSatisfyFilter = filePath.toUpperCase().contains(filterItem.toUpperCase());
                    if(isSatisfyFilter){
                        break;
                    }
                }
                if(!isSatisfyFilter){
                    Log.d(TAG, "Skip file not satisfy to folder filter: " + folderFilter);
                    continue;
                }
            }
            Long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED));
            String id = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

            MediaEntry entry = new MediaEntry();
            entry.setFilePath(filePath);
            // date_added is in seconds; multiplying by 1000 gives the millisecond timestamp that
            // the grouping and date code expects.
            entry.setDateAddedTimestamp(dateAdded * 1000);
            entry.setId(id);
            listOfEntry.add(entry);
        }
        cursor.close();
        return listOfEntry;
    }

    /**
     * Recursively collects files with the extension nmea or linearaccel under the app's private
     * data directory. The entries carry only a path, with no id or timestamp.
     */
    public static List<MediaEntry> loadSensorDataFromSmartPhone(Context applicationContext) {
        final String[] SUFFIX = {"nmea", "linearaccel"};

        File directory = new File(applicationContext.getApplicationInfo().dataDir);
        Collection<File> files = FileUtils.listFiles(directory, SUFFIX, true);

        List<MediaEntry> listOfEntry = new ArrayList<MediaEntry>();

        for (File file : files) {
            MediaEntry entry = new MediaEntry();
            entry.setFilePath(file.getAbsolutePath());

            Log.d(TAG,String.format("File %s on the content provider", entry.getFilePath()));

            listOfEntry.add(entry);
        }
        return listOfEntry;
    }


    public static List<UIMediaGroup> organizeByDate(List<MediaEntry> mediaEntryList, GroupOrganizationType Type, boolean onlyVideos) {
        long lastDate = 0;
        List<UIMediaGroup> uiMediaGroupList = new ArrayList<UIMediaGroup>();

        // Input order is kept: each item either joins the last group or starts a new one. Items
        // must arrive sorted by date so that one date forms one group.
        for(MediaEntry entry : mediaEntryList){
            LibraryMediaItem mediaItem;
            // When onlyVideos is false, the image test runs first. A file that passes neither test
            // is skipped; for example a .gif fails the image test and its guessed type is not
            // video.
            if(!onlyVideos && isImageFile(entry.getFilePath())){
                mediaItem = new LibraryMediaItem(entry.getId(), entry.getFilePath(),
                        EngineMedia.MediaType.Image, entry.getDateAddedTimestamp());
            }else if(isVideoFile(entry.getFilePath())){
                mediaItem = new LibraryMediaItem(entry.getId(), entry.getFilePath(),
                        EngineMedia.MediaType.Video, entry.getDateAddedTimestamp());
            }else{
                continue;
            }

            mediaItem.setId(entry.getId());

            // lastDate starts at 0, the epoch, so the first item normally differs and opens the
            // first group. For a type other than the three handled, sameGroup stays true; with no
            // group yet, every item is then dropped and the result is empty.
            boolean sameGroup = true;
            if(Type == GroupOrganizationType.BY_DAY )
                sameGroup = isSameDay(lastDate, mediaItem.getTimestampMillis());
            else if(Type == GroupOrganizationType.BY_MONTH)
                sameGroup = isSameMonth(lastDate, mediaItem.getTimestampMillis());
            else if(Type == GroupOrganizationType.BY_YEAR)
                sameGroup = isSameYear(lastDate, mediaItem.getTimestampMillis());

            if(sameGroup){
                int size = uiMediaGroupList.size();
                // A first item that falls on the same day, month or year as epoch 0 has no group
                // to join and is dropped here.
                if(size != 0) {
                    UIMediaGroup uiMediaGroup = uiMediaGroupList.get(size - 1);
                    uiMediaGroup.addMedia(mediaItem);
                }
            } else{
                UIMediaGroup uiMediaGroup = new UIMediaGroup();
                uiMediaGroup.setDescription(getDescriptionByOrganizationType(mediaItem.getTimestampMillis(), Type));
                uiMediaGroup.addMedia(mediaItem);
                uiMediaGroupList.add(uiMediaGroup);
                // lastDate becomes the first timestamp of the new group, so later items are
                // compared with the group's start. Example by day: items at 20:00 and 09:00 on one
                // day, then one from the day before, give groups of two and one.
                lastDate = mediaItem.getTimestampMillis();
            }
        }
        return uiMediaGroupList;
    }

    /**
     * Returns the cached duration when present. Otherwise it reads METADATA_KEY_DURATION in
     * milliseconds and caches it, and an empty string is cached as 0. Any exception, including a
     * missing duration, returns 0 and caches nothing, so the file is read again on the next call.
     */
    public static long getVideoLength(Context applicationContext, String videoFilePath)
    {
        long videoLengtour = 0;
        if(videoDurationHash.containsKey(videoFilePath)){
            videoLengtour = videoDurationHash.get(videoFilePath);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(applicationContext, Uri.parse(videoFilePath));
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                videoLengtour = time.isEmpty() ? 0 : Long.parseLong(time);
                videoDurationHash.put(videoFilePath, videoLengtour);
            } catch (Exception e){
                // duration unknown, report 0
            } finally {
                // Release runs after both success and failure, so the retriever's native resources
                // are freed; an error while releasing is ignored.
                try {
                    retriever.release();
                } catch (Exception e) {
                    // nothing more to release
                }
            }
        }
        return  videoLengtour;
    }

    /**
     * png, jpg and jpeg pass at once and gif fails at once. Any other extension passes only when
     * the MIME type guessed from the name starts with image. The extension match is
     * case-sensitive, so JPG goes through the MIME guess.
     */
    public static boolean isImageFile(String filePath) {
        boolean success = true;
        List<String> imageExt = new ArrayList<String>() {{
            add("png");
            add("jpg");
            add("jpeg");
        }};
        List<String> filterExt = new ArrayList<String>() {{
            add("gif");
        }};
        String ext = FilenameUtils.getExtension(filePath);

        if (imageExt.contains(ext)) {
            //do nothing
        } else if (filterExt.contains(ext)) {
            success = false;
        } else {
            try {
                String mimeType = URLConnection.guessContentTypeFromName(filePath);
                success = (mimeType != null) && (mimeType.indexOf("image") == 0);
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }
        }

        return success;
    }
    /**
     * Only the exact lower-case extension mp4 passes directly. Any other name passes when its
     * guessed MIME type starts with video, so a name with no known type fails.
     */
    public static boolean isVideoFile(String filePath) {
        boolean success = true;
        String ext = FilenameUtils.getExtension(filePath);

        if (ext.equals("mp4")) {
            //do nothing
        } else {
            try {
                String mimeType = URLConnection.guessContentTypeFromName(filePath);
                success = (mimeType != null) && (mimeType.indexOf("video") == 0);
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }
        }

        return success;
    }
    /**
     * Compares calendar days in the default time zone, the same zone the day labels use.
     */
    private static boolean isSameDay(long group, long child) {
        return new DateTime(group).toLocalDate().equals(new DateTime(child).toLocalDate());
    }
    /**
     * Month and year are formatted in the default time zone, like isSameDay. "MM-yyyy" includes
     * the year, so the same month in different years does not match.
     */
    private static boolean isSameMonth(long group, long child){
        return getMonth(child).equals(getMonth(group));
    }
    private static boolean isSameYear(long group, long child){
        return getYear(child).equals(getYear(group));
    }
    /**
     * A new SimpleDateFormat is made on each call, using the default time zone and locale.
     */
    private static String getMonth(long time) {
        Date date = new Date(time);
        SimpleDateFormat newDateFormat = new SimpleDateFormat("MM-yyyy");
        return newDateFormat.format(date);
    }
    private static String getYear(long time) {
        Date date = new Date(time);
        SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy");
        return newDateFormat.format(date);
    }
    /**
     * Labels a group relative to today, using the group's first timestamp in the default time
     * zone. By day it gives today, yesterday, month and day within this year, or month, day and
     * year. By month it gives this month, the month name within this year, or month and year. By
     * year it gives this year or the year alone. The fixed strings come from the application
     * context's resources.
     */
    private static String getDescriptionByOrganizationType(long time, GroupOrganizationType organizationType){
        String descriptionString = "";

        Context context = Graava.getAppContext();
        LocalDate groupDate = new DateTime(time).toLocalDate();

        switch (organizationType){
            case BY_DAY:
                if (DateUtils.isToday(groupDate)){
                    descriptionString = context.getString(R.string.library_today);
                }else if (YESTERDAY.compareTo(groupDate) == 0){
                    descriptionString = context.getString(R.string.library_yesterday);
                }else if (groupDate.getYear() == TODAY.getYear()){
                    descriptionString = groupDate.toString("MMMM d");
                }else{
                    descriptionString = groupDate.toString("MMMM d, YYYY");
                }
                break;
            case BY_MONTH:
                if (groupDate.getMonthOfYear() == TODAY.getMonthOfYear() && groupDate.getYear() == TODAY.getYear()) {
                    descriptionString = context.getString(R.string.library_this_month);
                }else if(groupDate.getYear() == TODAY.getYear()){
                    descriptionString = groupDate.toString("MMMM");
                }else{
                    descriptionString = groupDate.toString("MMMM, YYYY");
                }
                break;
            case BY_YEAR:
                if (groupDate.getYear() == TODAY.getYear()) {
                    descriptionString = context.getString(R.string.library_this_year);
                }else{
                    descriptionString = groupDate.toString("YYYY");
                }
                break;
        }
        return descriptionString;
    }
}
