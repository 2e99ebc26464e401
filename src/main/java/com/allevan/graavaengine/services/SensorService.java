/*
 * Records accelerometer and GPS data next to a media file whose name arrives in the start intent.
 * onStartCommand starts a chronometer and a background HandlerThread and registers a
 * linear-acceleration listener on that thread. When fine location permission is granted it also
 * registers NMEA, GPS-status and location listeners, and it always writes the current epoch time
 * to a .meta file. Each reading or NMEA sentence is appended by generateNoteOnSD to a sibling file
 * in app-private storage, stamped with wall-clock time and the chronometer lap. GPS start, first
 * fix and accuracy go out as broadcasts, and onDestroy unregisters the listeners and stops the
 * thread.
 */
package com.allevan.graavaengine.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.allevan.graavaengine.services.support.SimpleChronometer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

public class SensorService extends Service {

    private static final String TAG = "SensorService";

    /**
     * Action shared by every broadcast; receivers tell the events apart by which extra key is
     * present (GPS_STARTED, FIXED_GPS_LOCATION or GPS_ACCURACY).
     */
    public static final String BROADCAST_ACTION_SENSOR_SERVICE = "BROADCAST_ACTION_SENSOR_SERVICE";
    public static final String BROADCAST_ACTION_FIXED_GPS_LOCATION = "BROADCAST_ACTION_FIXED_GPS_LOCATION";
    public static final String BROADCAST_ACTION_GPS_STARTED = "BROADCAST_ACTION_GPS_STARTED";
    public static final String BROADCAST_ACTION_GPS_ACCURACY = "BROADCAST_ACTION_GPS_ACCURACY";
    /**
     * Extra key in the start intent whose value's base name names every output file.
     */
    public static final String BROADCAST_MEDIA_FILE_NAME = "BROADCAST_MEDIA_FILE_NAME";
    public static final String META_FILE_EXTENSION = ".meta";
    /**
     * For media "clip.mp4" the outputs are "clip.linearaccel", "clip.nmea" and "clip.meta".
     */
    public static final String ACCELEROMETER_FILE_EXTENSION = ".linearaccel";
    public static final String GPS_FILE_EXTENSION = ".nmea";
    public static final String FLAG_EXTENSION = "flags";
    public static final String UNFLAG_EXTENSION = "unflags";
    private HandlerThread mHandlerThread;
    private Handler handler;
    /**
     * Started in onStartCommand; its getLap value fills the duration column of every logged line.
     */
    private SimpleChronometer chronometer = new SimpleChronometer();
    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;
    private LocationManager mLocationManager;
    private GpsStatus.NmeaListener nmeaListener;
    private GpsStatus.Listener gpsStatusListener;
    private LocationListener locationListener;
    private SensorEventListener sensorEventListener;

    public static boolean deleteNoteFileFromSD(Context context, String fileName) {
        // Resolved against the app's private files directory, the same place openFileOutput
        // writes.
        File file = new File(context.getFilesDir(), fileName);
        return file.delete();
    }

