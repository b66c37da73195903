package app.grapple;

import android.app.DatePickerDialog;

import java.util.Calendar;

/**
 * Shows the date picker dialog.
 *
 */
final class DatePickerStarter implements Runnable
{
    /**
     * The bridge that receives the picked date.
     */
    private GrappleBridge host;
    
    /**
     * The callback that receives the picked value.
     */
    private String callback;
    
    /**
     * The initial date to display, in yyyy-MM-dd format.
     */
    private String date;
    
    /**
     * Creates a new <code>DatePickerStarter</code> with the given host
     * object.
     * @param host the current date handler, responsible for return
     * value updates.
     */
    public DatePickerStarter(GrappleBridge host, String callback, String date)
    {
        this.host = host;
        this.callback = callback;
        this.date = date;
    }
    
    /**
     * Starts the date picker.
     */
    @Override
    public final void run()
    {
        // Init calendar date to today by default
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Parse initial date string, if present
        if (!date.equals(""))
        {
            // Parse input date
            final String[] dateBits = date.split("-");
            year = Integer.parseInt(dateBits[0]);
            // Calendar months are zero-based, so "03" becomes 2.
            month = Integer.parseInt(dateBits[1]) - 1;
            day = Integer.parseInt(dateBits[2]);
        }

        // Save the callback that receives the return value.
        host.datePickerCallback = callback;
        
        // Creates a new date picker dialog to display.
        DatePickerDialog dpd = new DatePickerDialog(host.context, host.dateSetListener, year, month, day);
        dpd.show();
    }
}
