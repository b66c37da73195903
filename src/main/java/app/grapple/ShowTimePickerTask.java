/*
 * Opens a 24-hour time picker preset to the given time, or to the current time when none is given,
 * after storing the callback on the bridge.
 */
package app.grapple;

import android.app.TimePickerDialog;

import java.util.Calendar;

final class ShowTimePickerTask implements Runnable {

   private GrappleBridge target;
   private String callback;
   private String time;

   public ShowTimePickerTask(GrappleBridge target, String callback, String time) {
      super();
      
      this.target = target;
      this.callback = callback;
      this.time = time;
   }

   @Override
   public final void run() {
      Calendar cal = Calendar.getInstance();
     int hour = cal.get(Calendar.HOUR_OF_DAY);
     int minute = cal.get(Calendar.MINUTE);

     // Otherwise the text must be hours:minutes, so "9:05" gives hour 9 and minute 5; text without
     // a colon throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
     // NumberFormatException.
     if (!time.equals("")) {  // set existing time in picker
        String[] parts = time.split(":");
        hour = Integer.parseInt(parts[0]);
        minute = Integer.parseInt(parts[1]);
     }
       
       target.timePickerCallback = callback;
       
       new TimePickerDialog(target.context, target.timeSetListener, hour, minute, true).show();
   }
}
