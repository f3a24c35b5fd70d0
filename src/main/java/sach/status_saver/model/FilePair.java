package sach.status_saver.model;

import java.io.File;

//A holder object representing a pair of files: source and destination
public final class FilePair {
    /**
     * Filled by the auto-save receiver, then copied and recorded before the list is dropped.
     */
    public File destFile;
    public File sourceFile;
}
