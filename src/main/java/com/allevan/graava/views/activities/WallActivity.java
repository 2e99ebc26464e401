/*
 * Shows a feed of posts fetched over HTTP with Volley and cached as JSON in the activity's
 * preferences, so the list can appear before the first response arrives. onCreate restores the
 * cache and builds the four response listeners. It wires pull-to-refresh to fetch the newest posts
 * and a scroll handler that pages older posts, using lastPostTimeStamp as the max_id bound. Every
 * successful page goes through parsePostResponse and loadPostsIntoRecycleView, which merge, sort,
 * refresh the adapter and rewrite the cache. The adapter calls back onWatchingPost to send
 * view-count increments, and onStartPlaying/onStopPlaying to unlock or relock rotation, which
 * onConfigurationChanged turns into a full-screen video layout and back. The shouldLoadOlds flag,
 * shared by the scroll handler and all four listeners, keeps the scroll handler from starting
 * another older-page request until a response or error resets it.
 */
package com.allevan.graava.views.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.model.Post;
import com.allevan.graava.model.serializer.DateTimeSerializable;
import com.allevan.graava.utils.IncreasePostViewCounter;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.allevan.graava.utils.login.DeveloperAuthentication;
import com.allevan.graava.views.components.PostListViewAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Implements the adapter's listener so it learns which post is being watched and which row's video
 * starts or stops.
 */
public class WallActivity extends BaseGraavaActivity implements PostListViewAdapter.PostListViewListener  {
    private static final String TAG = WallActivity.class.getSimpleName();

    /**
     * Read once when the class loads, from the application context. loadPosts appends "rest/post/"
     * to it directly, with no separator added.
     */
    private static final String GRAAVA_API_URL = Graava.getAppContext().getResources().getString(R.string.graava_api_url);
    /**
     * Preference key under which savePostCache writes, and loadPostCache reads, the JSON array of
     * posts.
     */
    private static final String POST_JSON = "post_json";
    /**
     * Page size for the first load. Refresh and scroll paging divide it by 10, so with 20 they
     * each ask for 2 posts.
     */
    private static final long POSTS_PER_REQUEST = 20;
    private ArrayList<Post> mPostArrayList;
    private Button mLoginButton;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeContainer;
    private PostListViewAdapter mPostAdapter;
    private RequestQueue mRequestQueue;

    private Response.Listener<String> onReceiveOldPost;
    private Response.ErrorListener errorOnReceiveOldPost;
    private Response.ErrorListener errorOnReceiveNewPost;
    private Response.Listener<String> onReceiveNewPost;

    private boolean shouldLoadOlds = true;
    /**
     * Timestamp of the oldest post received so far, sent as max_id when paging older posts. Zero
     * means no page has set it yet.
     */
    private Long lastPostTimeStamp = 0L;
    /**
     * Posts that already had a view increment sent. Cleared on each refresh response, so views can
     * be counted again after a refresh.
     */
    private ArrayList<Post> viewCounterPostList;
    /**
     * Row whose video is playing, set by onStartPlaying and released by onStopPlaying or the
     * portrait branch of onConfigurationChanged.
     */
    private PostListViewAdapter.ViewHolder mPlayingViewHolder;

    private AppBarLayout mAppBarLayout;
    private Toolbar mToolbar;
    private RelativeLayout mRootLayout;
    /**
     * These three values are saved in the landscape branch so the portrait branch can restore the
     * row's top offset and video size.
     */
    private int mRecyclerViewOriginalItemOffset;
    private int mRecyclerViewOriginalItemVideoWidth;
    private int mRecyclerViewOriginalItemVideoHeight;

    /**
     * Adds space below the last row only, so the final post can scroll clear of the login button
     * laid over the bottom of the screen.
     */
    static class BottomOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mBottomOffset;

