/*
 * Wraps Android's SensorManager so callers can pick a sensor by integer ID, register one shared
 * listener for it and poll its latest three readings. The constructor builds a map from each ID to
 * a record holding the device's default sensor, the last values and a first-event flag, and the
 * listener overwrites those values as events arrive. Orientation combines the stored accelerometer
 * and magnetic readings. The quaternion and altitude helpers are pure math. getOrientationX must
 * run before getOrientationY/Z, and getQuaternionX before getQuaternionY/Z/W, because those
 * accessors only read the cached array.
 */
package com.obdenor.sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class SensorClass {
	
	/**
	 * These IDs are passed straight to getDefaultSensor and compared with event.sensor.getType(),
	 * so each must equal Android's Sensor.TYPE_* value for that sensor.
	 */
	public static int TYPE_ACCELEROMETER = 1;
	public static int TYPE_MAGNETIC_FIELD = 2;
	public static int TYPE_ORIENTATION = 3;
	public static int TYPE_GYROSCOPE = 4;
	public static int TYPE_LIGHT = 5;
	public static int TYPE_PRESSURE = 6;
	public static int TYPE_TEMPERATURE = 7;
	public static int TYPE_PROXIMITY = 8;
	public static int TYPE_GRAVITY = 9;
	public static int TYPE_LINEAR_ACCELERATION = 10;
	public static int TYPE_ROTATION_VECTOR = 11;
	public static int TYPE_AMBIENT_TEMPERATURE = 13;
	public static int TYPE_RELATIVE_HUMIDITY = 12;
	
	/**
	 * Stays null until getOrientationX fills it, so getOrientationY/Z called first throw
	 * NullPointerException.
	 */
	private float[] orientationValues;
	/**
	 * Zero-filled until getQuaternionX stores a result, so getQuaternionY/Z/W return 0 before
	 * that.
	 */
	private float[] quaternionValues = new float[4];
	
	private class SensorData {
		float[] values = new float[3];
		boolean gotFirstValue = false;
		Sensor sensor;
	}
	
	/**
	 * Keys are fixed by the constructor; any other ID falls through to the 0, "", -1 or false
	 * branches of the accessors.
	 */
	private HashMap<Integer, SensorData> map = new HashMap<Integer, SensorData>();
	private Activity mActivity;
	public WindowManager mWindowManager;
	public SensorManager mSensorManager;
	

	public SensorClass(Activity currentActivity) {
		this.mActivity = currentActivity;
		
		this.mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		this.mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		
		map.put(TYPE_ACCELEROMETER, new SensorData());
		map.put(TYPE_MAGNETIC_FIELD, new SensorData());
		map.put(TYPE_ORIENTATION, new SensorData());
		map.put(TYPE_GYROSCOPE, new SensorData());
		map.put(TYPE_LIGHT, new SensorData());
		map.put(TYPE_PRESSURE, new SensorData());
		map.put(TYPE_TEMPERATURE, new SensorData());
		map.put(TYPE_PROXIMITY, new SensorData());
		map.put(TYPE_GRAVITY, new SensorData());
		map.put(TYPE_LINEAR_ACCELERATION, new SensorData());
		map.put(TYPE_ROTATION_VECTOR, new SensorData());
		map.put(TYPE_AMBIENT_TEMPERATURE, new SensorData());
		map.put(TYPE_RELATIVE_HUMIDITY, new SensorData());
		
		// placeholder values until the first sensor event arrives
		for (Map.Entry<Integer, SensorData> e : map.entrySet()) {
			SensorData s = e.getValue();
			// getDefaultSensor gives null when the device lacks that sensor, and a null sensor is
			// the "unavailable" signal every check below tests.
			s.sensor = mSensorManager.getDefaultSensor(e.getKey());
			s.values = new float[3];
			s.values[0]= -5;
			s.values[1]= -6;
			s.values[2]= -7;
		}
	}

	public float[] getOrientation() {
        // Both matrices are 4x4; getRotationMatrix accepts 9 or 16 floats.
        float[] R = new float[16];
        float[] I = new float[16];
        float[] values = new float[3];

        // only if accelerometer and magnetic field sensors are available...
        if((map.get(TYPE_ACCELEROMETER).sensor != null && map.get(TYPE_MAGNETIC_FIELD).sensor != null)) {
        	// Uses whatever readings are stored, so both sensors must already be activated, or the
        	// -5/-6/-7 placeholders feed the matrix.
        	SensorManager.getRotationMatrix(R, I, map.get(TYPE_ACCELEROMETER).values, map.get(TYPE_MAGNETIC_FIELD).values);
        	// Fills azimuth, pitch and roll, in radians, in that order.
        	SensorManager.getOrientation(R, values);
        }
        
        // All zeros when either sensor is missing.
        return values;
	}
	
	public float getOrientationX() {
		orientationValues = getOrientation();
		return orientationValues[0];
	}
	
	public float getOrientationY() {
		return orientationValues[1];
	}
	
	public float getOrientationZ() {
		return orientationValues[2];
	}
	
	/**
	 * Same condition getOrientation uses to decide whether to compute.
	 */
	public boolean orientationAvailable() {
		if(map.get(TYPE_ACCELEROMETER).sensor != null && map.get(TYPE_MAGNETIC_FIELD).sensor != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Barometric formula 44330 * (1 - (p/p0)^(1/5.255)); for example p=900, p0=1013.25 gives a
	 * ratio of about 0.888 and roughly 989, while p equal to p0 gives 0.
	 */
	private static float __getAltitude(float pressureAtSeaLevel, float pressure) {
        float coef = (float) (1/5.255);
        return 44330 * (1 - (float) Math.pow((pressure / pressureAtSeaLevel), (coef)));
	}
	
	/**
	 * Writes w,x,y,z into Q; a 3-element rotation vector has its w rebuilt as sqrt(1 - x² - y² -
	 * z²), e.g. (0,0,0.6) gives w=0.8.
	 */
	private static void __getQuaternionFromVector(float[] Q, float[] rv)
	{
        if (rv.length == 4) {
        	Q[0] = rv[3];
        } else {
        	Q[0] = 1 - rv[0]*rv[0] - rv[1]*rv[1] - rv[2]*rv[2];
            // Rounding can push the sum slightly past 1, so a negative result is clamped to 0
            // instead of producing NaN.
            Q[0] = (Q[0] > 0) ? (float) Math.sqrt(Q[0]) : 0;
        }
        Q[1] = rv[0];
        Q[2] = rv[1];
        Q[3] = rv[2];
	}
	
	public float[] getQuaternion(float x, float y, float z) {
		
		float[] quat = new float[4];
		// Always three elements, so w is always derived rather than read.
		float[] val = {x,y,z};
		
		__getQuaternionFromVector(quat, val);
		
		return quat;
	}
	
	public float getQuaternionX(float x, float y, float z) {
		quaternionValues = getQuaternion(x, y, z);
		return quaternionValues[1];
	}
	
	public float getQuaternionY() {
		return quaternionValues[2];
	}
	
	public float getQuaternionZ() {
		return quaternionValues[3];
	}
	
	public float getQuaternionW() {
		return quaternionValues[0];
	}
	
	public void toastIt(String msg) {
		Context context = mActivity.getApplicationContext();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}
	
	/**
	 * sensorSpeed goes to registerListener as the sampling delay; every sensor shares the one
	 * listener, which tells events apart by type.
	 */
	public boolean ActivateSensor(int sensorID, int sensorSpeed) {
		if(map.containsKey(sensorID)) {
			if(map.get(sensorID).sensor != null) {
				mSensorManager.registerListener(mSensorEventListener, map.get(sensorID).sensor, sensorSpeed);
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * Only stops delivery; the stored values and the first-event flag are kept.
	 */
	public boolean DeactivateSensor(int sensorID) {
		if(map.containsKey(sensorID)) {
			if(map.get(sensorID).sensor != null) {
				mSensorManager.unregisterListener(mSensorEventListener, map.get(sensorID).sensor);
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	protected void onResume() {
	}
	
	protected void onPause() {
	}
	
	private final SensorEventListener mSensorEventListener = new SensorEventListener() {
	
		public void onSensorChanged(SensorEvent event) {
			// The event's type is the map key because the IDs mirror Sensor.TYPE_* values.
			int sensorType = event.sensor.getType();
			
			if(map.containsKey(sensorType)) {
				SensorData s = map.get(sensorType);
				// Set once and never cleared.
				if (!s.gotFirstValue) {
					s.gotFirstValue = true;
				}
			
				// Copies into the existing array, so only the first three event values are kept;
				// an event with fewer (light, pressure, ...) leaves the rest as they were.
				System.arraycopy(event.values, 0, s.values, 0, Math.min(event.values.length, s.values.length));
			}
		}
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	/**
	 * This and the following metadata getters return 0 or "" both for an unknown ID and for
	 * hardware the device lacks.
	 */
	public float getMaximumRange(int sensorID) {
		if(map.containsKey(sensorID)) {
			if(map.get(sensorID).sensor != null)
				return map.get(sensorID).sensor.getMaximumRange();
			else
				return 0;			
		}
		else {
			return 0;
		}
	}
	
	public int getMinDelay(int sensorID) {
		if(map.containsKey(sensorID)) {
			if(map.get(sensorID).sensor != null)
				return map.get(sensorID).sensor.getMinDelay();
			else
				return 0;			
		}
		else {
			return 0;
		}
	}
	
	public String getName(int sensorID) {
		if(map.containsKey(sensorID)) {
			if(map.get(sensorID).sensor != null)
				return map.get(sensorID).sensor.getName();
			else
				return "";			
		}
		else {
			return "";
		}
	}
	
	public float getPower(int sensorID) {
		if(map.containsKey(sensorID)) {
			if(map.get(sensorID).sensor != null)
				return map.get(sensorID).sensor.getPower();
			else
				return 0;			
		}
		else {
			return 0;
		}
	}
	
	public float getResolution(int sensorID) {
		if(map.containsKey(sensorID)) {
			if(map.get(sensorID).sensor != null)
				return map.get(sensorID).sensor.getResolution();
			else
				return 0;			
		}
		else {
			return 0;
		}
	}
	
	public String getVendor(int sensorID) {
		if(map.containsKey(sensorID)) {
			if(map.get(sensorID).sensor != null)
				return map.get(sensorID).sensor.getVendor();
			else
				return "";			
		}
		else {
			return "";
		}
	}
	
	public int getVersion(int sensorID) {
		if(map.containsKey(sensorID)) {
			if(map.get(sensorID).sensor != null)
				return map.get(sensorID).sensor.getVersion();
			else
				return 0;			
		}
		else {
			return 0;
		}
	}
	
	public int getWindowRotation() {
		// Rotation index of the default display as reported by Display.getOrientation.
		return mWindowManager.getDefaultDisplay().getOrientation();
	}
	
	public float getAltitude(float pressure, float pressureAtSeaLevel) {
		// The public method takes (pressure, seaLevel) but the helper takes (seaLevel, pressure),
		// so the arguments are swapped here on purpose.
		return __getAltitude(pressureAtSeaLevel, pressure);
	}
	
	public boolean isSensorAvailable(int sensorID) {
		if(map.containsKey(sensorID)) {
			if(map.get(sensorID).sensor != null)
				return true;
			else
				return false;			
		}
		else {
			return false;
		}
	}
	
	/**
	 * Stays true after DeactivateSensor, since nothing resets the flag.
	 */
	public boolean gotFirstValue(int sensorID) {
		if(map.containsKey(sensorID)) {
			return map.get(sensorID).gotFirstValue;		
		}
		else {
			return false;
		}
	}
	
	/**
	 * -1 only for an unknown ID; a known sensor returns the -5 placeholder until its first event,
	 * so check gotFirstValue first.
	 */
	public float getValueX(int sensorID) {
		if(map.containsKey(sensorID)) {
			return map.get(sensorID).values[0];		
		}
		else {
			return -1;
		}
	}
	
	public float getValueY(int sensorID) {
		if(map.containsKey(sensorID)) {
			return map.get(sensorID).values[1];		
		}
		else {
			return -1;
		}
	}
	
	public float getValueZ(int sensorID) {
		if(map.containsKey(sensorID)) {
			return map.get(sensorID).values[2];		
		}
		else {
			return -1;
		}
	}
}
