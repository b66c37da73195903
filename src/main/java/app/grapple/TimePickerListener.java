/*
 * Passes the time picked in a dialog to the bridge's stored script callback as a quoted
 * "hour:minute" string.
 */
package app.grapple;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class TimePickerListener implements TimePickerDialog.OnTimeSetListener 
{
	private GrappleBridge controller;
	
	TimePickerListener(GrappleBridge controller)
	{
		this.controller = controller;
	}
	
	@Override
	public final void onTimeSet(TimePicker view, int hourOfDay, int minute) 
	{
		// quoted so the callback receives a string
		String arg = "\"" + hourOfDay + ":" + minute + "\"";
		// Minutes are not zero-padded, so 9:05 arrives as "9:5".
		WebShell.runScript(controller.timePickerCallback, arg);
	}
}
