/*
 * Drives an in-app preview of an edited video. It builds a Screenplay from a FinalCut's intervals,
 * turns it into a Scene, and plays that Scene through a SceneRenderer attached to a GLSurfaceView,
 * keeping a seek bar, two time labels and a play/pause button in step with playback. The
 * constructor builds the scene, applies the aspect and attaches the renderer, but the button, seek
 * bar, label and fade-view setters must also be called, because the listeners read those fields
 * without null checks. Two static per-path caches share orientation and squareness results between
 * the orientation helpers and the aspect vote in buildScreenplay. Playback pauses itself after the
 * first progress, and release/resume save and restore the position.
 */
package com.allevan.graava.views.components;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Task;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.BuildConfig;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.session.Session;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.utils.DeviceCapabilityUtil;
import com.allevan.graava.utils.FileUtils;
import com.allevan.graava.utils.inAppBilling.IabKeyStore;
import com.allevan.graavaengine.model.FinalCut;
import com.allevan.graavaengine.model.Interval;
import com.allevan.graavaengine.utils.ImageAnalysisUtil;
import com.calralio.graava.Config;
import com.calralio.graava.channels.gles.utils.BitmapLoader;
import com.calralio.graava.media.video.VideoDecoder;
import com.calralio.graava.sceneplayer.SceneRenderer;
import com.calralio.graava.screenplay.PresentationInfo;
import com.calralio.graava.screenplay.Scene;
import com.calralio.graava.screenplay.Screenplay;
import com.calralio.graava.screenplay.presentations.PresentationType;
import com.calralio.graava.timeline.TimeUtils;
import com.calralio.graava.ui.AspectFrameLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FilenameUtils;

public class VideoPreviewController {

	private static final String TAG = VideoPreviewController.class.getSimpleName();

	private GLSurfaceView glSurfaceView;
	/**
	 * Debounce flag for container touches: set on a touch and cleared 100 ms later, so further
	 * touches in that window do not toggle the views again.
	 */
	private AtomicBoolean userTouched = new AtomicBoolean(false);
	/**
	 * Created with no looper argument, so it posts to the constructing thread; it carries both the
	 * auto-hide runnable and the debounce reset.
	 */
	private Handler handler = new Handler();
	private AspectFrameLayout container;
	private ImageButton playView;
	/**
	 * Views flipped by touches and by the auto-hide; toggleUIElements iterates this list without a
	 * null check.
	 */
	private List<View> viewToDisappear;
	private TextView textViewDuration;
	private TextView textViewCurrentTime;
	private SeekBar mSeekbar;
	private SceneRenderer sceneRenderer;
	private Screenplay screenplay;
	/**
	 * Set true by the constructor; the first progress callback with positive progress pauses the
	 * renderer and clears it, so the preview stops just after its start.
	 */
	private boolean initPause = false;
	private Scene scene;
	private boolean useSquareAspect = false;
	/**
	 * Static and shared by all instances, keyed by file path; squaredCache is written in the same
	 * branch as verticalCache, so every path in one is also in the other.
	 */
	private static Map<String, Boolean> verticalCache = new HashMap<>();
	private static Map<String, Boolean> squaredCache = new HashMap<>();
	private Session session;

	/**
	 * Calls toggleUIElements, which flips each view, so it hides only the views that are currently
	 * shown.
	 */
	private final Runnable hideUIRunnable = new Runnable() {
		@Override
		public void run() {
			toggleUIElements(); // now turn off the buttons
		}
	};

