/*
 * Feeds the items of one media group into a RecyclerView, showing at most three items while the
 * group is collapsed and all of them once it is expanded. When a collapsed group holds more than
 * three items, its third cell is bound as an expand tile, whose click MediaHolder passes to the
 * delegate. Each holder gets the fragment so it can read and change the selection.
 */
package com.allevan.graava.views.fragments.medialibrary;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.allevan.graava.R;
import com.allevan.graava.model.media.LibraryMediaItem;
import com.allevan.graava.uiModel.media.UIMediaGroup;

/**
 * Adapter for media items.
 */
class MediaAdapter extends RecyclerView.Adapter<MediaHolder> {

    private UIMediaGroup mUIMediaGroup;
    private Context mContext;
    /**
     * Highest position animated so far by setAnimation; -1 means none yet.
     */
    private int lastPosition = -1;
    private int numberOfColumns = 3;
    private MediaHolder.MediaHolderDelegate mHolderDelegate;
    private ListGroupMediaFragment mListGroupMediaFragment;

    public MediaAdapter(UIMediaGroup uiMediaGroup, Context context, MediaHolder.MediaHolderDelegate holderDelegate,
                        ListGroupMediaFragment listGroupMediaFragment) {
        this.mUIMediaGroup = uiMediaGroup;
        this.mContext = context;
        this.mHolderDelegate = holderDelegate;
        mListGroupMediaFragment = listGroupMediaFragment;
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_media, parent, false);
        return new MediaHolder(view, mContext, mHolderDelegate, mUIMediaGroup, mListGroupMediaFragment);
    }

    @Override
    public void onBindViewHolder(MediaHolder holder, int position) {

        if (mUIMediaGroup != null) {
            LibraryMediaItem mediaItem = mUIMediaGroup.getItem(position);
            // Example: a collapsed group of 5 shows 3 cells and position 2 is the expand tile; a
            // group of exactly 3 shows 3 normal cells.
            boolean isExpandItem =
                    mUIMediaGroup.isExpanded() == false
                            && isExpandableGroup(mUIMediaGroup)
                            && position == numberOfColumns - 1;

            holder.bindMedia(mediaItem, mUIMediaGroup, isExpandItem);
        }

    }

    private boolean isExpandableGroup(UIMediaGroup uiMediaGroup) {
        return uiMediaGroup.size() > numberOfColumns;
    }

    @Override
    public int getItemCount() {

        if (mUIMediaGroup == null) {
            return 0;
        }

        return mUIMediaGroup.isExpanded() ? mUIMediaGroup.size() :
                Math.min(mUIMediaGroup.size(), numberOfColumns);
    }

    public void setUIMediaGroup(UIMediaGroup uiMediaGroup) {
        this.mUIMediaGroup = uiMediaGroup;
        // Reset so the new group animates again from its first position.
        this.lastPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Plays the appear animation on items past the last animated position.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // Only positions beyond lastPosition animate, so scrolling back does not replay the
        // animation.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.media_item_appear);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

}
