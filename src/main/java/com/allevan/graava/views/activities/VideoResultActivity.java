/*
 * Shows the finished edit of a processing Session and lets the user save, share, edit, resize,
 * discard and rate it. onCreate restores the session and export state from the saved bundle or the
 * launching intent, makes sure the shared Screenplay exists, and then either adds
 * VideoResultFragment in real-time mode or first encodes a preview file through VideoExportUtil
 * with exportPreviewDelegate. Saving runs a full export through exportDelegate, which records the
 * output path in the exported map under a per-aspect key, so later saves and shares of the same
 * aspect reuse that file. The share, purchase and progress screens report back through
 * onActivityResult, which can set needCancelExport, polled by both delegates, or go on to the
 * publish offer and then the rating dialog.
 */
package com.allevan.graava.views.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.broadcastReceivers.GraavaEngineServiceBroadcastReceiver;
import com.allevan.graava.model.Post;
import com.allevan.graava.services.SuggestionService;
import com.allevan.graava.services.SyncMediaService;
import com.allevan.graava.session.Session;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.utils.DeviceCapabilityUtil;
import com.allevan.graava.utils.EncodingHelper;
import com.allevan.graava.utils.FileUtils;
import com.allevan.graava.utils.ShareHelper;
import com.allevan.graava.utils.SocialMediaType;
import com.allevan.graava.utils.inAppBilling.IabKeyStore;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.allevan.graava.utils.music.MusicManager;
import com.allevan.graava.utils.music.VideoExportUtil;
import com.allevan.graava.views.blur.BlurBehind;
import com.allevan.graava.views.components.AppRater;
import com.allevan.graava.views.components.GraavaVideoView.FlagEventsController;
import com.allevan.graava.views.components.VideoPreviewController;
import com.allevan.graava.views.fragments.VideoResultFragment;
import com.allevan.graava.views.tutorial.VideoResultTutorial;
import com.allevan.graavaengine.model.FinalCut;
import com.allevan.graavaengine.model.Interval;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.instabug.library.IBGInvocationMode;
import com.instabug.library.Instabug;
import com.calralio.graava.media.video.VideoDecoder;
import com.calralio.graava.screenplay.Screenplay;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class VideoResultActivity extends BaseGraavaActivity implements VideoResultFragment.OnVideoResultSelection{

    private static final String NAME = VideoResultActivity.class.getSimpleName();
    private static final String TAG = NAME;
    /**
     * EXPORTED_KEYS and EXPORTED_VALUES hold the exported map in the instance bundle as two
     * parallel string lists, written in onSaveInstanceState and paired again by index in onCreate.
     */
    private static final String EXPORTED_KEYS = "exportedKeys";
    private static final String EXPORTED_VALUES = "exportedValues";
    /**
     * Keys of the metadata map sent with each of the three uploads made after the user agrees in
     * offerPublishOnGraavaWall.
     */
    private static final String METADATA_APP_VERSION = "x-amz-meta-appversion";
    private static final String METADATA_USER_ID = "x-amz-meta-userid";
    private static final String METADATA_DEVICE_MODEL_ID = "x-amz-meta-devicemodel";
    private static final String RESULT_OUTPUT_FILE = "output_file";
    /**
     * Keys for the flags and the output path that onSaveInstanceState writes and onCreate reads
     * back.
     */
    private static final String RATE_ALREADY_SHOWN = "ratealreadyshown";
    private static final String ALREADY_UPLOAD = "alreadyUpload";
    private static final String IS_VIDEO_SAVED = "isVideoSaved";
    private static final String JUST_CREATED = "justCreated";

    /**
     * Boolean intent extra. When it is true, onCreate logs the suggestion reaction, adds the first
     * selected music to the recent items and, only on a first creation, saves the session to a
     * file.
     */
    public static final String EXTRA_FROM_SUGGESTION = "EXTRA_FROM_SUGGESTION";

    private Session mVideoProcessingSession;

    /**
     * Request code for the purchase flow. When onActivityResult gets it and watermark removal is
     * purchased, the screenplay and the preview are rebuilt.
     */
    public static final int IAB_REQUEST_CODE = 23232;

    /**
     * Set when the share screen returns a chosen destination, so a successful full export goes
     * straight to launchShare. exportDelegate clears it after every export, and saveSelected reads
     * it only to choose which analytics event to log.
     */
    private boolean mExportForShare = false;
    /**
     * Once true, rateVideo skips its dialog and only cleans up and finishes when asked to. It is
     * saved across recreation, so the dialog is shown at most once per result.
     */
    private boolean mRateAlreadyShown = false;
    /**
     * Set by each of the three answers to the publish offer, and saved and restored with the
     * instance state.
     */
    private boolean mAlreadyUploaded = false;
    /**
     * The last successfully exported full video. It is the source file for the upload in
     * offerPublishOnGraavaWall.
     */
    private File mOutputFile = null;
    /**
     * Maps the aspect key from makeExportedKey ("squared" or "wide") to the path of the exported
     * file. A hit lets saveSelected and sharedSelected reuse the file instead of exporting again.
     */
    private Map<String ,String> exported = new HashMap<>();
    /**
     * Found by tag or created in addVideoResultFragment. Callers check both it and its preview
     * controller for null before releasing or resuming playback.
     */
    private VideoResultFragment videoResultFragment;
    /**
     * Main-thread handler for the delayed notification cancel, the delayed preview encode and the
     * delayed publish offer.
     */
    private Handler updateUiHandler = new Handler();
    private ShowcaseView mTutorialView;
    /**
     * Computed once in onCreate from the tutorial stage. While true, back is ignored when the
     * tutorial view is showing, and closing the rating dialog does not finish the activity.
     */
    private boolean mTutorialActive;
    /**
     * True after a successful full export, which lets discardVideo skip its confirmation dialog.
     */
    private boolean mVideoSaved =false;
    /**
     * Destination picked in the share screen. It is forwarded with the exported file on the next
     * launchShare and cleared by sharedSelected and by launchShare when it has no file.
     */
    private SocialMediaType selectedSocialMediaType = null;

    /**
     * True from creation until the first onPause, so the first onResume does not resume the
     * preview controller. A restored bundle without this key defaults it to true.
     */
    private boolean mJustCreated = false;

    /**
     * Callbacks for the preview encode started in previewEncodeAndShow.
     */
    private VideoExportUtil.Delegate exportPreviewDelegate = new VideoExportUtil.Delegate() {
        @Override
        public void onStart() {
        }

        @Override
        public void onError() {
            showEncodeErrorDialog();

        }

        // On success, shows the encoded preview file in the existing or a new fragment. On
        // failure, flips the squared flag and applies the matching aspect to the shared
        // screenplay, which keeps the session and the screenplay in step. No new encode is started
        // from here.
        @Override
        public void onCompleted(boolean success, File outFile) {
            if(success){
                addVideoResultFragment(false,outFile.getAbsolutePath(), false);

            } else {
                // we have no preview
                boolean flag = !mVideoProcessingSession.isSquaredVideo();
                mVideoProcessingSession.setSquaredVideo(flag);
                Graava.getScreenplay().setAspect(flag ? Screenplay.Aspect.Square : Screenplay.Aspect.Rectangle);
            }
        }

        @Override
        public boolean needCancel() {
            return needCancelExport;
        }
    };

    /**
     * Callbacks for the full export started by saveSelected.
     */
    private VideoExportUtil.Delegate exportDelegate = new VideoExportUtil.Delegate() {
        @Override
        public void onStart() {
            // The preview controller is released before the export runs, and onCompleted resumes
            // it whatever the outcome.
            if( videoResultFragment != null && videoResultFragment.getPreviewController() != null)
                videoResultFragment.getPreviewController().release();

        }

        @Override
        public void onError() {
            showEncodeErrorDialog();

        }

        @Override
        public void onCompleted(boolean success, File outFile) {

            // On success, marks the video saved, deletes the stored session, has the media scanner
            // index the file and records its path under the current aspect key. For example, a
            // squared session that exports to path P leaves exported as {"squared" -> P}.
            if(success) {
                mVideoSaved = true;
                Session.deleteSession(getApplicationContext(), true);
                updateMediaContentProvider(outFile);
                mOutputFile = outFile;
                exported.put(makeExportedKey(), mOutputFile.getAbsolutePath());
                // The export was asked for by a share, so the share screen opens at once with the
                // new file.
                if (mExportForShare) {
                    launchShare(mOutputFile.getAbsolutePath());
                }

            }
            // Cleared on both outcomes, so a later plain save does not open the share screen.
            mExportForShare = false;
            if( videoResultFragment != null && videoResultFragment.getPreviewController() != null )
                videoResultFragment.getPreviewController().resume();
        }

        @Override
        public boolean needCancel() {
            return needCancelExport;
        }
    };
    /**
     * Read by both export delegates through needCancel(). Set when the progress screen returns
     * anything but PROGRESS_RESULT_COMPLETED, and cleared before each export.
     */
    private boolean needCancelExport = false;


    /**
     * State comes from savedInstanceState when the activity is recreated and from the intent
     * extras otherwise. The session is read from either bundle under "VIDEO_PROCESSING_SESSION".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session has to arrive in one of these bundles, because getFinalCut is called on it
        // below without a null check.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        if (bundle != null) {
            mVideoProcessingSession = bundle.getParcelable("VIDEO_PROCESSING_SESSION");
            // An empty default means that no output file has been recorded yet.
            String name = bundle.getString(RESULT_OUTPUT_FILE, "");
            if( !name.isEmpty() ){
                mOutputFile = new File( name );
            }
            mRateAlreadyShown = bundle.getBoolean(RATE_ALREADY_SHOWN,false);
            mAlreadyUploaded = bundle.getBoolean(ALREADY_UPLOAD, false);
            mVideoSaved = bundle.getBoolean(IS_VIDEO_SAVED, false);
            mJustCreated = bundle.getBoolean(JUST_CREATED, true);
            // Keys and values come back as parallel lists. Entry ii of each forms one pair, so the
            // values list must be at least as long as the keys list.
            List<String> keys = bundle.getStringArrayList(EXPORTED_KEYS);
            if( keys != null ){
                List<String> values =    bundle.getStringArrayList(EXPORTED_VALUES);
                for(int ii=0; ii<keys.size(); ii++){
                    exported.put( keys.get(ii) ,  values.get(ii) );
                }
            }
        } else  mJustCreated = true;

        setContentView(R.layout.video_result_activity);

        FinalCut finalCut = mVideoProcessingSession.getFinalCut();
        // The screenplay must exist before showPreview, because both the real-time fragment and
        // the preview encode use it.
        buildScreenplayIfNeeded(finalCut);

        // force is false, so a fragment that already exists under its tag, as after recreation, is
        // updated with new arguments instead of being replaced.
        boolean realTimePreview = showPreview(finalCut, false);

        Map<String, String> modeParams = new HashMap<>();
        modeParams.put("Realtime", realTimePreview ? "True" : "False");
        FlurryAgent.logEvent("VideoResultPreview_Mode",modeParams);



        // Cancels the video-processing notification after a delay of 3000 ms.
        updateUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager notifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.cancel(GraavaEngineServiceBroadcastReceiver.VideoProcessingNotificationId);
            }
        },3000);


        // Sends a broadcast whose action is this class's simple name, each time the activity is
        // created.
        Intent intent = new Intent();
        intent.setAction( TAG );
        sendBroadcast(intent);

        mTutorialActive = Session.getCameraTutorialStage() == Session.TutorialStages.VIDEO_RESULT;

        // Asks SuggestionService to dismiss on every creation, whatever the source of the intent.
        Intent i = SuggestionService.makeDismissIntent(this);
        startService(i);
        if( getIntent().getBooleanExtra(EXTRA_FROM_SUGGESTION, false ) ){

            Map<String, String> params = new HashMap<>();
            params.put("ShowResult", "True");
            FlurryAgent.logEvent("Suggestion_UserReaction", params);

            MusicManager manager = MusicManager.getInstance();
            // Only the first selected music goes to the recent items. The recents are loaded
            // before the add and stored after it.
            if( mVideoProcessingSession != null && mVideoProcessingSession.getSelectedMusics().size() > 0 ){
                manager.loadRecentItems(VideoResultActivity.this);
                manager.addMusicItemToRecent((MusicItem) mVideoProcessingSession.getSelectedMusics().get(0));
                manager.storeRecentItems(VideoResultActivity.this);
            }
        }

        // Runs only on a first creation from a suggestion, not on a recreation from saved state.
        // The session is saved to a file before the stored session and the flag-controller file
        // are deleted.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_FROM_SUGGESTION, false)) {
            mVideoProcessingSession.saveToFile(getApplicationContext(),true);
            Session.deleteSession(getApplicationContext(), false);
            FlagEventsController.deleteFlagControllerFile(getApplicationContext());
        }
    }

    /**
     * Chooses between real-time preview and a pre-encoded preview file, applies the choice, and
     * returns it so that onCreate can log the mode. Real time is used when the device supports it
     * or when the final cut has no Video interval. For example, a device that cannot preview in
     * real time, given a cut with one Video interval, gets false, and the encode is posted 100 ms
     * later.
     */
    private boolean showPreview(FinalCut finalCut, boolean force) {
        boolean canRealTimePreview = DeviceCapabilityUtil.canPreviewRealTime();
        boolean video = false;
        for( Interval i : finalCut.getIntervals()){
            if( i.getType() == FinalCut.IntervalType.Video ){
                video = true;
                break;
            }
        }
        if( canRealTimePreview || !video ){
            canRealTimePreview = true;
        } else {
            canRealTimePreview = false;
        }
        // The codec pool is allowed only in real-time mode.
        VideoDecoder.setAllowCodecPool(canRealTimePreview);

        final boolean forceRenewFragment = force;
        if (canRealTimePreview) {
            addVideoResultFragment(true,null, forceRenewFragment);
        } else {
            // The encode starts from the handler 100 ms later instead of running inline. When
            // called from onCreate, that is after onCreate returns.
            updateUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    previewEncodeAndShow(forceRenewFragment);
                }
            },100);
        }
        return canRealTimePreview;
    }

    /**
     * Rebuilds when no shared screenplay exists or when the session says none was built for it.
     * onActivityResult clears that flag after a purchase to force a rebuild.
     */
    private void buildScreenplayIfNeeded(FinalCut finalCut) {
        if (Graava.getScreenplay() == null || !mVideoProcessingSession.isScreenplayCreated() ) {
            Screenplay screenplay = VideoPreviewController.buildScreenplay(finalCut, this, this.mVideoProcessingSession );
            Graava.setScreenplay(screenplay);
            mVideoProcessingSession.setScreenplayCreated(true);
        }
    }


    /**
     * There are three cases. If the preview file exists while an export is running, the progress
     * screen is shown again when it is not already visible. If the file exists and nothing is
     * exporting, the file is shown. If the file is missing, a preview export is started.
     */
    private void previewEncodeAndShow(boolean forceRenew) {
        final boolean forceRenewFragment = forceRenew;
        Screenplay screenplay = Graava.getScreenplay();

        File file = mVideoProcessingSession.getPreviewFile();
        String message = getString(R.string.processing_creating_preview);
        if( file.exists()){
            if (VideoExportUtil.isExporting()){
                if( !ProgressActivity.isProgressVisible() ){
                    VideoExportUtil.getCurrentInstance().showProgressActivity(this, message);
                }
            } else {
                // we have preview on disk, show it
                addVideoResultFragment(false, file.getAbsolutePath(), forceRenewFragment);
            }
        } else {

            // Cleared before the new export so that a cancel left over from an earlier progress
            // screen does not stop it.
            needCancelExport = false;
            VideoExportUtil exportUtil = new VideoExportUtil();

            // The result arrives in exportPreviewDelegate, which shows the written file.
            exportUtil.exportVideo(this, screenplay, EncodingHelper.encodePreviewConfig(), exportPreviewDelegate,
                    true, file, message );
        }
    }

    /**
     * Only the session is replaced here. The fragment and the shared screenplay keep their current
     * state until something rebuilds them.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mVideoProcessingSession = bundle.getParcelable("VIDEO_PROCESSING_SESSION");
        }
    }

    /**
     * Writes back every value that onCreate reads. keySet and values of the same unmodified
     * HashMap iterate in the same order, so index i of both lists forms one pair.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if( mVideoProcessingSession != null )
            outState.putParcelable("VIDEO_PROCESSING_SESSION", mVideoProcessingSession);
        if( mOutputFile != null && !mOutputFile.getAbsolutePath().isEmpty() )
            outState.putString(RESULT_OUTPUT_FILE, mOutputFile.getAbsolutePath());
        outState.putBoolean(RATE_ALREADY_SHOWN,mRateAlreadyShown);
        outState.putBoolean(ALREADY_UPLOAD,mAlreadyUploaded);
        outState.putBoolean(IS_VIDEO_SAVED,mVideoSaved);
        outState.putStringArrayList(EXPORTED_KEYS, new ArrayList<>(exported.keySet()));
        outState.putStringArrayList(EXPORTED_VALUES, new ArrayList<>(exported.values()));
        outState.putBoolean(JUST_CREATED, mJustCreated);
    }

    /**
     * Shown by the onError of both delegates. The OK button only closes the dialog.
     */
    private void showEncodeErrorDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(getString(R.string.error_encode_video))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
        FlurryAgent.logEvent("FailedOnCodec_Encode");
    }


    /**
     * Reuses the fragment found by tag unless forceNew is set. In that case the old fragment's
     * controller is released and the fragment is removed first. A new fragment gets the session,
     * the mode and the preview path (null in real-time mode) as arguments, while an existing one
     * receives the new session and path through applyNewArguments.
     */
    private void addVideoResultFragment(boolean realTime, String previewFileName, boolean forceNew) {

        videoResultFragment = (VideoResultFragment) getSupportFragmentManager().findFragmentByTag(VideoResultFragment.NAME);
        if( forceNew && videoResultFragment != null ){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if( videoResultFragment.getPreviewController() != null )
                videoResultFragment.getPreviewController().release();
            ft.remove(videoResultFragment);
            // commitAllowingStateLoss does not throw when the activity state has already been
            // saved.
            ft.commitAllowingStateLoss();
            videoResultFragment = null;
        }
        if( videoResultFragment == null ){

        videoResultFragment = new VideoResultFragment();
        Bundle args = new Bundle();
        args.putParcelable("VIDEO_PROCESSING_SESSION", mVideoProcessingSession);
        args.putBoolean("REALTIME_MODE_ARG", realTime);
        args.putString("PREVIEW_FILE_ARG", previewFileName);
        videoResultFragment.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, videoResultFragment, VideoResultFragment.NAME);
        // The new fragment goes on the back stack of the container, replacing whatever the
        // container held.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        } else {
            videoResultFragment.applyNewArguments(mVideoProcessingSession, previewFileName);
        }

    }


    /**
     * Once the video is saved, goes straight to the rating dialog, which finishes the activity.
     * Otherwise a confirmation comes first. Discard rates, logs and deletes the stored session,
     * and cancel leaves everything as it was.
     */
    private void discardVideo() {
        if( mVideoSaved ){
            rateVideo(true);
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.preview_discard_message)
                .setPositiveButton(R.string.preview_discard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        rateVideo(true);
                        FlurryAgent.logEvent("DiscardVideo");
                        Session.deleteSession(getApplicationContext(),true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }


    /**
     * While the tutorial is active and its view is showing, back does nothing. Otherwise it takes
     * the same path as discard.
     */
    @Override
    public void onBackPressed() {
        if (!mTutorialActive || mTutorialView == null || !mTutorialView.isShowing()) {
            discardVideo();
        }
    }

    /**
     * Moves the tutorial from VIDEO_RESULT to ADJUST and hides its view, releases the preview, and
     * opens EditResultActivity with the current session. This activity is not finished.
     */
    @Override
    public void editSelected() {
        if( mTutorialActive ){
            if (mTutorialView != null && mTutorialView.isShowing()) {
                mTutorialView.hide();
            }
            if( Session.getCameraTutorialStage() == Session.TutorialStages.VIDEO_RESULT ) {
                Session.setCameraTutorialStage(Session.TutorialStages.ADJUST);
            }
        }

        if( videoResultFragment != null && videoResultFragment.getPreviewController() != null )
            videoResultFragment.getPreviewController().release();
        Bundle bundle = new Bundle();
        bundle.putParcelable("VIDEO_PROCESSING_SESSION", mVideoProcessingSession);
        Intent intent = new Intent(this, EditResultActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * From here on, each onResume resumes the preview controller.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mJustCreated = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if( !mJustCreated && videoResultFragment != null && videoResultFragment.getPreviewController() != null )
            videoResultFragment.getPreviewController().resume();
    }

    /**
     * A missing export for the current aspect gives a null path, which makes launchShare ask for a
     * destination first. Any previously chosen destination is dropped.
     */
    @Override
    public void sharedSelected() {
        String exportedFilePath = exported.get(makeExportedKey());
        selectedSocialMediaType = null;
        launchShare(exportedFilePath);
    }

    /**
     * The share screen starts only after BlurBehind reports completion. Its result comes back to
     * onActivityResult under SHARE_REQUEST_ID.
     */
    private void launchShare(final String filePathToShare) {
        BlurBehind.getInstance().execute(this, new BlurBehind.OnBlurCompleteListener() {

            @Override
            public void onBlurComplete() {
                Intent intent = new Intent(VideoResultActivity.this, ShareMediaActivity.class);
                // With no file yet, the share screen only picks a destination. SHARE_RESULT_SELECTED
                // comes back to SHARE_REQUEST_ID, which exports with mExportForShare set and then
                // shares the file.
                if (filePathToShare == null || filePathToShare.length() == 0) {
                    selectedSocialMediaType = null;
                    intent.setAction("SELECT_DESTINATION_ACTION");
                } else {
                    intent.setAction("SELECT_SHARE_ACTION");
                    intent.putExtra("ExtraVideoPath", filePathToShare);
                    if(selectedSocialMediaType != null){
                        intent.putExtra("SocialMediaType", selectedSocialMediaType);
                    }
                }
                startActivityForResult(intent, ShareMediaActivity.SHARE_REQUEST_ID);
            }
        });
    }

    /**
     * The analytics event depends on whether the call comes from a share. If the current aspect
     * was already exported, that file opens in a viewer. Otherwise a full export starts. For
     * example, after exporting squared and switching to wide through adjustSize, the key "wide"
     * has no entry, so a new export runs.
     */
    @Override
    public void saveSelected() {
        if( !mExportForShare) {
            Map<String, String> params = new HashMap<>();
            params.put("SocialMedia", "Save_Button");
            params.put("Success", String.valueOf(true));
            FlurryAgent.logEvent("ShareVideo", params);
            FlurryAgent.logEvent("Save_DirectButton");
        } else {
            FlurryAgent.logEvent("Save_BeforeShare");
        }

        String exportedFilePath = exported.get(makeExportedKey());
        if (exportedFilePath != null) {
            Intent intent = VideoExportUtil.makeVideoViewIntent(exportedFilePath);
            // A file:// Uri may not leave the app from Android 7 on (target 25), so the viewer gets
            // the media store's content Uri of the scanned export when it has one.
            String contentUri = ShareHelper.getVideoContentUriFromFilePath(this, exportedFilePath);
            if (contentUri != null) {
                intent.setDataAndType(Uri.parse(contentUri), "video/mp4");
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app able to view the video, a toast shows the exception message.
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Cleared so that a cancel left over from an earlier progress screen does not stop this
            // export.
            needCancelExport = false;
            VideoExportUtil exportUtil = new VideoExportUtil();

            exportUtil.exportVideo(this, Graava.getScreenplay(), exportDelegate);
        }
    }





    /**
     * Handles three request codes: the share screen, the purchase flow and the progress screen.
     * Any other request code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult() called with: " + "requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");

        if(requestCode == ShareMediaActivity.SHARE_REQUEST_ID ){
            // SHARE_RESULT_SELECTED means a destination was picked; the chosen SocialMediaType goes with the share
            // after the export.
            if( resultCode == ShareMediaActivity.SHARE_RESULT_SELECTED ){
                // data is read without a null check for this result code. The destination is kept
                // for the share that exportDelegate launches after saveSelected's export.
                selectedSocialMediaType = (SocialMediaType) data.getSerializableExtra("SocialMediaType");
                mExportForShare = true;
                saveSelected();
            }
        } else if (requestCode == IAB_REQUEST_CODE) {
            // After a purchase, the cached previews are deleted, the fragment drops its
            // remove-watermark button, and the screenplay is rebuilt. force true then replaces the
            // fragment instead of reusing it.
            if (IabKeyStore.getInstance().watermarkRemovePurchased()) {
                FileUtils.cleanPreviews(getApplicationContext());
                videoResultFragment.removeRemoveWatermarkButton();
                mVideoProcessingSession.setScreenplayCreated(false);
                buildScreenplayIfNeeded(mVideoProcessingSession.getFinalCut());
                showPreview(mVideoProcessingSession.getFinalCut(), true);
            }
        } else if( requestCode == ProgressActivity.PROGRESS_REQUEST_ID ) { // it's a show video
            // Any result but PROGRESS_RESULT_COMPLETED asks running exports to cancel through needCancel().
            if (resultCode != ProgressActivity.PROGRESS_RESULT_COMPLETED) {
                needCancelExport = true;
            } else {
                // A completion marked silent skips the publish offer. Otherwise the offer appears
                // 1000 ms later.
                final boolean silentComplete = data!= null && data.getBooleanExtra("ExtraSilentComplete", false);
                if(!silentComplete){
                    updateUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            offerPublishOnGraavaWall();
                        }
                    }, 1000 );

                }

            }
        }
    }

    /**
     * Each answer, whether yes, no or the back key, sets mAlreadyUploaded and calls
     * rateVideo(false), so the activity stays open afterwards. Only yes starts a background thread
     * that uploads the video, its thumbnail and the analysis result, in that order.
     */
    private void offerPublishOnGraavaWall(){
        new AlertDialog.Builder(this)
                .setMessage(R.string.share_graava_wall)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mAlreadyUploaded = true;

                        HashMap<String, String> params = new HashMap<>();
                        params.put("Answer", "Yes");
                        FlurryAgent.logEvent("AskUserForPublishVideo", params);

                        // The uploads run off the main thread, and the rating dialog opens at once
                        // without waiting for them.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing is uploaded when no exported output file is recorded.
                                if (mOutputFile != null && !mOutputFile.getAbsolutePath().isEmpty()) {
                                    try {
                                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                        final String version = pInfo.versionName;
                                        Log.d(TAG, "Starting upload process for the video");

                                        // The same metadata map goes with all three uploads: the
                                        // text "Android - " followed by versionName, the identity
                                        // id and Build.MODEL.
                                        HashMap<String,String> metadata = new HashMap<String, String>();
                                        metadata.put(METADATA_APP_VERSION, String.format("Android - %s", version));
                                        metadata.put(METADATA_USER_ID, CognitoSyncClientManager.getIdentityId());
                                        metadata.put(METADATA_DEVICE_MODEL_ID, Build.MODEL);


                                        // The video is stored under its file name without the
                                        // directory part.
                                        String fileName = FilenameUtils.getName(mOutputFile.getAbsolutePath());
                                        boolean res = SyncMediaService.uploadFile(Graava.getAppContext(), fileName,
                                                getResources().getString(R.string.wall_bucket_name),
                                                mOutputFile.getAbsolutePath(), metadata);

                                        // A failed upload ends the thread here, so the uploads
                                        // after it are skipped.
                                        if (!res) {
                                            Thread.currentThread().interrupt();
                                            return;
                                        }

                                        // The thumbnail is written next to a path derived from the
                                        // video path. For PNG, which is lossless, Bitmap.compress
                                        // ignores the quality value 90.
                                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mOutputFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                                        Log.d(TAG, "Starting upload process for the thumbnail");

                                        File outputFile = new File(Post.getThumbnailPathFromVideo(mOutputFile.getAbsolutePath()));

                                        // write the bytes in file
                                        FileOutputStream fOut = new FileOutputStream(outputFile);
                                        // The stream is closed in finally even if compress or
                                        // flush throws.
                                        try {
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                                            fOut.flush();
                                        } finally {
                                            fOut.close();
                                        }

                                        // The thumbnail goes to the same bucket as the video,
                                        // under its own file name.
                                        res = SyncMediaService.uploadFile(Graava.getAppContext(),
                                                FilenameUtils.getName(outputFile.getAbsolutePath()),
                                                getResources().getString(R.string.wall_bucket_name),
                                                outputFile.getAbsolutePath(), metadata);


                                        if (!res) {
                                            Thread.currentThread().interrupt();
                                            return;
                                        }

                                        //upload final cut matrix file

                                        String srcPath = mVideoProcessingSession.getAnalysisResultPath();
                                        Log.d(TAG, "Starting upload final cut matrix: " + srcPath);


                                        // The analysis result is stored in the matrix bucket under
                                        // the video's base name plus ".finalcuts". For example,
                                        // "clip.mp4" gives "clip.finalcuts".
                                        String key = FilenameUtils.getBaseName(fileName);
                                        key += ".finalcuts";

                                        res = SyncMediaService.uploadFile(Graava.getAppContext(),
                                                key,
                                                getResources().getString(R.string.matrix_bucket_name),
                                                srcPath, metadata);

                                        if (!res) {
                                            Thread.currentThread().interrupt();
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, "uploadFile: ", ex);
                                        Fabric.getLogger().d(TAG, "VideoWallUpload", ex.getCause());
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("Result", "Failed");
                                        FlurryAgent.logEvent("VideoWallUpload", params);
                                        VideoResultActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Graava.getAppContext(),
                                                        Graava.getAppContext().getString(R.string.error_publishing_on_wall),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        Thread.currentThread().interrupt();
                                        // we have error on upload, but not force close on this
                                    }
                                    Thread.currentThread().interrupt();
                                }
                            }
                        }).start();
                        rateVideo(false);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mAlreadyUploaded = true;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Answer", "No");
                        FlurryAgent.logEvent("AskUserForPublishVideo", params);
                        rateVideo(false);
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    mAlreadyUploaded = true;
                    dialog.dismiss();

                    rateVideo(false);

                }
                return true;
            }
        }).show();


    }


    /**
     * Indexing the export puts it in the media store, where saveSelected looks up a content Uri
     * for it.
     */
    private void updateMediaContentProvider( final File outFile) {
        MediaScannerConnection.scanFile(this, new String[]{outFile.getAbsolutePath()}, null, null);
    }


    /**
     * Derived from the session's squared flag, which adjustSize and a failed preview encode can
     * toggle. The exported map therefore keeps one file per aspect.
     */
    private String makeExportedKey() {
        return mVideoProcessingSession.isSquaredVideo() ? "squared" :"wide" ;
    }


    /**
     * When the dialog was already shown, the method only cleans the caches and finishes, and only
     * if finish is true. Otherwise it shows the five-star dialog. finish decides whether the
     * activity closes once the rating is settled.
     */
    @Override
    public void rateVideo(final boolean finish) {
        if( mRateAlreadyShown ){
            if(finish) {
                FileUtils.cleanInstaCache(getApplicationContext());
                FileUtils.cleanPreviews(getApplicationContext());

                finish();
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rating_video, null);
        builder.setView(view);
        // However the dialog closes, it counts as shown. The activity finishes here only when
        // finish is true and the tutorial is not active.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRateAlreadyShown = true;
                if(!mTutorialActive && finish){
                    FileUtils.cleanInstaCache(getApplicationContext());
                    FileUtils.cleanPreviews(getApplicationContext());
                    finish();
                }
            }
        });
        final AlertDialog ad = builder.show();
        final View ratingContainer = view.findViewById(R.id.rating_container);
        final Handler animationHandler = new Handler();
        View.OnClickListener ratingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each star button's tag holds its number as a string, "1" to "5", which also
                // serves to find the stars to fill.
                final int rating = Integer.parseInt((String) v.getTag());
                Log.d(TAG, "Rating clicked: "+rating);

                Map<String,String> map=new HashMap<>();
                map.put("Rating", String.valueOf(rating));
                FlurryAgent.logEvent("RateVideo",map);

                // Stars 1 to rating each start a 200 ms scale 100 ms after the previous one and
                // then switch to the filled image. For rating 3, the scales start at 0, 100 and
                // 200 ms and the fills land at 200, 300 and 400 ms.
                for (int i = 1; i <= rating; i++) {
                    final ImageButton ratingButton = (ImageButton) ratingContainer.findViewWithTag("" + i);
                    animationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation anim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            anim.setFillAfter(true);
                            anim.setDuration(200);
                            ratingButton.startAnimation(anim);

                            animationHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ratingButton.setImageResource(R.drawable.graava_red_solid);
                                }
                            }, 200);
                        }
                    }, (i - 1) * 100);
                }

                // Waits until the last star has filled: for rating 3, the delay is 3*100+200 = 500
                // ms, after the last fill at 400 ms.
                int totalDelay = rating * 100 + 200;
                animationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Ratings of 1 or 2 either show the tutorial's bad-grade step or ask for
                        // feedback. A rating of 5 goes to AppRater, and 3 or 4 simply close the
                        // dialog.
                        if (rating <= 2) {
                            if (mTutorialActive) {
                                ad.dismiss();
                                mTutorialView = VideoResultTutorial.badGrade(VideoResultActivity.this);
                            } else {
                                new AlertDialog.Builder(VideoResultActivity.this)
                                        .setMessage(R.string.rate_how_can_we_improve)
                                        .setPositiveButton(R.string.rate_have_feedback, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Opens the feedback sender before the dialog
                                                // closes.
                                                Instabug.invoke(IBGInvocationMode.IBGInvocationModeFeedbackSender);
                                                ad.dismiss();
                                                if(finish)
                                                    finish();
                                            }
                                        })
                                        .setNegativeButton(R.string.rate_not_now, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // User cancelled the dialog
                                                ad.dismiss();
                                                if(finish)
                                                    finish();
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                if (!mTutorialActive){
                                                    ad.dismiss();
                                                    if(finish)
                                                        finish();
                                                }

                                            }
                                        })
                                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                              @Override
                                                              public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                                  if (keyCode == KeyEvent.KEYCODE_BACK){
                                                                      ad.dismiss();
                                                                      if(finish)
                                                                          finish();
                                                                  }
                                                                  return true;
                                                              }
                                                          }
                                        )
                                        .show();
                            }
                        } else if (rating == 5) {
                            AppRater rater = new AppRater();
                            // A false return means that AppRater showed nothing, so the dialog is
                            // closed here instead of in its button callback.
                            if( !rater.gotMaximumRating(VideoResultActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ad.dismiss();
                                    if(finish)
                                        finish();
                                }
                            }) ) {
                                // not really show dialog, finish and return from this callback
                                ad.dismiss();
                                if(finish)
                                    finish();
                            }

                        } else {
                            ad.dismiss();
                            if(finish)
                                finish();
                        }
                    }
                }, totalDelay);
                // Set on the click itself, before the delayed outcome runs.
                mRateAlreadyShown = true;
            }
        };

        // All five stars start with the border image and share one listener.
        for (int i = 1; i <= 5; i++) {
            ImageButton ratingButton = (ImageButton) ratingContainer.findViewWithTag("" + i);
            ratingButton.setOnClickListener(ratingClickListener);
            ratingButton.setImageResource(R.drawable.graava_red_border);
        }
    }

    /**
     * Takes the same path as back: discardVideo.
     */
    @Override
    public void discard() {
        discardVideo();
    }

    /**
     * Toggles between square and wide, marks the choice as fixed, applies it to the shared
     * screenplay and runs previewEncodeAndShow without forcing a new fragment, whichever mode
     * showPreview chose. The aspect key changes as well, so the next save exports again unless
     * that aspect already has a file.
     */
    @Override
    public void adjustSize() {

        boolean flag = !mVideoProcessingSession.isSquaredVideo();
        mVideoProcessingSession.setSquaredVideo(flag );

        Map<String, String> modParams = new HashMap<>();
        modParams.put("Squared", String.valueOf(flag));
        FlurryAgent.logEvent("VideoResultPreview_ChangeSquaredMode", modParams);

        mVideoProcessingSession.setSquaredVideoFixed(true);

        Graava.getScreenplay().setAspect(flag ? Screenplay.Aspect.Square : Screenplay.Aspect.Rectangle);
        previewEncodeAndShow(false);

    }
}
