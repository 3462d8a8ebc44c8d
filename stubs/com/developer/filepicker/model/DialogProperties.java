// Stand-in for the FilePicker library (com.developer.filepicker): settings of a
// FilePickerDialog. root is the top folder the user can reach, offset the folder shown first,
// error_dir the folder used when a folder cannot be read, extensions (without dot, null for
// all) filters the listed files.
package com.developer.filepicker.model;

import java.io.File;

public class DialogProperties {
    public int selection_mode = DialogConfigs.SINGLE_MODE;
    public int selection_type = DialogConfigs.FILE_SELECT;
    public File root = new File(DialogConfigs.DEFAULT_DIR);
    public File error_dir = new File(DialogConfigs.DEFAULT_DIR);
    public File offset = new File(DialogConfigs.DEFAULT_DIR);
    public String[] extensions = null;
    public boolean show_hidden_files = false;
}
