// Stand-in for the date picker fork (com.fourmob.datetimepicker), whose served 0.0.2 lacks
// setStartDate/setEndDate: a dialog fragment over Android's own date picker.
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {
    private OnDateSetListener listener;
    private int year, month, day;
    private int minYear = 1900, maxYear = 2100;
    private Calendar startDate, endDate;

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);
    }

    /**
     * The vibrate flag is ignored here, whereas the library's picker uses it to give haptic
     * feedback as the user taps.
     */
    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day, boolean vibrate) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        return dialog;
    }

    public void setYearRange(int minYear, int maxYear) {
        this.minYear = minYear;
        this.maxYear = maxYear;
    }

    public void setStartDate(int year, int month, int day) {
        startDate = dayOf(year, month, day);
    }

    public void setEndDate(int year, int month, int day) {
        endDate = dayOf(year, month, day);
        endDate.add(Calendar.DAY_OF_MONTH, 1);
        endDate.add(Calendar.MILLISECOND, -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), this, year, month, day);
        // The year range bounds the pickable days as well as the start and end dates do.
        Calendar min = dayOf(minYear, Calendar.JANUARY, 1);
        Calendar max = dayOf(maxYear + 1, Calendar.JANUARY, 1);
        max.add(Calendar.MILLISECOND, -1);
        if (startDate != null && startDate.after(min)) {
            min = startDate;
        }
        if (endDate != null && endDate.before(max)) {
            max = endDate;
        }
        dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        return dialog;
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
        listener.onDateSet(this, year, month, day);
    }

    private static Calendar dayOf(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }
}
