/*
 * Recycles row views through a ViewHolder kept in each row's tag. Text, image, alpha, selected
 * state and background are all set again on every call, so a recycled row never keeps the look of
 * the item it showed before.
 */
package com.galrofen.selfie;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Rows of the Photos tab: the thumbnail and name of each ImageItem, dimmed and marked while it is
 * selected. Holds the fragment's imageItems list itself, not a copy.
 */
public class PhotoGridViewAdapter extends ArrayAdapter<ImageItem> {

    private Context context;
    private int layoutResourceId;
    private ArrayList<ImageItem> data;

    public PhotoGridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @NotNull
    @Override
    public View getView(int position, View convertView, @NotNull ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // The context must be an Activity; with any other context this cast fails.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.titleText = row.findViewById(R.id.text);
            holder.image = row.findViewById(R.id.image);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Reads the shared list directly, so changes the fragment makes show after
        // notifyDataSetChanged.
        ImageItem item = data.get(position);
        holder.titleText.setText(item.getTitle());
        holder.image.setImageBitmap(item.getImage());
        holder.image.setAlpha(item.getSelected() ? 0.5f : 1f);
        row.setSelected(item.getSelected());
        // The highlight is a fixed colour, the same as Global's default theme colour, and does not
        // follow the current theme_color.
        row.setBackgroundColor(item.getSelected() ? Color.parseColor("#33b5e5") : Color.TRANSPARENT);
        return row;
    }

    /**
     * Static, so it holds no reference to the adapter.
     */
    static class ViewHolder {
        TextView titleText;
        ImageView image;
    }
}
