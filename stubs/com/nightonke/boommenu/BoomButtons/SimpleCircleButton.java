// Stand-in for the BoomMenu library (com.nightonke.boommenu): a round button with an image,
// shown in the opened menu. Its Builder keeps the colours, images and enabled state.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

public class SimpleCircleButton extends ImageView {

    public SimpleCircleButton(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    public static class Builder extends BoomButtonBuilder {
        private int normalImageRes = 0;
        private int unableImageRes = 0;
        private int normalColor = Color.parseColor("#FF2196F3");
        private int highlightedColor = Color.parseColor("#FF1565C0");
        private int unableColor = Color.GRAY;
        private boolean unable = false;

        public Builder normalImageRes(int res) {
            this.normalImageRes = res;
            return this;
        }

        public Builder unableImageRes(int res) {
            this.unableImageRes = res;
            return this;
        }

        public Builder normalColor(int color) {
            this.normalColor = color;
            return this;
        }

        public Builder highlightedColor(int color) {
            this.highlightedColor = color;
            return this;
        }

        public Builder unableColor(int color) {
            this.unableColor = color;
            return this;
        }

        public Builder unable(boolean unable) {
            this.unable = unable;
            return this;
        }

        @Override
        public Builder listener(OnBMClickListener listener) {
            super.listener(listener);
            return this;
        }

        public int getNormalImageRes() {
            return normalImageRes;
        }

        public int getUnableImageRes() {
            return unableImageRes;
        }

        public int getNormalColor() {
            return normalColor;
        }

        public int getHighlightedColor() {
            return highlightedColor;
        }

        public int getUnableColor() {
            return unableColor;
        }

        @Override
        public boolean isUnable() {
            return unable;
        }

        @Override
        public int getPieceColor() {
            return unable ? unableColor : normalColor;
        }

        @Override
        public View build(Context context) {
            SimpleCircleButton button = new SimpleCircleButton(context);
            if (unable) {
                button.setBackground(circle(unableColor));
                int res = unableImageRes != 0 ? unableImageRes : normalImageRes;
                if (res != 0) {
                    button.setImageResource(res);
                }
                button.setEnabled(false);
            } else {
                // In this stub only the background changes when pressed and the image stays
                // normalImageRes, while the library can also switch to a separate highlighted
                // image.
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_pressed}, circle(highlightedColor));
                background.addState(new int[]{}, circle(normalColor));
                button.setBackground(background);
                if (normalImageRes != 0) {
                    button.setImageResource(normalImageRes);
                }
                button.setEnabled(true);
            }
            button.setClickable(true);
            return button;
        }
    }
}
