package app.grapple;

import android.app.TimePickerDialog;

import java.util.Calendar;

final class ShowTimePickerTask implements Runnable {

   private GrappleBridge target;
   private String tag;
   private String time;

   public ShowTimePickerTask(GrappleBridge target, String tag, String time) {
      super();
      
      this.target = target;
      this.tag = tag;
      this.time = time;
   }

   @Override
   public final void run() {
      Calendar cal = Calendar.getInstance();
     int hour = cal.get(Calendar.HOUR_OF_DAY);
     int minute = cal.get(Calendar.MINUTE);

     if (!time.equals("")) {  // set existing time in picker
        String[] parts = time.split(":");
        hour = Integer.parseInt(parts[0]);
        minute = Integer.parseInt(parts[1]);
     }
       
       target.timePickerCallback = tag;
       
       new TimePickerDialog(target.context, target.timeSetListener, hour, minute, true).show();
   }
}
