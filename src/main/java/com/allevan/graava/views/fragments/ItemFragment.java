/*
 * Shows one media item full screen: images load through Glide behind a spinning progress view, and
 * videos play in a VideoView with a media controller. For an image with a region of interest in
 * its arguments, the region is scaled from original-image pixels into overlay coordinates once the
 * image is drawn, and shown on a DrawingView. Touches on the overlay reach onTouch, which passes
 * them to the gesture detector only while a press that started inside the region lasts. The
 * detector calls onDrag, which moves the region and keeps it inside the shown image.
 * getAdjustedRoiInOriginalSize maps the moved region back to original pixels and returns null
 * until updateRoiView has run with a region.
 */
package com.allevan.graava.views.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.allevan.graava.R;
import com.allevan.graava.model.media.InstagramMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.views.components.DrawingView;
import com.allevan.graavaengine.model.EngineMedia;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.calralio.graava.channels.gles.utils.BitmapLoader;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;

import uk.co.senab.photoview.gestures.GestureDetector;
import uk.co.senab.photoview.gestures.OnGestureListener;
import uk.co.senab.photoview.gestures.VersionedGestureDetector;

public class ItemFragment extends Fragment implements View.OnTouchListener, OnGestureListener {
	public static final String NAME = ItemFragment.class.getSimpleName();
	private ImageView imageView;
	private CircularProgressView progressView;
	private View controllerAnchorView;
	private View root;
	private FrameLayout controllerAnchorPadding;

	private DrawingView roiView;
	private SystemBarTintManager tintManager;

	private MeasurableMediaController mediaController;

	/**
	 * Source image size in pixels, taken from the arguments or read from the file on first layout;
	 * it is the divisor of the display scale.
	 */
	private Point originalImageSize;
	/**
	 * Region of interest in original-image pixels, or null when none was passed, in which case no
	 * overlay is drawn.
	 */
	private Rect roi;
	/**
	 * Region in roiView coordinates; replaced on every drag.
	 */
	private Rect adjustedRoi;
	/**
	 * Rectangle the fitted image covers inside roiView; drags are clamped to it.
	 */
	private Rect imageBounds;

	/**
	 * True only between a press inside the touch area and the matching up or cancel.
	 */
	private boolean mFocusMoving = false;
	private GestureDetector mDragDetector;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		final MediaItem mediaItem = (MediaItem) bundle.getParcelable("media_item_bundle");
		roi = bundle.getParcelable("roi_bundle");
		originalImageSize = bundle.getParcelable("roi_image_size");

		this.root = inflater.inflate(R.layout.fragment_media_item, container, false);

		VideoView videoView = (VideoView) root.findViewById(R.id.videoView);
		imageView = (ImageView) root.findViewById(R.id.full_picture_view);
		progressView = (CircularProgressView) root.findViewById(R.id.progress_view);
		controllerAnchorView = root.findViewById(R.id.video_view_anchor);
		controllerAnchorPadding = (FrameLayout) root.findViewById(R.id.video_view_anchor_padding);
		roiView = (DrawingView) root.findViewById(R.id.roi_view);
		roiView.setColor(getActivity().getResources().getColor(R.color.roi_preview));
		roiView.setWidth(3f);
		roiView.setOnTouchListener(this);

		tintManager = new SystemBarTintManager(getActivity());

		String mediaPath = mediaItem.getFilePath();
		// Remote Instagram items are loaded from their URL instead of a file path.
		if (mediaItem instanceof InstagramMediaItem && ! mediaItem.isLocal()) {
			mediaPath = ((InstagramMediaItem)mediaItem).getItemURL();
		}

		if (mediaItem.getType() == EngineMedia.MediaType.Image) {
			videoView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			progressView.startAnimation();
			progressView.setVisibility(View.VISIBLE);

			Glide.with(this)
					.load(mediaPath)
					.fitCenter()
					.placeholder(R.drawable.placeholder)
					.crossFade()
					.listener(new RequestListener<String, GlideDrawable>() {
						@Override
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
							progressView.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							progressView.setVisibility(View.GONE);
							// Returning false lets Glide set the drawable itself, so the region
							// update is posted to run afterwards, when getDrawable() returns the
							// loaded image. updateRoiView receives the item's file path, which is
							// read only when no image size was supplied.
							imageView.post(new Runnable() {
								@Override
								public void run() {
									ItemFragment.this.getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											updateRoiView(mediaItem.getFilePath(), roi);
										}
									});
								}
							});

