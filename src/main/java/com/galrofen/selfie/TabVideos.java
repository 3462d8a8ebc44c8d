/*
 * Shows the current profile's video and GIF files in a grid with lazily loaded thumbnails. getData
 * fills imageItems, the list the adapter wraps, and gives real thumbnails only to the first five
 * rows. updateData passes then replace placeholders in the window of rows that onScroll records in
 * first_item and visible_item. udata holds the newest pass and updateTasks holds every started
 * pass, so going idle can cancel them. The adapter's buttons reach this fragment through the
 * static instance; a delete plays the removal animation, whose end drops the row and starts a new
 * pass. onCreateView must run before onViewCreated, whose first load uses swipeRefresh and
 * gridAdapter.
 */
package com.galrofen.selfie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class TabVideos extends Fragment {

    /**
     * Decoded once per onCreateView. Rows are checked against it by reference (==) to decide
     * whether they still need a thumbnail, so rows must be built with this same instance.
     */
    static Bitmap placeholderBitmap;
    /**
     * Each place that starts an updateData adds it here, so the scroll listener can cancel every
     * pass still running once scrolling stops.
     */
    ArrayList<updateData> updateTasks = new ArrayList<>();
    /**
     * Matched in onActivityResult; only a RESULT_OK under this code reloads the list.
     */
    int deleteRequestCode = 1;
    public static ImageView testView;
    AdView adView;
    /**
     * Set in onCreate, so it refers to the most recently created fragment; VideoGridViewAdapter
     * calls deleteVideo and shareVideo through it.
     */
    private static TabVideos instance = null;
    private Context context = null;
    private final ArrayList<ImageItem> imageItems = new ArrayList<>();
    private GridView gridView;
    private VideoGridViewAdapter gridAdapter;
    /**
     * First visible grid position as last seen by onScroll. It starts at -10 so that the first
     * onScroll call counts as a change whatever position it reports, since positions are never
     * negative.
     */
    private int first_item = -10;
    /**
     * Number of visible cells from the latest onScroll; 15 until the first call.
     */
    private int visible_item = 15;
    /**
     * An AsyncTask runs only once, so each new thumbnail pass or list load replaces the object in
     * these fields instead of executing it again.
     */
    private updateData udata = new updateData();
    private getData gdata = new getData();
    /**
     * Latest state from onScrollStateChanged; onScroll reads it to choose between starting a pass
     * and cancelling all of them.
     */
    private int Scroll_state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Position to drop from the adapter when the removal animation ends.
     */
    private int selected_item = 0;
    private Animation animation_remove;
    private View cview = null;
    private int cposition = 0;
    SwipeRefreshLayout swipeRefresh = null;

    public static TabVideos getInstance(){
        return instance;
    }

    /**
     * Indexes Global's file array by grid position, so that array's order must match the order of
     * imageItems.
     */
    private void onGridItemClick(AdapterView<?> parent, View view, int position, long id){
        File videofiles[] = Global.getInstance(context).getvideofiles();
        String filename = videofiles[position].getAbsolutePath();
        // Last three characters, so "clip.MP4" gives "MP4", which is lowered before the checks
        // below. Any other ending leaves the intent without data or type.
        String extension = filename.substring(filename.length() - 3);
        File file = new File(filename);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        String type = "";
        if (extension.toLowerCase().equals("mp4")) {
            type = "video/mp4";
            intent.setDataAndType(Uri.fromFile(file), type);
        } else if (extension.toLowerCase().equals("gif")) {
            type = "image/gif";
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        startActivity(intent);
    }

    private void onSwipeRefresh(){
        refreshData();
    }

    public static void showMessage(String text){
        Log.i("VideoActivity",text);
    }

    /**
     * Deletes the file straight away. Only when the delete succeeds does the row animate; the
     * adapter row itself is removed later, in the animation's end callback, using selected_item.
     * The tab count is recounted from disk at once.
     */
    public void deleteVideo(int position, View v, String filename){
        cview = v;
        cposition = position;
        Log.i("VideoView","Max children: " + gridView.getChildCount() + " The item is at: " + cposition);

        File file = new File(filename);
        boolean deleted = file.delete();
        if (deleted){
            selected_item = cposition;
            cview.startAnimation(animation_remove);
            update_tab_header_videos(Global.getInstance(context).getvideofiles());
        }
    }

    /**
     * The list is empty until the background task fills it again. A load still running is
     * cancelled first, so its rows are not added after the clear.
     */
    public void freshenup(){
        imageItems.clear();
        gdata.cancel(true);
        gdata = new getData();
        gdata.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == deleteRequestCode && resultCode == Activity.RESULT_OK) {
           System.out.println("I am deleted file result");
           freshenup();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before any view exists, so the adapter can reach this fragment from its first
        // getView.
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        context = getContext();
        View view = inflater.inflate(R.layout.tab_videos, container, false);

        adView = view.findViewById(R.id.adView);

        // A sample size of 2 decodes the placeholder at half width and half height, a quarter of
        // the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_holder, options);

        gridView = view.findViewById(R.id.gridView);
        // The adapter is given imageItems itself, so changes to that list appear after
        // notifyDataSetChanged, and adapter.remove changes imageItems too.
        gridAdapter = new VideoGridViewAdapter(context, R.layout.video_item_layout, imageItems);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener((parent,view2,position,id)->{onGridItemClick(parent, view2, position, id);});

        gridView.setOnScrollListener(new GVOnScrollListener());

        animation_remove = AnimationUtils.loadAnimation(context, R.anim.remove_item);
        animation_remove.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Take any action after completing the animation

                if(selected_item>=gridAdapter.getCount()){
                    // Clamped to the last row: with 4 rows left and selected_item 6 it becomes 3;
                    // with no rows left it becomes -1, which the check below skips.
                    selected_item = gridAdapter.getCount()-1;
                }
                Log.i("VideoView","Grid countd: "+gridAdapter.getCount() + ", selected index: "+selected_item);
                // A reload may have emptied the list meanwhile; then there is no row to remove.
                if(selected_item>=0) {
                    gridAdapter.remove(gridAdapter.getItem(selected_item));
                }
                gridAdapter.notifyDataSetChanged();
                // Rows after the removed one shift up by one, so the old pass's positions are
                // stale. It is cancelled and a fresh pass covers the current window.
                udata.cancel(true);
                udata = new updateData();
                updateTasks.add(udata);
                udata.execute();
            }


            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(()-> {onSwipeRefresh();});

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Ads load only without a premium subscription; otherwise the ad view is removed from the
        // layout.
        if(!Global.getInstance(context).premium_subscription){
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // The listener's callbacks only log loads and failures.
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i("AdSystem","Ad failed to Load: "+ errorCode);
                    // Code to be executed when an ad request fails.
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdLoaded() {
                    Log.i("AdSystem","Ad Loaded");
                    // Code to be executed when an ad finishes loading.
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }});
        }else {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first load of the grid, plus the tab count taken straight from disk.
        refreshData();

        update_tab_header_videos(Global.getInstance(context).getvideofiles());
    }

    /**
     * The spinner is turned off right away, not when the background load finishes.
     */
    public void refreshData() {
        freshenup();
        swipeRefresh.setRefreshing(false);
    }

    public void shareVideo(int position, View v, String filename){
        Log.i("VideoView","Max children: " + gridView.getChildCount() + " The item is at: " + position);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(filename.toLowerCase().endsWith(".gif") ? "image/gif" : "video/*");

        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
        startActivity(Intent.createChooser(shareIntent,"Share to"));
    }

    /**
     * A null array counts as zero files; 3 files give "Videos (3)". The text goes to a static
     * TextView on SelfiesActivity.
     */
    public void update_tab_header_videos(File[] video_file){
        if (video_file != null) {
            String tab_header_videos = "Videos (" + video_file.length + ")";
            SelfiesActivity.Videos.setText(tab_header_videos);
        }
        else{
            String tab_header_videos = "Videos (0)";
            SelfiesActivity.Videos.setText(tab_header_videos);
        }
    }

    /**
     * Builds imageItems from the files on disk. Only the first five get real thumbnails. The rest
     * keep the placeholder until updateData fills them. Each row is handed to the main thread,
     * which adds it to the adapter's list unless the load was cancelled meanwhile.
     */
    private class getData extends AsyncTask<Void, ImageItem, Void> {

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(Void... params) {

            // Without a profile path the load ends at once and the list stays empty.
            File current_profile = Global.getInstance(context).getcurrentprofilepath();
            if(current_profile==null){
                return null;
            }
            try {
                String filename = "";
                if (current_profile.isDirectory()) {
                    File videos[] = Global.getInstance(context).getvideofiles();
                    if (videos.length > 0) {
                        for (int i = 0; i < videos.length; i++) {
                            filename = videos[i].getAbsolutePath();
                            String info = Global.getInstance(context).getvideoInfo(filename);
                            if(i<5){
                                publishProgress(new ImageItem(Global.getInstance(context).getvideoThumb(filename, placeholderBitmap), info, filename));
                            }else {
                                publishProgress(new ImageItem(placeholderBitmap, info, filename));
                            }
                            // Checked after each publish, so a cancel stops the load between
                            // files.
                            if(isCancelled()) break;
                        }
                    }
                }else{
                    // Posted through gridView because doInBackground runs off the main thread,
                    // where a Toast cannot be shown.
                    gridView.post(() -> Toast.makeText(context,"Please take some selfies first!",Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            gridAdapter.notifyDataSetChanged();
            // One thumbnail pass for the rows shown once the grid has laid out the loaded list, as
            // when a scroll stops.
            gridView.post(() -> {
                udata.cancel(true);
                udata = new updateData();
                updateTasks.add(udata);
                udata.execute();
            });
        }

        @Override
        protected void onProgressUpdate(ImageItem... values) {
            if (!isCancelled()) {
                imageItems.add(values[0]);
            }
            gridAdapter.notifyDataSetChanged();
        }
    }//END of getData

    /**
     * Swaps placeholders for real thumbnails in the window around first_item and visible_item, on
     * a background thread. It does nothing when there are five files or fewer. The window starts
     * one row before the first visible one (when that is above 0) and reaches one row past the
     * visible ones unless it already reaches the last file. Example: 40 files, first_item 10,
     * visible 12 gives a start of 9; 9+12=21 is below 39, so one extra row, and i runs from 9 to
     * 21.
     */
    private class updateData extends AsyncTask<Void, Integer, Void> {

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(Void... params) {
            try{

                // A copy of the window's first row, so the step back below leaves onScroll's
                // field alone.
                int first_item = TabVideos.this.first_item;
                File videos[] = Global.getInstance(context).getvideofiles();
                if (videos.length > 5) {
                    if(first_item > 0) {
                        first_item--;
                    }
                    int extra_thumbs = 0;
                    if((first_item + visible_item) >= (videos.length - 1)) {
                        extra_thumbs = 0;
                    } else {
                        extra_thumbs = 1;
                    }
                    for (int i = first_item; i < (first_item + visible_item + extra_thumbs); i++) {
                        // A row is redone if it still holds the placeholder, or for every row in
                        // the window when the list holds more rows than there are files on disk.
                        if((imageItems.get(i).getImage() == placeholderBitmap) || (imageItems.size() > videos.length) ){
                            // Past the last file there is no file behind the row, so the row is
                            // dropped.
                            if(i>(videos.length-1)){
                                imageItems.remove(i);
                            }else {
                                String filename = videos[i].getAbsolutePath();
                                imageItems.set(i, new ImageItem(Global.getInstance(context).getvideoThumb(filename, placeholderBitmap), Global.getInstance(context).getvideoInfo(filename), filename));
                                // Percentage through the window, e.g. i=15, start 9, visible 12
                                // gives (6/12)*100 = 50. onProgressUpdate uses it only as a cue to
                                // redraw.
                                publishProgress((int) (((float) (i-first_item) / visible_item) * 100));
                            }
                            if (isCancelled()) break;
                        }
                    }
                }
            }catch (Exception e){

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            System.out.println("Finished updating...");
            gridAdapter.notifyDataSetChanged();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            gridAdapter.notifyDataSetChanged();

        }
    }//END of updateData

    /**
     * Tracks the visible window. When the first visible row changes, every row outside the window
     * goes back to the placeholder, so only the window holds real thumbnails.
     */
    public final class GVOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            visible_item = visibleItemCount;
            if(first_item != firstVisibleItem) {
                first_item = firstVisibleItem;
                try {
                    for (int i = 0; i < first_item; i++) {
                        imageItems.set(i, new ImageItem(placeholderBitmap, imageItems.get(i).getTitle(), imageItems.get(i).getFilename()));
                    }
                    // Example: first_item 10, visible 12, total 40 resets rows 0 to 9 and 22 to
                    // 39.
                    for (int i = (first_item + visible_item); i < totalItemCount; i++) {
                        imageItems.set(i, new ImageItem(placeholderBitmap, imageItems.get(i).getTitle(), imageItems.get(i).getFilename()));
                    }
                } catch (Exception e) {

                }
                // While moving, each new first row starts another pass, and the older passes keep
                // running. A change seen while idle instead cancels every tracked pass.
                if(Scroll_state != SCROLL_STATE_IDLE){
                    udata = new updateData();
                    updateTasks.add(udata);
                    udata.execute();
                }else{
                    while(updateTasks.size()>0){
                        updateTasks.get(0).cancel(true);
                        updateTasks.remove(0);
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Scroll_state = scrollState;
            // On coming to rest, all tracked passes are cancelled and one fresh pass fills the
            // window the grid stopped on.
            if(scrollState == SCROLL_STATE_IDLE){
                while(updateTasks.size()>0){
                    updateTasks.get(0).cancel(true);
                    updateTasks.remove(0);
                }

                // Both branches start a new pass; a udata that is still running or pending is
                // cancelled first.
                if(udata.getStatus() == AsyncTask.Status.RUNNING | udata.getStatus() == AsyncTask.Status.PENDING) {
                    udata.cancel(true);
                    udata = new updateData();
                    updateTasks.add(udata);
                    udata.execute();
                }else{

                    udata = new updateData();
                    updateTasks.add(udata);
                    udata.execute();
                }
            }

        }

    }
}
