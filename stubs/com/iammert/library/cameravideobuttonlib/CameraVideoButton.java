// Stand-in for the CameraVideoButton library (com.iammert.library.cameravideobuttonlib): a
// round shutter button. A tap reports onSingleTap. When video recording is enabled, a long
// press starts a recording (onStartRecord) that ends when the finger is lifted: onEndRecord,
// or onDurationTooShortError if it lasted less than the minimum duration.
package com.iammert.library.cameravideobuttonlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CameraVideoButton extends View {

    public interface ActionListener {
        void onStartRecord();

        void onEndRecord();

        void onDurationTooShortError();

        void onSingleTap();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ActionListener actionListener = null;
    private boolean videoRecordingEnabled = true;
    private long minimumRecordTimeMs = 500;
    private boolean recording = false;
    private long recordStart = 0;

    public CameraVideoButton(Context context) {
        this(context, null);
    }

    public CameraVideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setLongClickable(true);
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public void enableVideoRecording(boolean enable) {
        this.videoRecordingEnabled = enable;
    }

    public boolean isVideoRecordingEnabled() {
        return videoRecordingEnabled;
    }

    public void setMinimumRecordTime(long ms) {
        this.minimumRecordTimeMs = ms;
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (actionListener != null) {
            actionListener.onSingleTap();
        }
        return true;
    }

    @Override
    public boolean performLongClick() {
        // In this stub a recording lasts until the finger lifts. The library also draws a progress
        // ring and ends the recording on its own once its set video duration is reached.
        if (videoRecordingEnabled && isEnabled()) {
            recording = true;
            recordStart = SystemClock.uptimeMillis();
            invalidate();
            if (actionListener != null) {
                actionListener.onStartRecord();
            }
            return true;
        }
        return super.performLongClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (recording && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            recording = false;
            invalidate();
            long duration = SystemClock.uptimeMillis() - recordStart;
            if (actionListener != null) {
                if (duration < minimumRecordTimeMs) {
                    actionListener.onDurationTooShortError();
                } else {
                    actionListener.onEndRecord();
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(72 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float stroke = radius / 8f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius - stroke / 2f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(recording ? Color.RED : (isPressed() ? Color.LTGRAY : Color.WHITE));
        canvas.drawCircle(cx, cy, radius - stroke * 2f, paint);
    }
}
