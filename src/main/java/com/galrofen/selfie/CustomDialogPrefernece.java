/*
 * A dialog preference that shows its stored string in a reminder_time_box view of its own layout
 * instead of the usual summary. onBindViewHolder keeps a reference to that view and fills it.
 * setSummary ignores its argument and refreshes the same view, so it does nothing before the first
 * bind.
 */
package com.galrofen.selfie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

public class CustomDialogPrefernece extends DialogPreference {

    private TextView mText = null;

    public CustomDialogPrefernece(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDialogPrefernece(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
                // A missing value shows "1", the default given to getPersistedString.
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
