/*
 * Reports shakes from the accelerometer to the game activity. Between register and release, a
 * reading whose total acceleration exceeds twice gravity fires onShakeEvent, at most once per
 * second.
 */
package com.game.drisk.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.game.drisk.app.GameActivity;

public class ShakeListener implements SensorEventListener {
	private static final float SHAKE_G = 2.0f;
	private static final long SHAKE_INTERVAL = 1000;

	private GameActivity gameActivity;
	private SensorManager sensorManager;
	private long lastShake;

	public ShakeListener(GameActivity activity) {
		gameActivity = activity;
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}

	// events arrive on the main looper; registering twice is ignored by the SensorManager
	public void register() {
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	public void release() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Example: a reading of (20, 0, 0) divided by 9.81 is about 2.04 g, which is above the
		// threshold. A phone at rest reads about 1 g.
		float g = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		// lastShake starts at 0, so the first strong reading always fires.
		if (g > SHAKE_G && now - lastShake > SHAKE_INTERVAL) {
			lastShake = now;
			gameActivity.onShakeEvent();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
