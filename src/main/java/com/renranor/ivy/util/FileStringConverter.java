package com.renranor.ivy.util;

import java.io.File;

import javafx.util.StringConverter;

/**
 * Converts a file to its path text and back; no file is empty text.
 */
public class FileStringConverter extends StringConverter<File> {

    @Override
    public String toString(File file) {
        return file == null ? "" : file.getPath();
    }

    @Override
    public File fromString(String path) {
        return path == null || path.isEmpty() ? null : new File(path);
    }
}