	/**
	 * Positions are milliseconds, because onProgress sets the bar's max to the duration in
	 * milliseconds.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		final SimpleDateFormat df = new SimpleDateFormat("mm:ss");

		@Override
		public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
			// The setProgress calls in onProgress also arrive here with fromUser false; skipping
			// them keeps each rendered frame from seeking the renderer again.
			if (fromUser) {
				long positionNanos = TimeUtils.millisToNanos(position);
				sceneRenderer.seekTo(positionNanos);
				// GMT makes the millisecond value format as elapsed time with no local offset,
				// e.g. 75000 gives "01:15".
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				textViewCurrentTime.setText(df.format(position));
				// Restarts the auto-hide countdown only while playing, so a paused preview keeps
				// its controls.
				if(!sceneRenderer.isPaused()){
					scheduleUIToggle();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private SceneRenderer.Listener sceneRendererListener = new SceneRenderer.Listener() {

		final SimpleDateFormat df = new SimpleDateFormat("mm:ss");

		@Override
		public void onProgress(SceneRenderer sender) {
			int progressMillis = TimeUtils.nanosToMillis(sceneRenderer.getProgressNanos());
			int durationMillis = TimeUtils.nanosToMillis(sceneRenderer.getDurationNanos());
			// The max is refreshed on every callback, so the bar's range always follows the
			// current duration.
			mSeekbar.setMax(durationMillis);
			mSeekbar.setProgress(progressMillis);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			textViewDuration.setText(df.format(durationMillis));
			textViewCurrentTime.setText(df.format(progressMillis));

			if (initPause && progressMillis > 0) {
				sceneRenderer.setPaused(true);
				initPause = false;
			}
		}

		@Override
		public void onComplete(SceneRenderer sender) {
			sceneRenderer.seekTo(0);
			sceneRenderer.setPaused(true);
			playView.setImageResource(R.drawable.ic_play_video_result);
		}

		@Override
		public void onError(SceneRenderer sender) {
			// Shows a toast, stops playback through release and logs an analytics event.
			Toast.makeText(Graava.getAppContext(), Graava.getAppContext().getString(R.string.error_show_preview), Toast.LENGTH_LONG).show();
			release();
			FlurryAgent.logEvent("FailedOnCodec_Preview");
		}
	};
	/**
	 * -1 means release has never run; resume seeks to the saved position only when it is above -1.
	 */
	private long progressOnRelease = -1;

	/**
	 * Order matters: applyAspect needs the container and the built scene, and setSurfaceView wraps
	 * that same scene in the renderer.
	 */
	public VideoPreviewController(Context context, GLSurfaceView glSurfaceView, AspectFrameLayout container, Session session, Screenplay screenplay) {
		this.session = session;
		setContainer(container);
		this.screenplay = screenplay;
		useSquareAspect = session.isSquaredVideo();
		Config previewConfig = previewConfig();
		scene = screenplay.buildScene(context, previewConfig, Screenplay.BuildMode.Preview);
		applyAspect();
		setSurfaceView(glSurfaceView);
		initPause =true;
		init();
	}

	public void setViewToDisappear(List<View> viewToDisappear) {
		this.viewToDisappear = viewToDisappear;
	}

	public SceneRenderer getSceneRenderer() {
		return sceneRenderer;
	}

	public Screenplay getScreenplay() {
		return screenplay;
	}

	public void setTextViewDuration(TextView textViewDuration) {
		this.textViewDuration = textViewDuration;
	}

	public void setTextViewCurrentTime(TextView textViewCurrentTime) {
		this.textViewCurrentTime = textViewCurrentTime;
	}

