// Stand-in for the TabAnimation library (com.fridayof1995.tabanimation): the app only declares
// a SnapTabLayout field, so this is a plain horizontal container that can be inflated from XML.
package com.fridayof1995.tabanimation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SnapTabLayout extends LinearLayout {

    public SnapTabLayout(Context context) {
        this(context, null);
    }

    public SnapTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
