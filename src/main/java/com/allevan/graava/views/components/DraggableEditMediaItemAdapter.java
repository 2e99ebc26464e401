/*
 * Feeds a drag-sortable RecyclerView with a fixed "add" cell at adapter position 0 followed by one
 * cell per media item. Every item's adapter position is its list index plus one, and every index
 * sent to the Delegate has that one subtracted. Image and video holders load thumbnails and show
 * drag state and download progress in an overlay. While an item downloads, its holder registers
 * with the shared InstagramMediaDownloader and drops that registration when the view leaves the
 * window. Moves, taps and flag toggles are reported to a weakly held Delegate rather than applied
 * here; a new list arrives through updateItemsList.
 */
package com.allevan.graava.views.components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.allevan.graava.R;
import com.allevan.graava.model.media.InstagramMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.uiModel.media.InstagramMediaDownloader;
import com.allevan.graavaengine.model.EngineMedia;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DraggableEditMediaItemAdapter
        extends RecyclerView.Adapter<DraggableEditMediaItemAdapter.EditMediaItemViewHolder>
        implements DraggableItemAdapter<DraggableEditMediaItemAdapter.EditMediaItemViewHolder>
{
    /**
     * Receives the user's actions from the list; the indices it gets are positions in the media
     * list, not adapter positions.
     */
    public interface Delegate
    {
        void movedItem(int fromPosition, int toPosition);
        void selectedItemAtIndex(int index);
        void adderItemTouched();
        boolean isImageItemFlagged(String imageItem);
        void toggleImageFlagged(String imageItem);
        void itemTitleClicked(int index);
        void itemMusicOptionClicked(int index);
    }

    /**
     * getItemViewType produces only these three values, so the switch in onCreateViewHolder covers
     * every type it can receive.
     */
    private static final int TYPE_ADDER = 0;
    private static final int TYPE_ITEM_IMAGE = 1;
    private static final int TYPE_ITEM_VIDEO = 2;

    private Context mContext;
    private List<MediaItem> mItemsList;
    /**
     * Held weakly so the adapter does not keep the delegate alive; each use calls get() and skips
     * the call when it returns null.
     */
    private WeakReference<Delegate> mDelegate;
    private InstagramMediaDownloader mMediaDownloader;
    /**
     * Maps each media item's id string to a stable numeric id. Example: items "a", "b", "c" get 0,
     * 1 and 2, and an id first seen later in getItemId gets the map's current size.
     */
    private Map<String , Integer> mItemIds;

    public DraggableEditMediaItemAdapter(Context context, List<MediaItem> items, Delegate delegate)
    {
        mContext = context;
        mItemsList = items;
        mDelegate = new WeakReference<>(delegate);
        mMediaDownloader = InstagramMediaDownloader.getInstance();
        mItemIds = new HashMap<>();
        for (MediaItem item : items)
        {
            // The size before insertion numbers items 0, 1, 2 and so on in list order. A repeated
            // id is renumbered at its later occurrence: for "a", "b", "a" the final value for "a"
            // is 2.
            mItemIds.put(item.getId(), mItemIds.size());
        }
        // Stable ids let RecyclerView track items by these numbers rather than by position across
        // notifyDataSetChanged and drag moves.
        setHasStableIds(true);
    }

    public void updateItemsList(List<MediaItem> items)
    {
        mItemsList = items;
        // Rebuilds the map from scratch, numbering from 0 in the new list order, so an item at a
        // new index gets a different id.
        mItemIds = new HashMap<>();
        for (MediaItem item : items)
        {
            mItemIds.put(item.getId(), mItemIds.size());
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position)
    {
        // The adder's -1 cannot clash with item ids, which start at 0.
        if (position == 0)
        {
            // Adder item
            return -1;
        }
        else
        {
            // Regular item
            MediaItem item = mItemsList.get(position - 1);
            // An item that reached the list without updateItemsList gets the next free number on
            // first lookup, leaving earlier numbers unchanged.
            if (!mItemIds.containsKey(item.getId()))
            {
                mItemIds.put(item.getId(), mItemIds.size());
            }
            return mItemIds.get(item.getId());
        }
    }

    @Override
    public int getItemCount()
    {
        // One extra slot for the adder, so an empty list still shows the adder alone.
        return mItemsList.size() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
        {
            // This is the 'add' indicator item
            return TYPE_ADDER;
        }
        else
        {
            // The type of regular type depends on the nature of the type of item
            MediaItem item = mItemsList.get(position - 1);
            // Any media type other than Video uses the image layout.
            return item.getType() == EngineMedia.MediaType.Video ? TYPE_ITEM_VIDEO : TYPE_ITEM_IMAGE;
        }
    }

    @Override
    public EditMediaItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        EditMediaItemViewHolder viewHolder = null;

        switch (viewType)
        {
            case TYPE_ADDER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_item_edit, parent, false);
                viewHolder = new AddItemViewHolder(view);
                break;
            case TYPE_ITEM_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_media_picture_item_edit, parent, false);
                viewHolder = new ImageItemViewHolder(view);
                break;
            case TYPE_ITEM_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_media_movie_item_edit, parent, false);
                viewHolder = new VideoItemViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(EditMediaItemViewHolder holder, int position)
    {
        // The adder is bound with null, which leaves its holder's mItem null, so the attach and
        // detach hooks skip it.
        holder.bindMediaItem(position == 0 ? null : mItemsList.get(position - 1));
    }

    @Override
    public void onViewAttachedToWindow(EditMediaItemViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);

        // A holder reattached from the view cache is not rebound by the RecyclerView, so refresh
        // it here to restore the download listener and its progress state.
        MediaItem item = holder.mItem;
        // Rebinding registers the holder as download listener again only if the downloader still
        // reports progress for the item.
        if (item != null)
        {
            holder.bindMediaItem(item);
        }
    }

    @Override
    public void onViewDetachedFromWindow(EditMediaItemViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);

        MediaItem item = holder.mItem;
        if (item != null)
        {
            // A detached holder stops receiving progress callbacks for its item until
            // onViewAttachedToWindow rebinds it.
            mMediaDownloader.removeListenerForMedia(item.getId());
        }
    }

    @Override
    public boolean onCheckCanStartDrag(EditMediaItemViewHolder holder, int position, int x, int y)
    {
        return (position != 0);
    }

    /**
     * The range is in adapter positions. With three items, positions 1 to 3 may be dragged and the
     * adder stays at 0.
     */
    @Override
    public ItemDraggableRange onGetItemDraggableRange(EditMediaItemViewHolder holder, int position)
    {
        // Only the media items, not the adder, can be dragged
        return new ItemDraggableRange(1, mItemsList.size());
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition)
    {
        // Adjust for the ADD item
        int from = fromPosition - 1;
        // Example: dragging adapter position 3 to position 1 reports movedItem(2, 0). The adapter
        // leaves mItemsList unchanged; the delegate decides how the list changes.
        int to = toPosition - 1;

        Delegate delegate = mDelegate.get();
        if (delegate != null)
        {
            delegate.movedItem(from, to);
        }
    }

    /**
     * Together with the draggable range, this keeps position 0 for the adder during a drag.
     */
    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition)
    {
        // Allow movement as long as it's not of the adder type
        return (dropPosition != 0 && draggingPosition != 0);
    }

    /**
     * Base holder for all three view types. Subclasses set mThumbnail and route its taps to
     * onClick; the same holder listens for its item's download progress.
     */
    abstract class EditMediaItemViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener, InstagramMediaDownloader.InstagramMediaDownloadListener
    {
        private View mDisabledView;
        private ImageButton mTitleButton;
        private ImageButton mMusicOptionButton;
        private CircularProgressView mProgressView;

        ImageView mThumbnail;
        /**
         * Null for the adder.
         */
        MediaItem mItem;

        EditMediaItemViewHolder(View itemView)
        {
            super(itemView);
            mDisabledView = itemView.findViewById(R.id.disabled_layer);
            mProgressView = (CircularProgressView) itemView.findViewById(R.id.progress_view);
            mTitleButton = (ImageButton) itemView.findViewById(R.id.title_button);
            // Title and music buttons may be missing from a layout, so each is wired only when
            // found.
            if (mTitleButton != null) {
                mTitleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Delegate delegate = mDelegate.get();
                        // getAdapterPosition returns NO_POSITION while a layout update is pending;
                        // such taps are dropped rather than reporting a wrong index.
                        if (delegate != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        {
                            delegate.itemTitleClicked(getAdapterPosition() - 1);
                        }
                    }
                });
            }
            mMusicOptionButton = (ImageButton) itemView.findViewById(R.id.music_option_button);
            if (mMusicOptionButton != null) {
                mMusicOptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Delegate delegate = mDelegate.get();
                        if (delegate != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        {
                            delegate.itemMusicOptionClicked(getAdapterPosition() - 1);
                        }
                    }
                });
            }
        }

        public void bindMediaItem(MediaItem item)
        {
            mItem = item;

            // Disabled layer depends on the drag state flags
            final int dragState = getDragStateFlags();

            // Bit value 2 is tested first and wins: when it is set, the overlay is hidden even if
            // bit value 1 is also set. Only bit 1 without bit 2 shows the overlay.
            if ((dragState & 2) != 0)
            {
                mDisabledView.setVisibility(View.GONE);
            }
            else if ((dragState & 1) != 0)
            {
                mDisabledView.setVisibility(View.VISIBLE);
            }
            else
            {
                mDisabledView.setVisibility(View.GONE);
            }

            // Prepare thumbnail
            if (item != null)
            {
                if (mTitleButton != null)
                {
                    // The title button shows only for a non-null, non-empty title.
                    mTitleButton.setVisibility(item.getTitle() != null && !item.getTitle().isEmpty() ? View.VISIBLE : View.GONE);
                }
                if (mMusicOptionButton != null)
                {
                    // Starts at the Normal icon, so an option the switch does not match keeps it.
                    int resId = R.drawable.icon_music_normal;

                    switch (item.getMusicOption())
                    {
                        case Normal:
                            resId = R.drawable.icon_music_normal;
                            break;
                        case Down:
                            resId = R.drawable.icon_music_down;
                            break;
                        case Off:
                            resId = R.drawable.icon_music_off;
                            break;
                    }

                    mMusicOptionButton.setImageResource(resId);
                }
                // The ring is hidden first and shown below only while a download runs, so a reused
                // holder never keeps an earlier item's ring.
                mProgressView.setVisibility(View.GONE);
                Glide.with(mContext).load(item.getThumbnailPath()).into(mThumbnail);
                // A non-null value means a download is running for this id. The holder then shows
                // the overlay and ring and registers itself as the listener for that id.
                Integer progress = mMediaDownloader.progressForMedia(item.getId());
                if (progress != null)
                {
                    mDisabledView.setVisibility(View.VISIBLE);
                    mProgressView.setVisibility(View.VISIBLE);
                    mProgressView.setProgress(progress);
                    // A value of 0 or below shows a spinning ring until the first progress
                    // callback switches it off.
                    mProgressView.setIndeterminate(progress <= 0);
                    mMediaDownloader.setListener(this, item.getId());
                }
                else if (!item.isLocal())
                {
                    // A remote item that is not downloading stays greyed out.
                    mDisabledView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onClick(View view)
        {
            // Taps are ignored while the item downloads. A local item is reported by list index, a
            // remote Instagram item starts downloading with this holder as listener, and any other
            // remote item does nothing.
            if (mMediaDownloader.progressForMedia(mItem.getId()) == null)
            {
                if (mItem.isLocal())
                {
                    Delegate delegate = mDelegate.get();
                    if (delegate != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    {
                        delegate.selectedItemAtIndex(getAdapterPosition() - 1);
                    }
                }
                else if (mItem instanceof InstagramMediaItem)
                {
                    mProgressView.setVisibility(View.VISIBLE);
                    mMediaDownloader.startDownload((InstagramMediaItem)mItem, this);
                }
            }
        }

        @Override
        public void onDownloadProgress(String mediaId, float progress)
        {
            // The first progress update turns an indeterminate ring into a determinate one.
            if (mProgressView.isIndeterminate())
            {
                mProgressView.setIndeterminate(false);
            }
            mProgressView.setProgress(progress);
        }

        @Override
        public void onDownloadFinished(String mediaId, boolean success)
        {
            // The ring is hidden whatever the outcome. The overlay follows the same flag order as
            // bindMediaItem, and only when neither bit is set does success decide: hidden on
            // success, shown on failure.
            mProgressView.setVisibility(View.GONE);

            // Ensure the disabled state is right
            final int dragState = getDragStateFlags();
            if ((dragState & 2) != 0)
            {
                mDisabledView.setVisibility(View.GONE);
            }
            else if ((dragState & 1) != 0)
            {
                mDisabledView.setVisibility(View.VISIBLE);
            }
            else if (success)
            {
                mDisabledView.setVisibility(View.GONE);
            }
            else
            {
                // Download failed
                mDisabledView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class ImageItemViewHolder extends EditMediaItemViewHolder
    {
        private CheckBox mCheckBox;

        ImageItemViewHolder(View view)
        {
            super(view);
            mThumbnail = (ImageView) view.findViewById(R.id.picture_thumbnail);
            mCheckBox = (CheckBox) view.findViewById(R.id.photo_checkbox);
            mThumbnail.setOnClickListener(this);
        }

        @Override
        public void bindMediaItem(final MediaItem item)
        {
            super.bindMediaItem(item);

            // Flags are looked up and toggled by file path, not by item id.
            final String filePath = item.getFilePath();
            boolean isChecked = false;
            Delegate delegate = mDelegate.get();
            if (delegate != null)
            {
                isChecked = delegate.isImageItemFlagged(filePath);
            }
            mCheckBox.setChecked(isChecked);

            // A new listener is set on every bind so it captures the current item's path, because
            // holders are reused for other items.
            mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Delegate delegate = mDelegate.get();
                    if (delegate != null)
                    {
                        // The delegate only records the toggle; the box shows the delegate's flag
                        // again on the next bind.
                        delegate.toggleImageFlagged(filePath);
                    }
                }
            });
        }
    }

    private class VideoItemViewHolder extends EditMediaItemViewHolder
    {
        private TextView mVideoLength;

        VideoItemViewHolder(View view)
        {
            super(view);
            mThumbnail = (ImageView) view.findViewById(R.id.movie_thumbnail);
            mVideoLength = (TextView) view.findViewById(R.id.length);
            mThumbnail.setOnClickListener(this);
        }

        @Override
        public void bindMediaItem(MediaItem item)
        {
            super.bindMediaItem(item);

            // The item's description is shown in the length label.
            mVideoLength.setText(item.getDescription());
        }
    }

    private class AddItemViewHolder extends EditMediaItemViewHolder
    {
        /**
         * The adder has no thumbnail, so the whole view takes taps and the inherited onClick is
         * never wired for it.
         */
        AddItemViewHolder(View view)
        {
            super(view);
            // Reports the tap without an index, since the adder is not in the media list.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Delegate delegate = mDelegate.get();
                    if (delegate != null)
                    {
                        delegate.adderItemTouched();
                    }
                }
            });
        }
    }
}
