/*
 * Shows download progress for a music item in a dialog that has no title, fills the screen, has a
 * transparent background and cannot be cancelled, with a circular progress view and a percentage
 * label. setMusic installs a download listener on the music object; progress callbacks update both
 * views, and completion is passed to the listener given to setListener. The views are only looked
 * up in onCreateDialog, so callbacks that arrive before the dialog exists are skipped by the null
 * checks.
 */
package com.allevan.graava.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.uiModel.music.MusicFromApp;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

/**
 * Shows a progress dialog for downloading
 */
public class DownloadProgressDialog extends DialogFragment {

    TextView mPercentageTextView;
    CircularProgressView mProgressView;

    private DownloadProgressDialogListener mListener;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_download_progress);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        mProgressView = (CircularProgressView) dialog.findViewById(R.id.progress_view);
        mPercentageTextView = (TextView) dialog.findViewById(R.id.percentage);

        // DialogFragment copies its own cancelable flag onto the dialog, so the fragment must be
        // non-cancelable too or back press could still dismiss it.
        setCancelable(false);

        return dialog;
    }

    public void setListener(DownloadProgressDialogListener listener) {
        mListener = listener;
    }

    public void setMusic(MusicFromApp music) {
        music.setDownloadListener(new MusicFromApp.MusicDownloadListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onDownloadProgress(float progress) {
                // On the first progress callback the indeterminate spinner becomes a determinate
                // ring, and the label is shown if it is still INVISIBLE.
                if (mProgressView != null && mProgressView.isIndeterminate())
                    mProgressView.setIndeterminate(false);
                if (mPercentageTextView != null && mPercentageTextView.getVisibility() == View.INVISIBLE)
                    mPercentageTextView.setVisibility(View.VISIBLE);
                if (mProgressView != null)
                    mProgressView.setProgress(progress);
                // The cast truncates, so a progress of 42.9 shows "42%"; the doubled percent sign
                // prints one literal percent sign.
                if (mPercentageTextView != null)
                    mPercentageTextView.setText(String.format("%d%%", (int)progress));
            }

            @Override
            public void onDownloadFinished(boolean success) {
                if (mListener != null)
                    mListener.onDownloadFinished(success, DownloadProgressDialog.this);
            }
        });

        // If a download is already running when the dialog is attached, the ring is synced to its
        // current progress and stays indeterminate while that is 0 or less; the label is left
        // unchanged until the next callback.
        if (music.isDownloading() && mProgressView != null) {
            mProgressView.setProgress(music.getDownloadProgress());
            mProgressView.setIndeterminate(music.getDownloadProgress() <= 0);
        }
    }

    public interface DownloadProgressDialogListener {
        void onDownloadFinished(boolean success, DownloadProgressDialog dialog);
    }

}
