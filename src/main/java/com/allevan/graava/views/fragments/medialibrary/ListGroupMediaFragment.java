/*
 * Shows media entries grouped by day or by month, optionally videos only, and keeps the user's
 * selection of library items. On first view creation it reads the entry list and session from the
 * arguments, restores the saved grouping and filter, and groups the entries through
 * MediaLoaderHelper. It then registers a broadcast receiver and checks read-storage permission;
 * both can start MediaLoaderAsyncTask, which reloads the entries and regroups them. Grouped lists
 * are cached per organization type in MediaOrganization and are rebuilt when the videos-only flag
 * changes or the entries are replaced. Selection goes through selectItem and unselectItem, which
 * enforce a 100-item cap and notify the listener kept by MediaSelectionFragment.
 */
package com.allevan.graava.views.fragments.medialibrary;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.allevan.graava.R;
import com.allevan.graava.database.dbModel.MediaEntry;
import com.allevan.graava.mediaTasks.MediaLoaderHelper;
import com.allevan.graava.model.media.LibraryMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.session.Session;
import com.allevan.graava.uiModel.media.GroupOrganizationType;
import com.allevan.graava.uiModel.media.UIMediaGroup;
import com.allevan.graava.views.tutorial.MediaSelectionTutorial;
import com.allevan.graavaengine.model.EngineMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListGroupMediaFragment extends MediaSelectionFragment {
    public static final String NAME = ListGroupMediaFragment.class.getSimpleName();
    private static final String TAG = ListGroupMediaFragment.NAME;
    /**
     * Action string; any broadcast with this action that reaches the registered receiver starts a
     * reload of the library.
     */
    public static final String UPDATE_LIBRARY = "BROADCAST_RECEIVER_UPDATE_LIBRARY";

    private List<UIMediaGroup> mUIMediaGroupList;
    /**
     * Cap on mSelectedMediaItemsList; once the list holds this many items, selectItem adds no
     * more.
     */
    private static final int SELECTION_LIMIT = 100;
    private GroupMediaAdapter mAdapter;
    private GroupOrganizationType mType = GroupOrganizationType.BY_DAY;
    private BroadcastReceiver mBroadcastReceiver;
    private List<MediaEntry> mMediaEntryList;

    /**
     * Selected items in the order they were picked; selectItem keeps it free of duplicates by
     * checking contains before adding.
     */
    private List<LibraryMediaItem> mSelectedMediaItemsList = new ArrayList<>();
    private Session mVideoProcessingSession;
    private MediaOrganization mediaOrganization = new MediaOrganization ();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 100;
    private static final String SELECTED_ORGANIZATION_TYPE_KEY =
            "com.allevan.graava.views.Fragments.medialibrary.ListGroupMediaFragment.OrhanizationType";
    private static final String ONLY_VIDEO = "ONLY_VIDEO";
    private boolean mOnlyVideo = false;
    private View mRootView;

    /**
     * Cache of group lists keyed by organization type, plus the videos-only flag in effect when a
     * list was last built.
     */
    public class MediaOrganization {
        public Map<GroupOrganizationType, List<UIMediaGroup>> mapOrganizedMediaGroup = new HashMap<> ();
        public boolean onlyVideo = false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept, so a later onCreateView returns the built view unchanged;
        // onDestroy clears it so the next creation rebuilds everything.
        if (mRootView == null) {

            Bundle args = getArguments();
            mMediaEntryList = args.getParcelableArrayList("ALL_MEDIA_ITEM");
            mVideoProcessingSession = args.getParcelable("VIDEO_PROCESSING_SESSION");

            boolean tutorialStage = (Session.getCameraTutorialStage() == Session.TutorialStages.LIBRARY);

            // A missing argument list becomes empty so grouping never receives null.
            if (mMediaEntryList == null) {
                mMediaEntryList = new ArrayList<>();
            }

            setHasOptionsMenu(true);
            mRootView = inflater.inflate(R.layout.fragment_mediagroup, container, false);

            RecyclerView mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycleview_group_details);
            mRecyclerView.setHasFixedSize(false);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(layoutManager);

            // Restoring before changeOrganizationType below makes the first grouping use the saved
            // type and filter.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(SELECTED_ORGANIZATION_TYPE_KEY)) {
                    mType = (GroupOrganizationType) savedInstanceState.getSerializable(SELECTED_ORGANIZATION_TYPE_KEY);
                }

                mOnlyVideo = savedInstanceState.getBoolean(ONLY_VIDEO, false);
            }

            // The adapter must exist before changeOrganizationType, which pushes the grouped list
            // into it.
            mAdapter = new GroupMediaAdapter(this, null);
            mRecyclerView.setAdapter(mAdapter);

            changeOrganizationType(mType);

            // These come last because both can start a reload that replaces the entries grouped
            // just above.
            prepareBroadcastReceiver();
            checkForExternalStoragePermission();

            if (tutorialStage) {
                MediaSelectionTutorial.setupTutorial(getActivity(), mRootView);
            }
        }
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_local_media_library, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_group_by_day) {
            mOnlyVideo = false;
            // Setting the cache flag opposite to mOnlyVideo makes getListOfMediaGroups see a
            // mismatch and regroup for the chosen type instead of returning the cached list; the
            // videos-only option below does the same and groups by day.
            mediaOrganization.onlyVideo = true;
            changeOrganizationType(GroupOrganizationType.BY_DAY);
        }
        else if (id == R.id.action_group_by_month) {
            mOnlyVideo = false;
            mediaOrganization.onlyVideo = true;
            changeOrganizationType(GroupOrganizationType.BY_MONTH);
        }
        else if (id == R.id.action_group_only_videos) {
            mOnlyVideo = true;
            mediaOrganization.onlyVideo = false;
            changeOrganizationType(GroupOrganizationType.BY_DAY);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pushes the media group list to the adapter, reorganizing it first if requested.
     */
    public void updateMediaGroups(boolean needOrganize) {
        // Passing false reuses the current mUIMediaGroupList as it is, so the adapter only
        // refreshes.
        if (needOrganize) {
            mUIMediaGroupList = getListOfMediaGroups(mType);
        }
        mAdapter.setUIMediaGroupList(mUIMediaGroupList);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        mRootView = null;

        // Any exception here, such as the one unregisterReceiver throws for a receiver that is not
        // registered, is only logged.
        try {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            Log.d(TAG, "Exception trying to unregister broadcast receiver: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE_PERMISSION) {
            // An empty result array, as when the request is cancelled, counts as denial and
            // finishes the host activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new MediaLoaderAsyncTask(getContext()).execute();
            } else {
                this.getActivity().finish();
            }
        }
    }

    /**
     * Unlike updateMediaGroups, this always asks getListOfMediaGroups, which may return a cached
     * list.
     */
    private void changeOrganizationType(GroupOrganizationType type) {
        mType = type;
        mUIMediaGroupList = getListOfMediaGroups(mType);
        mAdapter.setUIMediaGroupList(mUIMediaGroupList);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SELECTED_ORGANIZATION_TYPE_KEY, mType);
        outState.putBoolean(ONLY_VIDEO, mOnlyVideo);
    }

    public void selectMediaGroup(UIMediaGroup uiMediaGroup) {
        if (uiMediaGroup != null) {
            LibraryMediaItem libraryMediaItem;
            for (int i = 0; i < uiMediaGroup.getNumberOfMediaOnGroup(); i++) {
                libraryMediaItem = uiMediaGroup.getItem(i);
                selectItem(libraryMediaItem, true);
            }
            notifyListenerOfSelectionChanged();
        }
    }

    public void unselectMediaGroup(UIMediaGroup uiMediaGroup) {
        if (uiMediaGroup != null) {
            LibraryMediaItem libraryMediaItem;
            for (int i = 0; i < uiMediaGroup.getNumberOfMediaOnGroup(); i++) {
                libraryMediaItem = uiMediaGroup.getItem(i);
                unselectItem(libraryMediaItem, true);
            }
            notifyListenerOfSelectionChanged();
        }
    }

    /**
     * Returns whether the item is selected after the call: true if it was added or already
     * selected, false if its path is among the session's discarded videos or the list already
     * holds SELECTION_LIMIT items. With inGroup true the per-item notification is skipped so group
     * callers notify once.
     */
    private boolean selectItem(LibraryMediaItem mediaItem, boolean inGroup) {
        boolean add = false;

        // The tutorial is told on every attempt, including refused ones.
        MediaSelectionTutorial.itemSelected();

        if (mVideoProcessingSession.getDiscardedVideos().contains(mediaItem.getFilePath())) {
            Toast.makeText(getContext(), R.string.error_video_cannot_be_processed, Toast.LENGTH_SHORT).show();
        } else {
            // Example: with 100 items selected, a new item is not added and add becomes false; an
            // item already in the list still yields true.
            if (!mSelectedMediaItemsList.contains(mediaItem) && mSelectedMediaItemsList.size() < SELECTION_LIMIT) {
                mSelectedMediaItemsList.add(mediaItem);
            }
            add = mSelectedMediaItemsList.contains(mediaItem);
            if (!inGroup) {
                notifyListenerOfSelectionChanged();
            }
        }
        return add;
    }

    private void unselectItem(LibraryMediaItem mediaItem, boolean inGroup) {
        mSelectedMediaItemsList.remove(mediaItem);
        if (!inGroup) {
            notifyListenerOfSelectionChanged();
        }
    }

    public List<UIMediaGroup> getListOfMediaGroups(GroupOrganizationType type) {

        // Example: with BY_DAY cached and mOnlyVideo false, switching to videos only makes the
        // flags differ, so BY_DAY is rebuilt with the filter and the flag stored as true; a later
        // request for a cached type with matching flags returns the stored list.
        if (! mediaOrganization.mapOrganizedMediaGroup.containsKey(type) ||
                (mediaOrganization.onlyVideo != mOnlyVideo)) {

            mediaOrganization.onlyVideo = mOnlyVideo;

            mediaOrganization.mapOrganizedMediaGroup.put(type,
                    MediaLoaderHelper.organizeByDate(mMediaEntryList, type, mOnlyVideo));

        }
        return mediaOrganization.mapOrganizedMediaGroup.get(type);
    }

    public boolean isSelected(LibraryMediaItem mediaItem) {
        return mSelectedMediaItemsList.contains(mediaItem);
    }

    /**
     * True only when every item of the group is selected; a null group gives false, while an empty
     * group gives true because the loop never runs.
     */
    public boolean isSelected(UIMediaGroup uiMediaGroup) {
        boolean isSelected = false;
        if (uiMediaGroup != null) {
            LibraryMediaItem libraryMediaItem;
            for (int i = 0; i < uiMediaGroup.getNumberOfMediaOnGroup(); i++) {
                libraryMediaItem = uiMediaGroup.getItem(i);
                if (!isSelected(libraryMediaItem)) {
                    return false;
                }
            }
            isSelected = true;
        }
        return isSelected;
    }

    public boolean selectItem(LibraryMediaItem mediaItem) {
        return selectItem(mediaItem, false);
    }

    public void unselectItem(LibraryMediaItem mediaItem) {
        unselectItem(mediaItem, false);
    }

    /**
     * Replaces the media entries and drops the cached organized groups.
     *
     * @param mediaEntries the newly loaded media entries
     */
    private void updateMediaEntries(List<MediaEntry> mediaEntries) {
        // Clearing every cached type makes all later groupings build from the new entries.
        mMediaEntryList = mediaEntries;
        mediaOrganization.mapOrganizedMediaGroup.clear();
    }

    @Override
    public void clearSelection() {
        mSelectedMediaItemsList.clear();
        // Passing false hands the same groups to the adapter again without regrouping, so it can
        // refresh the check boxes.
        updateMediaGroups(false);
    }

    @Override
    public List<? extends MediaItem> getSelectedItems() {
        // Returns the live list, not a copy, so changes by the caller change the selection.
        return mSelectedMediaItemsList;
    }

    @Override
    public int countSelectedItems(EngineMedia.MediaType mediaType) {
        int count = 0;
        for (LibraryMediaItem mediaItem : mSelectedMediaItemsList) {
            if (mediaItem.getType() == mediaType) ++count;
        }
        return count;
    }

    /**
     * Shows a progress dialog, loads entries off the main thread, then swaps them in and regroups
     * on the main thread.
     */
    class MediaLoaderAsyncTask extends AsyncTask<Void, Void, List<MediaEntry>> {


        private Context mContext;
        private ProgressDialog mProgressDialog;

        public MediaLoaderAsyncTask(Context context) {
            mContext = context;
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected List<MediaEntry> doInBackground(Void... params) {
            return MediaLoaderHelper.LoadMediaToDB(mContext);
        }

        @Override
        protected void onPostExecute(List<MediaEntry> mediaEntries) {
            super.onPostExecute(mediaEntries);

            // Dismissing can throw IllegalArgumentException when the dialog's window is no longer
            // attached; it is logged and the reference dropped either way.
            try {
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Tried to dismiss progress dialog already detached");
            } finally {
                mProgressDialog = null;
            }

            // Entries must be replaced and the cache cleared before regrouping, or
            // updateMediaGroups would return lists built from the old entries.
            updateMediaEntries(mediaEntries);
            updateMediaGroups(true);
        }
    }

    private void prepareBroadcastReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_LIBRARY);
        // Each broadcast starts its own loader task, so overlapping broadcasts run separate
        // reloads.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new MediaLoaderAsyncTask(getContext()).execute();
            }

        };

        // Registered on the host activity; onDestroy unregisters it.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void checkForExternalStoragePermission() {
        // When denied, loading waits for onRequestPermissionsResult; otherwise it starts at once.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {

            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);

        } else {
            new MediaLoaderAsyncTask(getContext()).execute();

        }
    }


}