    public static void generateNoteOnSD(Context context,
            String sFileName, String sBody, long occurancyTime) throws IOException {

        // Wall-clock time in the default time zone, including the zone offset (Z).
        String date = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss.SSS Z").format(Calendar.getInstance().getTime());
        // For example, 3723004 ms gives hours 1, minutes 62 % 60 = 2, seconds 3723 % 60 = 3 and
        // millis 4, so "01:02:03.004".
        String durationFormat = String.format("%02d:%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toHours(occurancyTime),
                TimeUnit.MILLISECONDS.toMinutes(occurancyTime) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(occurancyTime) % TimeUnit.MINUTES.toSeconds(1),
                TimeUnit.MILLISECONDS.toMillis(occurancyTime) % TimeUnit.SECONDS.toMillis(1));

        // MODE_APPEND means each call adds one line, and the file is opened and closed for every
        // line.
        FileOutputStream fos = context.openFileOutput(sFileName, Context.MODE_APPEND);
        try {
            Log.d(TAG, "generateNoteOnSD" + date + " " + durationFormat + " " + sBody);
            // Each line is date, duration and body, separated by spaces.
            fos.write((date + " " + durationFormat + " " + sBody + System.lineSeparator()).getBytes());
            fos.flush();
        } finally {
            fos.close();
        }
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(sensorEventListener, mAccelerometerSensor);

        // GPS listeners exist only if the manager was obtained, and removing them requires a
        // location permission.
        if (mLocationManager != null && (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {
            mLocationManager.removeNmeaListener(nmeaListener);
            mLocationManager.removeUpdates(locationListener);
            mLocationManager.removeGpsStatusListener(gpsStatusListener);
        }

        if (mHandlerThread != null) {
            // quitSafely lets writes already queued on the thread finish before its looper stops.
            mHandlerThread.quitSafely();
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Base name for all output files, which may be null and is checked below.
        final String mediaFileName = intent.getStringExtra(BROADCAST_MEDIA_FILE_NAME);
        // Lap times in every file are measured from this start.
        chronometer.start();
        mHandlerThread = new HandlerThread("AccelerometerLogListener");
        mHandlerThread.start();
        // The handler binds to the looper of the background thread.
        // Sensor and NMEA writes therefore run there.
        handler = new Handler(mHandlerThread.getLooper());

        // Create a sensor event listener to log linear acceleration events
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                switch (sensorEvent.sensor.getType()) {
                    case Sensor.TYPE_LINEAR_ACCELERATION: {
                        // Without a media name there is no target file, so the reading is dropped.
                        if (mediaFileName == null) {
                            break;
                        }
                        final String SENSOR_FILE_NAME = FilenameUtils.removeExtension(mediaFileName).concat(ACCELEROMETER_FILE_EXTENSION);
                        try {
                            // Writes the three axis values with 20 decimals each, formatted in the
                            // default locale.
                            generateNoteOnSD(SensorService.this, SENSOR_FILE_NAME, String.format("%.20f %.20f %.20f", sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]), chronometer.getLap());
                        } catch (IOException e) {
                            Log.e(TAG, "onSensorChanged: ", e);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };

        // Get the sensor SensorManager
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        // Deliver linear acceleration events through the handler
        mSensorManager.registerListener(sensorEventListener, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL, handler);

        // Reached after the accelerometer listener is registered, so that listener is removed by
        // the onDestroy that follows stopSelf; no GPS listener or meta file is set up.
        if (mediaFileName == null) {
            Log.e(TAG, "No media file name sent to the sensor service. Thus, it's impossible to bind sensor and video. The service will not execute");
            stopSelf();
            return START_NOT_STICKY;
        }

        // NMEA listener
        nmeaListener = new GpsStatus.NmeaListener() {
            public void onNmeaReceived(long timestamp, final String nmea) {
                // Posting to the same handler puts NMEA writes on the thread that also writes
                // accelerometer lines.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final String SENSOR_FILE_NAME = FilenameUtils.removeExtension(mediaFileName).concat(GPS_FILE_EXTENSION);
                        try {
                            // Line breaks are stripped so that each sentence occupies one line of
                            // the file.
                            generateNoteOnSD(SensorService.this, SENSOR_FILE_NAME, nmea.replace("\n", "").replace("\r", ""), chronometer.getLap());
                        } catch (IOException e) {
                            Log.e(TAG, "onNmeaReceived: ", e);
                        }
                    }
                });
            }
        };

        gpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                Log.d(TAG, "GPS Event " + event);
                switch (event) {
                    case GpsStatus.GPS_EVENT_STOPPED:
                        break;
                    case GpsStatus.GPS_EVENT_STARTED:

                        Intent intentResponse = new Intent();
                        intentResponse.setAction(BROADCAST_ACTION_SENSOR_SERVICE);
                        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                        // Both GPS events carry the same text, so only the extra key tells them
                        // apart.
                        intentResponse.putExtra(BROADCAST_ACTION_GPS_STARTED, "GPS FIXED Position");
                        sendBroadcast(intentResponse);
                        break;
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        Intent intentResponse2 = new Intent();
                        intentResponse2.setAction(BROADCAST_ACTION_SENSOR_SERVICE);
                        intentResponse2.addCategory(Intent.CATEGORY_DEFAULT);
                        intentResponse2.putExtra(BROADCAST_ACTION_FIXED_GPS_LOCATION, "GPS FIXED Position");
                        sendBroadcast(intentResponse2);
                        break;
                }
            }
        };

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                Intent intentResponse = new Intent();
                intentResponse.setAction(BROADCAST_ACTION_SENSOR_SERVICE);
                intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                // Accuracy comes from Location.getAccuracy, formatted in the default locale.
                intentResponse.putExtra(BROADCAST_ACTION_GPS_ACCURACY, String.format("GPS Accuracy = %f", location.getAccuracy()));
                sendBroadcast(intentResponse);

            }

            public void onStatusChanged(String s, int i, Bundle extras) {
                Log.i(TAG, "onStatusChanged");
            }

            public void onProviderEnabled(String s) {
                Log.i(TAG, "onProviderEnabled");
            }

            public void onProviderDisabled(String s) {
                Log.i(TAG, "onProviderDisabled");
            }
        };

        // Without fine location permission, no GPS listener is added and mLocationManager stays
        // null, which onDestroy checks for.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mLocationManager.addNmeaListener(nmeaListener);
            // Uses the "gps" provider with a 100 ms minimum interval and a 0 m minimum distance.
            mLocationManager.requestLocationUpdates("gps", 100, 0, locationListener);
            mLocationManager.addGpsStatusListener(gpsStatusListener);
        }

        // Write the current time into the meta file
        final String CREATEFILE_TIME_FILE_NAME = FilenameUtils.removeExtension(mediaFileName).concat(META_FILE_EXTENSION);

        try{
            FileOutputStream fos = openFileOutput(CREATEFILE_TIME_FILE_NAME, Context.MODE_APPEND);
            try {
                fos.write((""+new Date().getTime()).getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            // A failure here is only logged, and recording continues.
            e.printStackTrace();
        }

        // START_NOT_STICKY means the system will not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

}
