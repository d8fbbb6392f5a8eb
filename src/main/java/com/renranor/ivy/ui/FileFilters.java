/*
 * Holds shared file-chooser extension filters as static constants, each pairing a display label
 * with one or more glob patterns.
 */
package com.renranor.ivy.ui;

import javafx.stage.FileChooser;

/**
 * Common {@link FileChooser.ExtensionFilter}s
 */
public class FileFilters
{
    /**
     * Accepts WAV and M4A together, so a chooser shows either kind under one entry.
     */
    public static final FileChooser.ExtensionFilter AUDIO = new FileChooser.ExtensionFilter("Audio files (*.wav, *.m4a)", "*.wav","*.m4a");
    public static final FileChooser.ExtensionFilter M4A = new FileChooser.ExtensionFilter("M4A files (*.m4a)", "*.m4a");
    public static final FileChooser.ExtensionFilter ALL = new FileChooser.ExtensionFilter("All files (*.*)","*.*");
    public static final FileChooser.ExtensionFilter IMAGE = new FileChooser.ExtensionFilter("Image files ( *.png, *.jpg, *.gif)","*.png","*.jpg","*.gif");
}
