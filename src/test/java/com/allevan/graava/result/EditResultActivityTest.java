package com.allevan.graava.result;

import static com.allevan.graava.result.ResultTestSupport.awaitSerialTasks;
import static com.allevan.graava.result.ResultTestSupport.idleFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.views.activities.EditResultActivity;
import com.allevan.graava.views.components.DraggableEditMediaItemAdapter;
import com.allevan.graava.views.components.GraavaVideoView.FlagEvent;
import com.allevan.graava.views.components.GraavaVideoView.FlagEventsController;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The edit screen on a finished session of two photos: reorder and title them, and restore the saved edit. */
@RunWith(RobolectricTestRunner.class)
public class EditResultActivityTest {

    @Test
    public void editIsSavedToTheEditedSessionAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Session session = ResultTestSupport.finishedSession(context);
        String red = session.getSelectedMediaItems().get(0).getFilePath();
        String blue = session.getSelectedMediaItems().get(1).getFilePath();

        EditResultActivity activity = open(session);
        // Drag the blue photo (adapter position 2, after the "add" cell) in front of the red one.
        adapter(activity).onMoveItem(2, 1);
        // Title the selected photo (the red one) through the title dialog.
        activity.findViewById(R.id.title_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_title_text)).setText("Beach");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        awaitSerialTasks();

        Session edited = Session.loadFromFile(context, false);
        assertEquals(blue, edited.getSelectedMediaItems().get(0).getFilePath());
        assertEquals(red, edited.getSelectedMediaItems().get(1).getFilePath());
        assertEquals("Beach", edited.getTitles().get(red));

        // The edit restored into the screen: blue first and untitled, red second with its title.
        EditResultActivity restored = open(edited);
        View titleIndicator = restored.findViewById(R.id.title_button_indicator);
        assertEquals(View.GONE, titleIndicator.getVisibility());
        restored.selectedItemAtIndex(1);
        assertEquals(View.VISIBLE, titleIndicator.getVisibility());
    }

    // A flag that starts where an unflag starts takes only its own span out of the unflag.
    @Test
    public void flaggingTheStartOfAnUnflaggedSpanKeepsTheRestUnflagged() throws Exception {
        EditResultActivity activity = open(ResultTestSupport.finishedSession(RuntimeEnvironment.getApplication()));
        FlagEventsController flags = ReflectionHelpers.getField(activity, "mFlagEventsController");
        String clip = activity.getFilesDir() + "/clip.mp4";

        flags.insertFlagEvent(clip, new FlagEvent(0, 10000, FlagEvent.FlagEventType.USER));
        flags.removeItem(clip, 5000);
        flags.insertFlagEvent(clip, new FlagEvent(0, 3000, FlagEvent.FlagEventType.USER));

        assertEquals(Collections.singletonList(new FlagEvent(3000, 7000, FlagEvent.FlagEventType.USER)), flags.getUserUnflags(clip));
    }

    private static EditResultActivity open(Session session) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditResultActivity.class)
                .putExtra("VIDEO_PROCESSING_SESSION", session);
        EditResultActivity activity = Robolectric.buildActivity(EditResultActivity.class, intent).setup().get();
        // The first photo is selected once faces are detected and shown once it is loaded.
        View shown = activity.findViewById(R.id.image_preview_holder);
        for (int i = 0; i < 100 && shown.getVisibility() != View.VISIBLE; i++) idleFor(100);
        idleFor(100);
        return activity;
    }

    private static DraggableEditMediaItemAdapter adapter(EditResultActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        return WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), DraggableEditMediaItemAdapter.class);
    }
}
