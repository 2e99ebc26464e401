/*
 * Reads a tab-separated flags file into an ordered list of Interval objects, with one entry per
 * line, in file order. An IOException is printed, and the list keeps whatever lines were read
 * before the failure. intervalFromFlagsFileLine returns null for a line it cannot parse, and the
 * constructor adds whatever it returns.
 */
package com.allevan.graavaengine.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FinalCut implements Serializable {

    private static final String TAG = FinalCut.class.getSimpleName();

    public enum IntervalType {
        Image,
        Video
    }

    private List<Interval> intervals = new ArrayList<>();

    public FinalCut(String flagsFilePath) {
        try (BufferedReader reader = new BufferedReader(new FileReader(flagsFilePath))) {
            String line = reader.readLine();
            while (line != null) {
                Interval interval = intervalFromFlagsFileLine(line);
                intervals.add(interval);
                line = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The columns are path, start, duration, video duration, type flag and timestamp; any extra
     * columns are ignored. For example, "a.mp4\t1.5\t2\t10\t1\t99" gives a Video interval starting
     * at 1.5 with length 2. A type flag of 0 gives Image, and any other integer gives Video. A
     * missing or non-numeric column is caught and produces null.
     */
    public Interval intervalFromFlagsFileLine(String line) {
        Interval interval = null;

        try {
            String delimiter  = "\t";
            // split treats the delimiter as a regex and drops trailing empty strings, so empty
            // trailing columns count as missing.
            List<String> part = Arrays.asList(line.split(delimiter));
            String path = part.get(0);
            double start = Double.parseDouble(part.get(1));
            double duration = Double.parseDouble(part.get(2));
            double videoDuration = Double.parseDouble(part.get(3));
            IntervalType type = Integer.parseInt(part.get(4)) == 0 ? IntervalType.Image : IntervalType.Video;
            long timeStamp = Long.parseLong(part.get(5));

            interval = new Interval(path, start, duration, videoDuration, type, timeStamp);
        } catch (Exception e) {
            Log.d(TAG, "Error trying to parse final cut interval from line:\n" + line + e);
        }

        return interval;
    }

    public List<Interval> getIntervals() {
        return intervals;
    }

}
