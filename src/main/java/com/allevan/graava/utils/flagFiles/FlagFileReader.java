package com.allevan.graava.utils.flagFiles;

import android.support.v4.util.Pair;
import android.util.Log;

import com.allevan.graava.views.components.GraavaVideoView.FlagEvent;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Gets the selectedFlags file and create an {Flag} array with it. It makes it asynchronously
 */
public class FlagFileReader extends AsyncTask<Pair<String, String>, Void, HashMap<String, ArrayList<FlagEvent>>> {
    /**
     * Each input pair is (flag file path, key). The result maps each key to the flags read from
     * that file.
     */
    private final static String TAG = FlagFileReader.class.getSimpleName();
    private final AsyncTaskListener mListener;

    public interface AsyncTaskListener {
        void onPreExecute();
        void onTaskComplete(HashMap<String, ArrayList<FlagEvent>> result);
        void onTaskCancelled();
    }

    /**
     * @param listener listener notified about the task progress, may be null
     */
    public FlagFileReader(AsyncTaskListener listener) {
        // A null listener is allowed. Every callback checks for it.
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null){
            mListener.onPreExecute();
        }
    }

    /**
     * @param flagFilesToPaths mapping files to origins
     */
    @Override
    protected HashMap<String, ArrayList<FlagEvent>> doInBackground(Pair<String, String>... flagFilesToPaths) {
        // Auxiliary mapping paths to Origins
        HashMap<String, ArrayList<FlagEvent>> flagArrayListMap = new HashMap<>();

        // Iterating all flagFiles if more than one
        for (Pair<String, String> flagFileToPath: flagFilesToPaths) {
            ArrayList<FlagEvent> auxFlagArray = new ArrayList<>();

            // Filling auxiliary mapping Maps
            flagArrayListMap.put(flagFileToPath.second, auxFlagArray);

            BufferedReader buffReader = null;
            try {
                String line;
                FileReader inputFile = new FileReader(flagFileToPath.first);

                buffReader = new BufferedReader(inputFile);

                // The cancel check runs once per line. A cancelled run returns what was read so
                // far, but onPostExecute does not deliver it.
                while ((line = buffReader.readLine()) != null) {
                    // if the asynctask is cancelled => exit loop
                    if (isCancelled()) {
                        break;
                    }

                    // A line has five tokens: date, time, zone offset, flag start and duration.
                    // For example, "27-01-2017 05:04:37.577 +0100 01:02:03.456 2.31" gives start
                    // 456+3000+120000+3600000 = 3723456 ms and duration 2310 ms. Only the last two
                    // tokens are used.
                    StringTokenizer tokens = new StringTokenizer(line);
                    // A line without exactly five tokens stops reading this file. Flags already
                    // read are kept.
                    if (tokens.countTokens() != 5) {
                        Log.e(TAG, "doInBackground: Invalid file format" + flagFileToPath.first);
                        break;
                    }

                    // Date of note(ex:27-01-2017)
                    tokens.nextToken();

                    // Time at which note was written(ex:05:04:37.577)
                    tokens.nextToken();

                    // Time zone offset(ex:+0100)
                    tokens.nextElement();

                    // Time in string(ex:00:00:00.000)
                    String timeToken = tokens.nextToken();

                    // Duration in seconds(ex:2.31)
                    float durationToken = Float.parseFloat(tokens.nextToken());

                    //Splitting time on hour, minutes and seconds
                    String[] units = timeToken.split(":");

                    //Getting hours in integer format
                    int hours = Integer.parseInt(units[0]);
                    //Getting minutes in integer format
                    int minutes = Integer.parseInt(units[1]);

                    //Splitting seconds on real seconds and milliseconds
                    String[] extra = units[2].split("\\.");
                    //Getting seconds in integer format
                    int seconds = Integer.parseInt(extra[0]);
                    //Getting milliseconds in integer format
                    int milliseconds = Integer.parseInt(extra[1]);

                    //Passing to Milliseconds
                    long timeMilliseconds = milliseconds + seconds * 1000 + minutes * 1000 * 60 + hours * 1000 * 60 * 60;

                    // Creating a Flag and add into set
                    FlagEvent flag = new FlagEvent(timeMilliseconds, (long) (durationToken * 1000f), FlagEvent.FlagEventType.USER);
                    auxFlagArray.add(flag);
                }
            } catch (Exception e) {
                // A missing file or a bad number, such as a time without milliseconds, ends only
                // this file. The remaining pairs are still read.
                Log.d(TAG, e.getMessage());
            } finally {
                if (buffReader != null) {
                    try {
                        buffReader.close();
                    } catch (IOException e) {
                        Log.d(TAG, e.getMessage());
                    }
                }
            }
        }
        return flagArrayListMap;
    }

    @Override
    protected void onPostExecute(HashMap<String, ArrayList<FlagEvent>> result) {
        super.onPostExecute(result);
        // Nothing is delivered after cancellation, because onCancelled reports that case instead.
        if (mListener != null && !isCancelled()){
            mListener.onTaskComplete(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mListener != null){
            mListener.onTaskCancelled();
        }
    }
}
