package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.torlatro.collect.android.R;

import java.time.Duration;

import org.elrovex.core.model.data.GeoShapeData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * Points, lines and areas from the app's location service, and a bearing from the compass.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoWidgetsTest {

    private ShadowLocationManager gps(MediaForm form) {
        shadowOf(form.screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return shadowOf((LocationManager) form.screen.getSystemService(Context.LOCATION_SERVICE));
    }

    /** A fix of the GPS provider, two seconds after the last one (the service asks for one a second). */
    private static void fix(ShadowLocationManager gps, double latitude, double longitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(520);
        location.setAccuracy(accuracy);
        gps.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePointIsTheFirstFixAccurateEnough() throws Exception {
        MediaForm form = new MediaForm();
        ShadowLocationManager gps = gps(form);
        GeoPointWidget here = new GeoPointWidget(form.screen, form.prompt("here"));
        MediaForm.click(here, R.string.record_location);
        fix(gps, 48.1, 11.5, 25);   // the question asks for 10 m
        assertNull(here.getAnswer());
        assertEquals("Accuracy: 25.0 m (needed: 10.0 m)", here.mStatusText.getText().toString());
        fix(gps, 48.2, 11.6, 4);
        assertEquals("48.2 11.6 520.0 4.0", here.getAnswer().getDisplayText());
        fix(gps, 48.3, 11.7, 3);   // recording stopped with the answer
        assertEquals("48.2 11.6 520.0 4.0", here.getAnswer().getDisplayText());

        form.save(here);
        assertEquals("48.2 11.6 520.0 4.0", new GeoPointWidget(form.screen, form.prompt("here")).getAnswer().getDisplayText());
    }

    @Test
    public void aTraceTakesEveryFixUntilStoppedAndAShapeIsClosed() throws Exception {
        MediaForm form = new MediaForm();
        ShadowLocationManager gps = gps(form);
        GeoTraceWidget walk = new GeoTraceWidget(form.screen, form.prompt("walk"));
        GeoShapeWidget field = new GeoShapeWidget(form.screen, form.prompt("field"));
        MediaForm.click(walk, R.string.record_trace);
        MediaForm.click(field, R.string.record_shape);
        fix(gps, 1, 2, 30);
        fix(gps, 1, 3, 30);
        fix(gps, 2, 3, 30);
        MediaForm.click(walk, R.string.stop_recording);
        MediaForm.click(field, R.string.stop_recording);
        fix(gps, 9, 9, 3);
        assertEquals("1.0 2.0 520.0 30.0; 1.0 3.0 520.0 30.0; 2.0 3.0 520.0 30.0", walk.getAnswer().getDisplayText());
        assertEquals(4, ((GeoShapeData) field.getAnswer()).points.size());
        assertEquals(walk.getAnswer().getDisplayText() + "; 1.0 2.0 520.0 30.0", field.getAnswer().getDisplayText());

        form.save(field);
        assertEquals(field.getAnswer().getDisplayText(),
                new GeoShapeWidget(form.screen, form.prompt("field")).getAnswer().getDisplayText());
    }

    @Test
    public void theBearingIsReadFromTheCompass() throws Exception {
        MediaForm form = new MediaForm();
        SensorManager sensors = (SensorManager) form.screen.getSystemService(Context.SENSOR_SERVICE);
        BearingWidget heading = new BearingWidget(form.screen, form.prompt("heading"));
        MediaForm.click(heading, R.string.record_bearing);
        assertTrue(heading.getAnswer() == null && shadowOf(sensors).getListeners().isEmpty());

        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        MediaForm.click(heading, R.string.record_bearing);
        // lying flat, its top towards the east: north is to its left
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-20, 0, -40}).build());
        assertEquals("90", heading.getAnswer().getDisplayText());
        assertFalse(shadowOf(sensors).hasListener(heading));
    }
}
