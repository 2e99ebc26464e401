/*
 * Shows a ring of share destinations over a blurred copy of the screen behind it, and for a video
 * file either returns the tapped destination to the caller or starts sharing the file there.
 * onCreate reads the video path and an optional destination from the launching intent and wires
 * each button to shareVideo. It places the buttons on a circle once the root view has been
 * measured. shareVideo chooses by the intent action: SELECT_DESTINATION_ACTION finishes with the
 * chosen type as the result, and any other action hands the file to the task for that destination.
 * With PERFORM_SHARE_ACTION and a destination in the extras, sharing starts at once without a tap.
 */
package com.allevan.graava.views.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;
import com.allevan.graava.mediaTasks.FacebookShareIntentTask;
import com.allevan.graava.mediaTasks.SaveVideoResultTask;
import com.allevan.graava.mediaTasks.ShareIntentTask;
import com.allevan.graava.mediaTasks.common.ProgressListener;
import com.allevan.graava.mediaTasks.common.ShareResults;
import com.allevan.graava.mediaTasks.common.ShareTaskResult;
import com.allevan.graava.mediaTasks.vimeo.support.VimeoAPIHelper;
import com.allevan.graava.mediaTasks.vine.ShareVineTask;
import com.allevan.graava.utils.ShareHelper;
import com.allevan.graava.utils.SocialMediaType;
import com.allevan.graava.views.blur.BlurBehind;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShareMediaActivity extends BaseGraavaActivity {

    private static final String NAME = ShareMediaActivity.class.getSimpleName();
    private static final String TAG = NAME;
    //region Extra constants
    public static final String EXTRA_VIDEO_PATH = "ExtraVideoPath";
    /**
     * Key for a serialized SocialMediaType; onCreate reads it from the launching intent, and
     * selection mode writes it into the result intent.
     */
    public static final String EXTRA_SOCIAL_MEDIA_TYPE = "SocialMediaType";
    public static final int SHARE_REQUEST_ID = 2001;
    /**
     * Action under which a tap only reports the chosen destination back through setResult, and no
     * file is shared.
     */
    public static final String SELECT_DESTINATION_ACTION = "SELECT_DESTINATION_ACTION";
    /**
     * Action under which onCreate calls shareVideo straight away, if EXTRA_SOCIAL_MEDIA_TYPE was
     * supplied.
     */
    public static final String PERFORM_SHARE_ACTION = "SELECT_SHARE_ACTION";
    /**
     * Result code passed to setResult together with the chosen type.
     */
    public static final int SHARE_RESULT_SELECTED = 100;
    /**
     * Video path from EXTRA_VIDEO_PATH; if it is null or empty, shareVideo only logs and shares
     * nothing.
     */
    private String mFilepath;
    /**
     * Stays null when the intent lacks the extra, which turns off the automatic share at the end
     * of onCreate.
     */
    private SocialMediaType mSocialMediaType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFilepath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        if(getIntent().hasExtra(EXTRA_SOCIAL_MEDIA_TYPE)){
            mSocialMediaType = (SocialMediaType)getIntent().getSerializableExtra(EXTRA_SOCIAL_MEDIA_TYPE);
        }
        setContentView(R.layout.fragment_share_media);
        final RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        final ImageButton vine = (ImageButton) findViewById(R.id.vine),
                whatsapp = (ImageButton) findViewById(R.id.whatsapp),
                instagram = (ImageButton) findViewById(R.id.instagram),
                twitter = (ImageButton) findViewById(R.id.twitter),
                facebook = (ImageButton) findViewById(R.id.facebook),
                vimeo = (ImageButton) findViewById(R.id.vimeo),
                youtube = (ImageButton) findViewById(R.id.youtube),
                googlePlus = (ImageButton) findViewById(R.id.google_plus),
                local = (ImageButton) findViewById(R.id.local),
                close = (ImageButton) findViewById(R.id.close);
        // Each listener captures its own destination; the local button maps to More.
        configurateShareButton(R.id.vimeo, root, SocialMediaType.Vimeo);
        configurateShareButton(R.id.instagram, root, SocialMediaType.Instagram);
        configurateShareButton(R.id.whatsapp, root, SocialMediaType.WhatsApp);
        configurateShareButton(R.id.youtube, root, SocialMediaType.YouTube);
        configurateShareButton(R.id.vine, root, SocialMediaType.Vine);
        configurateShareButton(R.id.facebook, root, SocialMediaType.Facebook);
        configurateShareButton(R.id.twitter, root, SocialMediaType.Twitter);
        configurateShareButton(R.id.google_plus, root, SocialMediaType.GooglePlus);
        configurateShareButton(R.id.local, root, SocialMediaType.More);

        // List order sets each button's place on the circle: index 0 sits at angle 0, directly
        // right of the center, and each later index moves one step counter-clockwise.
        final ArrayList<ImageButton> shareButtonImages = new ArrayList<>();
        shareButtonImages.add(vine);
        shareButtonImages.add(whatsapp);
        shareButtonImages.add(instagram);
        shareButtonImages.add(twitter);
        shareButtonImages.add(facebook);
        shareButtonImages.add(vimeo);
        shareButtonImages.add(youtube);
        shareButtonImages.add(googlePlus);
        shareButtonImages.add(local);

        ViewTreeObserver vto = root.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the placement run only once, on the first
                // layout pass, when the views have real sizes (before layout they are zero).
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                float circle_center_x = root.getX() + root.getWidth()/2;
                float circle_center_y = root.getY() + root.getHeight()/2;
                // The circle must fit the shorter side of the root.
                int smallestSize;
                if (root.getWidth() > root.getHeight()){
                    smallestSize = root.getHeight();
                } else {
                    smallestSize = root.getWidth();
                }

                // Uses the first button's larger side as the margin for every button. Example:
                // root 1080x1920 and button 150x150 give smallestSize 1080 and radius 1080/2 - 150
                // = 390.
                int correction;
                if (shareButtonImages.get(0).getWidth() > shareButtonImages.get(0).getHeight()){
                    correction = shareButtonImages.get(0).getWidth();
                } else {
                    correction = shareButtonImages.get(0).getHeight();
                }
                float radius = smallestSize/2 - correction;
                for (int i=0; i<shareButtonImages.size(); i++){
                    // Nine buttons give steps of 2π/9, or 40 degrees, so button 2 sits at 80
                    // degrees.
                    double angle = i * (2*Math.PI / shareButtonImages.size());
                    // Half the button's size is subtracted so its center lies on the circle. The y
                    // term subtracts the sine because screen y grows downward, so larger angles
                    // move up the screen.
                    float position_x = (float) (circle_center_x + radius * Math.cos(angle)) - shareButtonImages.get(i).getWidth()/2;
                    float position_y = (float) (circle_center_y - radius * Math.sin(angle)) - shareButtonImages.get(i).getHeight()/2;
                    shareButtonImages.get(i).setX(position_x);
                    shareButtonImages.get(i).setY(position_y);
                }


                // The close button is not in the list and goes at the circle's center.
                close.setX(circle_center_x - close.getWidth()/2);
                close.setY(circle_center_y - close.getHeight()/2);
            }

        });

        // blur background and set close listener
        BlurBehind.getInstance().withAlpha(100).setBackground(this);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // if necessary perform share action
        if(getIntent().getAction().equals(PERFORM_SHARE_ACTION) && mSocialMediaType != null){
            shareVideo(mSocialMediaType);
        }

    }

    /**
     * Looks the button up through root and binds a click on it to shareVideo for the given
     * destination.
     */
    private void configurateShareButton(int id, final View root, final SocialMediaType socialMediaType){
        ImageButton shareButton = (ImageButton)root.findViewById(id);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideo(socialMediaType);
            }
        });
    }

    /**
     * The allowed check comes first, so selection mode also offers the install prompt when the
     * destination is not allowed.
     */
    private void shareVideo(final SocialMediaType socialMediaType){
        File fileToShare;
        // check whether sharing is allowed for a specific type
        if(!ShareHelper.isSharingAllowed(socialMediaType, this)){
            Log.d(TAG, "Sharing is not allowed for "+socialMediaType);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The install button opens the store page for the package ShareHelper returns for this
            // destination; cancel has no listener and just closes the dialog.
            builder.setMessage(ShareHelper.getOfferDownloadAppMessage(socialMediaType, this))
                    .setPositiveButton(R.string.share_install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // download app
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ShareHelper.getPackageName(socialMediaType))));
                            } catch (ActivityNotFoundException e) {
                                // No app store is installed to get the app from.
                                Log.d(TAG, "No app store to install " + socialMediaType);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else if(getIntent().getAction().equals(SELECT_DESTINATION_ACTION)){
            // Selection mode returns the tapped destination to the caller and closes without
            // touching the file.
            Intent outData = new Intent();
            outData.putExtra(EXTRA_SOCIAL_MEDIA_TYPE, socialMediaType);
            setResult(SHARE_RESULT_SELECTED, outData);
            finish();
        } else {
            // we are allowed to share, do it
            // source video path
            if (mFilepath == null || mFilepath.isEmpty()) {
                // Nothing is shown to the user, and the activity stays open.
                Log.d(TAG, "Select some video to share!");
            } else {
                fileToShare = new File(mFilepath);
                // Most destinations use ShareIntentTask with a target package. Facebook and Vine
                // use their own tasks, and Vimeo shows a dialog first.
                switch (socialMediaType) {
                    case Local:
                        SaveVideoResultTask saveTask = new SaveVideoResultTask(this, fileToShare);
                        saveTask.execute();
                        // Local closes the activity right after starting the save; the other cases
                        // leave it open.
                        finish();
                        break;
                    case YouTube:
                        ShareIntentTask youtubeTask = new ShareIntentTask(this, fileToShare, "com.google.android.youtube");
                        youtubeTask.execute();
                        break;
                    case WhatsApp:
                        ShareIntentTask whatsAppTask = new ShareIntentTask(this, fileToShare, "com.whatsapp");
                        whatsAppTask.execute();
                        break;
                    case Instagram:
                        ShareIntentTask instagramTask = new ShareIntentTask(this, fileToShare, "com.instagram.android");
                        instagramTask.execute();
                        break;
                    case Facebook:
                        FacebookShareIntentTask facebookShareIntentTask = new FacebookShareIntentTask(this, fileToShare);
                        facebookShareIntentTask.execute();
                        break;
                    case Twitter:
                        ShareIntentTask twitter = new ShareIntentTask(this, fileToShare, "com.twitter.android");
                        twitter.execute();
                        break;
                    case Vimeo:
                        // Vimeo starts with a dialog for the video's metadata instead of a task.
                        VimeoAPIHelper.showVimeoVideoMetadataDialog(this, fileToShare);
                        break;
                    case GooglePlus:
                        ShareIntentTask googleTask = new ShareIntentTask(this, fileToShare, "com.google.android.apps.plus");
                        googleTask.execute();
                        break;

                    case More:
                        // More passes no target package, unlike the other ShareIntentTask cases.
                        ShareIntentTask shareOtherTask = new ShareIntentTask(this, fileToShare, null);
                        shareOtherTask.execute();
                        break;
                    case Vine:
                        ShareVineTask vineTask = new ShareVineTask(this, fileToShare, new ProgressListener() {
                            @Override
                            public void transferred(long num, long total) {
                                // Progress is only logged, not shown on screen.
                                Log.d(TAG, "ShareVineTask transferred: " + "num = [" + num + "] of total = [" + total + "]");
                            }

							@Override
							public void complete(ShareTaskResult result) {
								// Only FAIL and SUCCESS produce a toast; any other result ends
								// silently.
								if (result.getResult() == ShareResults.FAIL ||
                                        result.getResult() == ShareResults.SUCCESS) {
									Toast.makeText(ShareMediaActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
								}
							}
                        });
                        vineTask.execute();
                        break;
                    // Any destination not listed does nothing here, but it is still logged below.
                    default:
                        break;
                }
                // log socialMediaType that was selected by user
                Map<String, String> params = new HashMap<String, String>();
                // The event is logged for every dispatch with a non-empty path, including the
                // default case, before any task has finished.
                params.put("SocialMedia", socialMediaType.toString());
                FlurryAgent.logEvent("ShareVideo", params);
            }
        }

    }
}
