/*
 * Holds one parsed line of a flags file: path, start, duration, video duration, type and
 * timestamp. It is Serializable along with FinalCut. Its fields are set only by the constructor
 * and exposed only through getters.
 */
package com.allevan.graavaengine.model;

import java.io.Serializable;

public class Interval implements Serializable {

    private String path;
    private double start;
    private double duration;
    private double videoDuration;
    private FinalCut.IntervalType type;
    private long timestamp;

    public String getPath() {
        return path;
    }

    public double getStart() {
        return start;
    }

    public double getDuration() {
        return duration;
    }

    public double getVideoDuration() {
        return videoDuration;
    }

    public FinalCut.IntervalType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The parameter order matches the column order parsed by FinalCut.intervalFromFlagsFileLine.
     */
    public Interval(String path, double start, double duration, double videoDuration, FinalCut.IntervalType type, long timestamp) {
        this.path = path;
        this.start = start;
        this.duration = duration;
        this.videoDuration = videoDuration;
        this.type = type;
        this.timestamp = timestamp;
    }

}
