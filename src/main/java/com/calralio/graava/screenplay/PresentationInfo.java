/*
 * Mutable description of a presentation: its type, regions of interest as Rects, and an optional
 * background effect. The setters return this, so calls can be chained; rois stays null until a roi
 * method is called.
 */
package com.calralio.graava.screenplay;

import android.graphics.Rect;

import com.calralio.graava.screenplay.presentations.PresentationType;

import java.util.ArrayList;
import java.util.List;

public class PresentationInfo {

    public enum BackgroundEffect {
        None,
        Blur
    }

    public PresentationType type = PresentationType.None;
    public List<Rect> rois;

    public BackgroundEffect backgroundEffect = BackgroundEffect.None;

    public PresentationInfo() {
    }

    public PresentationInfo(PresentationType type) {
        this.type = type;
    }

    public PresentationInfo setType(PresentationType type) {
        this.type = type;
        return this;
    }

    /**
     * Replaces any existing list with a new one holding only rect.
     */
    public PresentationInfo setRoi(Rect rect) {
        rois = new ArrayList<>();
        rois.add(rect);
        return this;
    }

    /**
     * Appends, creating the list on first use.
     */
    public PresentationInfo addRoi(Rect rect) {
        if (rois == null) {
            rois = new ArrayList<>();
        }
        rois.add(rect);
        return this;
    }

    public PresentationInfo setRois(List<Rect> rects) {
        // Keeps the caller's list itself, so later changes to it show here, and addRoi appends
        // into it.
        rois = rects;
        return this;
    }

    public PresentationInfo setBluredBackground() {
        backgroundEffect = BackgroundEffect.Blur;
        return this;
    }

}
