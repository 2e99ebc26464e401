/*
 * Shows a DownloadProgressDialog in a FragmentActivity, gives it a MusicFromApp and fires the
 * music's download listener at 42 percent, expecting the dialog's percentage view to show "42%"
 * and be visible.
 */
package com.allevan.graava.views;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.uiModel.music.MusicFromApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloadProgressDialogTest {

    @Test
    public void showsTheDownloadProgressOfTheMusicInItsLayout() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        DownloadProgressDialog dialog = new DownloadProgressDialog();
        dialog.show(activity.getSupportFragmentManager(), "download");
        // Runs the show transaction now, so the dialog and its view exist before setMusic and
        // getDialog.
        activity.getSupportFragmentManager().executePendingTransactions();

        MusicFromApp music = new MusicFromApp("Song", "Artist", "song.m4a", "http://127.0.0.1:8089/music/Pop/song.m4a", 1000);
        // getDownloadListener is read after setMusic, so the progress goes to whatever listener is
        // registered at that point.
        dialog.setMusic(music);
        music.getDownloadListener().onDownloadProgress(42f);

        TextView percentage = (TextView) dialog.getDialog().findViewById(R.id.percentage);
        assertEquals("42%", percentage.getText().toString());
        assertEquals(View.VISIBLE, percentage.getVisibility());
    }
}
