/*
 * Launches the app under Robolectric with native graphics and waits for the application's start
 * work. It then opens either the launch activity or the screen named by the screen property,
 * following activities that finish and start another. On the last screen reached, it prints every
 * visible non-empty text by walking the view tree and draws the decor view into a PNG file. The
 * local server is started first and stopped in the finally block, so it is shut down even when
 * opening a screen throws.
 */
package com.allevan.graava;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.graava.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command: opens the app under Robolectric as a phone's launcher would (the Application from the manifest,
 * then the launcher activity, then each activity it routes to), with the local stand-in server running; prints what the
 * screen shows and saves a screenshot under target/. -Dscreen=NameOfActivity opens that screen instead.
 * Not part of the test run: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server is running before the Application is read and before any activity is built,
        // so requests made during startup can reach it; its files live under target/start-music.
        StandInServer server = new StandInServer(new File("target/start-music")).start();
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            // Polls at most 100 times with a 50 ms sleep, so about 5 s, idling the main looper
            // each round so posted start work can run. Unlike StartTest, nothing fails if
            // initialization never completes; the run goes on.
            for (int i = 0; i < 100 && !Graava.isInitialized(); i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(50);
            }
            String screen = System.getProperty("screen", "");
            // An empty property picks the manifest's launcher intent. Otherwise the value is taken
            // as a simple class name in the activities package: -Dscreen=WallActivity opens
            // com.allevan.graava.views.activities.WallActivity, and an unknown name throws
            // ClassNotFoundException.
            Intent intent = screen.isEmpty()
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent(app, Class.forName("com.allevan.graava.views.activities." + screen));
            Activity activity = open(intent);
            // Follow the activities that each screen routes to as it finishes.
            for (int hops = 0; hops < 5 && activity.isFinishing(); hops++) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                activity = open(next);
            }
            // Runs work posted during the last setup so the printed texts and the screenshot show
            // the settled screen.
            shadowOf(getMainLooper()).idle();
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The output directory comes from the buildDir property, defaulting to target, and the
            // file is named after the screen, e.g. start-WallActivity.png.
            File png = new File(System.getProperty("buildDir", "target"), "start-" + activity.getClass().getSimpleName() + ".png");
            // Bitmap.createBitmap rejects a width or height of zero, which a decor view that was
            // never laid out reports; clamping to 1 still yields a 1x1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; an intent without one makes getComponent()
        // return null and this line throws NullPointerException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Opening " + type.getSimpleName());
        // setup() drives the activity through create, start, post-create, resume and visible, as a
        // launch on a device would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree, so hidden
        // texts are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed; views with empty text add no
        // blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
