/*
 * Measures frame-to-frame motion in a list of videos and writes one .motion cache file per video.
 * cacheVideoAnalysis chains one Bolts step per video so they run one after another: videos that
 * already have a cache file only advance progress, while the others are sampled once per second by
 * a FrameExtractor, each pair of consecutive frames is compared by the engine, and the per-second
 * values are smoothed and written out. Progress is measured in nanoseconds of video against the
 * total duration of all inputs, and the shared fields are reset at the start of each
 * cacheVideoAnalysis call. A Delegate receives progress and is polled after each frame for
 * cancellation.
 */
package com.allevan.graavaengine.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.util.TimingLogger;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.allevan.graavaengine.engine.GraavaEngine;
import com.calralio.graava.media.video.FrameExtractor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class VideoAnalysisUtil {
    private static String TAG = VideoAnalysisUtil.class.getSimpleName();

    static {
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "  OpenCVLoader.initDebug(), not working.");
        } else {
            Log.d(TAG, "  OpenCVLoader.initDebug(), working.");
        }
    }

    /**
     * Durations in nanoseconds by path, so each video's metadata is read only once per
     * cacheVideoAnalysis call.
     */
    private HashMap<String, Long> durationsCache;
    private long totalDurationToProcess;
    private long processed;
    private Delegate delegate;
    /**
     * For each video path, motion values keyed by the whole second of the later frame in each
     * compared pair; filled by frame callbacks and read once that video's tasks finish.
     */
    private HashMap<String, HashMap<Integer, Double>> results;

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * All durations are summed before any step runs, so progress has a fixed denominator. Steps
     * for uncached videos use onSuccessTask and are skipped after an earlier failure or
     * cancellation, while steps for cached videos use continueWithTask, run regardless and return
     * a successful task, so the chain goes on after them.
     */
    public Task<Void> cacheVideoAnalysis(final List<String> videoPaths, String cachePath, final GraavaEngine engine) {
        totalDurationToProcess = 0;
        processed = 0;
        durationsCache = new HashMap<>();
        results = new HashMap<>();

        for (String videoPath : videoPaths) {
            final long videoDuration = getVideoDuration(videoPath);
            totalDurationToProcess += videoDuration;
        }

        Task<Void> lastTask = Task.forResult(null);

        for (final String videoPath : videoPaths) {
            final String cacheFile = makeVideoAnalysisFileName(videoPath, cachePath);

            File analysisFile = new File(cacheFile);
            // An existing cache file counts as done: its full duration is added to progress and
            // the video is not analysed again.
            if (analysisFile.exists()) {
                lastTask = lastTask.continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        long videoDuration = getVideoDuration(videoPath);
                        processed += videoDuration;
                        reportProgress();
                        return Task.forResult(null);
                    }
                });
                continue;
            }

            // The map is created before the step runs because the frame callbacks write into it by
            // path.
            results.put(videoPath, new HashMap<Integer, Double>());


            lastTask = lastTask.onSuccessTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    // The file is written only if the analysis succeeds, so a cancelled or failed
                    // video leaves no cache file.
                    return analyzeVideoAsync(videoPath, engine).onSuccess(
                            new Continuation<Map<Integer,Double>, Void>() {
                                @Override
                                public Void then(Task<Map<Integer, Double>> task) throws Exception {
                                    Map<Integer, Double> analysisResult = task.getResult();

                                    // Keys are sorted so the lines follow time order; only the
                                    // values are written, one per line with %f, and Locale.ENGLISH
                                    // fixes the decimal separator as a dot.
                                    List<Integer> keys = new ArrayList<>(analysisResult.keySet());
                                    Collections.sort(keys);

                                    BufferedWriter writer = new BufferedWriter(new FileWriter(cacheFile, false));
                                    for (Integer key : keys) {
                                        writer.write(String.format(Locale.ENGLISH,"%f\n",
                                                analysisResult.get(key)));
                                    }
                                    writer.close();

                                    Log.d(TAG, "Saved motion analysis file to: " + cacheFile);

                                    return null;
                                }
                            });
                        }
                    }
                );
            }

            return lastTask;
    }

    /**
     * Clamped to 1 because each frame adds a full step: a 5.5 s video yields 6 frames,
     * 6,000,000,000 ns against a total of 5,500,000,000.
     */
    private void reportProgress() {
        if (delegate != null) {
            delegate.onVideoAnalysisProgress(Math.min(
                    processed / (float)totalDurationToProcess, 1));
        }
    }

    private String makeVideoAnalysisFileName(String videoPath, String cachePath) {
        String fileName = FilenameUtils.removeExtension(FilenameUtils.getName(videoPath));
        return FilenameUtils.concat(cachePath, fileName + ".motion");
    }

    /**
     * Requires durationsCache to have been set by cacheVideoAnalysis. The metadata duration is in
     * milliseconds and is multiplied by 1,000,000 to give nanoseconds. An empty value or any
     * exception gives 0, which is still cached, so such a video adds nothing to the total and
     * produces no frame tasks.
     */
    private long getVideoDuration(String videoPath) {
        long videoDuration;
        if (durationsCache.containsKey(videoPath)) {
            videoDuration = durationsCache.get(videoPath);
        }
        else {
            videoDuration = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (time.isEmpty()) {
                    videoDuration = 0;
                } else {
                    videoDuration = Long.parseLong(time) * 1000000;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            durationsCache.put(videoPath, videoDuration);
        }
        return videoDuration;
    }

    /**
     * Cuts the duration down to whole seconds and splits it into taskCount slices. With one task
     * and 5,500 ms, lastSecond and slice are both 5,000,000,000 ns, giving one task that samples 0
     * through 5 s. A video shorter than a second gives no tasks, so whenAll finishes at once with
     * an empty map.
     */
    private Task<Map<Integer, Double>> analyzeVideoAsync(final String videoPath, final GraavaEngine engine) {
        final TimingLogger timings = new TimingLogger(TAG, "motionAnalysis");

        final long step = 1000000000; // 1 second step

        long videoDuration = getVideoDuration(videoPath);

        int taskCount = 1;
        long slice = (long) Math.floor(videoDuration / taskCount);
        // Rounds the slice down to whole seconds so slice boundaries fall on sample times.
        slice -= (slice % step);
        long lastSecond = videoDuration - (videoDuration % step);
        ArrayList<Task<Void>> tasks = new ArrayList<>();
        for (long start = 0; start < lastSecond; start += slice) {
            long end = Math.min(start + slice, lastSecond);
            Task<Void> task = startTask(videoPath, start, end, step, timings, engine);
            tasks.add(task);
        }
        Task<Map<Integer, Double>> resultTask = Task.whenAll(tasks).onSuccessTask(new Continuation<Void, Task<Map<Integer, Double>>>() {
            @Override
            public Task<Map<Integer, Double>> then(Task<Void> task) throws Exception {
                timings.dumpToLog();

                smoothResults(videoPath);
                return Task.forResult(results.get(videoPath));
            }
        }).continueWithTask(new Continuation<Map<Integer, Double>, Task<Map<Integer, Double>>>() {
            @Override
            public Task<Map<Integer, Double>> then(Task<Map<Integer, Double>> task) throws Exception {
                // A cancelled result is returned as a cancelled task; any other result passes
                // through unchanged.
                return task.isCancelled() ? Task.<Map<Integer, Double>>cancelled() : task;
            }
        });

        return resultTask;
    }

    /**
     * Smooth zero values in results map
     * @param videoPath path to video file
     */
    private void smoothResults(String videoPath) {
        // Keys are visited in ascending order, so a replaced value is seen by the next key; {1:
        // 0.4, 2: 0, 3: 0.6} becomes 0.5 at key 2. A zero at the first or last key, or next to a
        // missing second, stays zero.
        HashMap<Integer, Double> videoResults = results.get(videoPath);
        List<Integer> keys = new ArrayList<>(videoResults.keySet());
        Collections.sort(keys);
        for (Integer key : keys) {
            Double value = videoResults.get(key);
            if (value == 0) {
                Integer prevKey = key - 1;
                Integer nextKey = key + 1;

                if (videoResults.containsKey(prevKey) && videoResults.containsKey(nextKey)) {
                    Double prevValue = videoResults.get(prevKey);
                    Double nextValue = videoResults.get(nextKey);
                    Double newValue = (prevValue + nextValue) / 2;
                    videoResults.put(key, newValue);
                }
            }
        }
        results.put(videoPath, videoResults);
    }

    /**
     * Requests one frame per step from start through end and completes the returned task when the
     * extractor calls onCompleted; an exception during setup fails the task instead.
     */
    private Task<Void> startTask(final String videoPath, final long start, final long end, final long step,
                                 final TimingLogger timings, final GraavaEngine engine) {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();

        try {
            File videoFile = new File(videoPath);
            // frames[0] holds the previous frame and frames[1] the current one; an array lets the
            // callback replace them.
            final Mat frames[] = new Mat[2];
            frames[0] = null;

            FrameExtractor frameExtractor = new FrameExtractor(videoFile, new FrameExtractor.Callback() {
                @Override
                public void onFrame(FrameExtractor extractor, long requestedNanos, long realNanos, Bitmap videoFrame) {
                    frames[1] = new Mat(videoFrame.getHeight(), videoFrame.getWidth(), CvType.CV_8UC1);
                    Utils.bitmapToMat(videoFrame, frames[1]);
                    // The first frame has nothing to compare with, so it adds no result but still
                    // becomes the previous frame.
                    if (frames[0] == null) {
                        Log.d(TAG, "Motion - skip first frame");
                    } else {
                        double percentage = engine.motionDifference(frames[0].getNativeObjAddr(), frames[1].getNativeObjAddr());
                        // Stored under the second of the later frame: requestedNanos 3,000,000,000
                        // gives key 3, so keys start at 1 for a slice starting at 0.
                        results.get(videoPath).put((int) (requestedNanos / step), percentage);
                    }
                    // Only the previous Mat is released; the current one is kept for the next
                    // comparison.
                    if (frames[0] != null) {
                        frames[0].release();
                    }
                    frames[0] = frames[1];
                    timings.addSplit(String.format("%d frame (nanos) processed", requestedNanos));
                    // Each frame adds one full step of video toward progress, whatever its actual
                    // position.
                    synchronized (this) {
                        processed += step;
                    }
                    reportProgress();

                    // The bitmap is recycled only after its pixels have been copied into the Mat.
                    videoFrame.recycle();

                    // Checked after each frame; onCompleted with canceled set then cancels the
                    // task.
                    if (delegate != null && delegate.needCancel()) {
                        extractor.cancel();
                    }
                }

                @Override
                public void onCompleted(FrameExtractor extractor, boolean canceled) {
                    if (canceled) {
                        Log.d(TAG, "FrameExtractor Canceled!");
                        taskCompletionSource.setCancelled();
                    } else {
                        Log.d(TAG, "FrameExtractor Completed!");
                        taskCompletionSource.setResult(null);
                    }
                }
            }, null);
            List<Long> frameTimeNanos = new ArrayList<>();
            // The end is included, so a 0 to 5 s slice requests 6 timestamps.
            for (long currentFrame = start; currentFrame <= end; currentFrame += step) {
                frameTimeNanos.add(currentFrame);
            }
            frameExtractor.extract(frameTimeNanos, 640);
        } catch (Exception e) {
            e.printStackTrace();
            taskCompletionSource.setError(e);
        }

        return taskCompletionSource.getTask();
    }

    public interface Delegate {
        void onVideoAnalysisProgress(float progress);
        boolean needCancel();
    }
}
