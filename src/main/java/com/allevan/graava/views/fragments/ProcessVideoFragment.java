/*
 * Shows progress while a video session is prepared and rendered, then hands the finished session
 * to the host. On first start, a background task downloads any remote media, drops the items that
 * failed, and starts the engine service with the session. The engine reports back by broadcast,
 * and those reports drive the progress wheel. Import fills the first 10% of the wheel and engine
 * work fills the other 90%. Results that arrive while the fragment is stopped are stored in flags
 * and acted on in onResume.
 */
package com.allevan.graava.views.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;
import com.allevan.graava.model.media.InstagramMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.session.Session;
import com.allevan.graava.session.SessionHelper;
import com.allevan.graava.uiModel.media.InstagramMediaDownloader;
import com.allevan.graava.utils.SettingsSharedPreferences;
import com.allevan.graava.views.activities.BaseGraavaActivity;
import com.allevan.graava.views.activities.CameraActivity;
import com.allevan.graava.views.activities.VideoResultActivity;
import com.allevan.graava.views.components.GraavaVideoView.FlagEventsController;
import com.allevan.graavaengine.services.GraavaEngineService;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class ProcessVideoFragment extends Fragment {
    public static final String NAME = ProcessVideoFragment.class.getSimpleName();
    private static final String TAG = NAME;
    /**
     * Import and processing shares add up to 1.0, so the wheel ends at 100% when the engine
     * reports 100.
     */
    private static final double IMPORT_PROGRESS_SHARE = 0.1;
    private static final double PROCESSING_PROGRESS_SHARE = 0.9;
    private OnVideoProcessingListener mListener;
    private Session mVideoProcessingSession;
    private TextView progressValueText;
    private TextView progressInfoTextAnimation;
    private ProgressWheel progressWheel;
    private double progressWheelProgress = 0.0;
    private boolean cancelProcessAlertPresented = false;
    private boolean isStopped = false;
    private boolean needCancel = false;
    private boolean needFinish = false;
    private boolean needGoToResult = false;
    private boolean processingStarted = false;
    private Handler textAnimationHandler = new Handler();
    private String textAnimationString = "";
    /**
     * Any broadcast with the result-activity action sets a flag, and onResume then finishes the
     * host activity.
     */
    private BroadcastReceiver videoResultPreviewBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            needFinish = true;
        }
    };
    private BroadcastReceiver graavaEngineBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status defaults to -1, which matches no case, so the broadcast is ignored.
            int status = intent.getIntExtra("status", -1);
            switch (status) {
                case GraavaEngineService.STATUS_IN_PROGRESS: {
                    if (!isStopped) {
                        int percent = intent.getIntExtra("progress", -1);
                        double shareProgress = percent / 100.0;
                        // Scales the engine percentage into the part after import; for example, 50
                        // gives 0.5 * 0.9 + 0.1 = 0.55, shown as "55%".
                        double progress = shareProgress * PROCESSING_PROGRESS_SHARE + IMPORT_PROGRESS_SHARE;
                        updateProgress(progress);
                    }
                    break;
                }
                case GraavaEngineService.STATUS_COMPLETED: {
                    // Copies the engine's results into the session and saves it before the stored
                    // session and flag file are deleted.
                    SessionHelper.bundleEngineToSession(intent, mVideoProcessingSession);
                    mVideoProcessingSession.saveToFile(getActivity().getApplicationContext(), true);

                    Session.deleteSession(getActivity().getApplicationContext(), false);
                    FlagEventsController.deleteFlagControllerFile(getActivity().getApplicationContext());
                    // Fragment transactions are unsafe after onStop, so the result is deferred to
                    // onResume through needGoToResult.
                    if (isStopped) {
                        needGoToResult = true;
                    } else {
                        mListener.onVideoProcessingDone(mVideoProcessingSession);
                    }
                    break;
                }
                case GraavaEngineService.STATUS_ERROR: {
                    // While stopped, the error is deferred to onResume, which shows the toast and
                    // pops the back stack.
                    if (isStopped) {
                        needCancel = true;
                    } else {
                        showErrorAndGoBack();
                    }
                    break;
                }
            }
        }
    };
    /**
     * Shows "", ".", "..", "..." in turn, once every 500 ms. When the string grows to four dots it
     * is reset to empty, and the runnable then posts itself again.
     */
    private Runnable textAnimationRun = new Runnable() {
        @Override
        public void run() {
            progressInfoTextAnimation.setText(textAnimationString);
            textAnimationString += ".";
            if (textAnimationString.length() > 3) textAnimationString = "";

            starTextAnimation();
        }
    };

    private void showErrorAndGoBack() {
        Toast.makeText(getContext(), getString(R.string.processing_failed), Toast.LENGTH_LONG).show();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    /**
     * The presented flag blocks stacked dialogs when back or up is pressed again; both buttons
     * clear it.
     */
    private void cancelProcessAlert() {
        if (!cancelProcessAlertPresented) {
            cancelProcessAlertPresented = true;
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.processing_cancel_message))
                    .setPositiveButton(getString(R.string.processing_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Tells the engine service to cancel by starting it with the
                            // need_cancel extra, then leaves this screen.
                            Intent cancelProcessingIntent = new Intent(getContext(), GraavaEngineService.class);
                            cancelProcessingIntent.putExtra("need_cancel", true);
                            getContext().startService(cancelProcessingIntent);
                            getActivity().getSupportFragmentManager().popBackStack();
                            cancelProcessAlertPresented = false;
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            cancelProcessAlertPresented = false;
                        }
                    }).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow opens the cancel dialog instead of leaving directly; the item is still
        // passed on to super.
        if (item.getItemId() == android.R.id.home) {
            cancelProcessAlert();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If arguments are present they must carry a session, or creation fails. Without arguments
        // the session stays null.
        if (getArguments() != null) {
            mVideoProcessingSession = getArguments().getParcelable("VIDEO_PROCESSING_SESSION");
            if (mVideoProcessingSession == null) {
                throw new IllegalArgumentException("mVideoProcessingSession can't be null");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_process_video, container, false);
        ImageButton btReturnToCamera = (ImageButton) root.findViewById(R.id.return_to_camera);
        btReturnToCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                // CLEAR_TOP brings an existing camera activity to the front, and the current
                // activity is finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });
        progressValueText = (TextView) root.findViewById(R.id.progress_value);
        progressInfoTextAnimation = (TextView) root.findViewById(R.id.progress_info_animation);
        progressWheel = (ProgressWheel) root.findViewById(R.id.progress_wheel);
        progressWheel.setProgress(0f);
        progressWheelProgress = 0.0;

        // The root must be focusable and focused to receive key events, so the hardware back key
        // can be caught here.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the back key is consumed; it opens the cancel dialog instead of popping the
                // fragment.
                boolean consume = true;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelProcessAlert();
                } else {
                    consume = false;
                }
                return consume;
            }
        });
        // Each receiver listens on an action named by the simple class name of its sender. They
        // are unregistered in onDestroyView.
        getActivity().registerReceiver(graavaEngineBroadcastReceiver, new IntentFilter(GraavaEngineService.class.getSimpleName()));
        getActivity().registerReceiver(videoResultPreviewBroadcastReceiver, new IntentFilter(VideoResultActivity.class.getSimpleName()));
        starTextAnimation();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = ((BaseGraavaActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // processingStarted keeps import and engine start to one run per fragment instance,
        // however often onStart runs.
        if (!processingStarted) {
            processingStarted = true;
            new StartProcessingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        progressWheel.setProgress(0f);
        // Clearing isStopped lets engine progress and results reach the UI directly again.
        isStopped = false;
    }

    private void starTextAnimation() {
        textAnimationHandler.postDelayed(textAnimationRun, 500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(graavaEngineBroadcastReceiver);
        getActivity().unregisterReceiver(videoResultPreviewBroadcastReceiver);
        ActionBar actionBar = ((BaseGraavaActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        // Stops the self-posting text animation so it does not run after the view is gone.
        textAnimationHandler.removeCallbacks(textAnimationRun);
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((BaseGraavaActivity) getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // Deferred outcomes are checked in order of priority: finishing the activity, then the
        // error, then the result.
        if (needFinish) {
            getActivity().finish();
        } else if (needCancel) {
            showErrorAndGoBack();
        } else if (needGoToResult) {
            mListener.onVideoProcessingDone(mVideoProcessingSession);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host context must implement OnVideoProcessingListener; otherwise attaching fails
            // with a clearer message.
            mListener = (OnVideoProcessingListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnVideoProcessingListener");
        }
    }

    /**
     * May be called from background threads, so the view update is posted to the UI thread. It is
     * skipped when the fragment has no activity or is not added.
     */
    private void updateProgress(final double progress) {
        final FragmentActivity activity = getActivity();

        if (activity != null && isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Once the stored progress reaches 1.0, later updates are ignored.
                    if (progressWheelProgress < 1.0) {
                        String stepProgress = String.format("%d%%", Math.round(progress * 100.0));
                        progressValueText.setText(stepProgress);
                        progressWheel.setProgress((float) progress);
                        progressWheelProgress = progress;
                    }
                }
            });
        }
    }

    public interface OnVideoProcessingListener {
        void onVideoProcessingDone(Session session);
    }

    /**
     * Runs the import on a pool thread and blocks there until every selected item has reported,
     * then starts the engine.
     */
    private class StartProcessingAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            final int itemCount = mVideoProcessingSession.getSelectedMediaItems().size();
            // The semaphore starts at 1 - itemCount, so acquire succeeds only after one release
            // per item. With 3 items it starts at -2 and reaches 1 after the third release. With 0
            // items it starts at 1 and does not block.
            final Semaphore semaphore = new Semaphore(-itemCount + 1);
            final ArrayList<String> failedMediaIds = new ArrayList<String>();

            InstagramMediaDownloader.InstagramMediaDownloadListener listener = new InstagramMediaDownloader.InstagramMediaDownloadListener() {
                @Override
                public void onDownloadProgress(String itemId, float progress) {
                }

                @Override
                public void onDownloadFinished(String itemId, boolean success) {
                    // Locks on the listener so the progress read, the list add and the release
                    // happen one call at a time.
                    synchronized (this) {
                        // Reads permits before releasing. With 3 items, the finishes give (3-2)/3,
                        // (3-1)/3 and 3/3 of the 0.1 import share, that is about 3%, 7% and 10%.
                        final double progress = ((double) (itemCount + semaphore.availablePermits()) / itemCount) * IMPORT_PROGRESS_SHARE;
                        updateProgress(progress);
                        if (!success) {
                            failedMediaIds.add(itemId);
                        }
                        semaphore.release();
                    }
                }
            };

            InstagramMediaDownloader downloader = InstagramMediaDownloader.getInstance();
            for (MediaItem item : mVideoProcessingSession.getSelectedMediaItems()) {
                // Downloads Instagram items that are not local, or that the downloader already
                // tracks; every other item counts as finished at once with success.
                if (item instanceof InstagramMediaItem && (downloader.progressForMedia(item.getId()) != null || !item.isLocal())) {
                    downloader.startDownload((InstagramMediaItem) item, listener);
                } else {
                    listener.onDownloadFinished(item.getId(), true);
                }
            }

            try {
                // If interrupted, the trace is printed and the task goes on to remove failures and
                // start the engine anyway.
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Removes each failed item from the session so the engine gets only the media that
            // downloaded.
            for (String id : failedMediaIds) {
                for (Iterator<MediaItem> iter = mVideoProcessingSession.getSelectedMediaItems().iterator(); iter.hasNext(); ) {
                    if (iter.next().getId().equals(id)) iter.remove();
                }
            }

            sendIntentToEngine();

            return null;
        }

        private void sendIntentToEngine() {
            final FragmentActivity activity = getActivity();
            // Skips starting the engine when the fragment has lost its activity, is not added, or
            // the activity is finishing.
            if (activity == null || !isAdded() || activity.isFinishing()) {
                return;
            }
            final Intent startProcessingIntent = new Intent(activity.getApplicationContext(), GraavaEngineService.class);
            final Map<String, String> flurryParams = new HashMap<String, String>();
            // Fills the intent from the session and collects analytics parameters at the same
            // time.
            SessionHelper.bundleSessionToEngine(startProcessingIntent, mVideoProcessingSession, flurryParams);
            activity.getApplicationContext().startService(startProcessingIntent);

            // Reads the chosen output quality from default preferences, falling back to the
            // default quality, and logs its resolution with the start event.
            SettingsSharedPreferences.OutputVideoQuality videoQuality = SettingsSharedPreferences.OutputVideoQuality.fromId(PreferenceManager.getDefaultSharedPreferences(activity).getInt("SHARED_PREFERENCE_OUTPUT_VIDEO_QUALITY", SettingsSharedPreferences.DEFAULT_VIDEO_QUALITY.getId()));
            flurryParams.put("VideoQuality", videoQuality.getResolution());
            FlurryAgent.logEvent("StartProcessing", flurryParams);
        }

    }
}
