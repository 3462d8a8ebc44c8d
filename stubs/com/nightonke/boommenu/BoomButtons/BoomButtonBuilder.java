// Stand-in for the BoomMenu library (com.nightonke.boommenu): base of the builders added to a
// BoomMenuButton. It holds the click listener and builds the button view when the menu opens.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.view.View;

public abstract class BoomButtonBuilder {
    protected OnBMClickListener listener;

    public BoomButtonBuilder listener(OnBMClickListener listener) {
        this.listener = listener;
        return this;
    }

    public OnBMClickListener getListener() {
        return listener;
    }

    /** Colour of the dot that stands for this button on the closed menu button. */
    public abstract int getPieceColor();

    /** Whether the button can be tapped. */
    public abstract boolean isUnable();

    /** Creates the button view shown in the opened menu. */
    public abstract View build(Context context);
}
