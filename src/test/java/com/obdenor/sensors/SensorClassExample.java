/*
 * Runs SensorClass against a Robolectric shadow SensorManager holding a fake accelerometer,
 * magnetometer and barometer, and prints what an app would read. The device's sensors must be
 * registered before SensorClass is built. Sensors are then activated, and only after that are
 * events pushed through the shadow to the registered listeners. The readings, orientation,
 * altitude and availability are then printed rather than asserted.
 */
package com.obdenor.sensors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The example: an app's use of SensorClass, with Robolectric's shadow SensorManager standing in
 * for the device and its sensors. Run it with `mvn -q test -Dtest=SensorClassExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorClassExample {
	
	@Test
	public void run() {
		// The host's part: an Activity, and a device with three sensors.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The shadow of the activity's SensorManager is the fake device; sensors added to it and
		// events sent through it are what SensorClass sees.
		ShadowSensorManager device = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		// All three sensors are added before SensorClass is constructed, because SensorClass only
		// finds sensors that exist when it is created.
		Sensor accelerometer = addSensor(device, Sensor.TYPE_ACCELEROMETER, "Accelerometer");
		Sensor magnetometer = addSensor(device, Sensor.TYPE_MAGNETIC_FIELD, "Magnetometer");
		Sensor barometer = addSensor(device, Sensor.TYPE_PRESSURE, "Barometer");
		
		// The app's part.
		SensorClass sensors = new SensorClass(activity);
		sensors.ActivateSensor(SensorClass.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);
		sensors.ActivateSensor(SensorClass.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_UI);
		sensors.ActivateSensor(SensorClass.TYPE_PRESSURE, SensorManager.SENSOR_DELAY_UI);
		// No event has arrived yet, so this prints the placeholder values; SensorClassTest expects
		// -5, -6 and -7 here.
		System.out.println("Accelerometer before any event: " + sensors.getValueX(SensorClass.TYPE_ACCELEROMETER)
				+ ", " + sensors.getValueY(SensorClass.TYPE_ACCELEROMETER) + ", " + sensors.getValueZ(SensorClass.TYPE_ACCELEROMETER));
		
		send(device, accelerometer, 0.5f, 1.2f, 9.7f);
		send(device, magnetometer, 18f, 5f, -42f);
		// The barometer's Y and Z are zero padding, because only getValueX is read for pressure.
		send(device, barometer, 899.5f, 0, 0);
		send(device, barometer, 899.1f, 0, 0);
		
		System.out.println(sensors.getName(SensorClass.TYPE_ACCELEROMETER) + ": " + sensors.getValueX(SensorClass.TYPE_ACCELEROMETER)
				+ ", " + sensors.getValueY(SensorClass.TYPE_ACCELEROMETER) + ", " + sensors.getValueZ(SensorClass.TYPE_ACCELEROMETER));
		System.out.println(sensors.getName(SensorClass.TYPE_MAGNETIC_FIELD) + ": " + sensors.getValueX(SensorClass.TYPE_MAGNETIC_FIELD)
				+ ", " + sensors.getValueY(SensorClass.TYPE_MAGNETIC_FIELD) + ", " + sensors.getValueZ(SensorClass.TYPE_MAGNETIC_FIELD));
		// Orientation is available because both the accelerometer and the magnetometer were
		// activated; with no magnetometer, SensorClassTest expects false and all zeros.
		System.out.println("Orientation available: " + sensors.orientationAvailable()
				+ ", azimuth, pitch, roll (radians): " + Arrays.toString(sensors.getOrientation()));
		float pressure = sensors.getValueX(SensorClass.TYPE_PRESSURE);
		// Altitude is measured against the standard sea-level pressure, so it is only as good as
		// that reference.
		System.out.println(sensors.getName(SensorClass.TYPE_PRESSURE) + ": " + pressure + " hPa, altitude "
				+ sensors.getAltitude(pressure, SensorManager.PRESSURE_STANDARD_ATMOSPHERE) + " m");
		// No gyroscope was added to the device, so this prints false.
		System.out.println("Gyroscope available: " + sensors.isSensorAvailable(SensorClass.TYPE_GYROSCOPE));
	}
	
	private static Sensor addSensor(ShadowSensorManager device, int type, String name) {
		Sensor sensor = ShadowSensor.newInstance(type);
		// The name is set so that getName prints something readable, since a new shadow sensor has
		// no name of its own.
		shadowOf(sensor).setName(name);
		device.addSensor(sensor);
		return sensor;
	}
	
	private static void send(ShadowSensorManager device, Sensor sensor, float... values) {
		// Each event is stamped with the current nanosecond clock and delivered only to listeners
		// registered for that sensor.
		device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(System.nanoTime()).build(), sensor);
	}
}
