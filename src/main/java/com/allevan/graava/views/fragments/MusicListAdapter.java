/*
 * Feeds a RecyclerView with a mix of tracks and folders, optionally preceded by recent items
 * fetched from MusicManager. Positions below the recent count map into the recent list, and the
 * rest map into the supplied list. Folder rows hand taps to the listener. Track rows keep one
 * radio button checked, tracked in mSelectedItemButton, and drive the shared MusicPlayer singleton
 * for preview playback. A track holder registers itself as the player's listener before preparing
 * or starting, so the player's prepare, progress and stop callbacks reach the row that started
 * playback.
 */
package com.allevan.graava.views.fragments;

import android.annotation.SuppressLint;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.uiModel.music.MusicFolder;
import com.allevan.graava.uiModel.music.MusicFromApp;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.uiModel.music.MusicListItem;
import com.allevan.graava.utils.music.MusicManager;
import com.allevan.graava.utils.music.MusicPlayer;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.List;

class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set the first time a radio button is checked and never cleared here;
     * MusicListFragment.onDetach reads it to decide whether to call updateRecentList.
     */
    boolean mItemSelected = false;
    private final List<MusicListItem> mValues;
    private final MusicListFragment.OnMusicListFragmentInteractionListener mListener;
    /**
     * Null when recent items are not shown; getItem and getItemCount then treat the recent prefix
     * as empty.
     */
    private List<MusicListItem> mRecentItems;
    /**
     * Radio button of the row last checked, kept so that a new check can uncheck it. bindMusicItem
     * reassigns it whenever it binds the selected item.
     */
    private AppCompatRadioButton mSelectedItemButton;

    private static final int MUSIC_ITEM_TYPE = 0;
    private static final int MUSIC_FOLDER_TYPE = 1;

    MusicListAdapter(List<MusicListItem> items, MusicListFragment.OnMusicListFragmentInteractionListener listener,
                     boolean showRecentItems) {
        mValues = items;
        mListener = listener;
        if (showRecentItems) {
            // Fetched once here; later changes appear only after refreshRecentItems.
            mRecentItems = MusicManager.getInstance().getRecentItems();
        }
    }

    /**
     * Assigns the list even if the adapter was built with showRecentItems false, so recent items
     * can appear afterwards.
     */
    void refreshRecentItems() {
        mRecentItems = MusicManager.getInstance().getRecentItems();
        notifyDataSetChanged();
    }

    private MusicListItem getItem( int position ) {
        if (mRecentItems != null) {
            // Example: with 3 recent items, position 2 is recent index 2 and position 5 is mValues
            // index 2.
            return position < mRecentItems.size() ? mRecentItems.get(position) : mValues.get(position - mRecentItems.size());
        } else {
            return mValues.get(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a MusicItem counts as a folder, and onBindViewHolder later casts it
        // to MusicFolder.
        return getItem(position) instanceof MusicItem ? MUSIC_ITEM_TYPE : MUSIC_FOLDER_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == MUSIC_ITEM_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_music_list_item, parent, false);
            viewHolder = new MusicItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_music_folder_item, parent, false);
            viewHolder = new MusicFolderViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class instead of the view type; the two agree because
        // onCreateViewHolder builds each holder from the type chosen by getItemViewType.
        if (holder instanceof MusicItemViewHolder) {
            bindMusicItem((MusicItem) getItem(position), (MusicItemViewHolder) holder);
        } else {
            bindMusicFolder((MusicFolder) getItem(position), (MusicFolderViewHolder) holder);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size() + ((mRecentItems != null) ? mRecentItems.size() : 0);
    }

    private void bindMusicItem(MusicItem musicItem, final MusicItemViewHolder holder) {
        holder.mItem = musicItem;
        // Sets the checked state on every bind because a recycled holder still carries the state
        // of its previous item.
        if (musicItem.equals(mListener.selectedMusicItem())) {
            holder.mRadioButton.setChecked(true);
            mSelectedItemButton = holder.mRadioButton;
        } else {
            holder.mRadioButton.setChecked(false);
        }
        MusicPlayer player = MusicPlayer.getInstance();
        // For the track now playing, the progress spinner replaces the play button.
        if (player.isPlaying() && musicItem.equals(player.getMusicItem())) {
            holder.mProgressView.setVisibility(View.VISIBLE);
            holder.mImageButton.setVisibility(View.INVISIBLE);
        } else {
            holder.mProgressView.setVisibility(View.INVISIBLE);
            holder.mImageButton.setVisibility(View.VISIBLE);
        }
        holder.mDetailsTextView.setText(getMusicDetails(musicItem));
        holder.mTitleView.setText(musicItem.getTitle());
        // The placeholder no-music entry never shows a play button, overriding the visibility set
        // just above.
        if (musicItem.equals(MusicFromApp.NoMusicItem)) {
            holder.mImageButton.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("DefaultLocale")
    private String getMusicDetails(MusicItem musicItem) {
        if (musicItem.equals(MusicFromApp.NoMusicItem)) {
            return Graava.getAppContext().getString(R.string.music_no_music_details);
        }
        // Example: 125000 ms gives 125000 / 60000 = 2 minutes and 125 % 60 = 5 seconds, shown as
        // "02:05 - artist". Minutes are not wrapped at 60.
        long minutes = musicItem.getDurationInMilliseconds() / 60000;
        long seconds = musicItem.getDurationInMilliseconds() / 1000 % 60;
        return String.format("%02d:%02d - %s", minutes, seconds, musicItem.getArtist());
    }

    private void bindMusicFolder(MusicFolder musicFolder, MusicFolderViewHolder viewHolder) {
        viewHolder.mFolder = musicFolder;
        viewHolder.mTitleView.setText(musicFolder.getTitle());
    }


    /**
     * Track row that also receives MusicPlayer callbacks while it owns playback.
     */
    private class MusicItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MusicPlayer.MusicPlayerListener {
        final View mView;
        final TextView mTitleView;
        final TextView mDetailsTextView;
        final AppCompatRadioButton mRadioButton;
        final ImageButton mImageButton;
        final CircularProgressView mProgressView;
        MusicItem mItem;

        MusicItemViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.music_name);
            mDetailsTextView = (TextView) view.findViewById(R.id.music_details);
            mRadioButton = (AppCompatRadioButton) view.findViewById(R.id.music_radiobutton);
            mImageButton = (ImageButton) view.findViewById(R.id.play_music);
            mProgressView = (CircularProgressView) view.findViewById(R.id.progress_view);
            mRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only on a click that leaves the button checked. A remote app track,
                    // meaning one that is not local and is not the placeholder, starts downloading
                    // as soon as it is picked.
                    if (mRadioButton.isChecked()) {
                        if (mItem instanceof MusicFromApp && !((MusicFromApp) mItem).isLocal() && !mItem.equals(MusicFromApp.NoMusicItem)) {
                            MusicManager.getInstance().startDownload((MusicFromApp) mItem);
                        }
                        mItemSelected = true;
                        mListener.onMusicItemSelected(mItem);
                        // Unchecks the previously selected row so that only one row appears
                        // checked.
                        if (mSelectedItemButton != null && mSelectedItemButton != mRadioButton) {
                            mSelectedItemButton.setChecked(false);
                        }
                        mSelectedItemButton = mRadioButton;
                    }
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row goes through the radio button, so the row and the
                    // button behave the same.
                    mRadioButton.performClick();
                }
            });
            // Both the play button and the spinner toggle playback through onClick below.
            mImageButton.setOnClickListener(this);
            mProgressView.setOnClickListener(this);
        }

        @Override
        public void onPrepared() {
            // Switches the spinner from indeterminate loading to determinate progress once the
            // track is ready.
            mProgressView.setIndeterminate(false);
            mProgressView.resetAnimation();
            MusicPlayer mp = MusicPlayer.getInstance();
            // Starts only if the player still holds this row's item, which skips starting if
            // another row set a new data source while this one was preparing.
            if (mItem.equals(mp.getMusicItem())) {
                mp.start();
            }
        }

        @Override
        public void onPlayerPositionChanged(float progress) {
            // Leaves the loading state if the first progress event arrives before that switch.
            if (mProgressView.isIndeterminate()) {
                mProgressView.setIndeterminate(false);
                mProgressView.resetAnimation();
            }
            mProgressView.setProgress(progress);
        }

        @Override
        public void onStopped() {
            mProgressView.setVisibility(View.INVISIBLE);
            mImageButton.setVisibility(View.VISIBLE);
            // Detaches this row so that later player events no longer update it.
            MusicPlayer.getInstance().setMusicPlayerListener(null);
        }

        /**
         * Handles three cases. If another track is playing, it switches to this one and waits for
         * onPrepared. If this track is playing, it pauses. If nothing is playing, it resumes this
         * track with start or loads it afresh. A remote app track with no network shows a toast
         * and changes nothing.
         */
        @Override
        public void onClick(View v) {
            try {
                MusicPlayer musicPlayer = MusicPlayer.getInstance();
                if (musicPlayer.isPlaying()) {
                    if (!mItem.equals(musicPlayer.getMusicItem())) {
                        if (mItem instanceof MusicFromApp && !((MusicFromApp) mItem).isLocal() && !Graava.isNetworkAvailable()) {
                            Toast.makeText(Graava.getAppContext(), R.string.error_no_internet_connection, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        musicPlayer.reset();
                        musicPlayer.setDataSource(mItem);
                        mProgressView.setVisibility(View.VISIBLE);
                        mProgressView.setIndeterminate(true);
                        mProgressView.resetAnimation();
                        mImageButton.setVisibility(View.INVISIBLE);
                        // The listener is set before prepareAsync so that onPrepared reaches this
                        // row.
                        MusicPlayer.getInstance().setMusicPlayerListener(this);
                        musicPlayer.prepareAsync();
                    } else {
                        musicPlayer.pause();
                    }
                } else {
                    if (mItem instanceof MusicFromApp && !((MusicFromApp) mItem).isLocal() && !Graava.isNetworkAvailable()) {
                        Toast.makeText(Graava.getAppContext(), R.string.error_no_internet_connection, Toast.LENGTH_SHORT).show();
                    } else{
                        mProgressView.setVisibility(View.VISIBLE);
                        mProgressView.setIndeterminate(true);
                        mProgressView.resetAnimation();
                        mImageButton.setVisibility(View.INVISIBLE);
                        // Reuses the loaded data source when the player already holds this item,
                        // so start is enough.
                        if (!mItem.equals(musicPlayer.getMusicItem())) {
                            musicPlayer.reset();
                            musicPlayer.setDataSource(mItem);
                            MusicPlayer.getInstance().setMusicPlayerListener(this);
                            musicPlayer.prepareAsync();
                        } else {
                            MusicPlayer.getInstance().setMusicPlayerListener(this);
                            musicPlayer.start();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while loading restores the play button and reports that the song
                // could not load.
                mProgressView.setVisibility(View.INVISIBLE);
                mImageButton.setVisibility(View.VISIBLE);
                Toast.makeText(Graava.getAppContext(), R.string.music_could_not_load_song, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }

    /**
     * Folder row; a tap anywhere on it hands the folder to the listener.
     */
    private class MusicFolderViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTitleView;
        MusicFolder mFolder;

        MusicFolderViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.folder_title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onFolderItemSelected(mFolder);
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }

}
