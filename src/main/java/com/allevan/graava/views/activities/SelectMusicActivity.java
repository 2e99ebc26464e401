/*
 * Lets the user pick one music item for a video session, either from a navigable list of app music
 * and folders or from an external audio picker, and choose whether to mute the input video's
 * sound. onCreate reads the Session passed in the intent, seeds the selection from its first
 * selected music and shows a root MusicListFragment. Folder taps push child list fragments onto
 * the back stack, and item taps update mSelectedMusicItem, which gates the done button. On done,
 * app music that is not yet local is downloaded through a progress dialog before the result intent
 * is returned. Recent items are loaded from MusicManager in onCreate and stored back in onDestroy.
 */
package com.allevan.graava.views.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.uiModel.music.MusicFolder;
import com.allevan.graava.uiModel.music.MusicFromApp;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.utils.music.MusicLoader;
import com.allevan.graava.utils.music.MusicManager;
import com.allevan.graava.views.DownloadProgressDialog;
import com.allevan.graava.views.fragments.MusicListFragment;

/**
 * Activity to select music for a video.
 * Has a mute video checkbox
 */
public class SelectMusicActivity extends BaseGraavaActivity implements MusicListFragment.OnMusicListFragmentInteractionListener {

    /**
     * Request code that marks the external picker's result in onActivityResult.
     */
    private static final int REQUEST_CHOOSE_OWN_MUSIC = 12345;

    /**
     * Also reused as the saved-state key for the selection in onSaveInstanceState and
     * onRestoreInstanceState.
     */
    public static final String SELECTED_MUSIC_ITEM_EXTRA_KEY = "SelectedMusicItem";
    public static final String KEEP_VIDEO_SOUND_EXTRA_KEY = "KeepVideoSound";


