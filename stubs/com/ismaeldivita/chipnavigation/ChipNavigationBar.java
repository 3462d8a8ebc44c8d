// Stand-in for the ChipNavigationBar library (com.ismaeldivita.chipnavigation): a bottom bar
// with one button (icon, title, optional badge) per item of a menu resource. The menu comes
// from setMenuResource(int) or from the plain android:entries attribute in XML
// (android:entries="@menu/..."). Tapping an enabled item selects it and calls the listener
// with the item id.
package com.ismaeldivita.chipnavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChipNavigationBar extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(int id);
    }

    private static class Item {
        LinearLayout view;
        TextView badge;
    }

    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private OnItemSelectedListener listener = null;
    private int selectedId = -1;

    public ChipNavigationBar(Context context) {
        this(context, null);
    }

    public ChipNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (attrs != null) {
            // This stub reads the menu from android:entries, while the library reads it from its
            // own cnb_menuResource attribute, so a layout that only sets that attribute gets an
            // empty bar here.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
            int menuRes = a.getResourceId(0, 0);
            a.recycle();
            if (menuRes != 0) {
                setMenuResource(menuRes);
            }
        }
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** Replaces the bar's buttons with the items of the given menu resource. */
    public void setMenuResource(int menuRes) {
        removeAllViews();
        items.clear();
        selectedId = -1;
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.isVisible()) {
                addItem(menuItem);
            }
        }
    }

    private void addItem(MenuItem menuItem) {
        final int id = menuItem.getItemId();
        Item item = new Item();
        item.view = new LinearLayout(getContext());
        item.view.setOrientation(VERTICAL);
        item.view.setGravity(Gravity.CENTER);
        item.view.setPadding(dp(4), dp(6), dp(4), dp(6));
        item.view.setClickable(true);
        item.view.setContentDescription(menuItem.getTitle());
        item.view.setOnClickListener(v -> setItemSelected(id, true));

        FrameLayout iconFrame = new FrameLayout(getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(menuItem.getIcon());
        iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        item.badge = new TextView(getContext());
        item.badge.setTextColor(Color.WHITE);
        item.badge.setTextSize(10);
        item.badge.setGravity(Gravity.CENTER);
        item.badge.setMinWidth(dp(16));
        item.badge.setPadding(dp(3), 0, dp(3), 0);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setCornerRadius(dp(8));
        badgeBg.setColor(Color.RED);
        item.badge.setBackground(badgeBg);
        item.badge.setVisibility(GONE);
        iconFrame.addView(item.badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(16), Gravity.TOP | Gravity.END));
        item.view.addView(iconFrame, new LayoutParams(dp(40), dp(28)));

        // In this stub the title always shows under each icon, while in the library an item shows
        // its title only while it is selected, inside the expanded chip.
        TextView title = new TextView(getContext());
        title.setText(menuItem.getTitle());
        title.setTextSize(12);
        title.setGravity(Gravity.CENTER);
        item.view.addView(title);

        addView(item.view, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        items.put(id, item);
        setItemEnabled(id, menuItem.isEnabled());
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Selects the item with this id; does nothing for an unknown id. */
    public void setItemSelected(int id, boolean dispatchAction) {
        Item item = items.get(id);
        if (item == null || !item.view.isEnabled()) {
            return;
        }
        selectedId = id;
        for (Map.Entry<Integer, Item> e : items.entrySet()) {
            if (e.getKey() == id) {
                GradientDrawable chip = new GradientDrawable();
                chip.setCornerRadius(dp(20));
                chip.setColor(0x22000000);
                e.getValue().view.setBackground(chip);
                e.getValue().view.setSelected(true);
            } else {
                e.getValue().view.setBackground(null);
                e.getValue().view.setSelected(false);
            }
        }
        if (dispatchAction && listener != null) {
            listener.onItemSelected(id);
        }
    }

    public void setItemSelected(int id) {
        setItemSelected(id, true);
    }

    public int getSelectedItemId() {
        return selectedId;
    }

    public void setItemEnabled(int id, boolean enabled) {
        Item item = items.get(id);
        if (item == null) {
            return;
        }
        item.view.setEnabled(enabled);
        item.view.setAlpha(enabled ? 1f : 0.4f);
    }

    public boolean isItemEnabled(int id) {
        Item item = items.get(id);
        return item != null && item.view.isEnabled();
    }

    /** Shows a badge with the given count on the item. */
    public void showBadge(int id, int count) {
        Item item = items.get(id);
        if (item == null) {
            return;
        }
        item.badge.setText(String.valueOf(count));
        item.badge.setVisibility(VISIBLE);
    }

    /** Shows a badge without a number on the item. */
    public void showBadge(int id) {
        Item item = items.get(id);
        if (item == null) {
            return;
        }
        item.badge.setText("");
        item.badge.setVisibility(VISIBLE);
    }

    public void dismissBadge(int id) {
        Item item = items.get(id);
        if (item != null) {
            item.badge.setVisibility(GONE);
        }
    }

    /** The badge text of an item, or null when its badge is hidden. */
    public String getBadgeText(int id) {
        Item item = items.get(id);
        if (item == null || item.badge.getVisibility() != VISIBLE) {
            return null;
        }
        return item.badge.getText().toString();
    }
}
