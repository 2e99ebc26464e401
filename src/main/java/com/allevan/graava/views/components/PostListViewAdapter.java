/*
 * Binds a list of posts to RecyclerView rows that each show a 16:9 video with a thumbnail preview,
 * a loading spinner, a play icon and a date-and-views line. Each row's video view has click,
 * prepare, error and completion callbacks. These work through two shared fields, mCurrentVideo and
 * videoToReplay, so starting one video first pauses the one started before it, and the listener is
 * told when playback starts and stops. Each bind also registers a child attach-state listener that
 * pauses the row's video when the row leaves the window. View-count updates find the post by
 * binary search, so the list must stay sorted in reverse of Post's natural order.
 */
package com.allevan.graava.views.components;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.danikula.videocache.HttpProxyCacheServer;
import com.devbrackets.android.exomedia.EMVideoView;
import com.flurry.android.FlurryAgent;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.model.Post;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PostListViewAdapter extends RecyclerView.Adapter<PostListViewAdapter.ViewHolder> {

    private static final String TAG = PostListViewAdapter.class.getSimpleName();
    /**
     * Private list of the posts; the constructor and updateDataSet copy into it, and
     * incrementPostViewCounter binary-searches it, so it must be ordered in reverse of
     * Post.compareTo.
     */
    private final ArrayList<Post> mValues = new ArrayList<>();
    private final DateTimeFormatter formatter;
    private PostListViewListener mListener;
    private RecyclerView mRecyclerView;
    private Context mContext;
    /**
     * Display width in pixels, read once at construction; every row's video height is derived from
     * it.
     */
    private int mScreenWidth = 0;
    /**
     * URI string of the video that should start as soon as it is prepared. It is set when a video
     * is played or reloaded after an error, and set to the empty string when that video is paused
     * or a row is detached.
     */
    private String videoToReplay;
    /**
     * Video view started most recently; it is paused before another one starts, and its play icon
     * is shown again.
     */
    private EMVideoView mCurrentVideo;

    public PostListViewAdapter(RecyclerView recyclerView, PostListViewListener listener, ArrayList<Post> postArrayList, Context context) {
        this.mValues.addAll(postArrayList);
        this.mContext = context;
        this.formatter = DateTimeFormat.forPattern("MMM dd, YYYY");
        this.mListener = listener;
        this.mRecyclerView = recyclerView;
        updateScreenWidth();
    }

    /**
     * Reads the default display's size into a Point and keeps only the width.
     */
    private void updateScreenWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.post_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.mItem = mValues.get(position);
        // The thumbnail is loaded through the caching proxy's local URL rather than straight from
        // the post.
        HttpProxyCacheServer proxy = Graava.getProxy(mContext);
        String proxyThumbnail = proxy.getProxyUrl(holder.mItem.getThumbnail());

        final Uri video = Uri.parse(holder.mItem.getVideo().getUrl());

        // Keeps the view's player when the row is detached, so a row scrolled back into view still
        // has its loaded video.
        holder.mVideoView.setReleaseOnDetachFromWindow(false);

        // Only a different URI resets the view to the loading state; rebinding the same post
        // leaves its prepared or playing video and its flags as they are.
        if (!video.equals(holder.mVideoView.getVideoUri())) {
            holder.mVideoView.setVideoURI(video);
            holder.mContentLoadingProgressBar.setVisibility(View.VISIBLE);
            holder.mPlayImage.setVisibility(View.INVISIBLE);
            holder.loading = true;
        }

        ImageView imageView = holder.mVideoView.getPreviewImageView();

        Picasso.with(mContext).load(proxyThumbnail).fit().centerInside().into(imageView);

        // When preparation ends, the spinner gives way to the play icon. If this video is the one
        // awaiting replay, the current video is paused and its row's play icon shown, then this
        // one starts and becomes current.
        holder.mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                holder.mContentLoadingProgressBar.setVisibility(View.INVISIBLE);
                holder.mPlayImage.setVisibility(View.VISIBLE);
                holder.loading = false;

                if (holder.mVideoView.getVideoUri().toString().equals(videoToReplay)) {

                    if(mCurrentVideo != null){
                        mCurrentVideo.pause();
                        View mainView = (View) mCurrentVideo.getParent();
                        mainView.findViewById(R.id.play_image).setVisibility(View.VISIBLE);
                        mListener.onStopPlaying();
                    }
                    holder.mVideoView.start();
                    mListener.onStartPlaying(holder);
                    mCurrentVideo = holder.mVideoView;
                    holder.mPlayImage.setVisibility(View.INVISIBLE);

                }
            }
        });
        // Returning true marks the error as handled; the onError flag makes the next click reload
        // the video.
        holder.mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                holder.mContentLoadingProgressBar.setVisibility(View.INVISIBLE);
                holder.mPlayImage.setVisibility(View.VISIBLE);
                holder.onError = true;
                return true;
            }
        });
        holder.mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click after an error reloads the URI and sets videoToReplay, so the video
                // starts by itself once onPrepared runs. Setting loading makes the rest of this
                // click do nothing.
                if (holder.onError) {

                    holder.mVideoView.setVideoURI(video);
                    holder.mContentLoadingProgressBar.setVisibility(View.VISIBLE);
                    holder.mPlayImage.setVisibility(View.INVISIBLE);
                    videoToReplay = holder.mVideoView.getVideoUri().toString();
                    holder.loading = true;
                    holder.onError = false;
                }

                // Clicks while loading are ignored. A playing video is paused and its replay
                // cleared. A stopped one pauses the current video, starts, becomes current and
                // marks itself for replay. It then tells the listener the post is being watched
                // and logs a PlayVideoOnWall event with the post id.
                if (!holder.loading) {

                    if (holder.mVideoView.isPlaying()) {
                        holder.mVideoView.pause();
                        mListener.onStopPlaying();
                        holder.mPlayImage.setVisibility(View.VISIBLE);
                        videoToReplay = "";
                    } else {

                        if(mCurrentVideo != null){
                            mCurrentVideo.pause();
                            View mainView = (View) mCurrentVideo.getParent();
                            mainView.findViewById(R.id.play_image).setVisibility(View.VISIBLE);
                            mListener.onStopPlaying();
                        }

                        holder.mVideoView.start();
                        mListener.onStartPlaying(holder);
                        holder.mPlayImage.setVisibility(View.INVISIBLE);
                        mCurrentVideo = holder.mVideoView;
                        videoToReplay = holder.mVideoView.getVideoUri().toString();
                        mListener.onWatchingPost(holder.mItem);
                        Map<String, String> params = new HashMap<>();
                        params.put("postId", holder.mItem.getId());
                        FlurryAgent.logEvent("PlayVideoOnWall", params);

                    }
                }
            }
        });

        // Setting the same URI again reloads the video; once it is prepared and videoToReplay
        // still holds its URI, onPrepared starts it again, so a clicked video repeats until it is
        // paused or its row detaches.
        holder.mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                holder.mVideoView.setVideoURI(video);
            }
        });


        // A recycled holder still carries the listener from its earlier bind; removing it keeps
        // one listener per holder on the RecyclerView instead of one per bind.
        if (holder.mAttachStateListener != null) {
            mRecyclerView.removeOnChildAttachStateChangeListener(holder.mAttachStateListener);
        }
        holder.mAttachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Comparing with the row's root view limits this to the holder's own row; here the
                // thumbnail is loaded from the post URL directly, without the proxy.
                if ( view == holder.mView ){
                    ImageView imageView = holder.mVideoView.getPreviewImageView();
                    imageView.setVisibility(View.VISIBLE);
                    Picasso.with(mContext).load(holder.mItem.getThumbnail()).fit().centerInside().into(imageView);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

                // Leaving the window cancels any pending replay and pauses a playing video so
                // off-screen rows stop; videoToReplay is cleared even when it named another row's
                // video.
                if (holder.mVideoView == view || view == holder.mView) { videoToReplay = "";

                    if(holder.mVideoView.isPlaying()) {
                        holder.mVideoView.pause();
                        mListener.onStopPlaying();
                    }
                }
            }
        };
        mRecyclerView.addOnChildAttachStateChangeListener(holder.mAttachStateListener);

        // 16:9 height from the screen width with integer math, e.g. 1080 px wide gives 9720 / 16 =
        // 607 px.
        holder.mVideoView.getLayoutParams().height = mScreenWidth * 9 / 16;
        holder.mDescription.setText(getDescriptionForPost(holder.mItem));

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Joins the formatted creation date and the localized view-count string, with the count
     * inserted as text, separated by " - ".
     */
    private String getDescriptionForPost(Post post) {
        return String.format("%s - %s",
                formatter.print(post.getCreatedDate()),
                String.format(
                        mContext.getString(R.string.wall_PLACEHOLDER_COUNT_views),
                        String.valueOf(post.getCounter())
                )
        );
    }

    /**
     * Finds the post with the reversed comparator, so mValues must be sorted to match; a post that
     * is not found gives a negative index and is ignored. A visible row gets its description
     * replaced in place from the passed post without a rebind. An off-screen one is rebound
     * through notifyItemChanged from the element held in mValues.
     */
    public void incrementPostViewCounter(Post post) {
        final int index = Collections.binarySearch(mValues, post, new Comparator<Post>() {
            @Override
            public int compare(Post lhs, Post rhs) {
                return rhs.compareTo(lhs);
            }
        });

        if (index >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            final int start = layoutManager.findFirstVisibleItemPosition();
            final int end = layoutManager.findLastVisibleItemPosition();

            if (index >= start && index <= end) {
                View row = layoutManager.findViewByPosition(index);

                if (row != null) {
                    TextView description = (TextView) row.findViewById(R.id.post_description);
                    description.setText(getDescriptionForPost(post));
                }
            } else {
                Log.d(TAG, "incrementPostViewCounter() called with: post = [" + post + "]");
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Pauses the video in each row the layout manager reports visible and shows its play icon; the
     * listener is not told, and mCurrentVideo and videoToReplay keep their values.
     */
    public void stopAllVideos() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        final int start = layoutManager.findFirstVisibleItemPosition();
        final int end = layoutManager.findLastVisibleItemPosition();

        for (int i = start; i <= end; i++) {
            View row = layoutManager.findViewByPosition(i);
            if (row != null) {
                EMVideoView videoView = (EMVideoView) row.findViewById(R.id.post_video_view);
                videoView.pause();
                row.findViewById(R.id.play_image).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the whole list and rebinds every row; posts must arrive in the order
     * incrementPostViewCounter expects.
     */
    public void updateDataSet(ArrayList<Post> posts) {
        mValues.clear();
        mValues.addAll(posts);
        notifyDataSetChanged();
    }

    /**
     * Receives playback changes: onStartPlaying with the holder whose video started, onStopPlaying
     * when a playing video is paused, and onWatchingPost when a click starts a post's video.
     */
    public interface PostListViewListener {
        void onStartPlaying(ViewHolder holder);

        void onStopPlaying();

        void onWatchingPost(Post post);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final RelativeLayout mVideoViewLayout;
        public final EMVideoView mVideoView;
        public final TextView mDescription;
        public final ProgressBar mContentLoadingProgressBar;
        public final ImageView mPlayImage;
        public Post mItem;
        /**
         * A new holder counts as loading until its first video is prepared, so clicks before then
         * do nothing.
         */
        public boolean loading = true;
        /**
         * Set by the error listener; the next click reloads the video and clears it.
         */
        public boolean onError = false;
        /**
         * Listener registered for this holder's current bind, kept so the next bind can remove it.
         */
        private RecyclerView.OnChildAttachStateChangeListener mAttachStateListener;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mVideoViewLayout = (RelativeLayout) view.findViewById(R.id.video_view_layout);
            mVideoView = (EMVideoView) view.findViewById(R.id.post_video_view);
            mDescription = (TextView) view.findViewById(R.id.post_description);
            mContentLoadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
            mPlayImage = (ImageView) view.findViewById(R.id.play_image);
        }

    }

}
