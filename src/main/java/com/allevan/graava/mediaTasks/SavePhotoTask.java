package com.allevan.graava.mediaTasks;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.allevan.graava.R;
import com.allevan.graava.utils.CameraHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the JPEG of a picture callback into the picture folder, turned for the camera and the
 * device orientation it was taken with, and has the media scanner see it.
 */
public class SavePhotoTask extends AsyncTask<byte[], Void, String> {

    private static final String TAG = SavePhotoTask.class.getSimpleName();

    private final Context mContext;
    private final int mCameraId;
    private final int mOrientation;

    /**
     * @param orientation device orientation in degrees, as the camera screen's orientation
     *                    listener gives it
     */
    public SavePhotoTask(Context context, int cameraId, int orientation) {
        mContext = context;
        mCameraId = cameraId;
        mOrientation = orientation;
    }

    @Override
    protected String doInBackground(byte[]... jpeg) {
        // 1 is the picture media type
        File pictureFile = CameraHelper.getOutputMediaFile(1);

        Log.i(TAG, String.format("Saving picture file %s", pictureFile));
        if (pictureFile == null) {
            Log.d(TAG, "Error creating media file, check storage permissions");
            return null;
        }

        try {
            OutputStream out = new FileOutputStream(pictureFile);
            try {
                out.write(jpeg[0]);
                out.flush();
            } finally {
                out.close();
            }

            // The bytes stay as the camera gave them; the EXIF orientation tells viewers how to
            // turn them upright.
            int rotation = CameraHelper.getSavingOrientation(mCameraId, mOrientation);
            if (rotation != 0) {
                ExifInterface exif = new ExifInterface(pictureFile.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(getExifOrientation(rotation)));
                exif.saveAttributes();
            }
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
            return null;
        }

        //Refresh local library on the content provider
        MediaScannerConnection.scanFile(mContext, new String[]{pictureFile.getAbsolutePath()}, null, null);

        return pictureFile.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.error_saving), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clockwise degrees to the EXIF orientation value, for example 90 gives ORIENTATION_ROTATE_90.
     */
    private static int getExifOrientation(int rotation) {
        switch (rotation) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }
}
