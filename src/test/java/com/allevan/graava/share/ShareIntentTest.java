/*
 * Runs the share screen for a WhatsApp share and checks the chooser's send intent, then clicks the
 * Instagram button and checks that the install offer opens a market link. A fake media-store
 * provider maps the video path to row 42, and the expected stream uri is built from that row. The
 * provider is registered and a fake WhatsApp package is installed before the activity is built.
 * nextStartedActivity drains the main looper and pops each intent the activity starts, so the two
 * calls see the chooser first and the market intent second.
 */
package com.allevan.graava.share;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.utils.SocialMediaType;
import com.allevan.graava.views.activities.ShareMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing the exported video to another app: the chooser's intent streams the file's media-store uri to the
 * target package; a target that isn't installed gets the install offer instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentTest {
    /**
     * The provider matches the query argument against this exact string, so any other path gets no
     * row.
     */
    private static final String VIDEO = "/sdcard/Movies/Graava/ride.mp4";

    /** The media store, knowing the one exported video as row 42. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection, and the row below holds one value, so the
            // query must project a single column because MatrixCursor rejects rows of another
            // length; any other selection or path returns an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (selection.equals(MediaStore.Video.Media.DATA + " LIKE ?") && args[0].equals(VIDEO)) {
                cursor.addRow(new Object[]{42L});
            }
            return cursor;
        }

        /**
         * Only query is used here; the other overrides do nothing and return empty values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void shareIntentNamesFileAndPackageOrOffersInstall() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Only com.whatsapp is installed in the shadow package manager; Instagram is left out so
        // the second half gets the install offer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ShareMediaActivity.class)
                .setAction(ShareMediaActivity.PERFORM_SHARE_ACTION)
                .putExtra(ShareMediaActivity.EXTRA_VIDEO_PATH, VIDEO)
                .putExtra(ShareMediaActivity.EXTRA_SOCIAL_MEDIA_TYPE, SocialMediaType.WhatsApp);
        // setup() drives the activity through create, start and resume before the test looks for
        // started activities.
        Activity activity = Robolectric.buildActivity(ShareMediaActivity.class, start).setup().get();

        Intent chooser = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        // The expected uri is the external video content uri with the fake provider's row id 42
        // appended.
        assertEquals(Uri.parse("content://media/external/video/media/42"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Instagram isn't installed
        activity.findViewById(R.id.instagram).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to install Instagram to share there.",
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting the offer is what starts the market intent checked below.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent market = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.instagram.android"), market.getData());
    }

    /**
     * Each round idles the main looper so posted work runs, then pops the next started intent; 500
     * rounds 10 ms apart allow about five seconds, and fail throws, so the final return is never
     * reached.
     */
    private static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        fail("no activity started");
        return null;
    }
}
