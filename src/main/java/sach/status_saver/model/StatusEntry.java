package sach.status_saver.model;

//Represents a video status file with metadata
public final class StatusEntry {
    /**
     * Used for both the video scan and the persisted video list.
     */
    public long lastModified;
    public String name;
    public String path;
}
