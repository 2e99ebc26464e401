/*
 * Hosts a RecyclerView backed by a MusicListAdapter over the items given to newInstance and relays
 * adapter events to an OnMusicListFragmentInteractionListener. newInstance sets the listener
 * first, and onAttach then replaces it with the host context, which must implement the interface.
 * Pausing the fragment resets the shared player if it is playing. Detaching it asks the listener
 * to update the recent list if a track was chosen.
 */
package com.allevan.graava.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.graava.R;
import com.allevan.graava.uiModel.music.MusicFolder;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.uiModel.music.MusicListItem;
import com.allevan.graava.utils.music.MusicPlayer;

import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class MusicListFragment extends Fragment {
    private OnMusicListFragmentInteractionListener mListener;
    private List<MusicListItem> mItems;
    private MusicListAdapter mAdapter;
    private boolean mShowRecentItems = false;


    /**
     * Items and flags are set straight on the fields; the adapter is built from them later in
     * onCreateView.
     */
    public static MusicListFragment newInstance( List<MusicListItem> items, OnMusicListFragmentInteractionListener listener, boolean showRecentItems) {
        MusicListFragment musicListFragment = new MusicListFragment();
        musicListFragment.mListener = listener;
        musicListFragment.mItems = items;
        musicListFragment.mShowRecentItems = showRecentItems;
        return musicListFragment;
    }

    /**
     * Uses the adapter created in onCreateView, so it must not be called before the view exists.
     */
    public void reloadRecyclerView() {
        mAdapter.notifyDataSetChanged();
    }

    public void refreshRecentItems() {
        mAdapter.refreshRecentItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_music_list, container, false);
        // The adapter is created only when the layout root is a RecyclerView.
        if (view instanceof RecyclerView) {
            mAdapter = new MusicListAdapter(mItems, mListener, mShowRecentItems);
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(mAdapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host does not implement the interface, so a fragment is never left
        // attached without a listener.
        if (context instanceof OnMusicListFragmentInteractionListener) {
            mListener = (OnMusicListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                                               + " must implement OnMusicListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The selection flag is checked before mListener is cleared, while the listener can still
        // be called.
        if (mAdapter != null && mAdapter.mItemSelected) {
            mListener.updateRecentList();
        }
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the shared player when the fragment leaves the foreground, so a preview does not
        // keep playing behind other screens.
        if (MusicPlayer.getInstance().isPlaying()) {
            MusicPlayer.getInstance().reset();
        }
    }

    /**
     * selectedMusicItem is queried on every track bind to decide which row is checked.
     */
    public interface OnMusicListFragmentInteractionListener {
        void onMusicItemSelected(MusicItem item);

        void onFolderItemSelected(MusicFolder folder);

        MusicItem selectedMusicItem();

        void updateRecentList();
    }
}
