/*
 * Drives a selectable grid of Instagram media, with an optional videos-only filter. Two lists are
 * kept: mMedia holds everything passed in or appended, and mFilteredMedia holds the subset that
 * passes the filter, which is the one whose indices are adapter positions. Selection state lives
 * in a weakly held MultipleItemsSelectionListener; holders report taps by position, and the
 * adapter maps the position to media through mFilteredMedia. A preview tap wraps the media in an
 * InstagramMediaItem and starts PreviewActivity. Changes to both lists happen inside blocks
 * synchronized on mFilteredMedia.
 */
package com.allevan.graava.views.fragments.medialibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.allevan.graava.R;
import com.allevan.graava.instagram.model.InstagramMedia;
import com.allevan.graava.model.media.InstagramMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.views.activities.PreviewActivity;
import com.allevan.graavaengine.model.EngineMedia;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class is responsible of the creation and retrieval of instagram media in Medialibrary section
 */
public class InstagramMediaAdapter extends RecyclerView.Adapter<InstagramMediaViewHolder> {

    //Contains the whole instagram media
    private List<InstagramMedia> mMedia;
    //Contains the media that can be visualized considering the videos-only filter. This is the one that counts
    //in all the list operations
    private final List<InstagramMedia> mFilteredMedia = Collections.synchronizedList(new ArrayList<InstagramMedia>());
    /**
     *The listener object that will decide wethere an item is selected or not
     */
    private WeakReference<MultipleItemsSelectionListener<InstagramMedia>> mListener;

    /**
     * Used both for Glide image loading and for starting the preview activity.
     */
    private Context mContext;

    private boolean mVideosOnly = false;

    /**
     * One callback is shared by all holders. The positions it receives come from
     * getAdapterPosition, so they index mFilteredMedia, not mMedia.
     */
    private InstagramMediaViewHolder.OnItemSelectedListener onItemClickListener = new InstagramMediaViewHolder.OnItemSelectedListener() {
        @Override
        public void onItemSelection(int position) {
            synchronized (mFilteredMedia) {
                MultipleItemsSelectionListener<InstagramMedia> instagramMediaMultipleItemsSelectionListener = mListener.get();
                // getAdapterPosition can return -1 for a holder with no position, and the weak
                // listener may be gone; in either case the tap is ignored.
                if(instagramMediaMultipleItemsSelectionListener != null && position >= 0 && position < mFilteredMedia.size()) {
                    InstagramMedia instagramMedia = mFilteredMedia.get(position);
                    instagramMediaMultipleItemsSelectionListener.onItemSelectionChanged(position, instagramMedia);

                    //Notify the changes
                    notifyItemChanged(position);

                    instagramMedia.loadDuration();
                }
            }
        }

        @Override
        public void onPreviewButtonTouched(int position) {
            final InstagramMedia instagramMedia;
            // Only the lookup is done under the lock; building the item and starting the activity
            // happen outside it.
            synchronized (mFilteredMedia) {
                if (position < 0 || position >= mFilteredMedia.size()) {
                    return;
                }
                instagramMedia = mFilteredMedia.get(position);
            }
            MediaItem mediaItem;
            // Videos carry the video URL with type Video, and anything else the image URL with
            // type Image; id, thumbnail and timestamp are shared.
            if (instagramMedia.isVideo()) {
                mediaItem = new InstagramMediaItem(
                        instagramMedia.getId(),
                        instagramMedia.getVideoURL(),
                        instagramMedia.getThumbnailURL(),
                        EngineMedia.MediaType.Video,
                        instagramMedia.getTimestampMillis()
                );
            } else {
                mediaItem = new InstagramMediaItem(
                        instagramMedia.getId(),
                        instagramMedia.getImageURL(),
                        instagramMedia.getThumbnailURL(),
                        EngineMedia.MediaType.Image,
                        instagramMedia.getTimestampMillis()
                );
            }
            Intent intent = new Intent(mContext, PreviewActivity.class);
            ArrayList<Parcelable> list = new ArrayList<>();
            list.add(mediaItem);
            // The single item travels as a one-element Parcelable list under the key
            // "media_item_bundle".
            intent.putParcelableArrayListExtra("media_item_bundle", list);
            mContext.startActivity(intent);
        }
    };

    public InstagramMediaAdapter(Context context, List<InstagramMedia> media, MultipleItemsSelectionListener<InstagramMedia> listener) {
        mContext = context;
        // The caller's list is kept by reference and later changed by insertItems and clear, so it
        // must be modifiable.
        mMedia = media;
        // A weak reference keeps the adapter from holding the listener alive; each use checks
        // get() for null.
        mListener = new WeakReference<>(listener);
        // The filtered list must be built before the first getItemCount, since it starts out
        // empty.
        updateFilteredMedia();
    }

    @Override
    public InstagramMediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.view_instagram_media_item, parent, false);
        return new InstagramMediaViewHolder(v, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(InstagramMediaViewHolder holder, int position) {
        final InstagramMedia instagramMedia = mFilteredMedia.get(position);
        if (instagramMedia.isVideo()) {
            holder.mPreviewButton.setImageResource(R.drawable.play_cricle);
        } else {
            holder.mPreviewButton.setImageResource(R.drawable.full_screen);
        }
        // With no listener left, every checkbox shows as unchecked.
        holder.mCheckBox.setChecked(mListener.get() != null && mListener.get().isItemSelected(instagramMedia));

        Glide.with(mContext)
                .load(instagramMedia.getThumbnailURL())
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .crossFade()
                .into(holder.mImageView);
    }

    @Override
    public int getItemCount() {
        // The filtered count drives the list, while getCountAllItems counts everything: 10 media
        // with 4 videos in videos-only mode give 4 and 10.
        return mFilteredMedia.size();
    }

    public int getCountAllItems() {
        return mMedia.size();
    }

    public void setVideosOnly(boolean videosOnly) {
        // Setting the same value again skips the rebuild and full refresh.
        if (videosOnly != mVideosOnly) {
            mVideosOnly = videosOnly;
            updateFilteredMedia();
            notifyDataSetChanged();
        }
    }

    /**
     * Just removes all the instagram Media
     */
    public void clear() {
        // The removal count is the filtered size, since those are the rows the list was showing.
        final int size = mFilteredMedia.size();
        synchronized(mFilteredMedia) {
            mMedia.clear();
            mFilteredMedia.clear();
        }
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Updates mFilteredMedia so that it reflects the mVideosOnly value
     */
    private void updateFilteredMedia() {
        synchronized (mFilteredMedia) {
            // The filtered list is rebuilt from scratch out of mMedia, keeping its order.
            mFilteredMedia.clear();
            if (mVideosOnly) {
                for (InstagramMedia media : mMedia) {
                    if (media.isVideo()) {
                        mFilteredMedia.add(media);
                    }
                }
            } else {
                mFilteredMedia.addAll(mMedia);
            }
        }
    }

    /**
     * Inserts the given array into the list
     *
     * @param itemsArray The itemsArray to be inserted
     */
    public void insertItems(InstagramMedia[] itemsArray) {
        // Arrays.asList only wraps the array for addAll; mMedia itself receives the new elements.
        List<InstagramMedia> items = Arrays.asList(itemsArray);

        synchronized (mFilteredMedia) {
            mMedia.addAll(items);
            // The same filter as updateFilteredMedia is applied only to the new items, so they
            // land at the end of both lists in array order.
            if (mVideosOnly) {
                for (InstagramMedia media : items) {
                    if (media.isVideo()) {
                        mFilteredMedia.add(media);
                    }
                }
            } else {
                mFilteredMedia.addAll(items);
            }
        }
    }
}
