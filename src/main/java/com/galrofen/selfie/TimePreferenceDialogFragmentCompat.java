/*
 * A dialog for TimePreference. newInstance puts the preference key in the arguments, where the
 * base class's getPreference finds it. onBindDialogView loads the picker from a copy of the
 * preference's Calendar, and onDialogClosed writes the picked hour and minute back through the
 * change listener and setTime.
 */
package com.galrofen.selfie;

import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.Calendar;

public class TimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private TimePicker picker = null;
    private Calendar calendar;

    public static TimePreferenceDialogFragmentCompat newInstance(String key) {
        final TimePreferenceDialogFragmentCompat fragment = new TimePreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        // PreferenceDialogFragmentCompat reads the key under ARG_KEY to find the preference this
        // dialog edits.
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        DialogPreference dialogPreference = getPreference();

        if (dialogPreference instanceof TimePreference) {
            // A copy of the preference's Calendar, so the preference changes only through setTime.
            calendar = (Calendar) ((TimePreference) dialogPreference).getCalendar().clone();

            picker = view.findViewById(R.id.time_picker);
            // The picker opens on the stored hour (0 to 23) and minute.
            picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Only hour and minute are replaced, and the date part is kept. A value the listener
            // rejects leaves the preference as it was.
            calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
            DialogPreference preference = getPreference();
            if (preference instanceof TimePreference) {
                TimePreference timePreference = ((TimePreference) preference);
                if (timePreference.callChangeListener(calendar.getTimeInMillis())) {
                    timePreference.setTime(calendar.getTimeInMillis());
                }
            }
        }
    }
}
