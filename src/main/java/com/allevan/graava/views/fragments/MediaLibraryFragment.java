/*
 * Hosts a two-tab media picker, one tab for the local library and one backed by
 * InstagramMediaFragment, whose child fragments report selection changes through
 * MediaSelectionListener. Each change recounts the selected videos and images across all child
 * fragments, starts or finishes a support action mode, sets its title, and enables or dims the
 * floating complete button. When the action mode ends, every child's selection is cleared unless
 * setClearSelectionOnDestroyActionMode(false) was called beforehand, and the flag goes back to
 * true after each end. The root view and tabs are built once per view lifetime, because
 * onDestroyView drops them.
 */
package com.allevan.graava.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.allevan.graava.R;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.views.activities.BaseGraavaActivity;
import com.allevan.graava.views.fragments.medialibrary.ListGroupMediaFragment;
import com.allevan.graava.views.fragments.medialibrary.MediaSelectionFragment;
import com.allevan.graavaengine.model.EngineMedia;

import java.util.ArrayList;

public class MediaLibraryFragment extends Fragment implements MediaSelectionFragment.MediaSelectionListener {

	public static final String NAME = MediaLibraryFragment.class.getSimpleName();
	private static final String TAG = MediaLibraryFragment.NAME;
	private View mRootView;
	private FragmentTabHost mTabHost;
	private ImageButton mFloatingButton;

	private ActionMode mActionMode;
	/**
	 * One-shot flag read and reset in onDestroyActionMode.
	 */
	private boolean mClearSelectionOnDestroyActionMode = true;

	/**
	 * The same callback instance is used for every action mode this fragment starts.
	 */
	private final ClearSelectionActionCallback mClearSelectionCallback = new ClearSelectionActionCallback();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mRootView is nulled in onDestroyView, so the tabs are set up once per view lifetime; the
		// library tab receives this fragment's own arguments.
		if (mRootView == null) {
			setHasOptionsMenu(true);
			mRootView = inflater.inflate(R.layout.fragment_media_library, container, false);
			mTabHost = ((FragmentTabHost)mRootView.findViewById(android.R.id.tabhost));
			mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

			mTabHost.addTab(mTabHost.newTabSpec("myLibrary").setIndicator(getContext().getString(R.string.library_my_library)),
					ListGroupMediaFragment.class, getArguments());

			mTabHost.addTab(mTabHost.newTabSpec("instagram").setIndicator(getContext().getString(R.string.library_collaborative)),
					InstagramMediaFragment.class, null);
		}

		// The floating button belongs to the activity layout, so it is looked up and shown again
		// on each view creation.
		mFloatingButton = (ImageButton) getActivity().findViewById(R.id.floating_button);
		mFloatingButton.setVisibility(View.VISIBLE);

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = ((BaseGraavaActivity)getActivity()).getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.library_title);

		// Brings the action mode and the button back in line with the children's current
		// selection.
		onMediaSelectionChanged();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);


		// The listener is attached as each child attaches, so tabs created later also report
		// changes.
		if (childFragment instanceof MediaSelectionFragment) {
			MediaSelectionFragment mediaFragment = (MediaSelectionFragment) childFragment;
			mediaFragment.setListener(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mRootView = null;
		mTabHost = null;
		mFloatingButton = null;

		// Finishing triggers onDestroyActionMode, which clears the selection unless the flag was
		// turned off.
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * finish() calls onDestroyActionMode, which may call back into this method; by then
	 * mActionMode is null, so the nested call does not finish again. Every child fragment is cast
	 * to MediaSelectionFragment.
	 */
	public void clearSelection() {
		// This will trigger the action mode finish and cancellation,
		if (mActionMode != null) {
			mActionMode.finish();
		}

		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			MediaSelectionFragment mediaFragment = (MediaSelectionFragment)fragment;
			mediaFragment.clearSelection();
		}

		updateCompleteSelectionButton(true);
	}

	public void setClearSelectionOnDestroyActionMode(boolean clear) {
		mClearSelectionOnDestroyActionMode = clear;
	}

	/**
	 * An empty selection leaves the button half transparent and disabled.
	 */
	private void updateCompleteSelectionButton(boolean isEmpty) {
		if (mFloatingButton != null) {
			mFloatingButton.setAlpha(isEmpty ? 0.5f : 1f);
			mFloatingButton.setEnabled(! isEmpty);
		}
	}

	public ArrayList<MediaItem> getSelectedItems() {
		ArrayList<MediaItem> items = new ArrayList<>();
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			MediaSelectionFragment mediaFragment = (MediaSelectionFragment)fragment;
			items.addAll(mediaFragment.getSelectedItems());
		}

		return items;
	}


	private int countSelectedItems(EngineMedia.MediaType type) {
		int counter = 0;
		// getFragments() is checked for null before the loop.
		if (getChildFragmentManager().getFragments() != null) {
			for (Fragment fragment : getChildFragmentManager().getFragments()) {
				MediaSelectionFragment mediaFragment = (MediaSelectionFragment)fragment;
				counter += mediaFragment.countSelectedItems(type);
			}
		}

		return counter;
	}

	/**
	 * Example: 2 videos and 1 image give "2 <video many> <and> 1 <photo one> <selected, masculine,
	 * many>"; the ending is feminine only when no videos are selected.
	 */
	private void updateActionModeTitle(int videos, int images) {
		if (mActionMode != null) {
			StringBuilder builder = new StringBuilder();
			if (videos > 0) {
				builder.append(videos);
				builder.append(" ");
				builder.append(videos == 1 ? getString(R.string.library_video_one) : getString(R.string.library_video_many));
			}

			if (images > 0) {
				if (videos > 0) {
					builder.append(" ");
					builder.append(getString(R.string.library_and));
					builder.append(" ");
				}

				builder.append(images);
				builder.append(" ");
				builder.append(images == 1 ? getString(R.string.library_photo_one) : getString(R.string.library_photo_many));
			}

			builder.append(" ");
			// With no videos the plural depends on images > 1, otherwise on the total > 1.
			builder.append(getString(videos == 0 ? (images > 1 ? R.string.library_selected_feminine_many : R.string.library_selected_feminine_one) : (videos + images > 1 ? R.string.library_selected_masculine_many : R.string.library_selected_masculine_one)));

			mActionMode.setTitle(builder.toString());
		}
	}

	@Override
	public void onMediaSelectionChanged() {
		int videos = countSelectedItems(EngineMedia.MediaType.Video);
		int images = countSelectedItems(EngineMedia.MediaType.Image);

		if (videos + images == 0) {
			if (mActionMode != null) {
				mActionMode.finish();
			}
		} else {
			// mActionMode is assigned in onCreateActionMode, so a start is requested only while no
			// mode is active.
			if (mActionMode == null) {
				((AppCompatActivity)getActivity()).startSupportActionMode(mClearSelectionCallback);
			}

			updateActionModeTitle(videos, images);
		}

		updateCompleteSelectionButton(videos + images == 0);
	}

	private class ClearSelectionActionCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			getActivity().getMenuInflater().inflate(R.menu.menu_action_context_mediagroup, menu);
			mActionMode = actionMode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			boolean handled = false;
			switch (menuItem.getItemId()) {
				case R.id.action_clear_selection:
					clearSelection();
					handled = true;
					break;
			}
			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared first so the clearSelection below does not finish the mode again.
			mActionMode = null;
			if ( mClearSelectionOnDestroyActionMode ) {
				clearSelection();
			}

			// Reset so the next end clears the selection unless a caller turns the flag off again.
			mClearSelectionOnDestroyActionMode = true;
		}
	}
}
