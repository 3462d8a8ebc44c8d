/*
 * Turns a list of ProfileItem entries into rows showing a title, a circular thumbnail and, when an
 * item has no image, an animated placeholder. Row views are recycled through a ViewHolder kept in
 * each row's tag, and the context must be an Activity because its inflater is used.
 */
package com.galrofen.selfie;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import pl.droidsonroids.gif.GifImageView;

public class ProfileGridViewAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResourceId;
    /**
     * The constructor replaces this with the same list it passes to ArrayAdapter, so the rows
     * drawn here come from the adapter's own entries.
     */
    private ArrayList data = new ArrayList();

    public ProfileGridViewAdapter(Context context, int layoutResourceId, ArrayList data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @NotNull
    @Override
    public View getView(int position, View convertView, @NotNull ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
        // A fresh row is inflated and its child views are cached once; a recycled row reuses the
        // holder from its tag instead of searching its views again.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.titleView = row.findViewById(R.id.text);
            holder.subtitleView = row.findViewById(R.id.text2);
            holder.imageView = row.findViewById(R.id.image);
            holder.animView = row.findViewById(R.id.anim_photo);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        try {
            ProfileItem item = (ProfileItem) data.get(position);
            holder.titleView.setText(item.getTitle());
            // Both text views get the title; ProfileItem has no separate subtitle.
            holder.subtitleView.setText(item.getTitle());
            if (item.getImage() != null) {
                holder.animView.setVisibility(View.GONE);
                holder.imageView.setImageBitmap(item.getImage());
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                // With no image, the animation plays and the circle shows a plain placeholder,
                // decoded from resources on each bind.
                holder.animView.setVisibility(View.VISIBLE);
                holder.imageView.setImageBitmap(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.simple_white));
                holder.imageView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            // A failure while binding, such as an entry that is not a ProfileItem, is printed, and
            // the row is returned showing whatever it held before.
            System.out.println(ex.getMessage());
        }
        return row;
    }

    static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        CircleImageView imageView;
        GifImageView animView;
    }
}