    private Session mVideoProcessingSession;
    private ImageButton selectionDone;
    private CheckBox muteInputVideoCheckbox;
    private MusicListFragment mListRootFragment;
    /**
     * Current selection shared by the fragments through selectedMusicItem(); null means nothing is
     * chosen, which disables the done button.
     */
    private MusicItem mSelectedMusicItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_music);
        // The launching intent must carry the session under this key, since the extras are read
        // without a null check.
        mVideoProcessingSession = getIntent().getExtras().getParcelable("VIDEO_PROCESSING_SESSION");
        assert mVideoProcessingSession != null;

        // An empty selection list leaves the selection null, so the done button starts disabled.
        mSelectedMusicItem = mVideoProcessingSession.getSelectedMusics().isEmpty() ? null : mVideoProcessingSession.getSelectedMusics().get(0);

        LinearLayout ownMusic = (LinearLayout) findViewById(R.id.own_music);
        assert ownMusic != null;
        ownMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectMusicIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                Intent altSelectMusicIntent = new Intent();
                altSelectMusicIntent.setType("audio/*");
                altSelectMusicIntent.setAction(Intent.ACTION_GET_CONTENT);
                Intent otherAltSelectMusicIntent = new Intent(Intent.ACTION_GET_CONTENT);
                otherAltSelectMusicIntent.setType("*/*");
                otherAltSelectMusicIntent.addCategory(Intent.CATEGORY_OPENABLE);
                if (selectMusicIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(selectMusicIntent, REQUEST_CHOOSE_OWN_MUSIC);
                } else if (altSelectMusicIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(altSelectMusicIntent, REQUEST_CHOOSE_OWN_MUSIC);
                } else if (otherAltSelectMusicIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(otherAltSelectMusicIntent, REQUEST_CHOOSE_OWN_MUSIC);
                } else {
                    Toast.makeText(SelectMusicActivity.this, R.string.error_picking_content, Toast.LENGTH_SHORT).show();
                }
            }
        });

        selectionDone = (ImageButton) findViewById(R.id.music_selection_done);
        assert selectionDone != null;
        setDoneButtonEnabled(mSelectedMusicItem != null);

        muteInputVideoCheckbox = (CheckBox) findViewById(R.id.music_checkbox);
        assert muteInputVideoCheckbox != null;
        // The checkbox shows the inverse of keepVideoSound; setResultIntent inverts it back when
        // building the result.
        muteInputVideoCheckbox.setChecked(!mVideoProcessingSession.isKeepVideoSound());

        View selectMuteTitle = findViewById(R.id.music_selection_mute_title);
        assert selectMuteTitle != null;
        selectMuteTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets a tap on the mute title toggle the checkbox as well.
                muteInputVideoCheckbox.setChecked(!muteInputVideoCheckbox.isChecked());
            }
        });

        // Recent items are loaded before the root list is built from getMusicListItems.
        MusicManager.getInstance().loadRecentItems(this);

        mListRootFragment = MusicListFragment.newInstance(MusicManager.getInstance().getMusicListItems(SelectMusicActivity.this), SelectMusicActivity.this, true);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.music_list_fragment, mListRootFragment)
                .commit();
        // When the back stack empties, the user is back at the root list, which then reloads so it
        // reflects a selection made inside a folder.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                    mListRootFragment.reloadRecyclerView();
                }
            }
        });
    }

    /**
     * A disabled button is also drawn at half opacity.
     */
    private void setDoneButtonEnabled(Boolean enabled) {
        selectionDone.setEnabled(enabled);
        selectionDone.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void doneButtonClicked(View view) {
        if (mSelectedMusicItem != null) {
            // The download path applies only to app music that is still downloading or not stored
            // locally; the NoMusicItem entry is excluded and returns straight away.
            if (mSelectedMusicItem instanceof MusicFromApp && (((MusicFromApp) mSelectedMusicItem).isDownloading() || !((MusicFromApp) mSelectedMusicItem).isLocal()) && !mSelectedMusicItem.equals(MusicFromApp.NoMusicItem)) {
                DownloadProgressDialog downloadProgressDialog = new DownloadProgressDialog();
                downloadProgressDialog.setListener(new DownloadProgressDialog.DownloadProgressDialogListener() {
                    @Override
                    public void onDownloadFinished(boolean success, DownloadProgressDialog dialog) {
                        // State loss is allowed because the callback may arrive after the activity
                        // has saved its state.
                        dialog.dismissAllowingStateLoss();
                        if (success) {
                            setResultIntent();
                            finish();
                        } else {
                            new AlertDialog.Builder(SelectMusicActivity.this)
                                    .setTitle(R.string.error_downloading_music_title)
                                    .setMessage(R.string.error_downloading_music_message)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(true)
                                    .create()
                                    .show();
                        }
                    }
                });
                downloadProgressDialog.setMusic((MusicFromApp) mSelectedMusicItem);
                downloadProgressDialog.show(getSupportFragmentManager(), DownloadProgressDialog.class.getSimpleName());
                // The dialog is shown either way, but a download already in progress is not
                // started a second time.
                if (!((MusicFromApp) mSelectedMusicItem).isDownloading()) {
                    MusicManager.getInstance().startDownload((MusicFromApp) mSelectedMusicItem);
                }
            } else {
                setResultIntent();
                finish();
            }
        } else {
            // With no selection the result is RESULT_OK without data, so the caller gets neither a
            // music item nor the keep-sound flag.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void setResultIntent() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SELECTED_MUSIC_ITEM_EXTRA_KEY, mSelectedMusicItem);
        // The result carries the inverse of the checkbox: checked means the video is muted, so
        // keep-sound is false.
        resultIntent.putExtra(KEEP_VIDEO_SOUND_EXTRA_KEY, !muteInputVideoCheckbox.isChecked());
        setResult(RESULT_OK, resultIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the recent list, including items added through updateRecentList during this
        // visit.
        MusicManager.getInstance().storeRecentItems(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SELECTED_MUSIC_ITEM_EXTRA_KEY, mSelectedMusicItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the selection made before recreation and reapplies the done button state,
        // overriding what onCreate seeded from the session.
        mSelectedMusicItem = savedInstanceState.getParcelable(SELECTED_MUSIC_ITEM_EXTRA_KEY);
        setDoneButtonEnabled(mSelectedMusicItem != null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_OWN_MUSIC && resultCode == RESULT_OK) {
            // The picked URI is turned into a MusicItem; if that yields null, the done button is
            // disabled and updateRecentList adds nothing.
            mSelectedMusicItem = MusicLoader.getMusicItemFromURI(this, data.getData());
            setDoneButtonEnabled(mSelectedMusicItem != null);
            updateRecentList();
            // Pops every folder level at once, which empties the back stack and so triggers the
            // root list reload registered in onCreate.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onMusicItemSelected(MusicItem musicItem) {
        mSelectedMusicItem = musicItem;
        setDoneButtonEnabled(mSelectedMusicItem != null);
    }

    @Override
    public void onFolderItemSelected(MusicFolder musicFolder) {
        MusicListFragment fragment = MusicListFragment.newInstance(musicFolder.getChildren(), SelectMusicActivity.this, false);
        // The current top list is hidden rather than replaced, so it keeps its state. The back
        // stack entry is named by the folder title, and pressing back plays the reverse animations
        // and shows the hidden list again.
        Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.music_list_fragment);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .hide(topFragment)
                .add(R.id.music_list_fragment, fragment)
                .addToBackStack(musicFolder.getTitle())
                .commit();
    }

    @Override
    public MusicItem selectedMusicItem() {
        return mSelectedMusicItem;
    }

    @Override
    public void updateRecentList() {
        // The NoMusicItem entry is never added to the recent items; any other selection is added
        // and the root list's recent section is refreshed.
        if (mSelectedMusicItem != null && !mSelectedMusicItem.equals(MusicFromApp.NoMusicItem)) {
            MusicManager.getInstance().addMusicItemToRecent(mSelectedMusicItem);
            mListRootFragment.refreshRecentItems();
        }
    }
}
