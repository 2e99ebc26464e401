package com.allevan.graava.utils.flagFiles;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.allevan.graavaengine.services.SensorService;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FilenameUtils;

/**
 * Class to write a {FlagEvent} marked by user .Runs on background
 */
public class FlagMomentUserWriter extends AsyncTask<Void, Void, Void> {

    //Context used to write the note
    private final Context context;
    //Name of file to write
    private final String parentFileName;
    //FlagEvent start time
    private final long start;
    //FlagEvent end time
    private final long end;

    /**
     * Static, so every instance shares one lock and concurrent tasks call generateNoteOnSD one at
     * a time.
     */
    private static final Lock writeLock = new ReentrantReadWriteLock().writeLock();
    private static final String TAG = FlagMomentUserWriter.class.getSimpleName();

    /**
     * @param context  context used to write the note
     * @param fileName name of file
     * @param start    flag start
     * @param end      flag end
     */
    public FlagMomentUserWriter(Context context, String fileName, long start, long end) {
        Log.d(TAG, "FlagMomentUserWriter() called with: " + "fileName = [" + fileName + "], " +
                "start = [" + start + "], end = [" + end + "]");
        parentFileName = fileName;
        this.start = start;
        this.end = end;
        this.context = context;
    }

    /**
     * Marks the {FlagEvent} written by user
     *
     * @param params Void
     * @return void
     */
    @Override
    protected Void doInBackground(Void... params) {
        writeLock.lock();
        try {
            // Directory and extension are dropped, so "/videos/clip.mp4" gives "clip.flags".
            String flagFileName = FilenameUtils.getBaseName(parentFileName) + ".flags";
            // Duration in seconds, milliseconds padded to three digits
            String duration = ((this.end - this.start) / 1000) + "." + String.format(Locale.US, "%03d", (this.end - this.start) % 1000);
            SensorService.generateNoteOnSD(context, flagFileName, duration, this.start);
        } catch (IOException e) {
            Log.e(TAG, "doInBackground: ", e);
        } finally {
            // Unlocking in finally releases the lock even when the write throws, so later tasks
            // are not blocked.
            writeLock.unlock();
        }

        return null;
    }


}
