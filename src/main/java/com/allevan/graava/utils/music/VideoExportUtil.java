/*
 * Drives one screenplay export at a time: it records itself as the current instance, opens a
 * blurred progress screen, builds an encode scene and hands it to an asynchronous encoder writing
 * to an output file. While encoding, a 500 ms loop broadcasts progress and asks the delegate
 * whether to cancel. The encoder callback broadcasts the final state, deletes the partial file on
 * cancellation, and there stops the loop and clears the current instance. Progress, completion and
 * error reach the progress screen as broadcasts under the ProgressActivity filter.
 */
package com.allevan.graava.utils.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.allevan.graava.R;
import com.allevan.graava.utils.EncodingHelper;
import com.allevan.graava.views.activities.ProgressActivity;
import com.allevan.graava.views.blur.BlurBehind;
import com.allevan.graavaengine.services.EngineHelper;
import com.calralio.graava.Config;
import com.calralio.graava.sceneplayer.SceneEncoderAsync;
import com.calralio.graava.screenplay.Scene;
import com.calralio.graava.screenplay.Screenplay;
import com.calralio.graava.timeline.TimeUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Handles encoding and exporting of the current screenplay.
 */
public class VideoExportUtil {
    private final static String TAG = VideoExportUtil.class.getSimpleName();

    /**
     * Set when an export begins and cleared only at the end of onCompleted, so it marks an export
     * still in flight.
     */
    private static VideoExportUtil sCurrentInstance = null;

    private Context context = null;
    private Screenplay screenplay;
    private SceneEncoderAsync encoder;
    private File mOutputFile = null;
    /**
     * Created with the object, so the progress loop runs on the looper of the thread that
     * constructed this instance.
     */
    private Handler updateUiHandler = new Handler();

    private long encodingStartNanos = 0;
    private Delegate delegate = null;
    private boolean silent;

    /**
     * Check if exporting is in progress
     * @return true if exporting
     */
    public static boolean isExporting() {
        return sCurrentInstance != null;
    }

    public static VideoExportUtil getCurrentInstance() {
        return sCurrentInstance;
    }

    public static Intent makeVideoViewIntent(String outputFilePath) {
        Uri uri = Uri.fromFile(new File(outputFilePath));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Sets data and type together, tagging the file URI as mp4 video for whichever app handles
        // ACTION_VIEW.
        intent.setDataAndType(uri, "video/mp4");
        return intent;
    }

    public interface Delegate {
        void onStart();
        boolean needCancel();

        void onError();
        void onCompleted(boolean canceled, File output);
    }

    private final SceneEncoderAsync.Callback encoderCallback = new SceneEncoderAsync.Callback() {
        @Override
        public void onStart() {
            updateUi();
        }

        @Override
        public void onError() {
            // The error broadcast is sent only when a delegate is set. It uses
            // PROGRESS_STATE_COMPLETED and is always marked silent.
            if (delegate != null) {
                delegate.onError();

                Intent intent = new Intent(ProgressActivity.INTENT_FILTER);
                intent.putExtra("ProgressState", ProgressActivity.PROGRESS_STATE_COMPLETED);
                intent.putExtra("ExtraSilentComplete", true);

                context.sendBroadcast(intent);
            }
        }

        @Override
        public void onCompleted(boolean cancelled) {
            // A completed export gets one last progress update; a cancelled one does not, so no
            // progress broadcast comes from here after a cancel.
            if (!cancelled) {
                updateUi();
            }

            // A finished export, also after an error, is sent as PROGRESS_STATE_COMPLETED.
            Intent intent = new Intent(ProgressActivity.INTENT_FILTER);
            if (cancelled) {
                // Encoding has been cancelled
                intent.putExtra("ProgressState", ProgressActivity.PROGRESS_STATE_CANCELLED);
                intent.putExtra("ExtraSilentComplete", silent);

                // Delete previously created file
                if (mOutputFile != null) {
                    mOutputFile.delete();
                    mOutputFile = null;
                }

                // Notify delegate
                if (delegate != null) {
                    delegate.onCompleted(false, null);
                }
            } else {
                // The success broadcast carries a ready-made intent that opens the exported file.
                Intent videoViewIntent = makeVideoViewIntent(mOutputFile.getAbsolutePath());
                intent.putExtra("ProgressState", ProgressActivity.PROGRESS_STATE_COMPLETED);
                intent.putExtra("ProgressCompletedPayload", videoViewIntent);
                intent.putExtra("ExtraSilentComplete", silent);

                // Notify delegate
                if (delegate != null) {
                    delegate.onCompleted(true, mOutputFile);
                }
            }

            context.sendBroadcast(intent);

            // Removing all pending callbacks on updateUiHandler stops the scheduled progress tick;
            // clearing the instance makes isExporting return false.
            updateUiHandler.removeCallbacksAndMessages(null);
            sCurrentInstance = null;
        }
    };

