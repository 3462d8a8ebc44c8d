// Stand-in for the FilePicker library (com.developer.filepicker): constants for
// DialogProperties' selection mode and selection type.
package com.developer.filepicker.model;

public abstract class DialogConfigs {
    /** Only one entry can be chosen. */
    public static final int SINGLE_MODE = 0;
    /** Several entries can be chosen. */
    public static final int MULTI_MODE = 1;

    /** Files are chosen (folders can only be browsed). */
    public static final int FILE_SELECT = 0;
    /** Folders are chosen (files are not listed). */
    public static final int DIR_SELECT = 1;
    /** Both files and folders can be chosen. */
    public static final int FILE_AND_DIR_SELECT = 2;

    public static final String DEFAULT_DIR = "/mnt";
}
