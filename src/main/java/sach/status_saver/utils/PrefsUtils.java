/*
 * Keeps app settings and two saved lists in one private SharedPreferences file named "MyPref",
 * read and written by key. Plain values go through the string and boolean getters and setters.
 * StatusEntry lists are stored as Gson JSON under "listvideo", and MediaItem lists under "list".
 * Each list key has two interchangeable readers and two interchangeable writers, so data written
 * by any one of them is read back by any reader of the same key. Every write calls commit(), so it
 * finishes before the method returns.
 */
package sach.status_saver.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import sach.status_saver.model.MediaItem;
import sach.status_saver.model.StatusEntry;

/**
 * Static helpers with no state of their own; each call fetches the "MyPref" preferences from the
 * given Context again.
 */
public final class PrefsUtils {
    public static String getStringPref(Context context , String resId) {
        // Returns "0" when the key was never set, so callers cannot tell an unset key from a
        // stored "0".
        return  context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString(resId,"0");
    }

    public static ArrayList<StatusEntry> getVideoList(Context context){
        ArrayList<StatusEntry> result=new ArrayList<>();
        SharedPreferences pref=context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        try {
            Gson gson=new Gson();
            String res=pref.getString("listvideo","");
            // An empty string means nothing has been saved yet, and the caller gets a new empty
            // list.
            if(res.isEmpty())
                result=new ArrayList<>();
            else{
                // A TypeToken is needed because List<StatusEntry>.class cannot carry the element
                // type past erasure; without it Gson could not build StatusEntry objects.
                Type type = new TypeToken<List<StatusEntry>>(){}.getType();
                result = gson.fromJson(res, type);
            }

        }catch (Exception ex){
            // On a decoding failure, result is still the empty list created at the top, so the
            // caller gets an empty list rather than an exception.
            ex.printStackTrace();
        }
        return result;
    }

    public static void setStringPref(Context context, String name , String value) {
        SharedPreferences pref =context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(name,value);
        // commit() writes to disk synchronously on the calling thread; its success flag is not
        // checked.
        editor.commit();
    }


    public static void setBooleanPref(Context context , String resId , boolean value) {
        SharedPreferences pref=context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(resId,value);
        editor.commit();
    }

    /**
     * Writes the same "listvideo" key as storeVideoList, replacing the whole stored list rather
     * than appending to it.
     */
    public static  void saveVideoList(Context context,ArrayList<StatusEntry> mItems) {
        SharedPreferences pref=context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        try {
            Gson gson=new Gson();
            String json = gson.toJson(mItems);
            editor.putString("listvideo", json);
        }catch (Exception ex){

        }
        // Runs even when encoding failed; the edit is then empty and the earlier stored value
        // stays unchanged.
        editor.commit();
    }


    /**
     * Reads the "list" key written by saveList and storeList, with the same empty-string and
     * failure handling as getVideoList, but it prints nothing when decoding fails.
     */
    public static ArrayList<MediaItem> getList(Context context) {
        ArrayList<MediaItem> result=new ArrayList<>();
        SharedPreferences pref=context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        try {
            Gson gson=new Gson();
            String res=pref.getString("list","");
            if(res.isEmpty())
                result=new ArrayList<>();
            else{
                Type type = new TypeToken<List<MediaItem>>(){}.getType();
                result = gson.fromJson(res, type);
            }

        }catch (Exception ex){

        }
        return result;
    }

    public static void saveList(Context context,ArrayList<MediaItem> mItems) {
        SharedPreferences pref=context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        try {
            Gson gson=new Gson();
            String json = gson.toJson(mItems);
            editor.putString("list", json);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        editor.commit();
    }

    public static boolean getBooleanPref(Context context ,String resId ) {
        // Returns false for a key that was never set.
        return  context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean(resId,false);
    }

    /**
     * Reads the same "listvideo" key as getVideoList and returns the same result for the same
     * stored data.
     */
    public static  ArrayList<StatusEntry> loadVideoList(Context context) {
        ArrayList<StatusEntry> result=new ArrayList<>();
        SharedPreferences pref=context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        try {
            Gson gson=new Gson();
            String res=pref.getString("listvideo","");
            if(res.isEmpty())
                result=new ArrayList<>();
            else{
                Type type = new TypeToken<List<StatusEntry>>(){}.getType();
                result = gson.fromJson(res, type);
            }

        }catch (Exception ex){

        }
        return result;
    }

    public static  void storeVideoList(Context context, ArrayList<StatusEntry> mItems) {
        SharedPreferences pref=context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        try {
            Gson gson=new Gson();
            String json = gson.toJson(mItems);
            editor.putString("listvideo", json);
        }catch (Exception ex){

        }
        editor.commit();
    }

    /**
     * Reads the same "list" key as getList, so the two give the same result for the same stored
     * data.
     */
    public static  ArrayList<MediaItem> loadList(Context context) {
        ArrayList<MediaItem> result=new ArrayList<>();
        SharedPreferences pref=context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        try {
            Gson gson=new Gson();
            String res=pref.getString("list","");
            if(res.isEmpty())
                result=new ArrayList<>();
            else{
                Type type = new TypeToken<List<MediaItem>>(){}.getType();
                result = gson.fromJson(res, type);
            }

        }catch (Exception ex){

        }
        return result;
    }

    /**
     * Writes the "list" key exactly as saveList does, overwriting whatever list was stored before.
     */
    public static  void storeList(Context context, ArrayList<MediaItem> mItems) {
        SharedPreferences pref=context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        try {
            Gson gson=new Gson();
            String json = gson.toJson(mItems);
            editor.putString("list", json);
        }catch (Exception ex){

        }
        editor.commit();
    }
}
