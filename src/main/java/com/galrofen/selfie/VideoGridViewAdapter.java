/*
 * An ArrayAdapter over TabVideos's list of ImageItem rows. Each grid cell shows a title and a
 * thumbnail sized to a third of the screen width, plus delete and share buttons. The buttons
 * forward the bound position, the row view and the item's filename to TabVideos through its static
 * instance. A ViewHolder kept in the row's tag spares recycled rows the view lookups.
 */
package com.galrofen.selfie;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class VideoGridViewAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResourceId;
    /**
     * The same list passed to super, so data.get(position) and the adapter's own items agree, and
     * TabVideos's changes to that list show here.
     */
    private ArrayList data = new ArrayList();

    public VideoGridViewAdapter(Context context, int layoutResourceId, ArrayList data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    /**
     * The row view is passed on so TabVideos can play the removal animation on it; the filename
     * comes from the item at the bound position.
     */
    private void onDeleteClick(int position, View v, View b){
        Log.i("VideoView","Delete clicked on view#: "+position + ", Filename: " + ((ImageItem) data.get(position)).getFilename());
        TabVideos.getInstance().deleteVideo(position, v,((ImageItem) data.get(position)).getFilename());
    }

    private void onShareClick(int position, View v, View b){
        Log.i("VideoView","Share clicked on view#: "+position + ", Filename: " + ((ImageItem) data.get(position)).getFilename());
        TabVideos.getInstance().shareVideo(position, v, ((ImageItem) data.get(position)).getFilename());
    }

    @NotNull
    @Override
    public View getView(final int position, View convertView, @NotNull ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // Inflates only when no recycled row is offered. The cast requires context to be an
        // Activity.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.titleText = row.findViewById(R.id.text);
            holder.thumbnail = row.findViewById(R.id.image);
            holder.deleteButton = row.findViewById(R.id.btndelete);
            holder.shareButton = row.findViewById(R.id.btnshare);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Listeners are bound again on every call. A recycled row can show a different position,
        // so the listener must capture the current one, and the row itself (convertView is null
        // for a newly inflated row).
        final View rowView = row;
        holder.deleteButton.setOnClickListener((View v)->{onDeleteClick(position, rowView, v);});
        holder.shareButton.setOnClickListener(v->{onShareClick(position, rowView, v);});

        try {
            ImageItem item = (ImageItem) data.get(position);
            String[] filename = item.getFilename().split("/");
            holder.titleText.setText(item.getTitle());
            holder.thumbnail.setImageBitmap(item.getImage());
            holder.filename = item.getFilename();
            // With screen_width 1080, the thumbnail becomes 360 by 360 and the title is 360 high.
            holder.thumbnail.getLayoutParams().height = MainActivity.getInstance().screen_width / 3;
            holder.thumbnail.getLayoutParams().width = MainActivity.getInstance().screen_width / 3;
            holder.titleText.getLayoutParams().height = MainActivity.getInstance().screen_width / 3;
            holder.thumbnail.requestLayout();
        }catch (Exception e){

        }
        return row;
    }

    static class ViewHolder {
        TextView titleText;
        ImageView thumbnail;
        ImageView deleteButton;
        ImageView shareButton;
        String filename;
    }
}
