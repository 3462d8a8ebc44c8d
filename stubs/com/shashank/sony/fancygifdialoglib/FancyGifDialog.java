// Stand-in for the FancyGifDialog library (com.shashank.sony.fancygifdialoglib): a dialog built
// in code with an image (GIF decoded by the framework), a title, a message and two coloured
// buttons. Each button calls its listener and dismisses the dialog. Builder.build() creates
// and shows it.
package com.shashank.sony.fancygifdialoglib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyGifDialog {
    private final Dialog dialog;

    private FancyGifDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Activity activity;
        private String title = "";
        private String message = "";
        private String positiveBtnText = "OK";
        private String negativeBtnText = "Cancel";
        private String positiveBtnBackground = null;
        private String negativeBtnBackground = null;
        private int gifResource = 0;
        private boolean cancellable = true;
        private FancyGifDialogListener positiveListener = null;
        private FancyGifDialogListener negativeListener = null;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveBtnText(String text) {
            this.positiveBtnText = text;
            return this;
        }

        public Builder setNegativeBtnText(String text) {
            this.negativeBtnText = text;
            return this;
        }

        /** Colour as a string understood by Color.parseColor, e.g. "#FFA9A7A8". */
        public Builder setPositiveBtnBackground(String color) {
            this.positiveBtnBackground = color;
            return this;
        }

        public Builder setNegativeBtnBackground(String color) {
            this.negativeBtnBackground = color;
            return this;
        }

        public Builder setGifResource(int res) {
            this.gifResource = res;
            return this;
        }

        public Builder isCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder OnPositiveClicked(FancyGifDialogListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder OnNegativeClicked(FancyGifDialogListener listener) {
            this.negativeListener = listener;
            return this;
        }

        private int dp(float v) {
            return Math.round(v * activity.getResources().getDisplayMetrics().density);
        }

        private Button makeButton(final Dialog dialog, String text, String color,
                                  int fallbackColor, final FancyGifDialogListener listener) {
            Button button = new Button(activity);
            button.setText(text);
            button.setTextColor(Color.WHITE);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(6));
            int c = fallbackColor;
            if (color != null) {
                try {
                    c = Color.parseColor(color);
                } catch (IllegalArgumentException ignored) {
                }
            }
            background.setColor(c);
            button.setBackground(background);
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.OnClick();
                }
                dialog.dismiss();
            });
            return button;
        }

        /** Builds the dialog, shows it and returns it. */
        public FancyGifDialog build() {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(cancellable);
            dialog.setCanceledOnTouchOutside(cancellable);

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(0, 0, 0, dp(16));

            ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (gifResource != 0) {
                // A plain ImageView shows the GIF as a still picture, while the library plays it
                // in an animated GIF view.
                image.setImageResource(gifResource);
            }
            root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));

            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextSize(20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(Color.BLACK);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(dp(16), dp(16), dp(16), dp(8));
            root.addView(titleView);

            TextView messageView = new TextView(activity);
            messageView.setText(message);
            messageView.setTextSize(15);
            messageView.setTextColor(Color.DKGRAY);
            messageView.setGravity(Gravity.CENTER);
            messageView.setPadding(dp(16), 0, dp(16), dp(16));
            root.addView(messageView);

            LinearLayout buttons = new LinearLayout(activity);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setPadding(dp(16), 0, dp(16), 0);
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            left.rightMargin = dp(8);
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            right.leftMargin = dp(8);
            buttons.addView(makeButton(dialog, negativeBtnText, negativeBtnBackground, Color.GRAY, negativeListener), left);
            buttons.addView(makeButton(dialog, positiveBtnText, positiveBtnBackground, Color.parseColor("#FF2196F3"), positiveListener), right);
            root.addView(buttons);

            dialog.setContentView(root);
            dialog.show();
            return new FancyGifDialog(dialog);
        }
    }
}
