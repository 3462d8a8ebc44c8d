/*
 * A preference that stores a time of day as a millisecond value, kept in a Calendar and persisted
 * as a long, and shows it as HH:mm in its row. TimePreferenceDialogFragmentCompat edits it: it
 * reads a copy of getCalendar and writes back through setTime.
 */
package com.galrofen.selfie;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimePreference extends CustomDialogPrefernece {

    private TextView reminder_time_box = null;
    private Calendar calendar;

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {

    }

    public TimePreference(Context ctxt) {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        this.calendar = new GregorianCalendar();
        // Reads the stored value, or the fixed default constant when nothing is stored yet.
        calendar.setTimeInMillis(getPersistedLong(1476295200000L));
    }

    @Override
    public int getDialogLayoutResource(){
        return R.layout.timepreference_layout;
    }

    public Long getTime() {
        return calendar.getTimeInMillis();
    }

    /**
     * Updates the Calendar, stores the value and refreshes the row text, e.g. 7:05 shows as
     * "07:05". reminder_time_box is set only in onBindViewHolder, so the row must have been bound
     * before this is called.
     */
    public void setTime(Long time) {
        calendar.setTimeInMillis(time);
        persistLong(time);
        String minutes_text = String.format(Locale.CANADA, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        reminder_time_box.setText(minutes_text);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is returned as a string, but onSetInitialValue ignores it and uses the
        // fixed constant.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // With restore, the stored value is used; otherwise the fixed constant is both loaded and
        // persisted.
        if (restore) {
            calendar.setTimeInMillis(getPersistedLong(1476295200000L));
        } else {
            calendar.setTimeInMillis(1476295200000L);
            persistLong(1476295200000L);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up on every bind. The time is written only when the bound layout has this view.
        reminder_time_box = (TextView) holder.findViewById(R.id.reminder_time_box);
        if (reminder_time_box != null) {
            String minutes_text = String.format(Locale.CANADA, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            reminder_time_box.setText(minutes_text);
        }
    }
}
