/*
 * Turns accelerometer readings into shake notifications: each event updates the acceleration
 * magnitude and a decaying filtered change stored on the shared bridge, and when that filtered
 * value passes the bridge's low threshold, the shake type is recorded and listeners are notified.
 */
package app.grapple;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class ShakeSensorListener implements SensorEventListener
{
	private GrappleBridge controller;
	
	ShakeSensorListener(GrappleBridge controller)
	{
		this.controller = controller;
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
	@Override
    public final void onSensorChanged(SensorEvent e) {
    	if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // magnitude of the acceleration
    		float xAccel = e.values[0], yAccel = e.values[1], zAccel = e.values[2];
            // Save the old magnitude before overwriting it so the change compares consecutive
            // events.
            controller.previousAccel = controller.currentAccel;
            controller.currentAccel = (float) Math.sqrt(xAccel * xAccel + yAccel * yAccel + zAccel * zAccel);
            
            // filter some idle signals
            float delta = controller.currentAccel - controller.previousAccel;
            // Keeps 90% of the old filtered value and adds the newest change, e.g. 2.0 and delta
            // 1.5 give 3.3; steady readings decay toward zero.
            controller.initialAccel = (controller.initialAccel * 0.9f) + delta;
            
            if(controller.initialAccel > controller.SHAKE_LOW_THRESHOLD) {
                // issue callback after updating the controller's knowledge of shake state
            	controller.updateShakeType(xAccel, yAccel, zAccel);
                controller.notifyShake();
            }
        }
    }
}
