/*
 * Tests SensorClass on a Robolectric shadow device: sensor discovery, activation and deactivation,
 * readings, sensor descriptions, orientation, quaternions, altitude, toasts and window rotation.
 * setUp gives each test a fresh activity and a fresh shadow SensorManager. Each test adds fake
 * sensors through addSensor and only then constructs SensorClass. It then pushes events with send
 * and asserts what SensorClass reports.
 */
package com.obdenor.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorClassTest {
	
	/**
	 * Matches no TYPE_ constant, so it exercises SensorClass's unknown-id paths.
	 */
	private static final int UNKNOWN_ID = 99;
	/**
	 * Gravity in m/s², used to build accelerometer readings of realistic size.
	 */
	private static final float G = 9.81f;
	
	private Activity activity;
	private ShadowSensorManager device;
	
	@Before
	public void setUp() {
		// A new activity per test keeps sensors added in one test out of the others.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		device = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
	}
	
	/** Gives the device a sensor of the platform's type; SensorClass sees it only if created after. */
	private Sensor addSensor(int platformType) {
		Sensor sensor = ShadowSensor.newInstance(platformType);
		device.addSensor(sensor);
		return sensor;
	}
	
	private void send(Sensor sensor, float... values) {
		// The timestamp is fixed at 1 because none of these assertions depend on it.
		device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build(), sensor);
	}
	
	@Test
	public void findsTheSensorsTheDeviceHas() {
		addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor thermometer = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		SensorClass sensors = new SensorClass(activity);
		
		assertTrue(sensors.isSensorAvailable(SensorClass.TYPE_ACCELEROMETER));
		assertFalse(sensors.isSensorAvailable(SensorClass.TYPE_GYROSCOPE));
		// A missing sensor and an unknown id both report false.
		assertFalse(sensors.isSensorAvailable(UNKNOWN_ID));
		
		// Each TYPE_ number must be the platform's, or a sensor shows up under another's name.
		assertTrue(sensors.isSensorAvailable(SensorClass.TYPE_AMBIENT_TEMPERATURE));
		assertFalse(sensors.isSensorAvailable(SensorClass.TYPE_RELATIVE_HUMIDITY));
		assertTrue(sensors.ActivateSensor(SensorClass.TYPE_AMBIENT_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL));
		send(thermometer, 21.5f, 0, 0);
		assertEquals(21.5f, sensors.getValueX(SensorClass.TYPE_AMBIENT_TEMPERATURE), 0);
		// A known type whose sensor is absent never receives a first value.
		assertFalse(sensors.gotFirstValue(SensorClass.TYPE_RELATIVE_HUMIDITY));
	}
	
	@Test
	public void readsAnActivatedSensor() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		SensorClass sensors = new SensorClass(activity);
		
		assertFalse(sensors.gotFirstValue(SensorClass.TYPE_ACCELEROMETER));
		// Before any event, a known sensor reports -5, -6 and -7; an unknown id reports -1
		// instead, so the two cases can be told apart.
		assertEquals(-5, sensors.getValueX(SensorClass.TYPE_ACCELEROMETER), 0);
		assertEquals(-6, sensors.getValueY(SensorClass.TYPE_ACCELEROMETER), 0);
		assertEquals(-7, sensors.getValueZ(SensorClass.TYPE_ACCELEROMETER), 0);
		
		assertTrue(sensors.ActivateSensor(SensorClass.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME));
		send(accelerometer, 1, 2, 3);
		
		assertTrue(sensors.gotFirstValue(SensorClass.TYPE_ACCELEROMETER));
		assertEquals(1, sensors.getValueX(SensorClass.TYPE_ACCELEROMETER), 0);
		assertEquals(2, sensors.getValueY(SensorClass.TYPE_ACCELEROMETER), 0);
		assertEquals(3, sensors.getValueZ(SensorClass.TYPE_ACCELEROMETER), 0);
		
		// A light event carries one value on current platforms.
		Sensor light = addSensor(Sensor.TYPE_LIGHT);
		// A fresh SensorClass is needed, because the earlier instance was built before the light
		// sensor existed.
		sensors = new SensorClass(activity);
		sensors.ActivateSensor(SensorClass.TYPE_LIGHT, SensorManager.SENSOR_DELAY_GAME);
		send(light, 320);
		assertEquals(320, sensors.getValueX(SensorClass.TYPE_LIGHT), 0);
	}
	
	@Test
	public void rejectsMissingAndUnknownSensors() {
		SensorClass sensors = new SensorClass(activity);
		
		// Activating or deactivating an absent or unknown sensor returns false rather than
		// throwing.
		assertFalse(sensors.ActivateSensor(SensorClass.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_GAME));
		assertFalse(sensors.ActivateSensor(UNKNOWN_ID, SensorManager.SENSOR_DELAY_GAME));
		assertFalse(sensors.DeactivateSensor(SensorClass.TYPE_GYROSCOPE));
		assertFalse(sensors.DeactivateSensor(UNKNOWN_ID));
		assertFalse(sensors.gotFirstValue(UNKNOWN_ID));
		assertEquals(-1, sensors.getValueX(UNKNOWN_ID), 0);
		assertEquals(-1, sensors.getValueY(UNKNOWN_ID), 0);
		assertEquals(-1, sensors.getValueZ(UNKNOWN_ID), 0);
	}
	
	@Test
	public void deactivatingStopsThatSensorAlone() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		SensorClass sensors = new SensorClass(activity);
		sensors.ActivateSensor(SensorClass.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		sensors.ActivateSensor(SensorClass.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_GAME);
		
		assertTrue(sensors.DeactivateSensor(SensorClass.TYPE_ACCELEROMETER));
		// The event reaches no listener of SensorClass, so the accelerometer keeps its -5
		// placeholder while the magnetometer still updates.
		send(accelerometer, 1, 2, 3);
		send(magnetometer, 4, 5, 6);
		
		assertEquals(-5, sensors.getValueX(SensorClass.TYPE_ACCELEROMETER), 0);
		assertEquals(4, sensors.getValueX(SensorClass.TYPE_MAGNETIC_FIELD), 0);
	}
	
	@Test
	public void describesASensor() {
		Sensor light = addSensor(Sensor.TYPE_LIGHT);
		shadowOf(light).setName("Light");
		shadowOf(light).setMaximumRange(40000);
		shadowOf(light).setMinDelay(10000);
		// These private fields are written by reflection because the shadow sets only name, range
		// and delay here.
		ReflectionHelpers.setField(light, "mVendor", "Acme");
		ReflectionHelpers.setField(light, "mVersion", 3);
		ReflectionHelpers.setField(light, "mPower", 0.5f);
		ReflectionHelpers.setField(light, "mResolution", 0.25f);
		SensorClass sensors = new SensorClass(activity);
		
		assertEquals("Light", sensors.getName(SensorClass.TYPE_LIGHT));
		assertEquals("Acme", sensors.getVendor(SensorClass.TYPE_LIGHT));
		assertEquals(3, sensors.getVersion(SensorClass.TYPE_LIGHT));
		assertEquals(0.5f, sensors.getPower(SensorClass.TYPE_LIGHT), 0);
		assertEquals(0.25f, sensors.getResolution(SensorClass.TYPE_LIGHT), 0);
		assertEquals(40000, sensors.getMaximumRange(SensorClass.TYPE_LIGHT), 0);
		assertEquals(10000, sensors.getMinDelay(SensorClass.TYPE_LIGHT));
	}
	
	@Test
	public void describesNothingForMissingAndUnknownSensors() {
		SensorClass sensors = new SensorClass(activity);
		
		// A known type with no device sensor (no light was added) and an unknown id must yield the
		// same empty defaults.
		for (int id : new int[] {SensorClass.TYPE_LIGHT, UNKNOWN_ID}) {
			assertEquals("", sensors.getName(id));
			assertEquals("", sensors.getVendor(id));
			assertEquals(0, sensors.getVersion(id));
			assertEquals(0, sensors.getPower(id), 0);
			assertEquals(0, sensors.getResolution(id), 0);
			assertEquals(0, sensors.getMaximumRange(id), 0);
			assertEquals(0, sensors.getMinDelay(id));
		}
	}
	
	@Test
	public void computesOrientationFromAccelerometerAndMagnetometer() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		SensorClass sensors = new SensorClass(activity);
		sensors.ActivateSensor(SensorClass.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		sensors.ActivateSensor(SensorClass.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_GAME);
		// Availability depends only on both sensors being activated, before any event arrives.
		assertTrue(sensors.orientationAvailable());
		
		// Lying flat, north along the device's x axis: azimuth -90°.
		send(accelerometer, 0, 0, G);
		send(magnetometer, 22, 0, -40);
		assertArrayEquals(new float[] {(float) -Math.PI / 2, 0, 0}, sensors.getOrientation(), 1e-5f);
		
		// Tilted so that gravity reads (-1, -1, √2) / 2: pitch 30°, roll atan(1 / √2).
		send(accelerometer, -G / 2, -G / 2, (float) (G * Math.sqrt(2) / 2));
		float azimuth = sensors.getOrientationX();
		// Azimuth is checked only for agreement between getOrientationX and getOrientation, not
		// against a fixed angle.
		assertEquals(sensors.getOrientation()[0], azimuth, 0);
		assertEquals(Math.PI / 6, sensors.getOrientationY(), 1e-5);
		assertEquals(Math.atan(1 / Math.sqrt(2)), sensors.getOrientationZ(), 1e-5);
	}
	
	@Test
	public void orientationIsZeroWithoutAMagnetometer() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		SensorClass sensors = new SensorClass(activity);
		sensors.ActivateSensor(SensorClass.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		send(accelerometer, 0, 0, G);
		
		assertFalse(sensors.orientationAvailable());
		// Without a magnetometer the orientation stays an all-zero array, even after an
		// accelerometer event.
		assertArrayEquals(new float[3], sensors.getOrientation(), 0);
	}
	
	@Test
	public void buildsAQuaternionFromARotationVector() {
		SensorClass sensors = new SensorClass(activity);
		
		// The expected w is √(1 − 0.1² − 0.2² − 0.3²) = √(1 − 0.14) = √0.86, placed first ahead of
		// x, y and z.
		assertArrayEquals(new float[] {(float) Math.sqrt(0.86), 0.1f, 0.2f, 0.3f}, sensors.getQuaternion(0.1f, 0.2f, 0.3f), 1e-6f);
		assertEquals(0.1f, sensors.getQuaternionX(0.1f, 0.2f, 0.3f), 0);
		// getQuaternionY, Z and W take no arguments and return parts of the quaternion built by
		// the getQuaternionX call above, so that call must come first.
		assertEquals(0.2f, sensors.getQuaternionY(), 0);
		assertEquals(0.3f, sensors.getQuaternionZ(), 0);
		assertEquals(Math.sqrt(0.86), sensors.getQuaternionW(), 1e-6);
	}
	
	@Test
	public void quaternionWIsClampedToZeroPastAUnitVector() {
		SensorClass sensors = new SensorClass(activity);
		
		// Here 1² + 1² + 0² = 2, so 1 − 2 = −1 would have no real square root; w is expected to be
		// 0 instead.
		assertEquals(0, sensors.getQuaternion(1, 1, 0)[0], 0);
	}
	
	@Test
	public void computesAltitudeFromPressure() {
		SensorClass sensors = new SensorClass(activity);
		float seaLevel = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
		
		assertEquals(0, sensors.getAltitude(seaLevel, seaLevel), 0);
		// The expected 4433 m matches 44330·(1 − (p/p0)^(1/5.255)): with p = p0·0.9^5.255 the
		// ratio term is 0.9, giving 44330·0.1.
		assertEquals(4433, sensors.getAltitude((float) (seaLevel * Math.pow(0.9, 5.255)), seaLevel), 0.1);
	}
	
	@Test
	public void showsAToast() {
		new SensorClass(activity).toastIt("Calibrate the compass");
		
		assertEquals("Calibrate the compass", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void reportsTheWindowRotation() {
		SensorClass sensors = new SensorClass(activity);
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// The rotation is set on the display after SensorClass is built, so getWindowRotation must
		// read it at call time.
		shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		
		assertEquals(Surface.ROTATION_90, sensors.getWindowRotation());
	}
}
