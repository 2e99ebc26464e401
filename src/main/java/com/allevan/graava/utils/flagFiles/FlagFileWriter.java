package com.allevan.graava.utils.flagFiles;

import android.util.Log;

import com.allevan.graava.views.components.GraavaVideoView.FlagEvent;
import com.allevan.graava.views.components.GraavaVideoView.FlagEventsController;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Create and write in the Flag file.
 */
public class FlagFileWriter extends AsyncTask<HashMap<String,ArrayList<FlagEvent>>, Void, Boolean> {

    private final static String TAG = FlagFileWriter.class.getSimpleName();
    /**
     * Held weakly so the task does not keep the listener alive. Callbacks are skipped once the
     * listener is collected.
     */
    private final WeakReference<AsyncTaskListener> mListener;
    /**
     * Picked by the index of each map passed to execute, so it needs at least as many entries as
     * maps, or get(j) throws.
     */
    private final List<String> mFileExtension;

    public interface AsyncTaskListener {
        void onPreExecute();
        void onTaskComplete();
        void onTaskCancelled();
    }

    /**
     * @param fileExtension file extension for each map passed to the task, by position
     * @param listener listener notified about the task progress, held weakly
     */
    public FlagFileWriter(List<String> fileExtension, AsyncTaskListener listener){
        mListener = new WeakReference<>(listener);
        mFileExtension = fileExtension;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener.get() != null){
            mListener.get().onPreExecute();
        }

    }

    /**
     * Each entry's key names a file that is rewritten from its list, in the five-token line format
     * FlagFileReader parses. The first three tokens are the write time, not the flag time.
     */
    @Override
    protected Boolean doInBackground(HashMap<String,ArrayList<FlagEvent>>... inputFile) {

        // If folder does not exists, create folder
        FlagEventsController.createFlagsFolder();

        SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss.SSS Z");

        //Iterating all maps, mapping different recognizer keys to files
        for (int j=0; j < inputFile.length; j++) {
            //Iterating all outputFiles
            for (Map.Entry<String, ArrayList<FlagEvent>> cursor: inputFile[j].entrySet()) {

                //Getting file
                File file = new File(FlagEventsController.getFlagFilePath(cursor.getKey(), mFileExtension.get(j), true));

                //If file exists, we delete
                if (file.exists())
                    file.delete();

                // The old file was deleted above, so an empty list leaves no file at all.
                try {
                    // If there are flags, we create the file
                    if (cursor.getValue().size() > 0) {
                        // Creating file output stream
                        FileOutputStream fw = new FileOutputStream(file);

                        //Instant at creation of notes
                        String date ;

                        //Writing notes into outpuStream
                        String line;
                        // For example, start 3723456 ms and duration 2310 ms are written as
                        // "01:02:03.456 2.31". Hours are not wrapped at 24.
                        try {
                            for (FlagEvent aSet1 : cursor.getValue()) {
                                // Get the date
                                date = format1.format(Calendar.getInstance().getTime());

                                // Mapping milliseconds into hours, minutes, seconds and milliseconds
                                long hours = TimeUnit.MILLISECONDS.toHours(aSet1.getStart());
                                long minutes = TimeUnit.MILLISECONDS.toMinutes(aSet1.getStart())
                                        % TimeUnit.HOURS.toMinutes(1);
                                long seconds = TimeUnit.MILLISECONDS.toSeconds(aSet1.getStart())
                                        % TimeUnit.MINUTES.toSeconds(1);
                                long milliseconds = TimeUnit.MILLISECONDS.toMillis(aSet1.getStart())
                                        % TimeUnit.SECONDS.toMillis(1);

                                // Create a note in a line format
                                line = date + " " + String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds) + " " + String.valueOf(aSet1.getDuration() / 1000f) + System.lineSeparator();
                                // Write note into output stream
                                fw.write(line.getBytes());
                                //  Flush content into file
                                fw.flush();
                            }
                        } finally {
                            // Close output stream, also when a write fails
                            fw.close();
                        }
                    }
                } catch (IOException e) {
                    // An IOException skips the remaining entries of this map only. The next map is
                    // still processed.
                    Log.e(TAG, "doInBackground: " , e);
                    // Skip the remaining files of this map
                    break;
                }
            }
        }
        // Always true, even when a write failed.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mListener.get() != null){
            mListener.get().onTaskComplete();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mListener.get() != null){
            mListener.get().onTaskCancelled();
        }
    }
}
