// Stand-in for the BoomMenu library (com.nightonke.boommenu): a round menu button showing one
// dot per added builder. A click opens an overlay over the window with one circle button per
// builder; tapping a button closes the overlay and calls that builder's listener with its
// index, tapping the dimmed background just closes it.
package com.nightonke.boommenu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nightonke.boommenu.BoomButtons.BoomButtonBuilder;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;

public class BoomMenuButton extends View {
    private final ArrayList<BoomButtonBuilder> builders = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ButtonEnum buttonEnum = ButtonEnum.SimpleCircle;
    private PiecePlaceEnum piecePlaceEnum = null;
    private ButtonPlaceEnum buttonPlaceEnum = null;
    private int normalColor = Color.parseColor("#FF2196F3");
    private int highlightedColor = Color.parseColor("#FF1565C0");
    private int shadowColor = 0x44000000;
    private FrameLayout overlay = null;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    public void setButtonEnum(ButtonEnum buttonEnum) {
        this.buttonEnum = buttonEnum;
    }

    public ButtonEnum getButtonEnum() {
        return buttonEnum;
    }

    public void setPiecePlaceEnum(PiecePlaceEnum piecePlaceEnum) {
        this.piecePlaceEnum = piecePlaceEnum;
        invalidate();
    }

    public PiecePlaceEnum getPiecePlaceEnum() {
        return piecePlaceEnum;
    }

    public void setButtonPlaceEnum(ButtonPlaceEnum buttonPlaceEnum) {
        this.buttonPlaceEnum = buttonPlaceEnum;
    }

    public ButtonPlaceEnum getButtonPlaceEnum() {
        return buttonPlaceEnum;
    }

    public void setNormalColor(int color) {
        normalColor = color;
        invalidate();
    }

    public int getNormalColor() {
        return normalColor;
    }

    public void setHighlightedColor(int color) {
        highlightedColor = color;
        invalidate();
    }

    public int getHighlightedColor() {
        return highlightedColor;
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        invalidate();
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void addBuilder(BoomButtonBuilder builder) {
        builders.add(builder);
        invalidate();
    }

    public void setBuilder(int index, BoomButtonBuilder builder) {
        builders.set(index, builder);
        invalidate();
        if (isBoomed()) {
            // Rebuild the open menu so it shows the new colours / enabled state.
            reboom();
            boom();
        }
    }

    public BoomButtonBuilder getBuilder(int index) {
        return builders.get(index);
    }

    public ArrayList<BoomButtonBuilder> getBuilders() {
        return builders;
    }

    public void clearBuilders() {
        builders.clear();
        invalidate();
    }

    public boolean isBoomed() {
        return overlay != null;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        boom();
        return true;
    }

    private ViewGroup findHost() {
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (ViewGroup) ((Activity) c).getWindow().getDecorView();
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        View root = getRootView();
        return root instanceof ViewGroup ? (ViewGroup) root : null;
    }

    /** Opens the menu: an overlay with one circle button per builder. */
    public void boom() {
        if (overlay != null || builders.isEmpty()) {
            return;
        }
        ViewGroup host = findHost();
        if (host == null) {
            return;
        }
        Context context = getContext();
        overlay = new FrameLayout(context);
        overlay.setBackgroundColor(0x99000000);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> reboom());

        int columns = buttonPlaceEnum != null ? buttonPlaceEnum.getColumns()
                : (int) Math.ceil(Math.sqrt(builders.size()));
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < builders.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                grid.addView(row);
            }
            final int index = i;
            View button = builders.get(i).build(context);
            button.setOnClickListener(v -> onButtonClick(index));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(64), dp(64));
            lp.setMargins(dp(12), dp(12), dp(12), dp(12));
            row.addView(button, lp);
        }
        overlay.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // In this stub the overlay appears at once, while the library animates the buttons out
        // from the menu button on boom and back on reboom.
        host.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Closes the menu if it is open. */
    public void reboom() {
        if (overlay == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
        overlay = null;
    }

    private void onButtonClick(int index) {
        reboom();
        BoomButtonBuilder builder = builders.get(index);
        if (builder.isUnable()) {
            return;
        }
        OnBMClickListener listener = builder.getListener();
        if (listener != null) {
            listener.onBoomButtonClick(index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = dp(56);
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
        float w = getWidth();
        float h = getHeight();
        float shadow = dp(2);
        float radius = Math.min(w, h) / 2f - shadow;
        float cx = w / 2f;
        float cy = h / 2f - shadow / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(shadowColor);
        canvas.drawCircle(cx, cy + shadow, radius, paint);
        paint.setColor(isPressed() ? highlightedColor : normalColor);
        canvas.drawCircle(cx, cy, radius, paint);

        int count = piecePlaceEnum != null ? piecePlaceEnum.getCount() : builders.size();
        if (count == 0) {
            return;
        }
        int columns = piecePlaceEnum != null ? piecePlaceEnum.getColumns() : count;
        int rows = (count + columns - 1) / columns;
        float dot = radius / 8f;
        float gap = dot * 3f;
        for (int i = 0; i < count; i++) {
            int r = i / columns;
            int c = i % columns;
            int inRow = Math.min(columns, count - r * columns);
            float x = cx + (c - (inRow - 1) / 2f) * gap;
            float y = cy + (r - (rows - 1) / 2f) * gap;
            paint.setColor(i < builders.size() ? builders.get(i).getPieceColor() : Color.WHITE);
            canvas.drawCircle(x, y, dot, paint);
        }
    }
}
