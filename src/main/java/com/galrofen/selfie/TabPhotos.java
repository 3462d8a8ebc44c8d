/*
 * Shows the current profile's image files as a thumbnail grid. A plain tap opens a detail screen,
 * and a long press starts a selection mode for deleting rows or changing one file's date. getData
 * builds the full list off the main thread, with real thumbnails on the first 15 rows and a shared
 * placeholder bitmap on the rest. The scroll listener then puts the placeholder back on rows
 * outside the visible window and starts updateData tasks to load thumbnails for the window. Row
 * positions are expected to follow the order of Global's getimagefiles array, which the tap,
 * delete and insert code all index into.
 */
package com.galrofen.selfie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ismaeldivita.chipnavigation.ChipNavigationBar;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment for the photo tab. Its fields are read and written both by UI callbacks and by the
 * getData and updateData inner tasks, and onCreate stores the instance in the static field.
 */
public class TabPhotos extends Fragment {
    AdView adView;
    /**
     * Decoded once in onCreateView. updateData tells a placeholder row from a loaded one by
     * comparing the image with == against this exact object, so rows must hold this reference and
     * not a copy.
     */
    Bitmap placeholderImage = null;
    /**
     * Holds the updateData tasks started by the scroll listener and by completeDeletes, so that an
     * idle scroll state can cancel all of them from the head of the list.
     */
    ArrayList<updateData> updateTasks = new ArrayList<>();
    /**
     * Sent with the DetailActivity launch and matched again in onActivityResult.
     */
    int detailRequestCode = 1;

    private GridView gridView;
    private PhotoGridViewAdapter gridAdapter;
    private final ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();

