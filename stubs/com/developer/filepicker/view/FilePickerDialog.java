// Stand-in for the FilePicker library (com.developer.filepicker): a dialog that browses the
// folders below DialogProperties.root, starting at offset. Tapping a folder opens it (".."
// goes up, never above root); the check box of an entry marks it for selection (only one
// in SINGLE_MODE). "Select" hands the marked paths to the selection listener; with nothing
// marked and folders selectable, it hands over the folder being shown.
package com.developer.filepicker.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.developer.filepicker.controller.DialogSelectionListener;
import com.developer.filepicker.model.DialogConfigs;
import com.developer.filepicker.model.DialogProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class FilePickerDialog extends Dialog {
    private final DialogProperties properties;
    private final TextView titleView;
    private final TextView pathView;
    private final ListView listView;
    private final Button selectButton;
    private final EntryAdapter adapter = new EntryAdapter();
    private final List<File> entries = new ArrayList<>();
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private DialogSelectionListener selectionListener = null;
    private File current;
    private boolean hasParentEntry = false;

    public FilePickerDialog(Context context, DialogProperties properties) {
        super(context);
        this.properties = properties;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setText("Select");
        root.addView(titleView);

        pathView = new TextView(context);
        pathView.setTextSize(12);
        pathView.setPadding(0, dp(4), 0, dp(8));
        root.addView(pathView);

        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClick(position));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> cancel());
        buttons.addView(cancel);
        selectButton = new Button(context);
        selectButton.setOnClickListener(v -> confirm());
        buttons.addView(selectButton);
        root.addView(buttons);

        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(480)));

        File start = properties.offset;
        if (start == null || !start.isDirectory() || !isInsideRoot(start)) {
            start = properties.root;
        }
        navigate(start);
    }

    private int dp(float v) {
        return Math.round(v * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
    }

    public void setDialogSelectionListener(DialogSelectionListener listener) {
        this.selectionListener = listener;
    }

    public DialogProperties getProperties() {
        return properties;
    }

    /** The folder whose entries are listed. */
    public File getCurrentDirectory() {
        return current;
    }

    /** The listed entries, without the ".." entry. */
    public List<File> getEntries() {
        return new ArrayList<>(entries.subList(hasParentEntry ? 1 : 0, entries.size()));
    }

    private static String path(File f) {
        try {
            return f.getCanonicalPath();
        } catch (Exception e) {
            return f.getAbsolutePath();
        }
    }

    private boolean isInsideRoot(File f) {
        if (properties.root == null) {
            return true;
        }
        String rootPath = path(properties.root);
        String p = path(f);
        return p.equals(rootPath) || p.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }

    private boolean isSelectable(File f) {
        if (f.isDirectory()) {
            return properties.selection_type != DialogConfigs.FILE_SELECT;
        }
        return properties.selection_type != DialogConfigs.DIR_SELECT;
    }

    private boolean accepts(File f) {
        if (!properties.show_hidden_files && f.getName().startsWith(".")) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        if (properties.selection_type == DialogConfigs.DIR_SELECT) {
            return false;
        }
        if (properties.extensions == null || properties.extensions.length == 0) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ext : properties.extensions) {
            String e = ext.toLowerCase(Locale.ROOT);
            if (name.endsWith(e.startsWith(".") ? e : "." + e)) {
                return true;
            }
        }
        return false;
    }

    /** Shows the entries of dir; an unreadable folder falls back to error_dir. */
    public void navigate(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            File fallback = properties.error_dir;
            if (fallback != null && dir != null && !path(fallback).equals(path(dir))) {
                navigate(fallback);
                return;
            }
            files = new File[0];
        }
        current = dir;
        entries.clear();
        hasParentEntry = false;
        File parent = dir == null ? null : dir.getParentFile();
        if (parent != null && properties.root != null && !path(dir).equals(path(properties.root))
                && isInsideRoot(parent)) {
            entries.add(parent);
            hasParentEntry = true;
        }
        List<File> dirs = new ArrayList<>();
        List<File> plain = new ArrayList<>();
        for (File f : files) {
            if (accepts(f)) {
                (f.isDirectory() ? dirs : plain).add(f);
            }
        }
        java.util.Comparator<File> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        dirs.sort(byName);
        plain.sort(byName);
        entries.addAll(dirs);
        entries.addAll(plain);
        pathView.setText(dir == null ? "" : dir.getAbsolutePath());
        adapter.notifyDataSetChanged();
        updateSelectButton();
    }

    private void onEntryClick(int position) {
        File f = entries.get(position);
        if (f.isDirectory()) {
            navigate(f);
        } else if (isSelectable(f)) {
            toggle(f);
        }
    }

    private void toggle(File f) {
        String p = f.getAbsolutePath();
        if (selected.contains(p)) {
            selected.remove(p);
        } else {
            if (properties.selection_mode == DialogConfigs.SINGLE_MODE) {
                selected.clear();
            }
            selected.add(p);
        }
        adapter.notifyDataSetChanged();
        updateSelectButton();
    }

    private void updateSelectButton() {
        selectButton.setText(selected.isEmpty() ? "Select" : "Select (" + selected.size() + ")");
    }

    private void confirm() {
        String[] paths = selected.toArray(new String[0]);
        if (paths.length == 0 && current != null && properties.selection_type != DialogConfigs.FILE_SELECT) {
            paths = new String[]{current.getAbsolutePath()};
        }
        if (paths.length == 0) {
            return;
        }
        dismiss();
        if (selectionListener != null) {
            selectionListener.onSelectedFilePaths(paths);
        }
    }

    private class EntryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final File f = entries.get(position);
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(48));
            CheckBox check = new CheckBox(context);
            // The check box must not take the row's click, so only its own tap toggles it.
            check.setFocusable(false);
            boolean parentEntry = hasParentEntry && position == 0;
            check.setVisibility(!parentEntry && isSelectable(f) ? View.VISIBLE : View.INVISIBLE);
            check.setChecked(selected.contains(f.getAbsolutePath()));
            check.setOnClickListener(v -> toggle(f));
            row.addView(check);
            TextView name = new TextView(context);
            name.setText(parentEntry ? ".." : f.getName() + (f.isDirectory() ? "/" : ""));
            name.setTextSize(16);
            row.addView(name);
            return row;
        }
    }
}
