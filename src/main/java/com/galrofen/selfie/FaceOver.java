/*
 * Draws one of two overlays chosen by frameMode. The first is a frame graphic decoded from a
 * drawable resource and drawn through a fixed matrix. The second is the last selfie, scaled to
 * fill the whole view at a set transparency. Callers change frameMode, lastSelfie and opacity
 * through the package-visible fields, and onDraw reads them on every draw.
 */
package com.galrofen.selfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FaceOver extends View {
    public enum Frame_Mode {
        Frame,          // i.e. show the frame template graphic
        LastSelfie,     // i.e. the last captured selfie in the sequence
    }

    Bitmap frameBitmap;
    Matrix matrix = new Matrix();
    Canvas drawCanvas = new Canvas();
    BitmapFactory.Options decodeOptions;
    Bitmap lastSelfie = null;
    Frame_Mode frameMode = Frame_Mode.Frame;
    /**
     * Fraction from 0 to 1 that becomes the selfie paint's alpha on each draw; 1.0 gives a fully
     * opaque 255.
     */
    float opacity=1.0f;
    Paint framePaint = new Paint();
    Paint selfiePaint = new Paint();

    public FaceOver(Context context) {
        super(context);
        frameBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.face_frame, decodeOptions);
        // Row-major 3x3 values of a uniform scale plus a translation, applied to the canvas before
        // the frame bitmap is drawn at its origin.
        matrix.setValues(new float[] { 0.6767225f, 0.0f, 304.90204f, 0.0f, 0.6767225f, 337.41565f, 0.0f, 0.0f, 1.0f});
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    public FaceOver(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the one-argument constructor fills the matrix; here it stays the identity, so the
        // frame is drawn unscaled at the top left.
        frameBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.face_frame, decodeOptions);
    }

    public FaceOver(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        frameBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.face_frame, decodeOptions);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCanvas = canvas;
        super.onDraw(canvas);
        switch (frameMode) {
            case Frame:
                drawCanvas.setMatrix(matrix);
                drawCanvas.drawBitmap(frameBitmap,0,0,framePaint);
                break;
            case LastSelfie:
                if(lastSelfie!=null) {
                    // The int cast truncates, so an opacity of 0.5 gives alpha 127.
                    selfiePaint.setAlpha((int) (opacity * 255));
                    scaleCenterCrop(lastSelfie, canvas, selfiePaint);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Scales the bitmap by the larger of the two canvas-to-source ratios so it covers the whole
     * canvas, then centers it so any overflow is cut equally from both sides.
     */
    public void scaleCenterCrop(Bitmap source, Canvas canvas, Paint paint) {
        // Calculate the width and height of the source
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Calculate the width and height of the canvas
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // Calculate the ratios of source to canvas width and height
        float widthRatio = (float) canvasWidth / sourceWidth;
        float heightRatio = (float) canvasHeight / sourceHeight;
        float scaleRatio = Math.max(widthRatio, heightRatio);

        float scaledWidth = scaleRatio * sourceWidth;
        float scaledHeight = scaleRatio * sourceHeight;
        // Example: a 400x300 source on an 800x800 canvas scales by 2.667 to 1066.7x800, giving
        // left -133.3 and top 0.
        float left = (canvasWidth - scaledWidth) / 2;
        float top = (canvasHeight - scaledHeight) / 2;

        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        canvas.drawBitmap(source, null, targetRect, paint);
    }

}