	/**
	 * The click handler uses sceneRenderer, which the constructor has already created.
	 */
	public void setPlayView(final ImageButton playView) {
		this.playView = playView;
		playView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sceneRenderer.isPaused()) {
					sceneRenderer.setPaused(false);
					playView.setImageResource(R.drawable.ic_pause_video_result);
					scheduleUIToggle();
				} else {
					sceneRenderer.setPaused(true);
					playView.setImageResource(R.drawable.ic_play_video_result);
					// Pausing cancels any pending auto-hide so the controls stay visible.
					handler.removeCallbacks(hideUIRunnable);
				}

			}
		});
	}

	private void scheduleUIToggle(){
		// Clears any pending hide, so at most one hide is pending and it
		// restarts the 3 s delay.
		handler.removeCallbacks(hideUIRunnable);
		handler.postDelayed(hideUIRunnable, 3000);

	}

	/**
	 * Marking the choice as fixed stops buildScreenplay's automatic aspect vote from overriding
	 * the user's choice later.
	 */
	public void setSquareButtonView(ImageButton squareButtonView) {
		squareButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				useSquareAspect = !useSquareAspect;
				applyAspect();
				session.setSquaredVideo(useSquareAspect);
				Map<String, String> params = new HashMap<>();
				params.put("Squared", String.valueOf(useSquareAspect));
				FlurryAgent.logEvent("VideoResultPreview_ChangeSquaredMode", params);
				session.setSquaredVideoFixed(true);
			}
		});
	}

	public void setSeekbar(final SeekBar seek) {
		mSeekbar = seek;
		mSeekbar.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	/**
	 * Video and audio pre-init time grows with the device's codec count on API 23 and above: 13
	 * codecs give 2 s, 8 give 1.5 s, and 6 or fewer (or an older API) give 1 s. Images always get
	 * 4 s.
	 */
	private Config previewConfig() {
		double preInitTimeSeconds = 1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int codecCount = DeviceCapabilityUtil.getAvailableCodecCount();
			if (codecCount > 12) {
				preInitTimeSeconds = 2;
			} else if (codecCount > 6) {
				preInitTimeSeconds = 1.5;
			}
		}

		Config config = new Config();
		config.preInitTimeSecondsForVideo = preInitTimeSeconds;
		config.preInitTimeSecondsForImage = 4;
		config.preInitTimeSecondsForAudio = preInitTimeSeconds;
		config.useMultipleMoviePlayers = false;

		return config;
	}

	public  void setContainer(AspectFrameLayout container) {
		this.container = container;
	}

	/**
	 * Each call builds a new renderer for the current scene, capped at 30 fps, and registers the
	 * shared listener on it.
	 */
	public void setSurfaceView(GLSurfaceView glSurfaceView) {
		this.glSurfaceView = glSurfaceView;
		sceneRenderer = new SceneRenderer(scene);
		sceneRenderer.setMaxFps(30);
		sceneRenderer.attach(this.glSurfaceView);
		sceneRenderer.addListener(sceneRendererListener);
	}

	public void init() {
		// Returns false, so the touch is not consumed and other handlers still see it.
		container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (userTouched.get()) return false;
				userTouched.set(true);
				// Passing null drops every pending post, including the auto-hide and any earlier
				// debounce reset.
				handler.removeCallbacksAndMessages(null);
				toggleUIElements();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						userTouched.set(false);
					}
				}, 100);
				return false;
			}
		});
	}

	private void toggleUIElements() {
		// isShown is also false when an ancestor is hidden, so such a view is set to VISIBLE.
		for (View view : viewToDisappear) {
			if (view.isShown()) view.setVisibility(View.INVISIBLE);
			else view.setVisibility(View.VISIBLE); // show the button
		}
	}

	/**
	 * Reads width, height and rotation metadata and swaps the dimensions for 90 or 270 degrees:
	 * 1920x1080 with rotation 90 becomes 1080 wide by 1920 high, so it counts as vertical. Equal
	 * sides are recorded as squared. If parsing throws, nothing is cached.
	 */
	public static boolean isVerticalVideo(String filePath) {
		boolean isVertical = false;
		boolean isSquared = false;
		if (verticalCache.containsKey(filePath)) {
			isVertical = verticalCache.get(filePath);
		} else {
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			int videoWidth;
			int videoHeight;
			int orientation;
			try {
				mediaMetadataRetriever.setDataSource(filePath);
				videoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				videoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				orientation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			} finally {
				try {
					mediaMetadataRetriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (orientation == 90 || orientation == 270) {
				int temp = videoHeight;
				videoHeight = videoWidth;
				videoWidth = temp;
			}
			if (videoHeight > videoWidth) isVertical = true;

			verticalCache.put(filePath, isVertical);

			if (videoHeight == videoWidth) isSquared = true;
			squaredCache.put(filePath, isSquared);
		}
		return isVertical;
	}

	/**
	 * Uses the bitmap's decoded size and fills both caches the same way as isVerticalVideo.
	 */
	private static boolean isVerticalImage(String filePath) {
		boolean isVertical = false;
		boolean isSquared = false;

		if (verticalCache.containsKey(filePath)) {
			isVertical = verticalCache.get(filePath);
		} else {
			Point point = BitmapLoader.loadBitmapSize(new File(filePath));
			if (point.y > point.x) isVertical = true;
			verticalCache.put(filePath, isVertical);
			if (point.y == point.x) isSquared = true;
			squaredCache.put(filePath, isSquared);
		}
		return isVertical;
	}

	/**
	 * Blocks on face detection for all image intervals, then walks the intervals in order,
	 * choosing a transition, adding each image or video and placing titles while it accumulates
	 * start time. Afterwards it may vote the session to square, then adds the watermark, music and
	 * video sound.
	 */
	public static Screenplay buildScreenplay(FinalCut finalCut, Context context, final Session session) {

		List<String> pathsForFaceDetection = new ArrayList<>();
		for (Interval interval : finalCut.getIntervals()) {
			if (interval.getType() == FinalCut.IntervalType.Image) {
				pathsForFaceDetection.add(interval.getPath());
			}
		}

		ImageAnalysisUtil imageAnalysisUtil = new ImageAnalysisUtil();
		// waitForCompletion blocks the calling thread until detection for every image path
		// finishes.
		Task<Map<String, List<Rect>>> task = imageAnalysisUtil.detectFaces(pathsForFaceDetection, context.getCacheDir().getAbsolutePath());

		try {
			task.waitForCompletion();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Map<String, List<Rect>> pathAnalysisResultMap = task.getResult();

		Screenplay screenplay = new Screenplay();
		Map<String, Boolean> verticalPictureMap = new HashMap<>();
		Set<String> titleAddedSet = new HashSet<>();
		int nrInterval = 0;
		double time = 0;
		boolean titled = false;
		boolean canRealTimePreview = DeviceCapabilityUtil.canPreviewRealTime();
		List<Interval> intervalsList = finalCut.getIntervals();
		for (Interval interval : intervalsList) {

			File intervalFile = new File(interval.getPath());
			Screenplay.Transition transition = Screenplay.Transition.None;
			// On real-time-capable devices, or for images, every interval after the first gets
			// ShortOverlap, with a 30% chance of Fade when the interval lasts more than 1.5 s.
			// Otherwise the transition stays None.
			if (canRealTimePreview || interval.getType() == FinalCut.IntervalType.Image) {
				if (nrInterval > 0) {
					transition = Screenplay.Transition.ShortOverlap;
				}

				if (nrInterval > 0 && interval.getDuration() > 1.5 && Math.random() < 0.3) {
					transition = Screenplay.Transition.Fade;
				}
			}
			// A video that is last, or is followed by a different path, is forced to ShortOverlap
			// on real-time devices, which replaces any Fade chosen above.
			if (interval.getType() == FinalCut.IntervalType.Video) {

				boolean videoChangesAfter = false;
				int nrCurrentPos = nrInterval;
				int nrNextPos = nrCurrentPos + 1;
				int fullSize = intervalsList.size();
				if (nrCurrentPos == fullSize - 1) {
					videoChangesAfter = true;
				}
				if (!videoChangesAfter && nrNextPos <= fullSize - 1) {
					String currentVideoDir = interval.getPath();
					String nextVideoDir = intervalsList.get(nrNextPos).getPath();
					if (!currentVideoDir.equals(nextVideoDir)) {
						videoChangesAfter = true;
					}
				}

				if(videoChangesAfter && canRealTimePreview){
					transition = Screenplay.Transition.ShortOverlap;
				}
			}

			// The overlap is added on top of the interval: a 2.0 s interval with Fade becomes 3.0
			// s, and with ShortOverlap becomes 2.05 s.
			double transitionDuration = (transition == Screenplay.Transition.None) ? 0 :
					transition == Screenplay.Transition.ShortOverlap ? 0.05 : 1.0;
			double intervalDuration = interval.getDuration() + transitionDuration;
			if (interval.getType() == FinalCut.IntervalType.Image) {
				Random rnd = new Random();
				boolean isVerticalImage = isVerticalImage(interval.getPath());
				verticalPictureMap.put(interval.getPath(), isVerticalImage);
				PresentationType imagePresentation;
				// Vertical images slide vertically in a random direction. Other images pick from
				// all presentation types, which include those slides.
				if (isVerticalImage) {
					if (rnd.nextBoolean()) {
						imagePresentation = PresentationType.SlideTopToBottom;
					} else {
						imagePresentation = PresentationType.SlideBottomToTop;
					}
				} else {
					imagePresentation = PresentationType.values()[rnd.nextInt(PresentationType.values().length)];
				}

				List<Rect> rois = null;
				// A user-edited ROI for this path takes precedence; otherwise the face-detection
				// rects are used, which are null when the map has no entry for the path.
				if (session.getEditedRoi() != null) {
					final Rect editedRoi = session.getEditedRoi().get(interval.getPath());
					if (editedRoi != null) {
						rois = new ArrayList<Rect>() {{
							add(editedRoi);
						}};

					}
				}

				if (rois == null || rois.size() == 0) {
					rois = pathAnalysisResultMap.get(interval.getPath());
				}

				screenplay.addImage(intervalFile, transition, intervalDuration,
						new PresentationInfo(imagePresentation).setBluredBackground().setRois(rois));

			} else if (interval.getType() == FinalCut.IntervalType.Video) {

				// Starts earlier by the transition length, pulls back so the end stays inside the
				// video, then clamps at 0. Example: start 0.5 s with Fade gives -0.5 s; with 3.0 s
				// in a 10 s video no pull-back is needed, so the start becomes 0.
				double startPosition = interval.getStart() - transitionDuration;
				if (startPosition + intervalDuration > interval.getVideoDuration()) {
					startPosition = interval.getVideoDuration() - intervalDuration;
				}
				if (startPosition < 0) {
					startPosition = 0;
				}

				PresentationInfo presentationInfo = new PresentationInfo();

				// Vertical videos get a blurred background behind the frame.
				boolean isVerticalImage = isVerticalVideo(interval.getPath());
				verticalPictureMap.put(interval.getPath(), isVerticalImage);
				if (isVerticalVideo(interval.getPath())) {
					presentationInfo.setBluredBackground();
				}
				MediaItem mediaItem = null;
				// Takes the first selected item whose path matches; without a match the music
				// option stays Normal.
				for (MediaItem mi : session.getSelectedMediaItems()) {
					if (mi.getFilePath().equals(interval.getPath())) {
						mediaItem = mi;
						break;
					}
				}
				Screenplay.MusicOption musicOption = Screenplay.MusicOption.Normal;
				if (mediaItem != null) {
					switch (mediaItem.getMusicOption()) {
						case Normal:
							musicOption = Screenplay.MusicOption.Normal;
							break;
						case Down:
							musicOption = Screenplay.MusicOption.Down;
							break;
						case Off:
							musicOption = Screenplay.MusicOption.Off;
							break;
					}
				}
				screenplay.addVideo(intervalFile, transition, startPosition, intervalDuration, presentationInfo, musicOption);
			}

			boolean isTitle = false;
			String title = session.getTitles().get(interval.getPath());
			// Only the first interval's title is the main title: centred, size 140, shown for 3 s.
			// Other titles are corner captions whose duration is clamped to 1.5–3 s, so a 5 s
			// interval gives 3 and a 1 s interval gives 1.5.
			if (nrInterval == 0 && title != null && !title.isEmpty()) {
				isTitle = true;
			}

			boolean showTitle = false;
			// Latches true once set; because isTitle can only be true at index 0, titled ends up
			// meaning that the first interval had a title, and it later drives setFadeOnStart.
			showTitle = titled | isTitle;
			titled = showTitle;

			PointF defaultPosition = isTitle ? new PointF(0f, 0f) : new PointF(-0.9f, -0.94f);
			int fontSize = isTitle ? 140 : 100;
			double minDurationInSeconds = 1.5;
			double maxDurationInSeconds = 3;

			String font = isTitle ? "fonts/Uni-Sans-Bold.ttf" : "fonts/Uni-Sans-SemiBold.ttf";
			// The set allows at most one title per path, even when a path appears in several
			// intervals.
			if (title != null && !titleAddedSet.contains(interval.getPath())) {
				screenplay.addTitle(time, isTitle ? 3 : Math.min(Math.max(interval.getDuration(), minDurationInSeconds), maxDurationInSeconds), title,
						Typeface.createFromAsset(context.getAssets(), font), fontSize, Color.WHITE, context.getResources().getColor(R.color.title_shadow_color),
						defaultPosition.x, defaultPosition.y);
				titleAddedSet.add(interval.getPath());
			}

			// Start time advances by the interval's own duration, without the transition length.
			time += interval.getDuration();
			nrInterval++;
		}

		// Unless the user fixed the aspect, the preview switches to square when more than 60% of
		// distinct paths are vertical or square, e.g. 3 of 4 gives 0.75. The vote only ever sets
		// square; with no intervals the division gives NaN, the comparison fails and nothing
		// changes.
		final double SQUARED_THRESOLD = 0.6;
		if (!session.isSquaredVideoFixed()) {
			int verticalCount = 0;
			int squaredCount = 0;
			for (String fileName : verticalPictureMap.keySet()) {
				if (verticalPictureMap.get(fileName)) {
					verticalCount++;
				}
				if (squaredCache.get(fileName)) {
					squaredCount++;
				}
			}
			float verticalPercent = ((float) (verticalCount + squaredCount)) / verticalPictureMap.keySet().size();
			if (verticalPercent > SQUARED_THRESOLD) session.setSquaredVideo(true);
		}


		// The watermark is added unless in-app billing is enabled and its removal was bought. The
		// asset is first copied to a file in the cache directory.
		if (!BuildConfig.IAP_ENABLED || !IabKeyStore.getInstance().watermarkRemovePurchased()) {
			File watermarkFile;
			AssetManager assetManager = context.getAssets();
			InputStream in;
			try {
				in = assetManager.open("graava_watermark.png");
				String ouputFilepath = FilenameUtils.concat(context.getCacheDir().getAbsolutePath(), "watermark.png");
				watermarkFile = FileUtils.createFileFromInputStream(in, ouputFilepath);
				screenplay.setWatermark(watermarkFile, 1, -1, 0.75f);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		screenplay.setFadeOnStop(true);
		screenplay.setFadeOnStart(titled);
		screenplay.setAspect(session.isSquaredVideo() ? Screenplay.Aspect.Square : Screenplay.Aspect.Rectangle);

		// Only the first selected music track is used, starting at the session's saved offset.
		if (session.getSelectedMusics().size() > 0) {
			File music = new File(session.getSelectedMusics().get(0).getPath());
			double audioStartInterval = session.getMusicStartInterval();
			screenplay.setMusic(music, audioStartInterval);
		}

		boolean keepOriginalSound = session.isKeepVideoSound();
		// Passes the keep-sound flag together with a fixed 0.80 level.
		screenplay.setPlaySoundFromVideo(keepOriginalSound, 0.80f);

		return screenplay;
	}

	/**
	 * Sets the container to 1:1 or 16:9 and updates the scene and screenplay together, so the
	 * displayed shape and the rendered shape match.
	 */
	public void applyAspect() {
		container.setAspectRatio(useSquareAspect ? 1 : 16.0 / 9.0);
		Screenplay.Aspect aspect = useSquareAspect ? Screenplay.Aspect.Square : Screenplay.Aspect.Rectangle;
		scene.changeAspect(aspect);
		screenplay.setAspect(aspect);
	}
	/**
	 * The position is saved before pausing; then the timeline stops and the shared decoder pool is
	 * cleaned up.
	 */
	public void release() {
		progressOnRelease = sceneRenderer.getProgressNanos();

		sceneRenderer.onPause();
		scene.timeline.stop();

		VideoDecoder.cleanupPool();
	}

	/**
	 * Acts only when the timeline is stopped, restores any saved position and stays paused with
	 * the play icon; playView must already be set.
	 */
	public void resume() {
		if (!scene.timeline.isStarted()) {
			scene.timeline.start();
			sceneRenderer.onResume();
			if (progressOnRelease > -1) {
				sceneRenderer.seekTo(progressOnRelease);
			}
			sceneRenderer.setPaused(true);
			playView.setImageResource(R.drawable.ic_play_video_result);
		}
	}
}
