/*
 * Drives a step-by-step overlay walkthrough of the camera screen, showing one ShowcaseView page at
 * a time for the welcome, record, sensor, flag and media library steps. Each page builder stores
 * its step in the static state, replaces the static showcaseView, and wires its Next button or an
 * activity callback to hide itself and build the following page. Control therefore moves through
 * the chain on user clicks rather than in a loop. setupCameraTutorial is the entry point and
 * resumes at whatever step state holds. Every builder first checks Session and does nothing once
 * the tutorial is skipped or the camera stage is over; the media page moves Session to the library
 * stage, which ends the chain.
 */
package com.allevan.graava.views.tutorial;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.views.activities.CameraActivity;
import com.allevan.graava.views.components.tutorial.GraavaAdjustableShowCase;
import com.allevan.graava.views.components.tutorial.GraavaSensorShowCase;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraTutorial {


	/**
	 * Steps in the order the chain visits them; the value held in state decides which page
	 * setupCameraTutorial rebuilds.
	 */
	public enum cameraTutorialStates {
		WELCOME, RECORD, SENSOR, FLAG, MEDIA
	}

	private static final String TAG = CameraTutorial.class.getSimpleName();

	/**
	 * Most recently built page, null until the first one is built. Click handlers read this field
	 * when they fire, so hide() acts on whichever page is current at that moment, and
	 * activityPaused hides it the same way.
	 */
	private static ShowcaseView showcaseView;
	/**
	 * Static, so it outlives any one activity instance; it starts at WELCOME and returns there
	 * through the media library launch callback or resetTutorialState.
	 */
	private static cameraTutorialStates state = cameraTutorialStates.WELCOME;
	/**
	 * Used only to post the delayed synthetic release of the flag button.
	 */
	private static Handler handler = new Handler();

	/**
	 * Only WELCOME reaches the analytics call and the welcome overlay, by falling through into
	 * default. Every other case puts a page name into the map and calls its builder, and that
	 * builder's own Session check decides whether anything appears.
	 */
	public static void setupCameraTutorial(final CameraActivity activity) {
		HashMap<String, String> tutorialStateMap = new HashMap<>();

		switch (state) {
			case WELCOME:
				tutorialStateMap.put("Page", "Greetings");
			default:
				FlurryAgent.logEvent("Tutorial_ShowPage", tutorialStateMap);
				// When the tutorial is skipped or Session is past the camera stage, the activity
				// is told no tutorial is active and no overlay is built.
				if (Session.shouldSkipTutorial() || Session.getCameraTutorialStage() != Session.TutorialStages.CAMERA) {
					activity.setTutorialActive(false);
					break;
				}
				activity.setTutorialActive(true);
				final AtomicBoolean skip = new AtomicBoolean(false);
				// Target.NONE means the welcome page highlights no view and only shows its
				// full-screen content.
				showcaseView = new ShowcaseView.Builder(activity).setStyle(R.style.CustomShowcaseThemeCamera)
						.setTarget(Target.NONE).withMaterialShowcase().build();
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				layoutParams.gravity = Gravity.CENTER_VERTICAL;
				showcaseView.addView(LayoutInflater.from(activity).inflate(R.layout.tutorial_welcome, null, false),
						layoutParams);
				showcaseView.hideButton();
				// The added bottom padding lifts the bottom-aligned skip button, added next, clear
				// of the navigation bar.
				configureShowcaseMargins(activity, showcaseView);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				showcaseView.addView(LayoutInflater.from(activity).inflate(R.layout.tutorial_skip_button, null, false), params);
				// state stays WELCOME until setupTutorialForRecord sets RECORD, so the Session
				// check there still governs whether the next page appears.
				showcaseView.findViewById(R.id.welcome_next).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showcaseView.hide();
						setupTutorialForRecord(activity);
					}
				});
				// Skipping stores the skip flag, marks the camera stage INACTIVE and marks the
				// extra tutorials completed, so every later builder's Session check returns early.
				// It also hands control back to the activity's permission preparation.
				showcaseView.findViewById(R.id.skip_tutorial).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showcaseView.hide();

						skip.set(true);
						Session.setSkipTutorial(true);
						activity.setTutorialActive(false);
						FlurryAgent.logEvent("Tutorial_Skipped");
						activity.preparePermissionePermission();
						Session.setCameraTutorialStage(Session.TutorialStages.INACTIVE);
						Session.setTutorialExtraOneCompleted(true);
						Session.setTutorialExtraAdjustPhotoCompleted(true);
						Session.setTutorialExtraAdjustVideoCompleted(true);
					}
				});

				break;
			// Resuming at a later step rebuilds only that step's page; the welcome overlay and the
			// setTutorialActive call are not repeated.
			case RECORD:
				tutorialStateMap.put("Page", "Camera");
				setupTutorialForRecord(activity);
				break;
			case SENSOR:
				tutorialStateMap.put("Page", "Recording");
				setupTutorialForSensor(activity);
				break;
			case FLAG:
				tutorialStateMap.put("Page", "Flagging");
				setupTutorialForFlag(activity);
				break;
			case MEDIA:
				tutorialStateMap.put("Page", "FinishedRecording");
				setupTutorialForMediaLibrary(activity);
				break;
		}
	}

	/**
	 * Points at the record button. Next asks for camera and audio access, and the activity's
	 * record-clicked callback is what actually advances to the sensor step.
	 */
	private static void setupTutorialForRecord(final CameraActivity activity) {
		if (Session.shouldSkipTutorial() || Session.getCameraTutorialStage() != Session.TutorialStages.CAMERA) {
			return;
		}
		state = cameraTutorialStates.RECORD;
		showcaseView = new ShowcaseView.Builder(activity).setStyle(R.style.CustomShowcaseThemeCamera)
				.setTarget(new ViewTarget(R.id.bt_record, activity)).withMaterialShowcase().build();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		showcaseView.addView(LayoutInflater.from(activity).inflate(R.layout.tutorial_record, null, false), layoutParams);
		showcaseView.setGravity(Gravity.CENTER_VERTICAL);
		showcaseView.hideButton();
		final TextView permission = (TextView) activity.findViewById(R.id.tutorial_record_description);
		// The permission note stays visible only while camera or audio access is still missing.
		if (ActivityCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
				activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
			permission.setVisibility(View.INVISIBLE);
		}

		final ImageButton record = (ImageButton) activity.findViewById(R.id.bt_record);
		Button next = (Button) showcaseView.findViewById(R.id.tutorial_record_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> listOfPermissions = new ArrayList<>();
				listOfPermissions.add(Manifest.permission.CAMERA);
				listOfPermissions.add(Manifest.permission.RECORD_AUDIO);
				// Only when askPermission returns false does the tutorial press record for the
				// user, then disable both buttons so neither can be pressed twice; on true, Next
				// stays enabled.
				if (!activity.askPermission(listOfPermissions)) {
					v.setEnabled(false);
					Log.d(TAG, "setupTutorialForRecord() called with: " + "v = [" + v + "]");
					record.callOnClick();
					record.setEnabled(false);
				}
			}
		});
		// Fires whether record was pressed by the Next handler or by the user, and moves the chain
		// on to the sensor page.
		activity.setTutorialOnRecordClicked(new OnTutorialListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "setupTutorialForRecord onClick() called with: " + "v = [" + v + "]");
				showcaseView.hide();
				setupTutorialForSensor(activity);
			}
		});
	}

	private static void setupTutorialForSensor(final CameraActivity activity) {
		if (Session.shouldSkipTutorial() || Session.getCameraTutorialStage() != Session.TutorialStages.CAMERA) {
			return;
		}
		state = cameraTutorialStates.SENSOR;
		LinearLayout sensorPanel = (LinearLayout) activity.findViewById(R.id.sensor_panel);
		// Highlights the header panel through a custom drawer built around the sensor panel;
		// unlike the other pages this one does not use withMaterialShowcase.
		showcaseView = new ShowcaseView.Builder(activity)
				.setStyle(R.style.CustomShowcaseThemeCamera)
				.setTarget(new ViewTarget(R.id.header_panel, activity))
				.setShowcaseDrawer(new GraavaSensorShowCase(activity.getResources(), sensorPanel))
				.build();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		showcaseView.addView(LayoutInflater.from(activity).inflate(R.layout.tutorial_sensor, null, false), layoutParams);
		showcaseView.setGravity(Gravity.CENTER_VERTICAL);
		showcaseView.hideButton();
		final TextView permission = (TextView) activity.findViewById(R.id.tutorial_sensor_description2);
		if (ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			permission.setVisibility(View.INVISIBLE);
		}
		showcaseView.findViewById(R.id.tutorial_sensor_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> listOfPermissions = new ArrayList<>();
				listOfPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
				// state is advanced before asking, so a later setupCameraTutorial call resumes at
				// the flag page even when askPermission returns true and this handler stops
				// without building it.
				state = cameraTutorialStates.FLAG;
				if (!activity.askPermission(listOfPermissions)) {
					Log.d(TAG, "setupTutorialForSensor onClick() called with: " + "v = [" + v + "]");
					showcaseView.hide();
					v.setEnabled(false);
					setupTutorialForFlag(activity);
				}
			}
		});
	}

	/**
	 * Builds the flag page, then simulates holding the flag button down so its behaviour is shown
	 * without the user touching it.
	 */
	private static void setupTutorialForFlag(final CameraActivity activity) {
		if (Session.shouldSkipTutorial() || Session.getCameraTutorialStage() != Session.TutorialStages.CAMERA) {
			return;
		}
		state = cameraTutorialStates.FLAG;
		View sensorPanel = activity.findViewById(R.id.sensor_panel);
		showcaseView = new ShowcaseView.Builder(activity).setStyle(R.style.CustomShowcaseThemeCamera).withMaterialShowcase()
				.setTarget(new ViewTarget(R.id.bt_flag_video, activity))
				.setShowcaseDrawer(new GraavaAdjustableShowCase(activity.getResources(), sensorPanel, -1.0f, null, false))
				.build();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		showcaseView.addView(LayoutInflater.from(activity).inflate(R.layout.tutorial_flag, null, false), layoutParams);
		showcaseView.setGravity(Gravity.CENTER_VERTICAL);
		showcaseView.hideButton();
		Button next = (Button) showcaseView.findViewById(R.id.tutorial_flag_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecordingAndGoToMediaLibraryTutorial(activity);
			}
		});

		final ImageButton flagCameraButton = (ImageButton) activity.findViewById(R.id.bt_flag_video);
		// Synthetic press at (0, 0) with no meta state; eventTime is set 100 ms after downTime.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 100;
		MotionEvent motionEvent = MotionEvent.obtain(
				downTime,
				eventTime,
				MotionEvent.ACTION_DOWN,
				0f,
				0f,
				0
		);
		flagCameraButton.dispatchTouchEvent(motionEvent);
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				long downTime = SystemClock.uptimeMillis();
				long eventTime = SystemClock.uptimeMillis() + 100;
				MotionEvent motionEvent = MotionEvent.obtain(
						downTime,
						eventTime,
						MotionEvent.ACTION_UP,
						0f,
						0f,
						0
				);
				flagCameraButton.dispatchTouchEvent(motionEvent);
			}
		};
		// The release arrives 2000 ms after the press, so the button appears held for about two
		// seconds. The runnable captures flagCameraButton, so the release reaches the same button
		// even if the page has changed meanwhile.
		handler.postDelayed(runnable, 2000);
		// Releasing the flag button leads to the same transition as the Next button, but only
		// while the flag stage is still the current one.
		activity.setTutorialFlagReleased(new OnTutorialListener() {
			@Override
			public void onClick(View v) {
				if (state != cameraTutorialStates.FLAG) {
					return;
				}
				stopRecordingAndGoToMediaLibraryTutorial(activity);
			}
		});

	}

	/**
	 * Hides the currently showing tutorial, stops recording and starts the media library tutorial.
	 * @param activity the camera activity
	 */
	private static void stopRecordingAndGoToMediaLibraryTutorial(final CameraActivity activity) {
		if(showcaseView != null){
			showcaseView.hide();

		}
		// performClick runs the stop button's own listener, the same as a user tap, before the
		// media page is built.
		ImageButton stop = (ImageButton) activity.findViewById(R.id.bt_stop_recording);
		stop.performClick();
		setupTutorialForMediaLibrary(activity);
	}

	/**
	 * Points at the media library button. Next asks for storage access, and opening the library
	 * resets state to WELCOME.
	 */
	private static void setupTutorialForMediaLibrary(final CameraActivity activity) {
		if (Session.shouldSkipTutorial() || Session.getCameraTutorialStage() != Session.TutorialStages.CAMERA) {
			return;
		}
		state = cameraTutorialStates.MEDIA;
		showcaseView = new ShowcaseView.Builder(activity).setStyle(R.style.CustomShowcaseThemeCamera).withMaterialShowcase()
				.setTarget(new ViewTarget(R.id.bt_media_library, activity)).build();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		showcaseView.addView(LayoutInflater.from(activity).inflate(R.layout.tutorial_camera_to_library, null, false),
				layoutParams);
		showcaseView.setGravity(Gravity.CENTER_VERTICAL);
		showcaseView.hideButton();
		final TextView permission = (TextView) activity.findViewById(R.id.tutorial_camera_to_library_description);
		// The note stays visible only while read or write storage access is still missing.
		if (ActivityCompat.checkSelfPermission(activity,
		                                       "android.permission.WRITE_EXTERNAL_STORAGE"
		) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
				activity,
				"android.permission.READ_EXTERNAL_STORAGE"
		) == PackageManager.PERMISSION_GRANTED) {
			permission.setVisibility(View.INVISIBLE);
		}

		Button next = (Button) showcaseView.findViewById(R.id.tutorial_camera_to_library_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> listOfPermissions = new ArrayList<>();
				listOfPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				listOfPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				// Only when askPermission returns false is the media library opened for the user;
				// on true nothing else happens here.
				if (!activity.askPermission(listOfPermissions)) {
					View mediaLibraryButton = activity.findViewById(R.id.bt_media_library);
					mediaLibraryButton.callOnClick();
				}
			}
		});
		activity.setTutorialLaunchMediaLibrary(new OnTutorialListener() {
			@Override
			public void onClick(View view) {
				state = cameraTutorialStates.WELCOME;
			}
		});
		// Set after the page is shown. From here on every builder's Session check fails, so a
		// later setupCameraTutorial with state MEDIA shows nothing, and one with state WELCOME
		// only marks the tutorial inactive.
		Session.setCameraTutorialStage(Session.TutorialStages.LIBRARY);
	}

	/**
	 * Keeps the left, top and right padding and sets the bottom to the navigation bar height plus
	 * 30, so a bar of 126 gives 156. Only the welcome page calls this.
	 */
	private static void configureShowcaseMargins(Activity activity, ShowcaseView showcaseView) {
		SystemBarTintManager tintManager = new SystemBarTintManager(activity);
		SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
		showcaseView.setPadding(showcaseView.getPaddingLeft(),
				showcaseView.getPaddingTop(),
				showcaseView.getPaddingRight(),
				config.getNavigationBarHeight() + 30
		);
	}

	/**
	 * Callback the activity invokes at its tutorial hooks: record clicked, flag released and media
	 * library launched.
	 */
	public interface OnTutorialListener {

		void onClick(View view);
	}

	/**
	 * Hides the current overlay without touching state, so the next setupCameraTutorial call
	 * rebuilds the same step.
	 */
	public static void activityPaused() {
		if(showcaseView != null){
			showcaseView.hide();
		}
	}

	public static cameraTutorialStates getTutorialState() {
		return state;
	}

	/**
	 * The next setupCameraTutorial call then starts from the welcome page, provided Session still
	 * allows the camera tutorial.
	 */
	public static void resetTutorialState() {
		state = cameraTutorialStates.WELCOME;
	}
}
