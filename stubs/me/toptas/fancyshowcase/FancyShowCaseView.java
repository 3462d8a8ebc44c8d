// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase): a dimmed overlay added
// to the activity's decor view, with a clear circle around the focused view and a title. With
// auto text position the title goes below the focus when it is in the top half of the screen,
// above it otherwise. Tapping the overlay removes it and reports the exit to the listener.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.toptas.fancyshowcase.listener.AnimationListener;

public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private final View focusView;
    private final String title;
    private final boolean autoTextPosition;
    private final AnimationListener animationListener;
    private final TextView titleView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int[] focusRect = new int[4];
    private boolean focusKnown = false;

    private FancyShowCaseView(Builder b) {
        super(b.activity);
        activity = b.activity;
        focusView = b.focusView;
        title = b.title;
        autoTextPosition = b.autoTextPosition;
        animationListener = b.animationListener;
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(v -> hide());
        paint.setColor(0xBB000000);
        paint.setStyle(Paint.Style.FILL);

        titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        int pad = dp(24);
        titleView.setPadding(pad, pad, pad, pad);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    public String getTitle() {
        return title;
    }

    public View getFocusView() {
        return focusView;
    }

    /** Adds the overlay on top of the activity's content. */
    public void show() {
        if (getParent() != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // No animation runs here: the enter callback fires on the next message-queue pass after
        // attaching, while the library calls it when its enter animation ends.
        post(() -> {
            if (animationListener != null && getParent() != null) {
                animationListener.onEnterAnimationEnd();
            }
        });
    }

    /** Removes the overlay and reports the exit. */
    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        // Removal is immediate and the exit callback follows at once, while the library first
        // plays an exit animation and reports its end afterwards.
        parent.removeView(this);
        if (animationListener != null) {
            animationListener.onExitAnimationEnd();
        }
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    private void computeFocus() {
        focusKnown = false;
        if (focusView == null || focusView.getWidth() == 0 || focusView.getHeight() == 0) {
            return;
        }
        int[] own = new int[2];
        int[] target = new int[2];
        getLocationInWindow(own);
        focusView.getLocationInWindow(target);
        focusRect[0] = target[0] - own[0];
        focusRect[1] = target[1] - own[1];
        focusRect[2] = focusRect[0] + focusView.getWidth();
        focusRect[3] = focusRect[1] + focusView.getHeight();
        focusKnown = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        computeFocus();
        if (!focusKnown) {
            return;
        }
        int height = bottom - top;
        int textHeight = titleView.getMeasuredHeight();
        int margin = dp(16);
        float radius = focusRadius();
        float cy = (focusRect[1] + focusRect[3]) / 2f;
        int y;
        if (autoTextPosition && cy < height / 2f) {
            y = Math.min((int) (cy + radius) + margin, height - textHeight);
        } else if (autoTextPosition) {
            y = Math.max((int) (cy - radius) - margin - textHeight, 0);
        } else {
            y = (height - textHeight) / 2;
        }
        titleView.layout(0, y, right - left, y + textHeight);
    }

    private float focusRadius() {
        float w = focusRect[2] - focusRect[0];
        float h = focusRect[3] - focusRect[1];
        return (float) Math.sqrt(w * w + h * h) / 2f + dp(8);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        computeFocus();
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (focusKnown) {
            path.addCircle((focusRect[0] + focusRect[2]) / 2f, (focusRect[1] + focusRect[3]) / 2f,
                    focusRadius(), Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
        super.dispatchDraw(canvas);
    }

    public static class Builder {
        private final Activity activity;
        private View focusView = null;
        private String title = "";
        private boolean autoTextPosition = false;
        private AnimationListener animationListener = null;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            this.focusView = view;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder enableAutoTextPosition() {
            this.autoTextPosition = true;
            return this;
        }

        public Builder animationListener(AnimationListener listener) {
            this.animationListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
