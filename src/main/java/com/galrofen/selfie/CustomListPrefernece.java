/*
 * A list preference that shows its persisted value in the reminder_time_box view of its layout
 * instead of the summary. The view is captured on each bind. setSummary discards its argument and
 * rewrites that view, doing nothing until the preference has been bound once.
 */
package com.galrofen.selfie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class CustomListPrefernece extends ListPreference {

    private TextView mText = null;

    public CustomListPrefernece(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getTextView() {
        return mText;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        try {
            mText = (TextView) holder.findViewById(R.id.reminder_time_box);

            if (mText != null) {
                mText.setText(getPersistedString("1"));
            }
        } catch (Exception e) {
            System.out.println("Error is custom list: " + e.getMessage());
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        if (mText != null) {
            mText.setText(getPersistedString("1"));

        }
    }


}
