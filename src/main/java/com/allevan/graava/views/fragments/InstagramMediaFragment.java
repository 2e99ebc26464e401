/*
 * Shows Instagram media in a three-column grid with endless scrolling and lets the user pick items
 * for the media library. If there is no access token, it hides itself behind a login fragment;
 * after login it loads the user's own media. Tokens typed into the search view drive the search:
 * `tags` holds the accepted hashtag or username tokens, an empty list loads the user's own media,
 * and any other list starts a public search. Results arrive in onResponse, and onLoadMoreRequested
 * continues the current search page by page. Selected media is kept in a map keyed by media id and
 * converted to MediaItems on request.
 */
package com.allevan.graava.views.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;
import com.allevan.graava.instagram.InstagramAPI;
import com.allevan.graava.instagram.InstagramAPIListener;
import com.allevan.graava.instagram.InstagramApp;
import com.allevan.graava.instagram.InstagramPublic;
import com.allevan.graava.instagram.InstagramSearch;
import com.allevan.graava.instagram.model.InstagramMedia;
import com.allevan.graava.instagram.parser.InstagramParser;
import com.allevan.graava.model.media.InstagramMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.views.components.TagsCompletionView;
import com.allevan.graava.views.fragments.medialibrary.InstagramMediaAdapter;
import com.allevan.graava.views.fragments.medialibrary.MediaSelectionFragment;
import com.allevan.graava.views.fragments.medialibrary.MultipleItemsSelectionListener;
import com.allevan.graavaengine.model.EngineMedia;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.rockerhieu.rvadapter.endless.EndlessRecyclerViewAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstagramMediaFragment extends MediaSelectionFragment
        implements InstagramAPIListener, EndlessRecyclerViewAdapter.RequestToLoadMoreListener,
        MultipleItemsSelectionListener<InstagramMedia>,
        TokenCompleteTextView.TokenListener
{
    private static final String TAG = InstagramMediaFragment.class.getSimpleName();
    /**
     * Used by the grid layout and by BottomPaddingItemDecoration to work out which positions form
     * the last row.
     */
    private static final int NUM_COLUMNS = 3;

    private RecyclerView mRecyclerView;
    private InstagramAPI mAPIClient;
    private InstagramApp mApp;
    private View mRootView;
    private InstagramMediaAdapter mAdapter;
    private EndlessRecyclerViewAdapter mEndlessAdapter;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private InstagramLoginFragment mLoginFragment;
    private TagsCompletionView mSearchView;
    /**
     * Snapshot of `tags` taken in onPause; onResume re-adds these as tokens.
     */
    private List<String> searchTags;
    // Current search requested by Endless Adapter
    private InstagramSearch mCurrentSearch;
    // Currently running searches
    private List<InstagramSearch> mStartedSearches = Collections.synchronizedList(new ArrayList<InstagramSearch>());
    /**
     * Id of the container this fragment was created in. It is reused by onResume, which has no
     * container. It stays 0 if onCreateView got a null container.
     */
    private int loginContainerId;

    /**
     * Tokens accepted by onTokenAdded, each beginning with '#' or '@'. At most one begins with
     * '@'. Any change to this list reruns doSearch.
     */
    private List<String> tags = new ArrayList<String>();
    /**
     *  Containce of tags which are added or removed programmaticly
     */
    private List<String> modifyingTags = Collections.synchronizedList(new ArrayList<String>());
    private char hashtagChar = '#';
    private char usernameChar = '@';
    private char tagDelimiter = ' ';
    /**
     * Keyed by media id, so selecting the same media twice toggles it rather than duplicating it.
     */
    private Map<String, InstagramMedia> mSelectedItems = new ConcurrentHashMap<>();

    /**
     * On success, the API client is rebuilt with the new token and getUserMedia is called
     * directly, without clearItems.
     */
    InstagramApp.OAuthAuthenticationListener listener = new InstagramApp.OAuthAuthenticationListener()
    {
        @Override
        public void onSuccess()
        {
            removeLoginFragment();
            mAPIClient = new InstagramAPI(getContext(), mApp.getSession().getAccessToken());
            getUserMedia();
        }

        @Override
        public void onFail(String error)
        {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // mApp is needed by onCreateView and onResume, so it is created and given the OAuth
        // listener here.
        mApp = new InstagramApp(getContext());
        mApp.setListener(listener);
        super.onCreate(savedInstanceState);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater,
                      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The view is inflated only once. Later calls return the same root, so the adapter,
        // results and search state survive view recreation.
        if (mRootView == null)
        {
            setHasOptionsMenu(true);
            mRootView = inflater.inflate(R.layout.fragment_instagram_media, container, false);
            mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerview);

            SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager(getActivity()).getConfig();
            // The RecyclerView's own bottom padding plus the navigation bar height is moved into
            // an item decoration, so only the last row gets the extra space.
            int bottomPadding = mRecyclerView.getPaddingBottom() + config.getNavigationBarHeight();
            mRecyclerView.setPadding(0, 0, 0, 0);
            mRecyclerView.addItemDecoration(new BottomPaddingItemDecoration(bottomPadding));
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.background_progress_bar);
            mProgressText = (TextView) mRootView.findViewById(R.id.progress_text);

            mSearchView = (TagsCompletionView) mRootView.findViewById(R.id.search_view);
            mSearchView.setTokenListener(this);
            mSearchView.performBestGuess(false);
            mSearchView.allowDuplicates(false);
            mSearchView.allowCollapse(false);
            // At most three tokens are allowed, and a space ends the current token.
            mSearchView.setTokenLimit(3);
            mSearchView.setSplitChar(tagDelimiter);

            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), NUM_COLUMNS);
            layoutManager.setAutoMeasureEnabled(true);
            mRecyclerView.setLayoutManager(layoutManager);

            mAdapter = new InstagramMediaAdapter(getContext(), new ArrayList<InstagramMedia>(), this);
            // Wraps mAdapter so that the loading item layout is appended while more data is
            // requested through onLoadMoreRequested.
            mEndlessAdapter = new EndlessRecyclerViewAdapter(getContext(), mAdapter, this, R.layout.view_instagram_loading_item, false);
            mRecyclerView.setAdapter(mEndlessAdapter);

            // With no token, the container id is remembered and login is shown. Otherwise the
            // client is built and doSearch runs, which loads the user's media while `tags` is
            // empty.
            if (!mApp.hasAccessToken())
            {
                if (container != null) loginContainerId = container.getId();
                showLoginFragment(loginContainerId);
            } else
            {
                mAPIClient = new InstagramAPI(getContext(), mApp.getSession().getAccessToken());
                doSearch();
            }
        }
        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Login is checked again on every resume, since the token may be missing after returning.
        if (!mApp.hasAccessToken())
        {
            showLoginFragment(loginContainerId);
        }

        // Each tag is marked in modifyingTags before it is added back, so onTokenAdded only clears
        // the mark and does not start a new search. `tags` still holds these tags, because onPause
        // removed them with marks too.
        if(searchTags != null)
        {
            for (String tag : searchTags)
            {
                modifyingTags.add(tag);
                mSearchView.addObject(tag);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The snapshot is copied before the removal loop. Removing marked tokens leaves `tags`
        // itself unchanged.
        removeLoginFragment();
        searchTags = new ArrayList<>(tags);
        for (String tag : searchTags)
        {
            modifyingTags.add(tag);
            mSearchView.removeObject(tag);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_instagram_media_library, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Both menu items only switch the adapter's videos-only filter; the result still comes
        // from the superclass.
        if (id == R.id.action_group_all_items)
        {
            mAdapter.setVideosOnly(false);
        } else if (id == R.id.action_group_only_videos)
        {
            mAdapter.setVideosOnly(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void clearSelection()
    {
        mSelectedItems.clear();
        // The adapter is redrawn so that selection marks disappear from the visible items.
        mAdapter.notifyDataSetChanged();
    }

    public void clearItems()
    {
        // Every non-null started search is marked cancelled, so a late onResponse for it is
        // ignored. Because cancelled was just set, the condition holds for each of them, and all
        // non-null searches are dropped from the list.
        List<InstagramSearch> toRemove = new ArrayList<>();
        for(InstagramSearch search : mStartedSearches)
        {
            if(search != null)
            {
                search.cancelled = true;
                if(search.isCompleted() || search.cancelled)
                {
                    toRemove.add(search);
                }
            }
        }
        mStartedSearches.removeAll(toRemove);
        mAdapter.clear();
        // The endless adapter gets false, the same signal onResponse sends when a search has
        // finished.
        mEndlessAdapter.onDataReady(false);
    }

    @Override
    public List<? extends MediaItem> getSelectedItems()
    {
        // Videos take the video URL and images the image URL. Both carry the thumbnail URL and
        // timestamp, and the duration is copied in either case.
        ArrayList<InstagramMediaItem> items = new ArrayList<>();
        for (InstagramMedia media : mSelectedItems.values())
        {
            InstagramMediaItem newItem;
            if (media.isVideo())
            {
                newItem = new InstagramMediaItem(
                        media.getId(),
                        media.getVideoURL(),
                        media.getThumbnailURL(),
                        EngineMedia.MediaType.Video,
                        media.getTimestampMillis());
            } else
            {
                newItem = new InstagramMediaItem(
                        media.getId(),
                        media.getImageURL(),
                        media.getThumbnailURL(),
                        EngineMedia.MediaType.Image,
                        media.getTimestampMillis());
            }
            newItem.setDurationMillis(media.getDurationMillis());
            items.add(newItem);
        }
        return items;
    }

    @Override
    public int countSelectedItems(EngineMedia.MediaType type)
    {
        int count = 0;
        for (InstagramMedia item : mSelectedItems.values())
        {
            if (item.getType() == type)
            {
                count++;
            }
        }
        return count;
    }

    private void showSearchProgress(String searchString)
    {
        // getString and the views need the fragment to be attached, so nothing is shown otherwise.
        if(isAdded())
        {
            mProgressBar.setVisibility(View.VISIBLE);
            String text = String.format(getString(R.string.instagram_searching_PLACEHOLDER_SEARCH), searchString);
            mProgressText.setText(text);
            mProgressText.setVisibility(View.VISIBLE);
        }
    }

    private void doSearch()
    {
        // Old results are cleared and old searches cancelled before the new one starts.
        clearItems();
        if(tags.size() == 0)
        {
            getUserMedia();
        }
        else
        {
            getPublicMedia(tags);
        }
    }

    private void getUserMedia()
    {
        // The user's own timeline is labelled with '@' and the username in the progress text.
        showSearchProgress("@" + mApp.getUserName());
        mAPIClient.getUserMedia(this);
        FlurryAgent.logEvent("Instagram_LoadingUserTimeline");
    }

    private void getPublicMedia(List<String> tags)
    {
        String tagsString = TextUtils.join(" ", tags);
        showSearchProgress(tagsString);
        String paramToSearch = "";
        boolean searchByUsername;
        List<String> filter = new ArrayList<>();

        searchByUsername = false;
        // The flag is reset on each pass, and the loop breaks on the first '@' tag. So after the
        // loop it is true only if some tag starts with '@', and paramToSearch is that tag.
        for (String tag : tags)
        {
            if(tag.charAt(0) == usernameChar)
            {
                searchByUsername = true;
            }
            else
            {
                searchByUsername = false;
            }
            if(searchByUsername)
            {
                paramToSearch = tag;
                break;
            }
        }
        if(!searchByUsername)
        {
            paramToSearch = tags.get(0);
        }
        // Strips the leading '#' or '@'.
        paramToSearch = paramToSearch.substring(1);
        for (String tag : tags)
        {
            // Username tags never go into the filter, and neither does the searched hashtag
            // itself.
            if(tag.charAt(0) != usernameChar)
            {
                String tagVal = tag.substring(1);
                if(!tagVal.equals(paramToSearch))
                {
                    filter.add(tagVal);
                }
            }
        }
        InstagramParser.RequestType requestType;

        if(searchByUsername)
        {
            requestType = InstagramParser.RequestType.USERNAME_REQUEST;
        }
        else
        {
            requestType = InstagramParser.RequestType.HASHTAG_REQUEST;
        }

        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("SearchBy", searchByUsername ? "username" : "hashtag");
        eventParams.put("SearchParam", paramToSearch);
        FlurryAgent.logEvent("Instagram_PublicSearch", eventParams);
        InstagramParser.InstaRequest request = new InstagramParser.InstaRequest(requestType, paramToSearch);

        String[] filterArray = new String[filter.size()];
        filterArray = filter.toArray(filterArray);
        request.filter = filterArray;

        // The search is registered so that clearItems can cancel it, and it becomes the current
        // search for load-more requests.
        InstagramSearch search = InstagramPublic.publicMedia(request, this);
        mStartedSearches.add(search);
        mCurrentSearch = search;
    }

    /**
     * Hides this fragment and adds the login fragment to the container in one transaction. The
     * null check stops repeated onResume calls from adding a second login fragment.
     */
    private void showLoginFragment(int containerId)
    {
        if (mLoginFragment == null)
        {
            mLoginFragment = mApp.getLoginFragment();

            getActivity().getSupportFragmentManager().beginTransaction()
                    .hide(this)
                    .add(containerId,
                            mLoginFragment,
                            InstagramLoginFragment.class.getSimpleName())
                    .commit();
        }
    }

    private void removeLoginFragment()
    {
        if (mLoginFragment != null)
        {
            // Shows this fragment again. Clearing the field lets a later showLoginFragment add a
            // fresh login fragment.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .show(this)
                    .remove(mLoginFragment)
                    .commit();
            mLoginFragment = null;
        }
    }

    @Override
    public void onLoadMoreRequested()
    {
        // With nothing left to continue, the endless adapter is told there is no more data after a
        // 100 ms delay. A completed current search is also dropped from the started list.
        if (mCurrentSearch == null || mCurrentSearch.isCompleted())
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mEndlessAdapter.onDataReady(false);
                }
            }, 100);
            if (mCurrentSearch != null && mCurrentSearch.isCompleted())
            {
                mStartedSearches.remove(mCurrentSearch);
            }
        } else
        {
            // continueSearch returns the search for the next page, which becomes the current one
            // and is tracked so that clearItems can cancel it.
            mCurrentSearch = mCurrentSearch.continueSearch(mAPIClient, this);
            mStartedSearches.add(mCurrentSearch);
        }
    }
    /**
     * Created when the fragment is constructed, so posted runnables run on that thread's Looper.
     */
    private Handler handler = new Handler();

    @Override
    public void onResponse(InstagramMedia[] response, InstagramSearch search)
    {
            // Responses after the fragment is detached are ignored. The search is removed from the
            // list and re-added only if it was not cancelled, so cancelled searches leave the list
            // for good.
            if(isAdded                        ())
        {
            mStartedSearches.remove(search);
            if (!search.cancelled)
            {
                mCurrentSearch = search;
                if (!mStartedSearches.contains(mCurrentSearch))
                {
                     mStartedSearches.add(mCurrentSearch);
                }
                if (response != null)
                {
                    mAdapter.insertItems(response);
                    Log.d(TAG, response.length + " more items added to list. Total " + mAdapter.getCountAllItems());
                }
                // The endless adapter is told there is more data only while the search has not
                // completed.
                mEndlessAdapter.onDataReady(!search.isCompleted());
                // A finished search with no items shows its error message, or a hint to try
                // another search. In every other case the text is hidden.
                if(search.isCompleted() && mAdapter.getItemCount() == 0)
                {
                    if(search.getErrorMessage() != null)
                    {
                        mProgressText.setText(search.getErrorMessage());
                    }
                    else
                    {
                        mProgressText.setText(R.string.search_try_different);
                    }
                    mProgressText.setVisibility(View.VISIBLE);
                }
                else
                {
                    mProgressText.setVisibility(View.GONE);
                }
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isItemSelected(InstagramMedia item)
    {
        return mSelectedItems.containsKey(item.getId());
    }

    @Override
    public boolean onItemSelectionChanged(int index, InstagramMedia item)
    {
        // Toggles selection by media id and notifies the listener either way. Returns true only
        // when the item becomes selected.
        boolean result = false;
        if (mSelectedItems.containsKey(item.getId()))
        {
            mSelectedItems.remove(item.getId());
            notifyListenerOfSelectionChanged();
        } else
        {
            mSelectedItems.put(item.getId(), item);
            notifyListenerOfSelectionChanged();
            result = true;
        }
        return result;
    }

    @Override
    public void onTokenAdded(Object token)
    {
        // The cast assumes that tokens are Strings.
        String tag = (String)token;
        if(!modifyingTags.contains(token))
        {
            System.out.println("Added: " + tag);
            char firstCharacter = tag.charAt(0);
            boolean isUsername =  (firstCharacter == usernameChar);
            boolean alreadyHaveUsername = false;

            // alreadyHaveUsername ends true if any other existing tag starts with '@'. For
            // example, with tags ["@bob"], adding "@amy" shows the dialog.
            for(String existedTag : tags)
            {
                if(!tag.equals(existedTag))
                {
                    alreadyHaveUsername = (existedTag.charAt(0) == usernameChar);
                    if(alreadyHaveUsername)
                    {
                        break;
                    }
                }
            }
            if(isUsername && alreadyHaveUsername)
            {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.instagram_search_one_username_allowed)
                        .setNegativeButton(R.string.ok, null)
                        .show();

                // this will call callback again but this time it go to the if section.
                modifyingTags.add(tag);
                mSearchView.removeObject(tag);
                return;
            }
            // A bare token such as "sun" is replaced with "#sun". The mark covers only the removal
            // of "sun", so adding "#sun" comes back through onTokenAdded unmarked, passes the
            // checks and starts a search.
            if(firstCharacter != hashtagChar && firstCharacter != usernameChar)
            {
                String newTag = hashtagChar + tag;
                // this will call callback again but this time it go to the if section.
                modifyingTags.add(tag);
                mSearchView.removeObject(tag);
                mSearchView.addObject(newTag);
                return;
            }
            // A tag already in the list does not rerun the search.
            if(!tags.contains(tag))
            {
                tags.add(tag);
                doSearch();
            }
        }
        else
        {
            modifyingTags.remove(token);
        }
    }

    @Override
    public void onTokenRemoved(Object token)
    {
        // Marked removals only clear their mark. A removal by the user updates `tags` and reruns
        // doSearch, which loads the user's own media once the list is empty.
        String tag = (String)token;
        if(modifyingTags.contains(tag))
        {
            modifyingTags.remove(tag);
        }
        else
        {
            System.out.println("Removed: " + tag);
            if(tags.contains(tag))
            {
                tags.remove(tag);
                doSearch();
            }
        }
    }

    /**
     * Adds bottom padding to every item in the grid's last row.
     */
    private class BottomPaddingItemDecoration extends RecyclerView.ItemDecoration
    {
        private int paddingPx;

        BottomPaddingItemDecoration (int paddingPx)
        {
            this.paddingPx = paddingPx;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // The expression finds the first position of the last row. For 7 items, (7-1)/3*3 = 6,
            // so only position 6 is padded. For 9 items, 8/3*3 = 6, so positions 6 to 8 are
            // padded.
            if (parent.getChildAdapterPosition(view) >= (state.getItemCount()-1)/NUM_COLUMNS* NUM_COLUMNS)
            {
                outRect.bottom = paddingPx;
            } else
            {
                outRect.bottom = 0;
            }
        }
    }

}
