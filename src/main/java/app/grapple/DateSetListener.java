/*
 * Converts a date chosen in the picker to epoch milliseconds and passes it, as text, to the
 * bridge's date picker callback.
 */
package app.grapple;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.GregorianCalendar;

final class DateSetListener implements DatePickerDialog.OnDateSetListener {
 
  private GrappleBridge host;

  DateSetListener(GrappleBridge host) {
     super();

     this.host = host;
  }

  @Override
  public final void onDateSet(DatePicker picker, int year, int month, int day) {
    // Picker months are zero-based like GregorianCalendar's, so they pass straight through; the
    // time is local midnight.
    String result = "" + new GregorianCalendar(year, month, day).getTimeInMillis() ;
    WebShell.runScript(host.datePickerCallback, result);
  }
}
