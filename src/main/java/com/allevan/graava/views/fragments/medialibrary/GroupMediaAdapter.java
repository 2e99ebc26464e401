/*
 * Shows a vertical list of media groups, with one extra empty spacer row after the last group.
 * Each row is a GroupMediaHolder built with the fragment reference, which the holder uses for
 * selection and resources. onBindViewHolder sends positions inside the list to bindMedia and the
 * one past the end to bindDummy. setUIMediaGroupList swaps in a new list and redraws every row,
 * since the adapter does not compute which groups changed.
 */
package com.allevan.graava.views.fragments.medialibrary;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.allevan.graava.R;
import com.allevan.graava.uiModel.media.UIMediaGroup;

import java.util.List;

class GroupMediaAdapter extends RecyclerView.Adapter<GroupMediaHolder> {

    private List<UIMediaGroup> mUIMediaGroupList;
    /**
     * Passed to every holder, and used for the Context when loading the slide-in animation.
     */
    private ListGroupMediaFragment listGroupMediaFragment;
    /**
     * Highest position already animated by setAnimation; -1 means none yet, so position 0
     * qualifies.
     */
    private int lastPosition = -1;

    public GroupMediaAdapter(ListGroupMediaFragment listGroupMediaFragment, List<UIMediaGroup> UIMediaGroupList) {
        this.listGroupMediaFragment = listGroupMediaFragment;
        mUIMediaGroupList = UIMediaGroupList;
    }

    public void setUIMediaGroupList(List<UIMediaGroup> UIMediaGroupList) {
        // Resetting to -1 lets rows of the new list count as not yet shown.
        lastPosition = -1;
        mUIMediaGroupList = UIMediaGroupList;
        notifyDataSetChanged();
    }

    @Override
    public GroupMediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params while leaving attachment to the RecyclerView.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_mediagroup_item, parent, false);
        return new GroupMediaHolder(listGroupMediaFragment, view);
    }

    @Override
    public void onBindViewHolder(GroupMediaHolder holder, int position) {
        // The extra last position is a dummy spacer item
        if (position == mUIMediaGroupList.size()) {
            holder.bindDummy();
        } else {
            // Here position is below size(), so get cannot go out of range.
            UIMediaGroup mediaItem = mUIMediaGroupList.get(position);
            holder.bindMedia(mediaItem);

        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the spacer row: 4 groups give 5 rows (0–3 groups, 4 spacer), and an empty list
        // still gives one spacer row.
        return mUIMediaGroupList.size() + 1;
    }

    private void setAnimation(View viewToAnimate, int position)
    {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(listGroupMediaFragment.getContext(), android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

}
