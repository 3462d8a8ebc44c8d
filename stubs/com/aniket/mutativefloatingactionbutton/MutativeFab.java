// Stand-in for the MutativeFloatingActionButton library
// (com.aniket.mutativefloatingactionbutton): a rounded, coloured button whose label can be
// changed and hidden. Supports the usual android:text / android:textColor / android:enabled.
package com.aniket.mutativefloatingactionbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

public class MutativeFab extends Button {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private final GradientDrawable background = new GradientDrawable();
    private CharSequence fabText = "";
    private int fabTextVisibility = View.VISIBLE;

    public MutativeFab(Context context) {
        this(context, null);
    }

    public MutativeFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        background.setCornerRadius(28 * density);
        background.setColor(Color.parseColor("#FF2196F3"));
        setBackground(background);
        setGravity(Gravity.CENTER);
        setAllCaps(false);
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "textColor") == null) {
            setTextColor(Color.WHITE);
        }
        setMinimumHeight(Math.round(56 * density));
        setMinimumWidth(Math.round(56 * density));
        int pad = Math.round(16 * density);
        setPadding(pad, 0, pad, 0);
        fabText = getText();
    }

    public void setFabText(String text) {
        fabText = text == null ? "" : text;
        if (fabTextVisibility == View.VISIBLE) {
            setText(fabText);
        }
    }

    public String getFabText() {
        return fabText.toString();
    }

    /** View.VISIBLE shows the label; INVISIBLE or GONE shows the bare round button. */
    public void setFabTextVisibility(int visibility) {
        fabTextVisibility = visibility;
        setText(visibility == View.VISIBLE ? fabText : "");
    }

    public int getFabTextVisibility() {
        return fabTextVisibility;
    }

    public void setFabBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }
}
