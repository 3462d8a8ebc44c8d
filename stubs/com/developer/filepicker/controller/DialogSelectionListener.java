// Stand-in for the FilePicker library (com.developer.filepicker): receives the absolute paths
// chosen in a FilePickerDialog.
package com.developer.filepicker.controller;

public interface DialogSelectionListener {
    void onSelectedFilePaths(String[] files);
}