    /**
     * Exports video from an activity
     * @param activity Activity
     * @param screenplay Screenplay
     * @param delegate Delegate
     */
    public void exportVideo(final Activity activity,
                            final Screenplay screenplay,
                            final Delegate delegate) {
        // The default export reads the stored encoding settings, is not silent and lets the engine
        // pick the output file.
        final Config encodeConfig = EncodingHelper.getEncodingConfig(activity);
        String title = activity.getString(R.string.share_exporting_video);
        exportVideo(activity, screenplay, encodeConfig, delegate, false, null, title);
    }

    /**
     * Exports video from an activity, with preconfigured params
     * @param activity Activity
     * @param screenplay Screenplay
     * @param encodeConfig Encoding configuration
     * @param delegate Delegate
     * @param silent Whether progress broadcasts are flagged as silent
     * @param dstFile Destination file, may be null
     * @param title Progress window title
     */
    public void exportVideo(final Activity activity,
                            final Screenplay screenplay,
                            final Config encodeConfig,
                            final Delegate delegate,
                            final boolean silent,
                            final File dstFile,
                            final String title) {
        // The application context is stored since it is only used to send broadcasts and build the
        // scene.
        this.context = activity.getApplicationContext();
        this.screenplay = screenplay;
        this.delegate = delegate;
        this.silent = silent;
        // Registered before encoding starts so isExporting is already true when encoder callbacks
        // arrive.
        sCurrentInstance = this;

        showProgressActivity(activity, title);

        // The output file must be fixed before encode, which writes to mOutputFile; a null dstFile
        // takes the file from EngineHelper.getOutputMediaFile.
        if (dstFile == null) {
            mOutputFile = EngineHelper.getOutputMediaFile(2);
        } else {
            mOutputFile = dstFile;
            try {
                // Creates any missing parent directories; a failure is only printed and encoding
                // still goes ahead.
                FileUtils.forceMkdirParent(mOutputFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Exporting file to path: "+mOutputFile.getAbsolutePath());

        encode(encodeConfig);

        // Starts the periodic progress loop, which keeps rescheduling itself until onCompleted
        // removes it.
        postUpdateUi();

        if (delegate != null) {
            delegate.onStart();
        }
    }

    /**
     * The progress screen opens only once the blur of the activity completes. It starts at 0 of 1
     * with request code PROGRESS_REQUEST_ID.
     */
    public void showProgressActivity(Activity activity, String title) {
        BlurBehind.getInstance().execute(activity, new BlurBehind.OnBlurCompleteListener() {
            @Override
            public void onBlurComplete() {
                // Launch progress activity
                Intent progressIntent = new Intent(activity, ProgressActivity.class);
                progressIntent.putExtra("ProgressText", title);
                progressIntent.putExtra("ProgressMax", 1.0f);
                progressIntent.putExtra("ProgressCurrent", 0.0f);
                activity.startActivityForResult(progressIntent, ProgressActivity.PROGRESS_REQUEST_ID);
            }
        });
    }

    private void encode(Config encodeConfig) {
        // Audio is always requested in the encoded output.
        boolean needAudio = true;

        // The scene is built in Encode mode from the same config the encoder uses.
        Scene scene = screenplay.buildScene(context.getApplicationContext(),
                encodeConfig, Screenplay.BuildMode.Encode);
        encoder = new SceneEncoderAsync(scene, encodeConfig);
        encoder.setCallback(encoderCallback);
        encoder.encode(mOutputFile, needAudio);

        encodingStartNanos = System.nanoTime();
    }

    private void postUpdateUi() {
        updateUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUi();
                postUpdateUi();
            }
        }, 500);
    }

    private void updateUi() {
        // Nothing is sent unless an encoder exists and is still encoding, so ticks after the end
        // do nothing.
        if (encoder != null && encoder.isEncoding()) {
            // Check cancel goes first
            if (delegate != null && delegate.needCancel()) {
                encoder.cancel();
            } else {
                Intent intent = new Intent(ProgressActivity.INTENT_FILTER);
                intent.putExtra("ProgressState", ProgressActivity.PROGRESS_STATE_IN_PROGRESS);

                float progress = TimeUtils.nanosToSeconds(encoder.getProgressNanos());
                float max = TimeUtils.nanosToSeconds(encoder.getDurationNanos());

                // These values replace the 1.0 and 0.0 the progress screen was opened with;
                // current and max use the same unit.
                intent.putExtra("ProgressMax", max);
                intent.putExtra("ProgressCurrent", progress);
                intent.putExtra("ExtraSilentComplete", silent);

                context.sendBroadcast(intent);
            }
        }
    }
}
