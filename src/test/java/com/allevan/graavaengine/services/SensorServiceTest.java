/*
 * Robolectric tests for SensorService's linear-acceleration log. Each test registers a
 * linear-acceleration sensor with the shadowed SensorManager and starts the service through a
 * Robolectric controller. Only after startCommand does it push readings through the shadow, which
 * hands them to the listeners registered with it. The first test names a recording in the start
 * intent, moves the shadow clock between readings, and reads back the files written to the app's
 * files folder. The second test starts without a name and checks that no log file appears.
 */
package com.allevan.graavaengine.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    @Test
    public void logsLinearAccelerationBesideTheRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensorManager).addSensor(sensor);
        // Wall-clock time taken before the service starts; it is the lower bound for the start
        // time read from the .meta file.
        long before = System.currentTimeMillis();

        // The extra names the recording, and "VID_1" is the base name of both files read below.
        Robolectric.buildService(SensorService.class, new Intent(app, SensorService.class)
                .putExtra(SensorService.BROADCAST_MEDIA_FILE_NAME, "VID_1"))
                .create().startCommand(0, 1);
        // 1500 ms on the shadow clock before the first reading puts it at 00:00:01.500 into the
        // recording.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0.5f, -1.25f, 9.75f}).build());
        // 62,004 ms more puts the second reading at 1500 + 62,004 = 63,504 ms, which is 1 min
        // 3.504 s, so 00:01:03.504.
        ShadowSystemClock.advanceBy(Duration.ofMillis(62_004));
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0f, 2f, -3.5f}).build());

        // "<date> <time> <zone> <time into the recording> x y z", beside the recording's name
        List<String> lines = FileUtils.readLines(new File(app.getFilesDir(), "VID_1.linearaccel"), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        String[] first = lines.get(0).split(" ");
        // Fields 0 to 2 are the date, time and zone, so the elapsed time is field 3.
        assertEquals("00:00:01.500", first[3]);
        // A delta of 0 asks for exact equality; 0.5, -1.25 and 9.75 are exact binary fractions, so
        // their decimal text parses back to the same float.
        assertEquals(0.5f, Float.parseFloat(first[4]), 0f);
        assertEquals(-1.25f, Float.parseFloat(first[5]), 0f);
        assertEquals(9.75f, Float.parseFloat(first[6]), 0f);
        assertEquals("00:01:03.504", lines.get(1).split(" ")[3]);
        // the .meta file holds when the recording began, the time the engine orders videos by
        long began = Long.parseLong(FileUtils.readFileToString(new File(app.getFilesDir(), "VID_1.meta"), StandardCharsets.UTF_8));
        assertTrue(began >= before && began <= System.currentTimeMillis());
    }

    // A service started with no recording to name the log after takes sensor events without writing a log.
    @Test
    public void ignoresLinearAccelerationWhenStartedWithoutARecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensorManager).addSensor(sensor);

        Robolectric.buildService(SensorService.class, new Intent(app, SensorService.class))
                .create().startCommand(0, 1);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0.5f, -1.25f, 9.75f}).build());

        // An empty array, not null, is expected: getFilesDir creates the folder if needed, and
        // File.list gives null only when the folder is missing.
        assertArrayEquals(new String[0], app.getFilesDir().list((dir, name) -> name.endsWith(".linearaccel")));
    }
}
