package org.velvolor.sportapp.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date dialog that starts on a given date, or today when none is given, and never allows a future
 * date.
 */
public class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener listener;
    public Calendar date;
    public Runnable onDismissListener;

    /**
     * Used by the fragment manager when it restores the dialog, e.g. after a rotation.
     */
    public DatePickerFragment() {
    }

    public DatePickerFragment(DatePickerDialog.OnDateSetListener listener, Calendar date) {
        this.listener = listener;
        this.date = date;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState){
        // Use the current date as the default date in the picker
        Calendar date = this.date;
        if (date == null) {
            date = Calendar.getInstance();
        }
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);


        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this.listener, year, month, day);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        if (datePicker != null){
            // The maximum is taken when the dialog is built, so it is today at that moment.
            Calendar cal = Calendar.getInstance();
            datePicker.setMaxDate( cal.getTimeInMillis() );
        }
        return datePickerDialog ;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if( this.onDismissListener != null ) {
            this.onDismissListener.run();
        }
    }
}
