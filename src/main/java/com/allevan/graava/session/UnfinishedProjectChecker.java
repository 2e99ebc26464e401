/*
 * Looks on a background thread for sessions saved by an earlier run and, back on the UI thread,
 * offers to restore or discard them. doInBackground loads the original session, the edited session
 * and the flag events controller into fields that onPostExecute later reads. When there is nothing
 * to restore, the cache is cleared silently. Otherwise a non-cancelable dialog either deletes both
 * sessions and the cache, or reopens the saved work.
 */
package com.allevan.graava.session;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.allevan.graava.R;
import com.allevan.graava.utils.FileUtils;
import com.allevan.graava.views.activities.EditResultActivity;
import com.allevan.graava.views.activities.VideoResultActivity;
import com.allevan.graava.views.components.GraavaVideoView.FlagEventsController;

public class UnfinishedProjectChecker extends AsyncTask<Void, Void, Void> {

    private Session originalSession;
    private Session editedSession;
    private FlagEventsController flagEventsController;

    private Activity mContext;

    public UnfinishedProjectChecker(Activity context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // The boolean selects which saved session is read: true gives the one sent to
        // VideoResultActivity, and false gives the one sent to EditResultActivity together with
        // the flag controller.
        originalSession = Session.loadFromFile(mContext, true);
        editedSession = Session.loadFromFile(mContext, false);
        flagEventsController = FlagEventsController.loadFromFile(mContext);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The cache is cleared only when there is no original session and either there is no
        // edited session or the activity is finishing. An original session with a finishing
        // activity passes this check and then returns at the next one without clearing anything.
        if (originalSession == null && (editedSession == null || mContext.isFinishing())) {
            FileUtils.cleanInstaCache(mContext);
            return;
        }

        if (mContext.isFinishing()) {
            return;
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setMessage(R.string.project_found_message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Discarding deletes both saved sessions, the true one and the false one,
                        // and then the cached files.
                        Session.deleteSession(mContext, true);
                        Session.deleteSession(mContext, false);
                        FileUtils.cleanInstaCache(mContext);
                    }
                })
                .setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Both sessions may exist. In that case VideoResultActivity is started
                        // first and EditResultActivity second, and each intent uses
                        // FLAG_ACTIVITY_CLEAR_TOP.
                        if (originalSession != null) {
                            Intent intent = new Intent(mContext, VideoResultActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("VIDEO_PROCESSING_SESSION", originalSession);
                            intent.putExtras(bundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(intent);
                        }

                        if (editedSession != null) {
                            Intent intent = new Intent(mContext, EditResultActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("VIDEO_PROCESSING_SESSION", editedSession);
                            bundle.putParcelable("FLAG_CONTROLLER", flagEventsController);
                            intent.putExtras(bundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(intent);
                        }


                    }
                })
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

}
