package com.allevan.graava.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.allevan.graava.R;

/**
 * Static helper methods for video sharing.
 */

public class ShareHelper {
    // Social Media Package Names Constants
    public static final String FacebookPackageName = "com.facebook.katana";
    public static final String InstagaramPackageName = "com.instagram.android";
    public static final String YouTubePackageName = "com.google.android.youtube";
    public static final String VinePackageName = "co.vine.android";
    public static final String TwitterPackageName = "com.twitter.android";
    public static final String GooglePlusPackageName = "com.google.android.apps.plus";
    public static final String WhatsAppPackageName = "com.whatsapp";
    public static final String VimeoPackageName = "com.vimeo.android.videoapp";

    /**
     * Check if it's possible to share a file to a service
     *
     * @param socialMediaType media type
     * @param context Context used to query the package manager
     * @return true if it's possible to share a file
     */
    public static boolean isSharingAllowed(SocialMediaType socialMediaType, Context context) {
        // Only the listed apps are checked against installed packages. Vine, Vimeo, Local and More
        // always report true, and Snapchat always reports false.
        boolean isInstalled = false;
        // An enum constant with no case here keeps the initial false.
        switch (socialMediaType) {
            case Instagram:
                isInstalled = isPackageInstalled(InstagaramPackageName, context);
                break;
            case Facebook:
                isInstalled = isPackageInstalled(FacebookPackageName, context);
                break;
            case Twitter:
                isInstalled = isPackageInstalled(TwitterPackageName, context);
                break;
            case YouTube:
                isInstalled = isPackageInstalled(YouTubePackageName, context);
                break;
            case WhatsApp:
                isInstalled = isPackageInstalled(WhatsAppPackageName, context);
                break;
            case GooglePlus:
                isInstalled = isPackageInstalled(GooglePlusPackageName, context);
                break;
            case Vine:
                isInstalled = true;
                break;
            case Vimeo:
                isInstalled = true;
                break;
            case Snapchat:
                break;
            case Local:
                isInstalled = true;
                break;
            case More:
                isInstalled = true;
                break;
        }
        return isInstalled;
    }

    /**
     * Check if a package is installed
     *
     * @param packagename package to check
     * @param context     Context used to query the package manager
     * @return true if the package is installed
     */
    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();

        try {
            // Throws NameNotFoundException when the package is absent. Any other exception reaches
            // the caller.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // app not installed
        }

        return false;
    }

    /**
     * Returns a usefull url for android media manager given a filepath
     *
     * @param context  Context to open the media library
     * @param filePath File path to be resolved
     * @return usableUri to be used in android SDK
     */
    public static String getVideoContentUriFromFilePath(Context context, String filePath) {
        // Stays null when the query gives no cursor or no matching row.
        String usableUri = null;
        ContentResolver mContentResolver = context.getContentResolver();

        String filename = filePath;
        Log.d("first log", "Loading file " + filename);

        // Get the cursor
        Uri videosUri = MediaStore.Video.Media.getContentUri("external");
        Log.d("second log", "videosUri = " + videosUri.toString());

        String[] projection = {MediaStore.Video.VideoColumns._ID};
        // The path is matched with LIKE, so any '%' or '_' in it acts as a wildcard.
        Cursor cursor = mContentResolver.query(
                videosUri,
                projection,
                MediaStore.Video.Media.DATA + " LIKE ?",
                new String[]{filename},
                null);
        if (cursor != null) {
            // Only the first matching row is used when several rows match.
            cursor.moveToFirst();
            if (cursor.getCount() != 0 && cursor.getColumnCount() != 0) {

                int columnIndex = cursor.getColumnIndex(projection[0]);
                long videoId = cursor.getLong(columnIndex);

                Log.d("third log", "Video ID is " + videoId);
                cursor.close();

                if (videoId != -1) {
                    // The row id is appended to the collection URI, so id 42 gives that URI
                    // followed by "/42".
                    usableUri = videosUri.toString() + "/" + videoId;
                }
            }
        }

        return usableUri;
    }


    /**
     * Returns null when the file can't be read or yields no frame. Otherwise the frame is shrunk
     * so its longer side is at most maxSize, keeping the aspect ratio, and is never enlarged.
     */
    public static Bitmap createVideoThumbnail(String mVideoPath, float maxSize) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mVideoPath);
            // A negative time lets the retriever choose a representative frame itself.
            bitmap = retriever.getFrameAtTime(-1);
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ex) {
                // Ignore failures while cleaning up.
            }
        }

        if (bitmap == null) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int max = Math.max(width, height);
        if (max > maxSize) {
            // For example, 1920x1080 with maxSize 512 gives scale 0.2667, so the result is
            // 512x288.
            float scale = maxSize / max;
            int w = Math.round(scale * width);
            int h = Math.round(scale * height);
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        return bitmap;
    }

    /**
     * Returns a text message to ask user for a package
     *
     * @param socialMediaType social media type
     * @param context         Context used to load the message string
     * @return text message to offer app installation from play store
     */
    public static String getOfferDownloadAppMessage(SocialMediaType socialMediaType, Context context) {
        // The placeholder is filled with toString(), which is the constant name, so GooglePlus
        // appears as "GooglePlus" rather than getName()'s "Google Plus".
        String NeedToInstallPLACEHOLDERAppToShare = context.getString(R.string.share_need_to_install_PLACEHOLDER_APP_to_share);
        return String.format(NeedToInstallPLACEHOLDERAppToShare, socialMediaType.toString());
    }

    /**
     * Provides package name from social media
     *
     * @param socialMediaType social media type
     * @return package name
     */
    public static String getPackageName(SocialMediaType socialMediaType) {

        // Snapchat, Local and More return null, so callers must check for null before using the
        // result.
        switch (socialMediaType) {
            case Instagram:
                return InstagaramPackageName;
            case Facebook:
                return FacebookPackageName;
            case Twitter:
                return TwitterPackageName;
            case YouTube:
                return YouTubePackageName;
            case WhatsApp:
                return WhatsAppPackageName;
            case GooglePlus:
                return GooglePlusPackageName;
            case Vine:
                return VinePackageName;
            case Vimeo:
                return VimeoPackageName;
            case Snapchat:
            default:
                return null;
        }

    }
}
