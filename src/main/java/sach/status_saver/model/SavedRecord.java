/*
 * Holder for a waName and savedName pair, like the imagelist table's columns.
 */
package sach.status_saver.model;

public final class SavedRecord {
    public String waName;
    public String savedName;
}