        public BottomOffsetDecoration(int bottomOffset) {
            mBottomOffset = bottomOffset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Uses the state's item count, so when the list is empty no row receives the offset.
            int dataSize = state.getItemCount();
            int position = parent.getChildPosition(view);

            // For example, with 5 items only position 4 gets the bottom offset. Every other row
            // gets a zero rect, clearing anything set before.
            if (dataSize > 0 && position == dataSize - 1) {
                outRect.set(0, 0, 0, mBottomOffset);
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * @param requestQueue  requestQueue
     * @param count         count
     * @param startTime     startTime
     * @param until         until
     * @param listener      listener
     * @param errorListener errorListener
     */
    private static void loadPosts(RequestQueue requestQueue, long count, Long startTime, Long until, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        // Builds the query from whichever bounds are given. With neither it sends only count; with
        // only until it adds max_id; with startTime it adds since_id and max_id together. For
        // example, count 2 and until 1000 gives "rest/post/?count=2&max_id=1000". Volley then
        // calls the given listener with the raw response body.
        Log.d(TAG, "loadPosts() called with: count = [" + count + "], start = [" + startTime + "], end = [" + until + "]");
        String URL = GRAAVA_API_URL + "rest/post/";
        if (startTime == null && until == null) {
            URL = String.format("%s?count=%s", URL, count);
        } else if (startTime == null) {
            URL = String.format("%s?count=%s&max_id=%s", URL, count, until);
        } else {
            URL = String.format("%s?count=%s&since_id=%s&max_id=%s", URL, count, startTime, until);
        }

        StringRequest request = new StringRequest(Request.Method.GET, URL,
                listener, errorListener);

        requestQueue.add(request);
        Log.i(TAG, "loadPosts: " + URL);
    }

    /**
     * @param requestQueue  requestQueue
     * @param post          given post
     * @param listener      listener
     * @param errorListener errorListener
     */
    private static void requestAIncreaseOnNumberOfViews(RequestQueue requestQueue, Post post,
                                                        Response.Listener<String> listener,
                                                        Response.ErrorListener errorListener) {
        Log.d(TAG, "SubmitAIncreaseOnNumberOfViews() called with: post = [" + post + "]");
        // The request is built from the post, and both listeners are passed through unchanged.
        IncreasePostViewCounter viewCounterRequest = new IncreasePostViewCounter(post, listener, errorListener);
        requestQueue.add(viewCounterRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts locked to portrait. Only onStartPlaying unlocks rotation, and only while a video
        // plays.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_wall);

        mRootLayout = (RelativeLayout) findViewById(R.id.root);
        mLoginButton = (Button) findViewById(R.id.wall_login);
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mRequestQueue = Volley.newRequestQueue(this);

        try {
            // If reading the cache fails, the error is printed and the wall starts from the empty
            // list made below.
            mPostArrayList = loadPostCache();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mPostArrayList == null) {
            mPostArrayList = new ArrayList<>();
        }

        // Handles a page of older posts. An empty page stops paging. Otherwise the last element's
        // timestamp becomes the next max_id bound, so the page is expected newest first.
        onReceiveOldPost = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                shouldLoadOlds = true;
                List<Post> posts = parsePostResponse(response);
                if (posts.size() == 0) {
                    shouldLoadOlds = false;
                } else {
                    lastPostTimeStamp = posts.get(posts.size() - 1).getTimestamp();
                    loadPostsIntoRecycleView(posts);
                }
            }
        };

        // Both error listeners re-enable paging and stop the refresh spinner, so a failed request
        // does not block later attempts.
        errorOnReceiveOldPost = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", "Error" + error.getCause());
                shouldLoadOlds = true;
                mSwipeContainer.setRefreshing(false);
            }
        };

