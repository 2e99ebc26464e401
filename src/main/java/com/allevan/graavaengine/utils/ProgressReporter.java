/*
 * Maps progress within one of four ordered steps onto a single 0-to-1 total and forwards it to a
 * Delegate. Each step owns a fixed share of the total, and the shares of all earlier steps are
 * counted as complete.
 */
package com.allevan.graavaengine.utils;

import java.util.HashMap;
import java.util.Map;

public class ProgressReporter {

    private static ProgressReporter currentInstance;

    private static Map<ProgressStep, Float> stepShare = new HashMap<ProgressStep, Float>() {{
        put(ProgressStep.ImageAnalysis, 0.2f);
        put(ProgressStep.VideoAnalysis, 0.6f);
        put(ProgressStep.EngineImageAnalysis, 0.15f);
        put(ProgressStep.EngineMotionAnalysis, 0.05f);
    }};

    public enum ProgressStep {
        ImageAnalysis,
        VideoAnalysis,
        EngineImageAnalysis,
        EngineMotionAnalysis
    }

    private Delegate delegate;

    private ProgressStep step = ProgressStep.ImageAnalysis;

    private float prevProgress = -1;

    public interface Delegate {
        void onProgress(float progress);
    }

    public ProgressReporter(Delegate delegate) {
        this.delegate = delegate;
        currentInstance = this;
    }

    /**
     * Example: VideoAnalysis at 0.5 gives 0.5 × 0.6 + 0.2 = 0.5. The total is clamped to 1, and
     * the delegate hears only changes larger than 0.005; prevProgress starting at -1 lets the
     * first report through.
     */
    public void reportProgress(ProgressStep step, float progress) {
        this.step = step;

        float totalProgress = progress * stepShare.get(step);
        int prevStep = step.ordinal() - 1;
        if (prevStep >= 0) {
            for (int stepIndex = 0; stepIndex <= prevStep; stepIndex++) {
                totalProgress += stepShare.get(ProgressStep.values()[stepIndex]);
            }
        }
        if (totalProgress > 1) {
            totalProgress = 1;
        }

        if (Math.abs(prevProgress - totalProgress) > 0.005) {
            if (delegate != null) {
                delegate.onProgress(totalProgress);
            }
            prevProgress = totalProgress;
        }
    }
}
