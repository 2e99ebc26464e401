/*
 * Collects a title, description and privacy choice for a video file in a dialog, then gets OAuth
 * credentials and hands the upload to VimeoUploadService through an Intent. The share button first
 * checks connectivity and that both text fields are filled. It then starts an AsyncTask that
 * requests credentials with a callback. The callback reads the access token and the current field
 * and switch values, so these views must still be bound when it runs. The file and context come
 * from newInstance, or are restored in onCreate before any view exists.
 */
package com.allevan.graava.mediaTasks.vimeo.support;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.allevan.graava.R;
import com.allevan.graava.mediaTasks.vimeo.VimeoUploadService;
import com.allevan.graava.utils.NetworkUtils;
import com.google.api.client.auth.oauth2.Credential;
import com.wuman.android.auth.OAuthManager;
import com.wuman.android.auth.oauth2.support.VimeoRetryException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;

public class VimeoMetadataDialogFragment extends DialogFragment{

    private static final String TAG = VimeoMetadataDialogFragment.class.getSimpleName();

    private EditText videoName;
    private EditText videoDescription;
    private Switch privacySwitch;
    /**
     * Set by newInstance; when the system recreates the fragment it uses the no-arg constructor,
     * so this is null until onCreate reads it back from the arguments.
     */
    private File fileToShare;
    /**
     * Used only to build and start the upload service Intent, so the upload does not depend on
     * this dialog staying open.
     */
    private Context context;

    /**
     * The file is also kept in fragment arguments so it survives recreation; the context falls
     * back to the application context of the hosting activity.
     */
    public static VimeoMetadataDialogFragment newInstance(File file, Context c){
        VimeoMetadataDialogFragment f = new VimeoMetadataDialogFragment();
        f.fileToShare = file;
        f.context = c;
        Bundle args = new Bundle();
        // The key "file" must match the one read in onCreate; File is Serializable, so it can be
        // stored in the Bundle.
        args.putSerializable("file", file);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation only the argument Bundle still holds the file, so it is read back
        // before the view needs it.
        if (fileToShare == null && getArguments() != null) {
            fileToShare = (File) getArguments().getSerializable("file");
        }
        if (context == null) {
            // onCreate runs while the fragment is attached, so getActivity() returns the hosting
            // activity here.
            context = getActivity().getApplicationContext();
        }
        // The dialog is created after onCreate, so the no-title style and theme must be set here
        // to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_vimeo_metadata, container, false);
        videoName = (EditText)v.findViewById(R.id.vimeo_metadata_name);
        videoDescription = (EditText)v.findViewById(R.id.vimeo_metadata_description);

        Button cancelButton = (Button)v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VimeoMetadataDialogFragment.this.dismiss();
            }
        });

        privacySwitch = (Switch)v.findViewById(R.id.vimeo_metadata_privacy);

        //semi-transparent black background for the dialog window
        ColorDrawable backgroundColor = new ColorDrawable(Color.BLACK);
        // An alpha of 200 out of 255 gives roughly 78% opacity.
        backgroundColor.setAlpha(200);
        // The dialog already exists when the view is inflated, so its window can be styled here.
        getDialog().getWindow().setBackgroundDrawable(backgroundColor);

        Button loginButton = (Button)v.findViewById(R.id.vimeo_share);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked first, so no credential request starts without a connection.
                if(!NetworkUtils.isConnectedToInternet(getActivity())){
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only length is checked, so a single space passes; both values are sent to the
                // service as extras.
                if(videoName.getText().length() == 0 || videoDescription.getText().length() == 0){
                    Toast.makeText(getActivity(), getResources().getString(R.string.social_vimeo_attributes_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                //once credentials are obtained, start the upload
                final int[] tokenServerFailures = {0};
                // The counter lives in a one-element array so the anonymous callback can change
                // it, and every call to this callback shares it. With a first VimeoRetryException
                // it becomes 1 and keepOpen is true, so there is no toast and no dismiss. A second
                // one makes it 2 and keepOpen false, so the cancelled toast shows and finally
                // dismisses.
                final OAuthManager.OAuthCallback<Credential> callback = new OAuthManager.OAuthCallback<Credential>() {
                    @Override
                    public void run(OAuthManager.OAuthFuture<Credential> future) {
                        boolean keepOpen = false;
                        try {
                            // getResult waits for the OAuth flow and reports failure or user
                            // cancellation by throwing, which the catch below handles.
                            Credential result = future.getResult();

                            // A null credential or an empty token counts as a failed login; this
                            // return still runs the finally block, so the dialog is dismissed.
                            if(result == null || result.getAccessToken().isEmpty()){
                                Toast.makeText(getActivity(), getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Toast.makeText(getActivity(), getResources().getString(R.string.social_vimeo_upload_started), Toast.LENGTH_SHORT).show();

                            // Private is the default; only a checked switch makes the video
                            // public.
                            String privacy = VimeoPrivacy.NOBODY;

                            //anybody == public, nobody == private
                            if(privacySwitch.isChecked()){
                                privacy = VimeoPrivacy.ANYBODY;
                            }

                            //start the background service for the upload
                            Intent uploadVimeoService = new Intent(context, VimeoUploadService.class);
                            uploadVimeoService.putExtra("filename", fileToShare.getAbsolutePath());
                            uploadVimeoService.putExtra("id", 1);
                            uploadVimeoService.putExtra("accessToken", result.getAccessToken());
                            uploadVimeoService.putExtra("vimeoName", videoName.getText().toString());
                            uploadVimeoService.putExtra("vimeoDescription", videoDescription.getText().toString());
                            uploadVimeoService.putExtra("vimeoPrivacy", privacy);
                            context.startService(uploadVimeoService);

                        } catch (IOException | CancellationException e) {
                            // The first token-server failure is asked again below with this same
                            // callback, so the dialog stays open for that answer.
                            keepOpen = e instanceof VimeoRetryException && ++tokenServerFailures[0] == 1;
                            if (!keepOpen) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.social_vimeo_login_cancelled), Toast.LENGTH_SHORT).show();
                            }

                        } finally {
                            // Runs on every path but a retried first failure, so the dialog closes
                            // on success, failure or cancellation.
                            if (!keepOpen) {
                                VimeoMetadataDialogFragment.this.dismiss();
                            }
                        }

                    }

                };
                //credentials are requested off the main thread
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            // getAuthCredentials can throw VimeoRetryException right away. It is
                            // retried once with the same callback, and a second failure is only
                            // logged before the dialog is dismissed.
                            VimeoAPIHelper.getAuthCredentials(getActivity(), callback, null);
                        } catch (VimeoRetryException e) {
                            Log.d(TAG, "Retrying getting credentials due to Vimeo Bug");
                            try {
                                VimeoAPIHelper.getAuthCredentials(getActivity(), callback, null);
                            } catch (VimeoRetryException e1) {
                                e1.printStackTrace();
                                VimeoMetadataDialogFragment.this.dismiss();
                            }
                        }
                        return null;
                    }
                }.execute();
            }
        });

        return v;
    }
}