        errorOnReceiveNewPost = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", "Error" + error.getCause());
                shouldLoadOlds = true;
                mSwipeContainer.setRefreshing(false);
            }
        };

        // Handles the newest posts. lastPostTimeStamp only moves further back, never forward. For
        // example, if it is 500 and a refresh returns an oldest timestamp of 900, it stays 500. If
        // it is 0, it becomes 900.
        onReceiveNewPost = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mSwipeContainer.setRefreshing(false);
                shouldLoadOlds = true;
                // Lets onWatchingPost send increments again for posts seen after this refresh.
                viewCounterPostList.clear();
                List<Post> posts = parsePostResponse(response);
                if (posts.size() != 0) {
                    Long oldest = posts.get(posts.size() - 1).getTimestamp();
                    if (lastPostTimeStamp == null || lastPostTimeStamp == 0L || oldest < lastPostTimeStamp) {
                        lastPostTimeStamp = oldest;
                    }
                    loadPostsIntoRecycleView(posts);
                }
            }
        };

        // Created before any request is queued, so the listeners above find it set when Volley
        // delivers a response.
        viewCounterPostList = new ArrayList<>();

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        // Lifts the login button above the navigation bar by the bar's height plus 30 pixels. The
        // same margin also feeds the last row's bottom offset.
        int loginbottomMargin = config.getNavigationBarHeight() + 30;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLoginButton.getLayoutParams();
        lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, config.getNavigationBarHeight() + 30);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mLoginButton.setLayoutParams(lp);
        // Keeps content below the status bar. The landscape branch clears this padding and the
        // portrait branch restores it.
        mRootLayout.setPadding(0, config.getStatusBarHeight(), 0, 0);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()) {
            @Override
            public boolean canScrollVertically() {
                // Allows vertical scrolling only in portrait, so a full-screen landscape video
                // cannot be scrolled away.
                return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            }
        });

        mPostAdapter = new PostListViewAdapter(mRecyclerView, this, mPostArrayList, this);
        mRecyclerView.setAdapter(mPostAdapter);
        BottomOffsetDecoration bottomOffsetDecoration = new BottomOffsetDecoration(dpToPx(70) + loginbottomMargin);
        mRecyclerView.addItemDecoration(bottomOffsetDecoration);

        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh asks for the newest POSTS_PER_REQUEST / 10 posts with no bounds.
                // onReceiveNewPost merges them into the list.
                loadPosts(mRequestQueue, POSTS_PER_REQUEST / 10, null, null, onReceiveNewPost, errorOnReceiveNewPost);
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls, with no older page pending, can trigger paging.
                if (dy > 0 && shouldLoadOlds) {
                    LinearLayoutManager layoutManager = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
                    // Despite its name, this variable holds the last visible position. Paging
                    // fires when that row's timestamp is at or below lastPostTimeStamp. For
                    // example, with lastPostTimeStamp 500 and a last visible row stamped 500, it
                    // requests 2 posts with max_id=500.
                    int firstVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    Log.d(TAG, "onScrolled: " + firstVisibleItemPosition + " mPostArrayList " + mPostArrayList.size());

                    if (firstVisibleItemPosition != RecyclerView.NO_POSITION
                            && firstVisibleItemPosition < mPostArrayList.size()
                            && (lastPostTimeStamp == null
                            || lastPostTimeStamp >= mPostArrayList.get(firstVisibleItemPosition).getTimestamp())) {
                        // Cleared before the request so later scroll events don't queue duplicate
                        // page requests. onReceiveOldPost and errorOnReceiveOldPost set it back;
                        // an empty page leaves it false so paging stops until a refresh response.
                        shouldLoadOlds = false;

                        loadPosts(mRequestQueue, POSTS_PER_REQUEST / 10, null, lastPostTimeStamp,
                                onReceiveOldPost, errorOnReceiveOldPost);
                    }
                }
            }
        });

        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

        // A signed-in or skipped user gets no join button, and gets an up arrow that
        // onOptionsItemSelected maps to back.
        if (CognitoSyncClientManager.isUserLoggedIn() || CognitoSyncClientManager.isLoginSkipped()) {
            mLoginButton.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            mLoginButton.setText(getResources().getString(R.string.wall_join_us));
            mLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchSignIn();

                    Map<String, String> params = new HashMap<>();
                    params.put("State", "JoinUs");
                    FlurryAgent.logEvent("ClickButtonOnWall", params);
                }
            });
        }

        // The first load asks for a full page with no bounds. The result is merged with any cached
        // posts rather than replacing them.
        loadPosts(mRequestQueue, POSTS_PER_REQUEST, null, null, onReceiveNewPost, errorOnReceiveOldPost);

        FlurryAgent.logEvent("ShowWall");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback when the activity leaves the foreground.
        mPostAdapter.stopAllVideos();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the app bar, the toolbar, the padding and the system bars, and disables
        // refresh. Rotation is unlocked only by onStartPlaying, so this branch uses the playing
        // row.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLoginButton.setVisibility(View.GONE);
            mAppBarLayout.setVisibility(View.GONE);
            mToolbar.animate().translationY(-mToolbar.getHeight());
            mSwipeContainer.setPadding(0, 0, 0, 0);
            mRootLayout.setPadding(0, 0, 0, 0);
            mSwipeContainer.setEnabled(false);

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            // Saves the row's top before scrolling it to offset 0, so the portrait branch can
            // return it to the same spot.
            mRecyclerViewOriginalItemOffset = mPlayingViewHolder.mView.getTop();
            ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(mPlayingViewHolder.getAdapterPosition(), 0);
            mRecyclerViewOriginalItemVideoWidth = mPlayingViewHolder.mVideoViewLayout.getWidth();
            mRecyclerViewOriginalItemVideoHeight = mPlayingViewHolder.mVideoViewLayout.getHeight();

            Point size = new Point();
            // getRealSize includes the system bar areas, which matches the immersive flags set
            // above.
            getWindowManager().getDefaultDisplay().getRealSize(size);
            mPlayingViewHolder.mVideoViewLayout.getLayoutParams().height = size.y;
            mPlayingViewHolder.mVideoViewLayout.getLayoutParams().width = size.x;
            mPlayingViewHolder.mVideoView.getLayoutParams().height = size.y;
            mPlayingViewHolder.mVideoView.getLayoutParams().width = size.x;
            mPlayingViewHolder.mView.invalidate();
        } else {
            // Portrait restores the chrome, then restores the saved video size and scroll offset.
            // If the video stopped while in landscape, it releases the row and relocks portrait
            // here, because onStopPlaying does that only in portrait.
            if (!(CognitoSyncClientManager.isUserLoggedIn() || CognitoSyncClientManager.isLoginSkipped())) {
                mLoginButton.setVisibility(View.VISIBLE);
            }
            mAppBarLayout.setVisibility(View.VISIBLE);
            mToolbar.animate().translationY(0);
            mSwipeContainer.setPadding(0, 10, 0, 0);

            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
            mRootLayout.setPadding(0, config.getStatusBarHeight(), 0, 0);

            mSwipeContainer.setEnabled(true);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            if (mPlayingViewHolder != null) {
                mPlayingViewHolder.mVideoViewLayout.getLayoutParams().height = mRecyclerViewOriginalItemVideoHeight;
                mPlayingViewHolder.mVideoViewLayout.getLayoutParams().width = mRecyclerViewOriginalItemVideoWidth;
                mPlayingViewHolder.mVideoView.getLayoutParams().height = mRecyclerViewOriginalItemVideoHeight;
                mPlayingViewHolder.mVideoView.getLayoutParams().width = mRecyclerViewOriginalItemVideoWidth;
                mPlayingViewHolder.mView.invalidate();

                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(mPlayingViewHolder.getAdapterPosition(), mRecyclerViewOriginalItemOffset);
                if (!mPlayingViewHolder.mVideoView.isPlaying()) {
                    mPlayingViewHolder = null;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    }

    private void launchSignIn() {
        // Logs out the developer identity first, so the sign-in screen starts from a signed-out
        // state.
        DeveloperAuthentication.getInstance().logOut();

        // Show the login screen.
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by the horizontal dpi over the 160 baseline. For example, xdpi 320 turns 70dp
        // into 140px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private ArrayList<Post> parsePostResponse(String response) {
        Log.d(TAG, "onResponse() called with: response = [" + response + "]");
        // Registers a DateTime adapter so Joda date fields round-trip. The same setup is used for
        // the cache, so cached and server JSON share one format.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DateTimeSerializable())
                .create();

        Type listType = new TypeToken<ArrayList<Post>>() {
        }.getType();

        return gson.fromJson(response, listType);
    }

    /**
     * Merges a page into the list. It drops posts flagged deleted from both lists and replaces
     * existing equal posts with the incoming copies. For example, with list [A, B] and incoming
     * [B', C(deleted)], B goes, C goes, and the result holds A and B'. This depends on Post's
     * equals.
     */
    private void loadPostsIntoRecycleView(List<Post> posts) {
        List<Post> postsToRemove = new ArrayList<>();
        List<Post> similarPost = new ArrayList<>();
        for (Post item : posts) {
            if (item.isDeleted()) {
                postsToRemove.add(item);
            }

            if (mPostArrayList.contains(item)) {
                similarPost.add(item);
            }
        }

        // Removing the equal old posts before addAll keeps one copy of each post, and that copy is
        // the incoming one.
        mPostArrayList.removeAll(similarPost);
        mPostArrayList.removeAll(postsToRemove);
        posts.removeAll(postsToRemove);
        mPostArrayList.addAll(posts);
        Log.i(TAG, mPostArrayList.toString());
        // Sorting and then reversing leaves the list in descending order of Post's natural
        // ordering, which is the order the adapter receives.
        Collections.sort(mPostArrayList);
        Collections.reverse(mPostArrayList);
        mPostAdapter.updateDataSet(mPostArrayList);
        // Each merge rewrites the whole cache.
        savePostCache();
    }

    /**
     * Stores the full current list under POST_JSON. apply writes to disk asynchronously.
     */
    private void savePostCache() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DateTimeSerializable())
                .create();

        String json = gson.toJson(mPostArrayList);
        editor.putString(POST_JSON, json);
        editor.apply();

    }

    private ArrayList<Post> loadPostCache() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        String json = sharedPref.getString(POST_JSON, "");

        // Reuses the server parser on the stored JSON. onCreate handles a null result or a thrown
        // exception.
        return parsePostResponse(json);
    }

    @Override
    public void onWatchingPost(Post post) {
        // Sends at most one increment per post until a refresh response clears
        // viewCounterPostList. The post is recorded before the request, so a failed request is not
        // retried.
        if (!viewCounterPostList.contains(post)) {
            viewCounterPostList.add(post);
            requestAIncreaseOnNumberOfViews(mRequestQueue,
                    post,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "onResponse() called with: response = [" + response + "]");
                            for (int i = 0; i < mPostArrayList.size(); i++) {
                                // Matches by identity, not equals. If a merge has since replaced
                                // the post with an equal copy, no local counter is bumped, but the
                                // cache is still saved.
                                if (mPostArrayList.get(i) == post) {
                                    mPostArrayList.get(i).setCounter(mPostArrayList.get(i).getCounter() + 1);
                                    mPostAdapter.incrementPostViewCounter(post);
                                    break;
                                }
                            }
                            savePostCache();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
        }
    }

    @Override
    public void onStartPlaying(PostListViewAdapter.ViewHolder viewHolder) {
        mPlayingViewHolder = viewHolder;
        // Unlocks rotation so turning the device to landscape triggers the full-screen branch of
        // onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onStopPlaying() {
        // In landscape, the row and the rotation lock are left alone here. The portrait branch of
        // onConfigurationChanged clears them after rotating back.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mPlayingViewHolder = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            // The up arrow behaves like back.
            case android.R.id.home: {
                onBackPressed();
                returnValue = true;
            }
            break;
            default: {
                returnValue = super.onOptionsItemSelected(item);
            }
        }
        return returnValue;
    }
}
