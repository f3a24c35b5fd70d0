package sach.status_saver.model;

//Represents an image status file with metadata and UI state
public final class MediaItem {
    /**
     * Set by the image scan of the grid, which sorts by it, newest first.
     */
    public long lastModified;
    public String name;
    public String path;
    public boolean flagged;
    public boolean saved;
}
