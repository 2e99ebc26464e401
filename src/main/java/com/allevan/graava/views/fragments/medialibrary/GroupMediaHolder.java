/*
 * Draws one media-group row: a header with the group description and a checkbox, a nested 3-column
 * grid of the group's items fed by a MediaAdapter, and a more/less button that toggles the group's
 * expanded flag. The same holder can instead act as the list's trailing spacer, hiding the group
 * content and showing a view padded by the navigation bar height. The MediaAdapter is made once
 * per holder with no group and is retargeted on each bindMedia, as holders are recycled between
 * groups. The isBinding flag makes checkbox changes made by code skip the selection listener, so
 * only user taps select or unselect a group.
 */
package com.allevan.graava.views.fragments.medialibrary;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RebindReportingHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.model.media.LibraryMediaItem;
import com.allevan.graava.uiModel.media.UIMediaGroup;
import com.readystatesoftware.systembartint.SystemBarTintManager;

class GroupMediaHolder extends RebindReportingHolder {

    private static final String TAG = GroupMediaHolder.class.getSimpleName();

    private static final int NUM_COLS = 3;

    private ListGroupMediaFragment mListGroupMediaFragment;

    private final TextView mTextView;

    private final CheckBox mCheckBox;

    private final LinearLayout mItemFrame;

    private RecyclerView mGroupItemsView;

    private UIMediaGroup mUIMediaGroup;

    private final LinearLayout mGroupContent;

    private final View mDummy;

    /**
     * Holders are recycled, and the height increase in bindDummy is cumulative, so this flag makes
     * sure the navigation bar height is added at most once per holder.
     */
    private boolean dummyHeightFixed;

    private final Button mMoreButton;

    private MediaAdapter mMediaAdapter;

    /**
     * True while code sets the checkbox itself; without it, binding a row or syncing after an item
     * change would call selectMediaGroup or unselectMediaGroup on the fragment.
     */
    private boolean isBinding;

    GroupMediaHolder(ListGroupMediaFragment listGroupMediaFragment, View view) {
        super(view);
        mListGroupMediaFragment = listGroupMediaFragment;
        mTextView = (TextView) view.findViewById(R.id.media_group_textview);
        mCheckBox = (CheckBox) view.findViewById(R.id.media_group_checkbox);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking selects the whole group and expands it. Unchecking only unselects it
                // and refreshes the grid so item checkboxes redraw; the expanded state stays as it
                // was.
                if (!isBinding) {
                    if (isChecked) {
                        mListGroupMediaFragment.selectMediaGroup(mUIMediaGroup);
                        setExpandMode(true);
                    } else {
                        mListGroupMediaFragment.unselectMediaGroup(mUIMediaGroup);
                        mMediaAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        LinearLayout headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox and fires its listener, so tapping the header
                // acts like tapping the box.
                mCheckBox.performClick();
            }
        });
        mItemFrame = (LinearLayout) view.findViewById(R.id.group_frame);
        mMoreButton = (Button) view.findViewById(R.id.media_group_more_button);
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpandMode();
            }
        });
        mGroupItemsView = (RecyclerView) view.findViewById(R.id.mediagroup_items);
        mGroupItemsView.setHasFixedSize(false);
        final MediaHolder.MediaHolderDelegate mediaHolderDelegate = new MediaHolder.MediaHolderDelegate() {


            @Override
            public void onExpandItemClick() {
                toggleExpandMode();
            }

            @Override
            public void onSelectStateChanged(LibraryMediaItem item, boolean selected) {
                // Sync the group checkbox without triggering its listener
                isBinding = true;
                // The group box mirrors whatever isSelected reports after the item change.
                mCheckBox.setChecked(mListGroupMediaFragment.isSelected(mUIMediaGroup));
                isBinding = false;
            }

        };
        // No group is bound yet, so mUIMediaGroup is still null here; bindMedia passes the real
        // group through setUIMediaGroup.
        mMediaAdapter = new MediaAdapter(mUIMediaGroup, listGroupMediaFragment.getActivity(), mediaHolderDelegate, mListGroupMediaFragment);
        mGroupItemsView.setAdapter(mMediaAdapter);
        final GridLayoutManager gridLayoutManager =
                new GridLayoutManager(listGroupMediaFragment.getContext(), NUM_COLS, GridLayoutManager.VERTICAL, false);
        mGroupItemsView.setLayoutManager(gridLayoutManager);
        mGroupContent = (LinearLayout) view.findViewById(R.id.group_content);
        mDummy = view.findViewById(R.id.group_dummy);
    }

    private void toggleExpandMode() {
        // Guards against taps before any bindMedia, when no group is set.
        if (mUIMediaGroup != null) {
            setExpandMode(!mUIMediaGroup.isExpanded());
        }
    }

    private void setExpandMode(boolean expandMode) {
        if (mUIMediaGroup != null) {
            mUIMediaGroup.setExpanded(expandMode);
            // The grid adapter is told to redraw so it picks up the new expanded flag; the button
            // label is updated to match.
            mMediaAdapter.notifyDataSetChanged();
            updateMoreButton();
        }
    }

    void bindDummy() {
        mGroupContent.setVisibility(View.GONE);
        // Grow the dummy once by the navigation bar height so the last group isn't covered by it
        if (!dummyHeightFixed) {
            SystemBarTintManager tintManager = new SystemBarTintManager(mListGroupMediaFragment.getActivity());
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
            ViewGroup.LayoutParams layoutParams = mDummy.getLayoutParams();
            // The layout's own height is kept and the navigation bar height is added on top, so
            // the spacer is always at least its inflated size.
            layoutParams.height += config.getNavigationBarHeight();
            dummyHeightFixed = true;
        }
        mDummy.setVisibility(View.VISIBLE);
    }

    void bindMedia(final UIMediaGroup uiMediaGroup) {
        isBinding = true;
        // A recycled holder may last have served as the spacer, so content and spacer visibility
        // are both reset here.
        mGroupContent.setVisibility(View.VISIBLE);
        mDummy.setVisibility(View.GONE);
        this.mUIMediaGroup = uiMediaGroup;
        mMediaAdapter.setUIMediaGroup(mUIMediaGroup);
        mTextView.setText(mUIMediaGroup.getDescription());
        // This runs while isBinding is true, so showing the stored selection does not re-enter the
        // fragment.
        mCheckBox.setChecked(mListGroupMediaFragment.isSelected(mUIMediaGroup));
        updateMoreButton();
        isBinding = false;
    }

    private void updateMoreButton() {
        int count = mUIMediaGroup.size();
        int visibility = View.GONE;
        // The button appears only when the group holds more items than one grid row of 3: 3 items
        // hide it, 4 show it.
        if (count > 3) {
            visibility = View.VISIBLE;
        }
        mMoreButton.setVisibility(visibility);

        // The label names the action a tap will take: an expanded group shows "less", a collapsed
        // one "more".
        int stringResId = mUIMediaGroup.isExpanded() ? R.string.less : R.string.more;
        mMoreButton.setText(mListGroupMediaFragment.getResources().getString(stringResId));
    }

    @Override
    protected void onRebind() {
        // empty
    }

    public View getContainer() {
        return mItemFrame;
    }
}