    /**
     * First visible row as last seen by onScroll. It starts at -10, which no real position equals,
     * so the first onScroll call always counts as a change.
     */
    private int first_item = -10;
    /**
     * Tracks scroll direction for showing and hiding the floating buttons, separately from
     * first_item.
     */
    private int first_item_scroll = 0;
    /**
     * Count of visible rows, updated on every onScroll. It starts at 15, which matches the 15
     * thumbnails that getData loads up front.
     */
    private int visible_item = 15;
    /**
     * Set in onCreateView and used by the inner tasks for Global lookups and toasts.
     */
    private static Context context;
    /**
     * The most recent updateData. A new task object is made every time one is started, because an
     * AsyncTask can be executed only once.
     */
    private updateData udata = new updateData();
    private int Scroll_state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Row index that fileDatechange removes. It is set by the fix-time menu or by a successful
     * return from the detail screen.
     */
    private int selected_item = 0;
    /**
     * Last tapped view and its position, used by onActivityResult to animate that row.
     */
    private View cview = null;
    private int cposition = 0;
    private boolean inSelectionMode = false;
    private ChipNavigationBar navBar = null;
    private boolean inDelete = false;
    /**
     * One Animation object shared by every view removed in deleteSelected and by onActivityResult.
     * Each time it ends, completeDeletes runs.
     */
    private Animation animation_remove;
    SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * Positions whose views were animated during a delete. completeDeletes only logs and then
     * clears them.
     */
    public ArrayList<Integer> deletes = new ArrayList<Integer>();
    /**
     * Count of remove animations still running. deleteSelected raises it and the animation end
     * listener lowers it.
     */
    int pendingAnimations = 0;
    public static TabPhotos instance;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_photos, container, false);
        context = getContext();
        navBar = v.findViewById(R.id.navbar);
        // The selection menu stays hidden until a long press enters selection mode.
        navBar.setVisibility(View.GONE);
        navBar.setOnItemSelectedListener(id -> onMenuItemSelected(id));

        adView = v.findViewById(R.id.adView);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2; // scale down the image by 2
        placeholderImage = BitmapFactory.decodeResource(getResources(), R.drawable.img_holder, options); //scaled down placeholder image

        gridView = v.findViewById(R.id.gridView);
        gridAdapter = new PhotoGridViewAdapter(context, R.layout.photo_item_layout, imageItems);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener((parent, clickedView, position, id) -> {onItemClick(parent, clickedView, position, id); });
        animation_remove = AnimationUtils.loadAnimation(context, R.anim.remove_item);
        // When a remove animation ends, the count is lowered and the delete is finished, so the
        // header, badges and menu update only after the row has faded out.
        animation_remove.setAnimationListener(
                new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(final Animation anim) {}
                    @Override
                    public void onAnimationRepeat(final Animation anim) {}
                    @Override
                    public void onAnimationEnd(final Animation anim) {
                        pendingAnimations--;
                        Log.i("Deletes","animationcount animation finished: " + pendingAnimations);
                        completeDeletes();
                    }
                });
        Animation animation_open = AnimationUtils.loadAnimation(context, R.anim.open_item);
        animation_open.setAnimationListener(
                new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(final Animation anim) {}
                    @Override
                    public void onAnimationRepeat(final Animation anim) {}
                    @Override
                    public void onAnimationEnd(final Animation anim) {

                    }
                });
        gridView.setOnItemLongClickListener((parent, clickedView, position, id) -> {return onItemLongClick(parent, clickedView, position, id);});
        // Reloads thumbnails for whatever window is on screen and toggles the floating buttons by
        // scroll direction.
        gridView.setOnScrollListener(new GVOnScrollListener());

        swipeRefreshLayout = v.findViewById(R.id.swiperefresh);
        // Pull-to-refresh reloads the whole list through refreshData.
        swipeRefreshLayout.setOnRefreshListener(() -> { onRefresh(); });

        return v;
    }

    // Returns the most recently created instance of this fragment
    public static TabPhotos getInstance() {
        return instance;
    }

    /**
     * Public entry point that smoothly scrolls the grid back to row 0.
     */
    public void scrolltotop(){
        gridView.smoothScrollToPosition(0);
    }

    private void onRefresh(){
        refreshData();
    }

    /**
     * Handles the selection menu. Fix time works on one selected row, delete asks for
     * confirmation, cancel clears the selection, and select all marks every row.
     */
    private void onMenuItemSelected(int id){
        switch (id){
            case R.id.menu_fix_time:
                Log.i("NavBar","Menu selected: Fix time");
                ImageItem item = null ;
                // Takes the last selected row. updateBadges disables this entry when more than one
                // row is selected. selected_item is set to that row's index, and fileDatechange
                // later removes the row at that index.
                for (int i = imageItems.size() - 1; i > -1; i--) {
                    ImageItem i_item = imageItems.get(i);
                    if (i_item.getSelected()){
                        selected_item = i;
                        item = i_item;
                        break;
                    }
                }
                if (item == null)
                    break;
                new DatePickerFragment();
                // Opens a date picker for that row's file, shown through the parent fragment
                // manager under the tag "datePicker".
                DatePickerFragment.newInstance(new File(item.getFilename())).show(getParentFragmentManager(), "datePicker");
                break;
            case R.id.menu_delete:
                Log.i("NavBar","Menu selected: Delete");
                // Stops a second confirmation dialog from opening while one is pending. The
                // dialog clears the flag when it closes, whichever way it is closed.
                if (inDelete)
                    break;
                inDelete = true;
                // The positive button runs deleteSelected, and its colour comes from Global's
                // theme colour. The negative button and any dismissal both clear inDelete.
                new FancyGifDialog.Builder(getActivity())
                        .setTitle("Delete")
                        .setMessage("Do you want to delete all selected files? \n\n" + "Note that this action cannot be undone!")
                        .setNegativeBtnText("No thanks")
                        .setPositiveBtnBackground(Global.getInstance(context).hexColor(Global.getInstance(context).theme_color))
                        .setPositiveBtnText("Let's do it")
                        .setNegativeBtnBackground("#FFA9A7A8")
                        .setGifResource(R.drawable.delete_gif)
                        .isCancellable(true)
                        .OnPositiveClicked(() -> {deleteSelected(); })
                        .OnNegativeClicked(() -> { onDeleteCancelled(); })
                        .build().getDialog().setOnDismissListener(dialog -> onDeleteCancelled());
                break;
            // Leaves selection mode: hides the menu, brings back the floating buttons and unmarks
            // every row.
            case R.id.menu_cancel:
                Log.i("NavBar","Menu selected: Cancel");
                navBar.setVisibility(View.GONE);
                showFabs(true);
                // remove selected
                for (ImageItem i_item : imageItems) {
                    i_item.setSelected(false);
                }
                gridAdapter.notifyDataSetChanged();
                inSelectionMode = false;
                break;
            // Stays in selection mode and refreshes the badges, so the fix-time entry becomes
            // disabled once more than one row exists.
            case R.id.menu_select_all:
                Log.i("NavBar","Menu selected: Select all");
                // select all
                for (ImageItem i_item : imageItems) {
                    i_item.setSelected(true);
                }
                gridAdapter.notifyDataSetChanged();
                updateBadges();
                break;
        }
    }

    /**
     * The same position indexes both imageItems and the file array. Any exception, such as a
     * position past the end of the array, shows a toast instead of crashing.
     */
    private void onItemClick(AdapterView parent, View clickedView, int position, long id){
        try {
            cview = clickedView;
            cposition = position;
            // In selection mode a tap toggles the row, so tapping the last selected row leaves
            // selection mode on with zero rows selected.
            if (inSelectionMode){
                // swap selected state
                imageItems.get(position).setSelected(!imageItems.get(position).getSelected());
                gridAdapter.notifyDataSetChanged();
                updateBadges();
            } else {
                // The detail screen gets the file's absolute path under the key "title", and its
                // result comes back to onActivityResult.
                Intent detailIntent = new Intent(context, DetailActivity.class);
                detailIntent.putExtra("title", Global.getInstance(context).getimagefiles()[position].getAbsolutePath());
                startActivityForResult(detailIntent, detailRequestCode);
            }
        }catch (Exception e){
            Toast.makeText(context, "The index is invalid", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enters selection mode with the pressed row selected, shows the menu and hides the floating
     * buttons. The file lookup runs first, so a position past the end of the file array throws
     * before any state changes, and the catch ignores it. Returning true consumes the long press.
     */
    private boolean onItemLongClick(AdapterView parent, View clickedView, int position, long id){
        try {
            File filepath = Global.getInstance(context).getimagefiles()[position];
            String fullpath = filepath.getAbsolutePath();
            cview = clickedView;
            cposition = position;
            inSelectionMode = true;
            imageItems.get(position).setSelected(true);
            gridAdapter.notifyDataSetChanged();
            updateBadges();
            navBar.setVisibility(View.VISIBLE);
            gridView.requestLayout();
            showFabs(false);
        }catch (Exception e){
        }
        return true;
    }

    private void onDeleteCancelled(){
        inDelete = false;
    }
    /**
     * The list is emptied at once and filled again only when getData's onPostExecute runs. The
     * refresh spinner is stopped right away and does not wait for loading to finish.
     */
    public void refreshData(){
        imageItems.clear();
        new getData().execute();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Walks from the end so that removing row i does not shift the rows still to be visited. For
     * example, with rows 2 and 5 selected, row 5 is removed first and row 2 keeps its index. A row
     * is removed only if its file's delete() returns true, so a file that fails to delete keeps
     * its row, still selected.
     */
    private void deleteSelected(){
        // remove selected
        for (int i = imageItems.size() - 1; i > -1; i--) {
            ImageItem item = imageItems.get(i);
            if (item.getSelected() && item != null){
                File toDelete = new File(item.getFilename() );
                Log.i("Deletes","adding for delete Index: " + i + ", Path: " + toDelete.getAbsolutePath());
                if (toDelete.delete()) {
                    // Grid children cover only the rows on screen, so the child index is the
                    // position minus the first visible position. For example, row 12 with row 10
                    // first visible is child 2. The result is null when the row is off screen.
                    cview = gridView.getChildAt(i - gridView.getFirstVisiblePosition());
                    imageItems.remove(i);
                    if (cview != null) {
                        Log.i("Deletes","adding view delete Index: " + i + ", Path: " + toDelete.getAbsolutePath());
                        // Each started animation adds one to the count. onAnimationEnd subtracts
                        // one and calls completeDeletes, and the call after the loop covers the
                        // case where no view was on screen to animate.
                        pendingAnimations++;
                        Log.i("Deletes","animationcount: " + pendingAnimations);
                        deletes.add(i);
                        cview.startAnimation(animation_remove);
                    }
                }
            }
        }
        // No view was animated, so nothing will call completeDeletes later and it must run here.
        if (pendingAnimations == 0)
            completeDeletes();
    }
    /**
     * Finishes a delete. It resets the animation count, refreshes the header from the file array
     * and the badges from the rows left, leaves selection mode, and starts a fresh updateData so
     * the rows that moved into the window get their thumbnails.
     */
    public void completeDeletes(){

        Log.i("Deletes","in completeDeletes");
        Log.i("Deletes","deletes size: "+deletes.size());
        // Only logs the recorded positions; the rows were already removed in deleteSelected.
        for (int i = deletes.size() - 1; i > -1; i--) {
            Log.i("Deletes","removing: "+String.valueOf(deletes.get(i)) );
        }
        pendingAnimations = 0;
        deletes.clear();
        update_tab_header_photos(Global.getInstance(context).getimagefiles());
        updateBadges();
        navBar.setVisibility(View.GONE);
        showFabs(true);
        inDelete = false;
        inSelectionMode = false;

        // Cancels the running task and starts a new one, because a finished or cancelled AsyncTask
        // cannot be executed again.
        udata.cancel(true);
        udata = new updateData();
        updateTasks.add(udata);
        udata.execute();
    }
    /**
     * Builds one ImageItem per file in array order. Rows reach the grid only in onPostExecute,
     * which replaces the whole list.
     */
    private class getData extends AsyncTask<Void, Integer, Void> {
        // Filled off the main thread, and put into the grid's list on the main thread when done.
        private final ArrayList<ImageItem> items = new ArrayList<ImageItem>();

        @Override
        protected Void doInBackground(Void... params) {
            File profile = Global.getInstance(context).getcurrentprofilepath();
            // With no profile, nothing is added, and onPostExecute leaves the grid empty.
            if (profile == null)
                return null;
            try {
                if (profile.isDirectory()) {
                    File[] files = Global.getInstance(context).getimagefiles();
                    if (files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            String fullpath = files[i].getAbsolutePath();
                            // Only the first 15 rows, the ones on screen at the start, get a real
                            // thumbnail; the rest share the placeholder until updateData loads
                            // them.
                            if (i < 15) {
                                Bitmap ic_thumb = Global.getInstance(context).getThumb(fullpath);
                                items.add(new ImageItem(Global.getInstance(context).getThumb(fullpath), files[i].getName(), files[i].getAbsolutePath()));
                            } else
                                items.add(new ImageItem(placeholderImage, files[i].getName(), files[i].getAbsolutePath()));
                            // Reports percent done, for example 25 for i = 3 of 12 files. Rows are
                            // not in imageItems yet, so these updates only redraw the current
                            // list.
                            publishProgress((int) ((i / (float) files.length) * 100));

                            if (isCancelled())
                                return null;
                        }
                        return null;
                    }
                } else {
                    // Toasts have to be shown from the main thread, so this is posted through the
                    // activity.
                    getActivity().runOnUiThread(() -> Toast.makeText(context, "Please take some selfies first!", Toast.LENGTH_LONG).show());
                }
            }catch (Exception e){}
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            gridAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            imageItems.clear();
            imageItems.addAll(items);
            gridAdapter.notifyDataSetChanged();
            update_tab_header_photos(Global.getInstance(context).getimagefiles());
        }
    }

    /**
     * Replaces placeholder rows in the current window with real thumbnails. It keeps each row's
     * selection and trims rows past the end of the file array.
     */
    private class updateData extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                File[] files = Global.getInstance(context).getimagefiles();
                String fullpath = "";

                // With more than 15 files, only rows first_item through first_item + visible_item
                // - 1 are loaded. For example, first_item 20 and visible_item 12 give rows 20 to
                // 31, and row 26 reports 50 percent. A row whose index is past the last file is
                // removed instead. While first_item is still -10, the first get throws and the
                // catch ends the task without changes.
                if (files.length > 15) {
                    for (int i = first_item; i < first_item + visible_item; i++) {
                        if (imageItems.get(i).getImage() == placeholderImage || imageItems.size() > files.length) {
                            if (i > files.length - 1) {
                                imageItems.remove(i);
                            } else {
                                fullpath = files[i].getAbsolutePath();
                                ImageItem item = new ImageItem(Global.getInstance(context).getThumb(fullpath), files[i].getName(), imageItems.get(i).getSelected(), fullpath);
                                imageItems.set(i, item);
                                publishProgress((int) (((i - first_item) / (float) visible_item) * 100));
                            }
                            if (isCancelled())
                                return null;
                        }
                    }
                } else {
                    // With 15 files or fewer, every row is checked. The loop below then trims
                    // extra rows; for example, 12 rows with 10 files removes index 10 twice.
                    for (int i = 0; i < files.length; i++) {
                        if (imageItems.get(i).getImage() == placeholderImage || imageItems.size() > files.length) {
                            fullpath = files[i].getAbsolutePath();
                            ImageItem item = new ImageItem(Global.getInstance(context).getThumb(fullpath), files[i].getName(), imageItems.get(i).getSelected(),fullpath);
                            imageItems.set(i, item);
                            if (isCancelled())
                                return null;
                        }
                    }
                    while (imageItems.size() > files.length)
                        imageItems.remove(files.length);
                }
            }catch (Exception e){}
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            // Rows were replaced in the background without notifying the adapter, so the grid is
            // redrawn once here.
            gridAdapter.notifyDataSetChanged();
        }
    }

    public final class GVOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Scroll_state = scrollState;
            // When scrolling stops, every tracked task is cancelled and one new task is started
            // for the window now on screen. The current udata is cancelled separately if still
            // running, because tasks started by fileDatechange or addfile are not in updateTasks.
            if (scrollState == SCROLL_STATE_IDLE) {
                while (updateTasks.size() > 0) {
                    updateTasks.get(0).cancel(true);
                    updateTasks.remove(0);
                }

                boolean active = ((udata.getStatus() == AsyncTask.Status.RUNNING) | (udata.getStatus() == AsyncTask.Status.PENDING));
                if (active) {
                    udata.cancel(true);
                    udata = new updateData();
                    updateTasks.add(udata);
                    udata.execute();
                } else {
                    udata = new updateData();
                    updateTasks.add(udata);
                    udata.execute();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            visible_item = visibleItemCount;
            Log.i("Scroll: ", first_item_scroll + "/" + firstVisibleItem);
            // A growing first visible index means the list is scrolling down, so the floating
            // buttons are hidden.
            if (first_item_scroll < firstVisibleItem) {
                showFabs(false);
                Log.i("Scroll: ", "I am smaller");
                first_item_scroll = firstVisibleItem;
            } else if (first_item_scroll > firstVisibleItem) {
                // remember not to do this while the nav bar is on screen
                if (navBar.getVisibility() != View.VISIBLE)
                    showFabs(true);
                first_item_scroll = firstVisibleItem;
            }

            // When the window moves, rows before and after it go back to the placeholder, with
            // title, selection and filename copied. updateData then treats them as needing a
            // thumbnail once they come back into view.
            if (first_item != firstVisibleItem) {
                first_item = firstVisibleItem;

                // An index past the end of the list throws and is ignored, and rows already reset
                // stay reset.
                try {
                    for (int i = 0; i < first_item; i++) {
                        ImageItem item = new ImageItem(placeholderImage, imageItems.get(i).getTitle(), imageItems.get(i).getSelected(), imageItems.get(i).getFilename());
                        imageItems.set(i, item);
                    }

                    for (int i = first_item + visible_item; i < totalItemCount; i++) {
                        ImageItem item = new ImageItem(placeholderImage, imageItems.get(i).getTitle(), imageItems.get(i).getSelected(), imageItems.get(i).getFilename());
                        imageItems.set(i, item);
                    }
                } catch (Exception e) {
                }

                // While the list is moving, each window change starts another tracked task. When a
                // change arrives while idle, the tracked tasks are only cancelled here, and
                // onScrollStateChanged is where a new task gets started.
                if (Scroll_state != SCROLL_STATE_IDLE) {
                    udata = new updateData();
                    updateTasks.add(udata);
                    udata.execute();
                } else {
                    while (updateTasks.size() > 0) {
                        updateTasks.get(0).cancel(true);
                        updateTasks.remove(0);
                    }
                }
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored for getInstance; each new fragment overwrites it.
        instance = this;
    }
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == detailRequestCode) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
               // On RESULT_OK the tapped view plays the remove animation, whose end runs
               // completeDeletes. The tapped position becomes the row that fileDatechange will
               // remove.
               cview.startAnimation(animation_remove);
               selected_item = cposition;
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Ads load and show only without a premium subscription; otherwise the ad view is hidden.
        if(Global.getInstance(context).premium_subscription == false) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    // Code to be executed when the ad is closed.
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    Log.i("AdSystem", "Ad failed to Load: "+errorCode);
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that covers the screen.
                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.i("AdSystem", "Ad Loaded");
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }
            });
        }else {
            adView.setVisibility(View.GONE);
        }
    }
    /**
     * Shows or hides the three static floating buttons owned by SelfiesActivity together.
     */
    public void showFabs(boolean show){
        if (show) {
            SelfiesActivity.videofab.show();
            SelfiesActivity.syncfab.show();
            SelfiesActivity.importfab.show();
        }
        else {
            SelfiesActivity.videofab.hide();
            SelfiesActivity.syncfab.hide();
            SelfiesActivity.importfab.hide();
        }
    }
    /**
     * The header count comes from the file array, not from the grid rows, and a null array shows
     * 0.
     */
    public void update_tab_header_photos(File[] files){
        if (files != null) {
            SelfiesActivity.Photos.setText("Photos (" + files.length + ")");
        }
        else
            SelfiesActivity.Photos.setText("Photos (" + "0" + ")");
    }

    /**
     * Counts the selected rows. The delete badge shows the count and is dismissed at zero. Fix
     * time is disabled above one row, and its badge always shows the count, even 0.
     */
    public void updateBadges(){

        int i_cnt_selected = 0;

        for (ImageItem item : imageItems) {
            if (item.getSelected()) {
                i_cnt_selected++;
            }
        }
        if (i_cnt_selected >= 1)
            navBar.showBadge(R.id.menu_delete,i_cnt_selected);
        else
            navBar.dismissBadge(R.id.menu_delete);

        if (i_cnt_selected > 1)
            navBar.setItemEnabled(R.id.menu_fix_time, false);
        else
            navBar.setItemEnabled(R.id.menu_fix_time, true);

        navBar.showBadge(R.id.menu_fix_time, i_cnt_selected);
    }
    @Override
    public void onResume() {
        super.onResume();

        // The synced flag is cleared before reloading, so each time it is set causes only one
        // reload.
        if (Global.getInstance(context).synced) {
            Global.getInstance(context).synced = false;
            imageItems.clear();
            new getData().execute();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the first load. The header is set at once from the file array, before getData
        // finishes.
        refreshData();
        update_tab_header_photos(Global.getInstance(context).getimagefiles());
    }
    /**
     * Puts a file's row back after its date is changed. It returns early if the file is null or
     * missing, or if a row already has that name. The row at selected_item is removed and a new
     * row is inserted where the name sits in the file array. For example, selected_item 4 and
     * array index 9 remove row 4 and insert at 9. The method then scrolls to the row, animates it
     * and leaves selection mode.
     */
    public void fileDatechange(File f){
        if (f == null)
            return;
        if (!f.exists())
            return;
        String fullpath = f.getAbsolutePath();
        Bitmap ic_thumb = Global.getInstance(context).getThumb(fullpath);
        File[] files = Global.getInstance(context).getimagefiles();
        for (int n = 0; n < imageItems.size(); n++) {
            if (imageItems.get(n).getTitle().equals(f.getName())) {
                return;
            }
        }
        int itemindex = 0;
        // If no file has this name, itemindex stays 0 and the row is inserted at the top.
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals(f.getName())) {
                itemindex = i;
                break;
            }
        }
        imageItems.remove(selected_item);
        imageItems.add(itemindex, new ImageItem(Global.getInstance(context).getThumb(fullpath), f.getName(), fullpath));
        gridAdapter.notifyDataSetChanged();
        Scroll_state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        gridView.setSelection(itemindex);

        gridView.requestFocusFromTouch();
        gridView.setSelection(itemindex);
        gridView.smoothScrollBy(150, 500);
        gridView.smoothScrollBy(-150, 500);

        // This task is not added to updateTasks, so only the udata field refers to it. The idle
        // scroll handler cancels it through that field.
        udata = new updateData();
        udata.execute();

        // Null when the inserted row is off screen, in which case no add animation plays.
        cview = gridView.getChildAt(itemindex - gridView.getFirstVisiblePosition());
        if (cview != null) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.add_item);
            cview.startAnimation(animation);
        }
        update_tab_header_photos(Global.getInstance(context).getimagefiles());

        // hide the mask and menu
        navBar.setVisibility(View.GONE);
        showFabs(true);
        // remove selected
        for (ImageItem i_item : imageItems) {
            i_item.setSelected(false);
        }
        gridAdapter.notifyDataSetChanged();
        inSelectionMode = false;

        navBar.setItemSelected(3,true);
    }

    /**
     * Inserts a row for a new file at its place in the file array. Unlike fileDatechange, it
     * removes no row and leaves selection mode unchanged, and it returns early on a null or
     * missing file or a duplicate name.
     */
    public void addfile(File f){
        if (f == null)
            return;
        if (!f.exists())
            return;
        String fullpath = f.getAbsolutePath();
        Bitmap ic_thumb = Global.getInstance(context).getThumb(fullpath);
        File[] files = Global.getInstance(context).getimagefiles();
        for (int n = 0; n < imageItems.size(); n++) {
            if (imageItems.get(n).getTitle().equals(f.getName())) {
                return;
            }
        }
        int itemindex = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals(f.getName())) {
                itemindex = i;
                break;
            }
        }
        try {
            // An index larger than the list size throws, and the row is appended at the end
            // instead. For example, with 5 rows and the file at array index 8, the new row becomes
            // row 5.
            imageItems.add(itemindex, new ImageItem(Global.getInstance(context).getThumb(fullpath), f.getName(), fullpath));
        }
        catch ( Exception e){
            imageItems.add( new ImageItem(Global.getInstance(context).getThumb(fullpath), f.getName(), fullpath));
        }
        gridAdapter.notifyDataSetChanged();
        Scroll_state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        gridView.setSelection(itemindex);

        gridView.requestFocusFromTouch();
        gridView.setSelection(itemindex);
        gridView.smoothScrollBy(150, 500);
        gridView.smoothScrollBy(-150, 500);

        udata = new updateData();
        udata.execute();

        cview = gridView.getChildAt(itemindex - gridView.getFirstVisiblePosition());
        if (cview != null) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.add_item);
            cview.startAnimation(animation);
        }
        // Uses the array read before the insert, so the count matches the files on disk rather
        // than the rows in the grid.
        update_tab_header_photos(files);
    }
}
