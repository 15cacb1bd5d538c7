/*
 * Chains the platform date picker and, unless mode is 1, a time picker. Both share one Calendar
 * that starts from the TextView's text and collects the picked fields. The result is then
 * formatted back into that view.
 */
package com.qs.baseframe.widget;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.qs.baseframe.BaseApplication;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Picks a date into a TextView, starting from the date it already shows (else today).
 */
public class DateTimePickerDialog {
    private final Activity activity;

    public DateTimePickerDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * mode 1 writes the date as yyyy-MM-dd; any other mode then picks the time as well and writes
     * yyyy-MM-dd HH:mm:ss.
     */
    public DatePickerDialog dateTimePicKDialog(final TextView textView, final int mode) {
        final Calendar calendar = Calendar.getInstance();
        // Text that does not parse, empty text included, leaves the calendar at the current time.
        try {
            // Any mode other than 1 parses with the date-time format, so a date-only text falls
            // back to now.
            calendar.setTime((mode == 1 ? BaseApplication.format_Date : BaseApplication.format_DateTime)
                    .parse(textView.getText().toString()));
        } catch (ParseException e) {
        }
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Sets only the date; the time fields stay from the parsed text or from now.
                calendar.set(year, month, dayOfMonth);
                if (mode == 1) {
                    textView.setText(BaseApplication.format_Date.format(calendar.getTime()));
                    return;
                }
                // The time picker opens only after a date is chosen. It starts from the calendar's
                // hour and minute on a 24-hour clock.
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        // Seconds are not picked and keep their old value: an original 10:15:42
                        // picked as 09:30 writes 09:30:42.
                        calendar.set(Calendar.MINUTE, minute);
                        textView.setText(BaseApplication.format_DateTime.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
        // Returned already shown; the later time picker is not returned.
        return dialog;
    }
}
