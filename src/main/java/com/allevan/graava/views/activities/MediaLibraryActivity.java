/*
 * Hosts the steps of building a video around one Session: picking media in a library fragment,
 * choosing duration and music on a wheel fragment, then processing in a fragment whose finished
 * session opens the result screen. The edit mode from the launching intent picks the first step.
 * Each step replaces the single fragment_container, and the wheel and processing steps are pushed
 * on the back stack. The floating button hands the library's selection to a background task that
 * loads Instagram durations and checks the minimum length, then either returns the session to the
 * caller or moves on to the wheel. Music comes back through onActivityResult into the same
 * Session, which the fragments receive through arguments or setSession.
 */
package com.allevan.graava.views.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.allevan.graava.BuildConfig;
import com.allevan.graava.R;
import com.allevan.graava.database.dbModel.MediaEntry;
import com.allevan.graava.model.media.InstagramMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.services.SuggestionService;
import com.allevan.graava.session.Session;
import com.allevan.graava.uiModel.media.InstagramMediaDownloader;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.utils.inAppBilling.IabKeyStore;
import com.allevan.graava.utils.inAppBilling.InAppProduct;
import com.allevan.graava.views.fragments.MediaLibraryFragment;
import com.allevan.graava.views.fragments.ProcessVideoFragment;
import com.allevan.graava.views.fragments.WheelFragment;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Implements both fragment callback interfaces, so the wheel and processing fragments drive the
 * flow through methods here, and mVideoProcessingSession is the state each step reads and writes.
 */
