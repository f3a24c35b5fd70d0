package sach.status_saver.model;

//Represents an image status file with metadata and UI state
public final class MediaItem {
    /**
     * Never set by the code shown here; stays 0 unless filled elsewhere.
     */
    public long lastModified;
    public String name;
    public String path;
    public boolean flagged;
    public boolean saved;
}
