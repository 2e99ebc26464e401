package com.allevan.graava.views.components;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the preview of an android.hardware.Camera. A touch focuses the camera on the touched area,
 * which is outlined on the focus rectangle view until the focus ends.
 */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreviewView.class.getSimpleName();
    /**
     * Side of the focus area in pixels, and how long its outline stays after the focus ends.
     */
    private static final int FOCUS_AREA_SIZE = 200;
    private static final int FOCUS_RECT_HOLD_DELAY = 1000;

    private Camera mCamera;
    private final DrawingView mFocusRect;
    private final int mCameraId;
    private final Handler mHandler = new Handler();
    private boolean mSurfaceReady = false;
    private boolean mPreviewActive = false;

    public CameraPreviewView(Context context, Camera camera, DrawingView focusRect, int cameraId) {
        super(context);
        mCamera = camera;
        mFocusRect = focusRect;
        mCameraId = cameraId;
        getHolder().addCallback(this);
    }

    public boolean isPreviewActive() {
        return mPreviewActive;
    }

    /**
     * Binds another camera instance, or none with null (the camera was released). A new camera
     * starts its preview at once when the surface already exists.
     */
    public void updateCamera(Camera camera) {
        mCamera = camera;
        if (camera == null) {
            mPreviewActive = false;
        } else if (mSurfaceReady) {
            startPreview(getHolder());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null) {
            return;
        }
        // The preview must be stopped before its orientation changes
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            Log.d(TAG, "surfaceChanged: no preview to stop");
        }
        mPreviewActive = false;
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera itself is released by the activity
        mSurfaceReady = false;
        mPreviewActive = false;
    }

    private void startPreview(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            mPreviewActive = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Error starting camera preview: " + e.getMessage());
            mPreviewActive = false;
        }
    }

    /**
     * Rotation that turns the camera image upright on the current display.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front image is mirrored, so the result is mirrored back
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mCamera != null && mPreviewActive) {
            focusOnTouch((int) event.getX(), (int) event.getY());
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Focuses on a square around the touch. The camera takes areas in -1000..1000 on both axes,
     * so the square is scaled from view pixels into that range.
     */
    private void focusOnTouch(int x, int y) {
        final Rect touchRect = new Rect(
                Math.max(0, x - FOCUS_AREA_SIZE / 2),
                Math.max(0, y - FOCUS_AREA_SIZE / 2),
                Math.min(getWidth(), x + FOCUS_AREA_SIZE / 2),
                Math.min(getHeight(), y + FOCUS_AREA_SIZE / 2));
        if (getWidth() == 0 || getHeight() == 0 || touchRect.isEmpty()) {
            return;
        }
        Rect focusArea = new Rect(
                touchRect.left * 2000 / getWidth() - 1000,
                touchRect.top * 2000 / getHeight() - 1000,
                touchRect.right * 2000 / getWidth() - 1000,
                touchRect.bottom * 2000 / getHeight() - 1000);

        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(focusArea, 1000));
                parameters.setFocusAreas(focusAreas);
            }
            mCamera.cancelAutoFocus();
            mCamera.setParameters(parameters);

            if (mFocusRect != null) {
                mFocusRect.setHaveTouch(true, touchRect);
            }
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Log.d(TAG, "onAutoFocus() called with: success = [" + success + "]");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mFocusRect != null) {
                                mFocusRect.setHaveTouch(false, null);
                            }
                        }
                    }, FOCUS_RECT_HOLD_DELAY);
                }
            });
        } catch (RuntimeException e) {
            Log.d(TAG, "Unable to focus: " + e.getMessage());
        }
    }
}
