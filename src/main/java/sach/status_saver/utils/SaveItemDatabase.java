package sach.status_saver.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database helper for managing saved status items.
 * Maintains a record of original WhatsApp status filenames and their corresponding saved copies.
 */
public final class SaveItemDatabase extends SQLiteOpenHelper {
    SQLiteDatabase database;
    /**
     * Same schema as onCreate; the two strings must stay identical.
     */
    private final String createTableSql = "CREATE TABLE imagelist(_id INTEGER PRIMARY KEY AUTOINCREMENT,waname TEXT ,savedname TEXT )";

    /**
     * Constructs a new database helper instance.
     * @param context The application context for accessing the database
     */
    public SaveItemDatabase(Context context) {
        // Version 1; raising it calls onUpgrade, which changes nothing, so schema changes need
        // code there.
        super(context, "SaveItem", null, 1);
        // Opens the database in the constructor, so disk errors show up when the object is
        // created.
        database = this.getWritableDatabase();
    }

    /**
     * Inserts a new record mapping a WhatsApp status filename to its saved copy.
     * @param waName The original WhatsApp status filename
     * @param savedName The name of the saved copy in the app's directory
     */
    public final void insertRecord(String waName, String savedName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("waname", waName);
        values.put("savedname", savedName);
        db.insert("imagelist", null, values);
        // Closing here closes the shared database the helper holds, so later calls reopen it.
        db.close();
    }

    public final boolean hasWaName(String waName)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT * FROM imagelist WHERE waname =?", new String[]{waName}))
        {
            if (cursor.moveToFirst())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public final boolean hasSavedName(String savedName)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Same lookup as hasWaName but on the savedname column; a failed query returns false.
        try (Cursor cursor = db.rawQuery("SELECT * FROM imagelist WHERE savedname =?", new String[]{savedName})) {
            if (cursor.moveToFirst())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called when the database is created for the first time.
     * Creates the initial table structure.
     * @param db The database being created
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL("CREATE TABLE imagelist(_id INTEGER PRIMARY KEY AUTOINCREMENT,waname TEXT ,savedname TEXT )");
    }

    /**
     * Called when the database needs to be upgraded.
     * Currently empty, no upgrades are needed.
     * @param db The database being upgraded
     * @param oldScheme The old database version
     * @param newScheme The new database version
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldScheme, int newScheme) {
        // No upgrade logic needed at this time
    }
}
