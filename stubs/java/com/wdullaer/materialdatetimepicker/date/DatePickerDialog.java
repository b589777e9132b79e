/*
 * Small replacement for the date picker library's DatePickerDialog (com.wdullaer:materialdatetimepicker 3.x),
 * written from this app's callers. The served 3.x build needs the old support library, which no
 * registry here serves; this one wraps the framework's date picker in a framework DialogFragment.
 */
package com.wdullaer.materialdatetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Locale;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year, month, day;
    private Locale locale = Locale.getDefault();

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.DatePickerDialog(getActivity(), (picker, y, m, d) -> {
            if (listener != null) listener.onDateSet(this, y, m, d);
        }, year, month, day);
    }
}
