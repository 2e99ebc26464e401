package com.allevan.graava.views.activities;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Window;
import android.view.WindowManager;

import com.allevan.graava.R;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.views.fragments.ItemFragment;

import java.util.List;

/**
 * Full-screen preview of one media item. On back, it returns the region of interest as adjusted in
 * the fragment.
 */
public class PreviewActivity extends BaseGraavaActivity {
    public static final String MEDIA_ITEM_BUNDLE = "media_item_bundle";
    public static final String ROI_BUNDLE = "roi_bundle";
    public static final String IMAGE_SIZE_BUNDLE = "roi_image_size";
    private MediaItem mMediaItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Window w = getWindow();
            // The fullscreen flag hides the status bar while previewing.
            w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Intent intent = getIntent();
        if (intent.hasExtra(MEDIA_ITEM_BUNDLE)) {
            // Get previewed media item
            List<MediaItem> mediaItems =
                    intent.getParcelableArrayListExtra(MEDIA_ITEM_BUNDLE);
            // Only the first item is previewed, so the list must be non-empty whenever the extra
            // is present.
            mMediaItem = mediaItems.get(0);

            // Get region of interest the user may have selected
            Rect roi = intent.getParcelableExtra(ROI_BUNDLE);

            // Get image size which is associated with the ROI
            Point roiImageSize = intent.getParcelableExtra(IMAGE_SIZE_BUNDLE);

            // Start fragment loading the media
            addSingleMediaItemFragment(mMediaItem, roi, roiImageSize);
        }
    }

    /**
     * Add a single mediaitem fragment for visualizing an item that has been picked.
     * @param item The item in question
     * @param roi The region of interest, may be null
     * @param roiImageSize The image size the region of interest refers to, may be null
     */
    public void addSingleMediaItemFragment(MediaItem item, Rect roi, Point roiImageSize) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment mediaFragment = manager.findFragmentByTag(ItemFragment.NAME);

        // An existing fragment is reused so that recreating the activity does not replace the
        // preview being adjusted.
        if (mediaFragment == null) {
            mediaFragment = new ItemFragment();

            Bundle bundle = new Bundle();
            bundle.putParcelable(MEDIA_ITEM_BUNDLE, item);
            if (roi != null) {
                bundle.putParcelable(ROI_BUNDLE, roi);
            }

            if (roiImageSize != null) {
                bundle.putParcelable(IMAGE_SIZE_BUNDLE, roiImageSize);
            }
            mediaFragment.setArguments(bundle);

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, mediaFragment, ItemFragment.NAME);

            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();

        ItemFragment fragment = (ItemFragment)
                getSupportFragmentManager().findFragmentByTag(ItemFragment.NAME);
        if (fragment != null) {
            Rect roi = fragment.getAdjustedRoiInOriginalSize();
            // Without a fragment or an ROI, the result carries no ROI_BUNDLE extra, and the caller
            // must treat that as no region.
            if (roi != null) {
                result.putExtra(ROI_BUNDLE, roi);
            }
        }

        /* Signal OK for the new selection */
        setResult(RESULT_OK, result);
        finish();
    }
}