							return false;
						}
					})
					.into(imageView);
		} else if (mediaItem.getType() == EngineMedia.MediaType.Video) {
			videoView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);

			// The controller reports its measured height, which sizes the portrait anchor.
			mediaController = new MeasurableMediaController(getContext(), new MeasurableMediaControllerDelegate() {
				@Override
				public void onSizeChanged(int width, int height) {
					adjustMediaControllerPosition(height);
				}
			});

			Uri video = Uri.parse(mediaPath);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(video);
			videoView.start();

			// No drawing for videos
			roiView.setHaveTouch(false, null);
		}

		mDragDetector = VersionedGestureDetector.newInstance(getActivity(), this);

		return root;
	}

	/**
	 * Assumes the drawable is centred in a view the same size as roiView. Example: original width
	 * 1080, drawable 540x960, roiView 720x1280 gives scale 0.5 and imageBounds (90,160,630,1120);
	 * roi (100,200,500,600) becomes adjustedRoi (140,260,340,460).
	 */
	private void updateRoiView(String imageUrl, Rect roi) {
		if (roi == null) {
			roiView.setHaveTouch(false, null);
		} else {
			Rect bounds = imageView.getDrawable().getBounds();

			if (originalImageSize == null) {
				originalImageSize = BitmapLoader.loadBitmapSize(new File(imageUrl));
			}

			// Width alone sets the scale, relying on fitCenter keeping the aspect ratio.
			float scale = (float)bounds.width() / (float)originalImageSize.x;

			// Calculate padding of image
			int startX = roiView.getWidth() / 2 - bounds.width() / 2;
			int startY = roiView.getHeight() / 2 - bounds.height() / 2;
			imageBounds = new Rect(
					startX,
					startY,
					startX + bounds.width(),
					startY + bounds.height()
			);

			int l = imageBounds.left + (int)(roi.left * scale);
			int t = imageBounds.top + (int)(roi.top * scale);
			adjustedRoi = new Rect(
					l,
					t,
					l + (int)(roi.width() * scale),
					t + (int)(roi.height() * scale)
			);

			roiView.setHaveTouch(true, adjustedRoi);
		}
	}

	/**
	 * Reverses updateRoiView: subtract the imageBounds origin, then divide by the current scale.
	 * With the numbers above, (140,260,340,460) becomes (50,100,250,300) and then
	 * (100,200,500,600); the int casts truncate, so a round trip can differ by a pixel.
	 */
	public Rect getAdjustedRoiInOriginalSize() {
		if (roi == null || imageView == null || imageView.getDrawable() == null || adjustedRoi == null) return null;

		Rect bounds = imageView.getDrawable().getBounds();
		float scale = (float)bounds.width() / (float)originalImageSize.x;

		int startX = adjustedRoi.left - imageBounds.left;
		int startY = adjustedRoi.top - imageBounds.top;
		Rect originalSizeRoi = new Rect(
				startX,
				startY,
				startX + adjustedRoi.width(),
				startY + adjustedRoi.height()
		);

		return new Rect(
				(int)(originalSizeRoi.left / scale),
				(int)(originalSizeRoi.top / scale),
				(int)(originalSizeRoi.right / scale),
				(int)(originalSizeRoi.bottom / scale)
		);
	}

	/**
	 * In portrait the anchor view is given the controller's height, and on KitKat and later it is
	 * padded by the navigation bar height; in landscape the controller anchors to the whole root
	 * view.
	 */
	private void adjustMediaControllerPosition(int mediaControllerHeight) {
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			controllerAnchorView.getLayoutParams().height = mediaControllerHeight;
			mediaController.setAnchorView(controllerAnchorView);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
				int navigationHeight = config.getNavigationBarHeight();

				controllerAnchorPadding.setPadding(0, 0, 0, navigationHeight);
			}
		} else {
			mediaController.setAnchorView(root);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// No touch area means no region is shown (a video or an image without a region), so the
		// touch is left to other handlers.
		if (roiView == null || roiView.getTouchArea() == null) {
			return false;
		}

		float x = event.getX(0);
		float y = event.getY(0);
		int action = event.getAction();

		// Masking removes the pointer index, so only the base action is compared.
		int actionType = action & MotionEvent.ACTION_MASK;
		switch (actionType) {
			case MotionEvent.ACTION_DOWN:
				if (roiView.getTouchArea().contains((int) x, (int) y)) {
					mFocusMoving = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mFocusMoving = false;
				break;
		}

		// The event is consumed only while a drag is in progress and the detector handles it.
		return mFocusMoving && mDragDetector != null && mDragDetector.onTouchEvent(event);
	}

	@Override
	public void onDrag(float dx, float dy) {
		updateRoiPosition((int)dx, (int)dy);
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {

	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {

	}

	/**
	 * Left and top are clamped first and fold their correction back into dX and dY, so the right
	 * and bottom edges use the corrected delta. Right and bottom overflow moves both edges, which
	 * keeps the size. Example: imageBounds left 90, adjustedRoi (140,…,340,…), dX -80 gives l 60,
	 * corrected by 30 to 90, dX -50, r 290, width still 200.
	 */
	private void updateRoiPosition(int dX, int dY) {
		int l = adjustedRoi.left + dX;
		if (l < imageBounds.left) {
			int dL = imageBounds.left - l;
			l += dL;
			dX += dL;
		}

		int t = adjustedRoi.top + dY;
		if (t < imageBounds.top) {
			int dT = imageBounds.top - t;
			t += dT;
			dY += dT;
		}

		int r = adjustedRoi.right + dX;
		if (r > imageBounds.right) {
			int dR = r - imageBounds.right;
			r -= dR;
			l -= dR;
		}

		int b = adjustedRoi.bottom + dY;
		if (b > imageBounds.bottom) {
			int dB = b - imageBounds.bottom;
			b -= dB;
			t -= dB;
		}

		adjustedRoi = new Rect(l, t, r, b);

		roiView.setHaveTouch(true, adjustedRoi);
	}

	/**
	 * Receives the controller's size after each layout change.
	 */
	interface MeasurableMediaControllerDelegate {
		void onSizeChanged(int width, int height);
	}

	/**
	 * Subclass to acquire the media controller height
	 */
	class MeasurableMediaController extends MediaController {
		private MeasurableMediaControllerDelegate mDelegate;
		public MeasurableMediaController(Context context, MeasurableMediaControllerDelegate delegate) {
			super(context);
			mDelegate = delegate;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (mDelegate != null) {
				mDelegate.onSizeChanged(w, h);
			}
		}
	}
}
