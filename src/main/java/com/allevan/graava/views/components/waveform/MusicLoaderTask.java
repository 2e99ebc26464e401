/*
 * Loads a sound file off the main thread and forwards the task's lifecycle to one listener.
 * doInBackground passes the file path to CheapSoundFile.create together with a progress callback
 * that publishes each fraction while the task is not cancelled. The pre-execute, progress,
 * completion and cancellation hooks each call the matching listener method if the listener is
 * still reachable. The listener is held only through a weak reference, so the caller must keep its
 * own strong reference for as long as it wants callbacks.
 */
package com.allevan.graava.views.components.waveform;

import android.util.Log;

import com.allevan.graava.views.components.waveform.soundfile.CheapSoundFile;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.lang.ref.WeakReference;

public class MusicLoaderTask extends AsyncTask<String, Double, CheapSoundFile> {

    private static final String TAG = MusicLoaderTask.class.getSimpleName();
    /**
     * A weak reference, so a pending task does not keep the listener, or whatever it captures,
     * from being collected.
     */
    private final WeakReference<AsyncTaskListener> mListener;


    public interface AsyncTaskListener {
        void onTaskComplete(CheapSoundFile result);
        void onTaskCancelled();
        void onProgress(double progress);
        void onPreExecute();
    }

    public MusicLoaderTask(AsyncTaskListener listener) {
        this.mListener = new WeakReference<>(listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mListener.get()!=null) {
            mListener.get().onPreExecute();
        }
    }

    @Override
    protected CheapSoundFile doInBackground(String ... params) {
        CheapSoundFile result = null;
        try {
            result = CheapSoundFile.create(params[0], new CheapSoundFile.ProgressListener() {
                @Override
                public boolean reportProgress(double fractionComplete) {
                    // Reports false and publishes nothing once the task has been cancelled, so the
                    // listener sees no progress from a task it abandoned.
                    boolean result = false;
                    if(!isCancelled()) {
                        publishProgress(fractionComplete);
                        result = true;
                    }
                    return result;
                }
            });
        } catch(Exception e) {
            Log.e(TAG, "Error while loading sound file", e);
        }
        return result;
    }


    @Override
    protected void onProgressUpdate(Double... values) {
        super.onProgressUpdate(values);
        AsyncTaskListener listener = mListener.get();
        if(listener != null && !isCancelled()) {
            // Only the first value of a batch is forwarded.
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(CheapSoundFile cheapSoundFile) {
        super.onPostExecute(cheapSoundFile);
        // A cancelled task's result is dropped here; the listener hears about it through
        // onCancelled instead.
        if(mListener.get()!=null && !this.isCancelled()) {
            mListener.get().onTaskComplete(cheapSoundFile);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(mListener.get()!=null) {
            mListener.get().onTaskCancelled();
        }
    }
}