public class MediaLibraryActivity extends BaseGraavaActivity implements
        WheelFragment.OnVideoDurationSelectionListener,
        ProcessVideoFragment.OnVideoProcessingListener
{
    private static final String TAG = MediaLibraryActivity.class.getSimpleName();

    // Args
    public static final String BUNDLE_ARG_SESSION = "VIDEO_PROCESSING_SESSION";
    public static final String BUNDLE_ARG_ALL_MEDIA_ITEM = "ALL_MEDIA_ITEM";
    public static final String BUNDLE_ARG_EDIT_MODE = "EDIT_MODE";
    /**
     * Key passed to FragmentManager.getFragment when addMediaLibraryFragment looks for a library
     * fragment in the saved state.
     */
    private static final String MEDIA_GROUP_LIST_FRAGMENT_KEY = "com.allevan.graava.views.activities.ListGroupMediaFragment";

    // EDIT_MODE values
    public static final String EDIT_REPROCESS = "REPROCESS";
    public static final String EDIT_MUSIC = "EDIT_MUSIC";
    public static final String EDIT_SELECTED_MEDIA_ITEMS = "EDIT_SELECTED_MEDIA_ITEMS";


    /**
     * Matched in onActivityResult to recognise the music picker's reply.
     */
    private static final int REQUEST_SELECT_MUSIC = 12345;

    public static final String BUCKET_NAME = "simplecamera";
    /**
     * Every read passes a default value, so the switch in onCreate and the equals checks never see
     * null; a value matching no mode falls to the default branch and opens the library.
     */
    private String mEditMode = "";
    /**
     * Assigned only in onRestoreInstanceState, which runs after onCreate; addMediaLibraryFragment
     * puts whatever it holds at that moment into the library fragment's arguments.
     */
    private ArrayList<MediaEntry> mMediaEntryList;
    private Session mVideoProcessingSession;
    private ImageButton mFloatingButton;
    /**
     * Assigned only in addMediaLibraryFragment, so it stays null in the music and reprocess modes;
     * the floating button's click handler checks for that.
     */
    private MediaLibraryFragment mMediaLibraryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras, or without a session extra, the activity starts with a new Session and
        // the library flow.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            mVideoProcessingSession = extras.getParcelable(BUNDLE_ARG_SESSION);
            mEditMode = extras.getString(BUNDLE_ARG_EDIT_MODE, "");
        }

        if (mVideoProcessingSession == null) {
            mVideoProcessingSession = new Session();
        }

        setContentView(R.layout.activity_main);

        final Toolbar myToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(myToolbar);

        // From KitKat on, the toolbar grows by the status bar height and gets the same top
        // padding, so its content starts below the status bar; e.g. a 24 px status bar turns a 56
        // px toolbar into 80 px with 24 px of top padding.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myToolbar.getLayoutParams().height += config.getStatusBarHeight();
            myToolbar.setPadding(0, config.getStatusBarHeight(), 0, 0);
        }

        // Close the activity once the last fragment has been popped
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // The library fragment is never put on the back stack, so popping the
                        // wheel returns to it; the container is empty only when a fragment that
                        // opened the activity as its first step (music or reprocess mode) is
                        // popped.
                        Fragment list = getSupportFragmentManager().findFragmentById(
                                R.id.fragment_container);

                        if (list == null) {
                            MediaLibraryActivity.this.finish();
                        }
                    }
                });

        mFloatingButton = (ImageButton) findViewById(R.id.floating_button);
        mFloatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the library fragment there is no selection to process, so the case is
                // logged as a non-fatal exception and nothing else happens.
                if (mMediaLibraryFragment != null) {
                    onVideoSelectionDone(mMediaLibraryFragment.getSelectedItems());
                } else {
                    Crashlytics.getInstance().core.logException(
                            new Exception("onClicked floating button to start processing, " +
                                    "mMediaLibraryFragment is null"));
                }
            }
        });

        // Bottom padding equal to the navigation bar height keeps the button clear of the
        // navigation bar.
        View holder = findViewById(R.id.floating_button_holder);
        holder.setPadding(0, 0, 0,
                new SystemBarTintManager(this).getConfig().getNavigationBarHeight());

        Log.d(TAG, "onCreate, Edit mode: " + mEditMode);
        // EDIT_SELECTED_MEDIA_ITEMS shares the default branch: it also opens the library and
        // differs only after the selection, where onPostExecute returns the session instead of
        // opening the wheel.
        switch (mEditMode) {
            case EDIT_MUSIC:
                addWheelFragment();
                break;
            // Reprocessing goes straight to processing with the session from the intent, and also
            // starts SuggestionService with its dismiss intent.
            case EDIT_REPROCESS:
                addProcessVideoFragment();
                Intent intent = SuggestionService.makeDismissIntent(this);
                startService(intent);
                break;
            case EDIT_SELECTED_MEDIA_ITEMS:
            default:
                addMediaLibraryFragment(savedInstanceState);
                break;
        }

        // Stores the time of this open as epoch milliseconds under LAST_MEDIA_LIBRARY_OPEN_DATE;
        // apply() writes it asynchronously.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        DateTime now = new DateTime();
        sp.edit().putLong("LAST_MEDIA_LIBRARY_OPEN_DATE", now.getMillis())
                .apply();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);

        outState.putParcelable(BUNDLE_ARG_SESSION, mVideoProcessingSession);
        outState.putString(BUNDLE_ARG_EDIT_MODE, mEditMode);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so the restored session and mode replace the ones read from the
        // intent; a missing entry list becomes an empty list.
        if (savedInstanceState != null) {
            mVideoProcessingSession = savedInstanceState.getParcelable(BUNDLE_ARG_SESSION);
            mMediaEntryList = savedInstanceState.getParcelableArrayList(BUNDLE_ARG_ALL_MEDIA_ITEM);
            if (mMediaEntryList == null) {
                mMediaEntryList = new ArrayList<>();
            } else {
                mMediaEntryList = savedInstanceState.getParcelableArrayList(BUNDLE_ARG_ALL_MEDIA_ITEM);
            }
            mEditMode = savedInstanceState.getString(BUNDLE_ARG_EDIT_MODE, "");

            // In music mode the fragment manager has already restored the wheel with its old
            // arguments, so it is handed the restored session; if it is missing, it is added
            // again.
            if (mEditMode.equals(EDIT_MUSIC)) {
                WheelFragment fragment = (WheelFragment) getSupportFragmentManager()
                        .findFragmentByTag(WheelFragment.NAME);

                if (fragment == null) {
                    addWheelFragment();
                } else {
                    fragment.setSession(mVideoProcessingSession);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply with data changes the session; a cancelled picker leaves it as
        // it was.
        if (requestCode == REQUEST_SELECT_MUSIC &&
                resultCode == RESULT_OK && data != null)
        {
            MusicItem selected = (MusicItem) data.getParcelableExtra("SelectedMusicItem");
            // Replaces any earlier music with this single track and resets its start to 0, so a
            // start chosen on the wheel for the previous track does not carry over.
            mVideoProcessingSession.setSelectedMusics(Collections.singletonList(selected));

            // A reply without this extra keeps the video sound.
            boolean keepVideoSound = data.getBooleanExtra("KeepVideoSound", true);
            mVideoProcessingSession.setKeepVideoSound(keepVideoSound);

            mVideoProcessingSession.setMusicStartInterval(0.0);

            // A wheel that is already showing gets the updated session through setSession.
            WheelFragment fragment = (WheelFragment) getSupportFragmentManager()
                    .findFragmentByTag(WheelFragment.NAME);
            if (fragment != null) {
                fragment.setSession(mVideoProcessingSession);
            }

            // Logs the choice for analytics; e.g. artist "A" and title "B" give Artist "A" and
            // Artist_Title "A_B".
            Map<String, String> articleParams = new HashMap<>();
            articleParams.put("Artist", selected.getArtist());
            articleParams.put("Artist_Title", selected.getArtist() + "_" + selected.getTitle());
            FlurryAgent.logEvent("MusicSelected", articleParams);
        }
    }

    /**
     * Reached only in EDIT_SELECTED_MEDIA_ITEMS mode: the intent only carries the updated session
     * back to the caller as result data through setResult, and the named activity is not started
     * from here.
     */
    private void finishEditMode() {
        Log.d(TAG, "finishEditMode()");

        Intent finishIntent = new Intent(MediaLibraryActivity.this, EditResultActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_ARG_SESSION, mVideoProcessingSession);
        finishIntent.putExtras(bundle);

        setResult(RESULT_OK, finishIntent);
        finish();
    }

    /**
     * Reuses a library fragment the manager already holds under its tag. Otherwise it takes one
     * saved under MEDIA_GROUP_LIST_FRAGMENT_KEY or creates one, gives it the entry list and
     * session as arguments, and places it without a back stack entry, so back from the library
     * closes the activity.
     */
    private void addMediaLibraryFragment(Bundle savedInstanceState) {
        Log.d(TAG, "addMediaLibraryFragment()");

        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(MediaLibraryFragment.NAME);

        if (fragment == null) {
            if (savedInstanceState != null) {
                mMediaLibraryFragment = (MediaLibraryFragment)
                        getSupportFragmentManager()
                        .getFragment(savedInstanceState, MEDIA_GROUP_LIST_FRAGMENT_KEY);
            }

            if (mMediaLibraryFragment == null) {
                mMediaLibraryFragment = new MediaLibraryFragment();
            }

            Bundle args = new Bundle();

            args.putParcelableArrayList(BUNDLE_ARG_ALL_MEDIA_ITEM, mMediaEntryList);
            args.putParcelable(BUNDLE_ARG_SESSION, mVideoProcessingSession);
            mMediaLibraryFragment.setArguments(args);

            manager.beginTransaction().replace(R.id.fragment_container, mMediaLibraryFragment,
                    MediaLibraryFragment.NAME).commit();
        } else {
            // Restored with the activity, e.g. after a rotation: the floating button reads its
            // selection.
            mMediaLibraryFragment = (MediaLibraryFragment) fragment;
        }
    }

    /**
     * Sets the mode to EDIT_MUSIC even in the library flow, so a state restore after this point
     * brings the wheel back through onRestoreInstanceState; a wheel already present under its tag
     * is kept as it is.
     */
    private void addWheelFragment() {
        Log.d(TAG, "addWheelFragment()");
        mFloatingButton.setVisibility(View.GONE);

        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(WheelFragment.NAME);
        if (fragment == null) {
            fragment = new WheelFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable(BUNDLE_ARG_SESSION, mVideoProcessingSession);
            fragment.setArguments(bundle);

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, WheelFragment.NAME);
            // The commit below allows state loss because this method is also called from
            // onPostExecute, which can run after onSaveInstanceState, where commit() throws
            // IllegalStateException; in that case the transaction may be missing after a restore.
            transaction.addToBackStack(null);
            // Commit the transaction, also when the selection finished loading after a stop
            transaction.commitAllowingStateLoss();
        }

        mEditMode = EDIT_MUSIC;
    }

    /**
     * Same pattern as addWheelFragment, but it leaves mEditMode unchanged and uses commit(), so it
     * must run before the activity's state is saved.
     */
    public void addProcessVideoFragment() {
        Log.d(TAG, "addProcessVideoFragment()");
        mFloatingButton.setVisibility(View.GONE);

        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(ProcessVideoFragment.NAME);
        if (fragment == null) {
            fragment = new ProcessVideoFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable(BUNDLE_ARG_SESSION, mVideoProcessingSession);
            fragment.setArguments(bundle);

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, ProcessVideoFragment.NAME);
            transaction.addToBackStack(null);
            // Commit the transaction
            transaction.commit();
        }
    }

    @Override
    public void onDurationSelected(double durationSeconds) {
        Log.d(TAG, "onDurationSelected: " + durationSeconds);

        if (BuildConfig.IAP_ENABLED) {
            // With in-app purchases enabled, 180 seconds or more needs the duration product;
            // without it the purchase screen opens with that product highlighted, and the session
            // and fragments stay unchanged. E.g. 179.5 proceeds, and 180 without the purchase does
            // not.
            if (durationSeconds >= 180 && !IabKeyStore.getInstance().durationPurchased()) {
                Intent intent = new Intent(this, InAppBillingActivity.class);
                intent.putExtra("HIGHLIGHTED_ITEM", InAppProduct.DURATION.id);
                startActivity(intent);
            } else {
                // The cast drops the fraction, so 179.9 seconds is stored as 179.
                mVideoProcessingSession.setVideoDuration((long) durationSeconds);
                addProcessVideoFragment();
            }
        } else {
            mVideoProcessingSession.setVideoDuration((long) durationSeconds);
            addProcessVideoFragment();
        }
    }

    @Override
    public void onMusicIntervalSelected(long starMsecs, long endMsecs) {
        Log.d(TAG, "onMusicIntervalSelected: start " + starMsecs + ", end " + endMsecs);
        // Only the start is kept, converted to seconds by float division, e.g. 2500 ms gives 2.5;
        // the end is only logged.
        mVideoProcessingSession.setMusicStartInterval(starMsecs / 1000f);
    }

    @Override
    public void openMusicSelection() {
        Log.d(TAG, "openMusicSelection()");
        Intent intent = new Intent(MediaLibraryActivity.this, SelectMusicActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_ARG_SESSION, mVideoProcessingSession);
        intent.putExtras(bundle);

        // The picker's reply is handled in onActivityResult under REQUEST_SELECT_MUSIC.
        startActivityForResult(intent, REQUEST_SELECT_MUSIC);
    }

    @Override
    public void onVideoProcessingDone(Session session) {
        Log.d(TAG, "onVideoProcessingDone()");
        // Called by the processing fragment with the finished session; this activity closes right
        // after starting the result screen.
        Intent intent = new Intent(MediaLibraryActivity.this, VideoResultActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_ARG_SESSION, session);
        intent.putExtras(bundle);
        /* Clear the activities above the result activity from the stack */
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Called by the floating button; the selection is checked and prepared on a worker thread
     * because Instagram durations load synchronously.
     */
    public void onVideoSelectionDone(final ArrayList<MediaItem> selectedItems) {
        Log.d(TAG, "onVideoSelectionDone()");

        LoadSelectedItemsAsync loadSelectedItemsAsync = new LoadSelectedItemsAsync(this,
                selectedItems);
        loadSelectedItemsAsync.execute();
    }

    /**
     * A non-static inner class: on its worker thread it reads mEditMode and writes into the
     * enclosing activity's session, and in onPostExecute it calls the activity's fragment methods.
     */
    class LoadSelectedItemsAsync extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private ProgressDialog progressDialog;
        private ArrayList<MediaItem> mSelectedItems;

        public LoadSelectedItemsAsync(Context context, final ArrayList<MediaItem> selectedItems) {
            mContext = context;
            progressDialog = new ProgressDialog(context);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(context.getString(R.string.loading));
            mSelectedItems = selectedItems;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Load duration for selected Instagram items.
            for (MediaItem mediaItem : mSelectedItems) {
                // Durations must be known before the length check below, so Instagram items load
                // theirs here, blocking the worker thread.
                if (mediaItem instanceof InstagramMediaItem) {
                    ((InstagramMediaItem) mediaItem).loadDurationSync();
                }
            }

            // The session takes the selection before the check, so it holds it even when the
            // selection turns out too short.
            mVideoProcessingSession.setSelectedMediaItems(mSelectedItems);

            // Outside of media edit mode the selection must last at least 7000 ms
            boolean proceed = true;
            // In EDIT_SELECTED_MEDIA_ITEMS mode any length passes; otherwise the summed duration
            // of the selected items is compared with Session.MINIMUM_INPUT_LENGTH_MILLISECONDS.
            if (!mEditMode.equals(EDIT_SELECTED_MEDIA_ITEMS) &&
                    (mVideoProcessingSession.getDurationOfSelectedItems() < Session.MINIMUM_INPUT_LENGTH_MILLISECONDS)) {
                proceed = false;
            }

            /* If the selection can proceed start downloading all online media */
            if ( proceed ) {
                // Only Instagram items that are not local are passed to the downloader; local
                // items need no download.
                InstagramMediaDownloader downloader = InstagramMediaDownloader.getInstance();

                for (MediaItem mediaItem : mSelectedItems) {
                    if (mediaItem instanceof InstagramMediaItem && !mediaItem.isLocal()) {
                        downloader.startDownload((InstagramMediaItem) mediaItem, null);
                    }
                }
            }

            return proceed;
        }

        @Override
        protected void onPostExecute(final Boolean proceed) {
            super.onPostExecute(proceed);

            // A rotation while the durations loaded destroyed this activity with its dialog; the
            // new one shows the library again.
            if (isDestroyed()) {
                return;
            }
            // The dialog is dismissed before either outcome, so it is gone whether the flow moves
            // on or the message below is shown.
            progressDialog.dismiss();
            if (proceed) {
                mMediaLibraryFragment.setClearSelectionOnDestroyActionMode(false);
                // Selected-items edit mode returns the session to the caller; every other mode
                // moves on to the wheel.
                if (mEditMode.equals(EDIT_SELECTED_MEDIA_ITEMS)) {
                    finishEditMode();
                } else {
                    addWheelFragment();
                }
            } else {
                // When the selection is too short, the library stays open and the OK button only
                // closes the message.
                new AlertDialog.Builder(mContext).setMessage(R.string.processing_length_is_too_short)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        }
    }
}
