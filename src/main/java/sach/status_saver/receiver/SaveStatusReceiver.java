/*
 * Copies statuses that appeared since the last run into the app's save folder and records each
 * copy. For images and then videos, it loads the previous scan from prefs, scans the statuses
 * folder, stores the new scan, and keeps only the scanned names missing from the previous scan.
 * Each remaining file gets a timestamped destination from FileUtils, is copied, and has its source
 * and destination names inserted into SaveItemDatabase. A notification follows whenever at least
 * one new file was found. The previous scan must be loaded before storeList or storeVideoList
 * overwrites it, or nothing would ever count as new.
 */
package sach.status_saver.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import sach.status_saver.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import sach.status_saver.MainActivity;
import sach.status_saver.activity.Setting_Screen_Activity;
import sach.status_saver.model.FilePair;
import sach.status_saver.model.MediaItem;
import sach.status_saver.model.StatusEntry;
import sach.status_saver.utils.Constants;
import sach.status_saver.utils.FileUtils;
import sach.status_saver.utils.PrefsUtils;
import sach.status_saver.utils.SaveItemDatabase;

/**
 * Keeps no state between broadcasts; the prefs lists and the database carry everything from one
 * run to the next.
 */
public class SaveStatusReceiver extends BroadcastReceiver {
    /**
     * This method is called when the BroadcastReceiver is receiving an Intent
     * broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        //Consume list from prefs

        ArrayList<MediaItem> iterableList = PrefsUtils.loadList(context);

        //Create new empty list
        ArrayList<MediaItem> savableList = new ArrayList<>();


        /**
         * All the statuses are stored in this folder in WhatsApp
         */
        File whatsAppStatusesLocation = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/");
        // If the folder is missing, savableList stays empty, the whole image branch is skipped,
        // and the stored image list keeps its old contents.
        if (whatsAppStatusesLocation.isDirectory()) {
            File[] statusFiles = whatsAppStatusesLocation.listFiles();
            // listFiles can return null when the folder cannot be read; the null check then ends
            // the loop at once.
            for (int i = 0; statusFiles != null && i < statusFiles.length; i++) {
                // The match is a case-sensitive substring, so ".JPG" files are skipped and
                // "x.jpg.tmp" is taken.
                if (statusFiles[i].getName().contains(Constants.jpgExtension) || statusFiles[i].getName().contains(Constants.pngExtension) || statusFiles[i].getName().contains(Constants.jpegExtension)) {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.name = statusFiles[i].getName();
                    mediaItem.path = statusFiles[i].getPath();
                    mediaItem.saved = false;
                    savableList.add(mediaItem);
                }
            }
        }
        //Compare iterable list with new list by name
        if (savableList.size() > 0) {
            //Store the new list in prefs
            PrefsUtils.storeList(context, savableList);


            //Copy new files only
            //To do this compare both lists and find newly added files

            ArrayList<MediaItem> newImages = new ArrayList<>();

            // Every scanned item starts out as new; the loop below removes those whose name was
            // seen last time.
            newImages.addAll(savableList);


            // Names are compared in a nested loop, so time grows with scanned times stored. remove
            // works because newImages holds the same objects as savableList. Example: stored {a,
            // b} and scanned {a, b, c} leave {c}.
            for (int i = 0; i < savableList.size(); i++) {
                for (int j = 0; j < iterableList.size(); j++) {
                    if (savableList.get(i).name.equals(iterableList.get(j).name)) {
                        newImages.remove(savableList.get(i));
                    }
                }
            }

            //Copy the newly added statuses

            ArrayList<FilePair> imagePairs = new ArrayList<>();

            // The constructor already opens the database for writing, before any copy is tried.
            SaveItemDatabase saveItemDatabase = new SaveItemDatabase(context);

            for (int i = 0; i < newImages.size(); i++) {
                FilePair filePair = new FilePair();
                File f = new File(newImages.get(i).path);
                filePair.sourceFile = f;
                // Each call gets a distinct timestamp from FileUtils, so several new images in one
                // run never share a destination name.
                File destFile = FileUtils.createStatusFile(Constants.imageFilePrefix);
                filePair.destFile = destFile;
                imagePairs.add(filePair);
            }

            // A record is inserted only after its copy finishes without an IOException. A failed
            // copy is logged, and the loop goes on to the next pair.
            for (int i = 0; i < imagePairs.size(); i++) {
                try {
                    FileUtils.copyFile(imagePairs.get(i).sourceFile, imagePairs.get(i).destFile);
                    //save both file names to sqlite db
                    saveItemDatabase.insertRecord(imagePairs.get(i).sourceFile.getName(), imagePairs.get(i).destFile.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Shown whenever new statuses were found, even if every copy failed.
            if (imagePairs.size() > 0) {
                // Shown at most once for images, however many files were copied.
                showSavedNotification(context);
            }
        }


        // The video baseline is loaded before storeVideoList below replaces it.
        ArrayList<StatusEntry> saveableVideoList = PrefsUtils.loadVideoList(context);

        //Create new list
        ArrayList<StatusEntry> stat_videos = getVideoStatuses();
        // Example: 3 stored and 3 scanned, one of them new, copies that one name not already
        // stored.
        if (stat_videos.size() > 0) {

            //Copy new filepaths to prefs
            PrefsUtils.storeVideoList(context, stat_videos);


            //Get extra file pairs
            ArrayList<StatusEntry> videoStatuses = new ArrayList<>();
            // Same diff as for images: start from all scanned entries and drop any whose name is
            // in the stored list.
            videoStatuses.addAll(stat_videos);
            for (int i = 0; i < stat_videos.size(); i++) {
                for (int j = 0; j < saveableVideoList.size(); j++) {
                    if (stat_videos.get(i).name.equals(saveableVideoList.get(j).name)) {
                        // StatusEntry is removed by the same object reference that was added
                        // above, so exactly that entry leaves the list.
                        videoStatuses.remove(stat_videos.get(i));
                    }
                }
            }


            //Copy videoStatuses from source to dest

            ArrayList<FilePair> filePairs = new ArrayList<>();
            // A second helper instance, separate from the image one, used only for video records.
            SaveItemDatabase database = new SaveItemDatabase(context);

            for (int i = 0; i < videoStatuses.size(); i++) {
                FilePair filePair = new FilePair();
                File f = new File(videoStatuses.get(i).path);
                filePair.sourceFile = f;
                // The source extension is kept, so "x.3gp" is saved as prefix, underscore,
                // timestamp, then ".3gp". Image copies instead always get the .jpg name from
                // createStatusFile.
                File destFile = FileUtils.createStatusFileWithExt(Constants.videoFilePrefix,
                        FileUtils.getFileExtension(f.getName()));
                filePair.destFile = destFile;
                filePairs.add(filePair);
            }

            // Same rule as for images: record on success, log and continue on IOException.
            for (int i = 0; i < filePairs.size(); i++) {
                try {
                    FileUtils.copyFile(filePairs.get(i).sourceFile, filePairs.get(i).destFile);
                    //save both file names to sqlite db
                    database.insertRecord(filePairs.get(i).sourceFile.getName(), filePairs.get(i).destFile.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // This uses the same notification id as the image notice, so in a run with both, the
            // video notice replaces the image one.
            if (filePairs.size() > 0) {
                showSavedNotification(context);
            }

        }
    }

    /**
     * Send auto save notifications
     */
    private static void showSavedNotification(Context context) {
        // A single id is used for every auto-save notice, so a new one replaces the last instead
        // of adding another.
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels are needed only from Android 8.0; recreating saveChannelId on each call still
        // leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Constants.saveChannelId,
                    Constants.saveChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(Constants.channelDescription);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, Constants.saveChannelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Statuses")
                        .setContentText(Constants.autoSavedMessage);

        mBuilder.setColor(Setting_Screen_Activity.getThemeColor(context));
        // Auto-cancel clears the notification when tapped.
        mBuilder.setAutoCancel(true);
        // Tapping opens MainActivity, and setAutoCancel then dismisses the notice.
        Intent resultIntent = new Intent(context, MainActivity.class);
        mBuilder.setContentIntent(
                PendingIntent.getActivity(context, Constants.savedNotificationId, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        mNotificationManager.notify(Constants.savedNotificationId, mBuilder.build());
    }

    /**
     * Same scan as the video scan in AlarmReceiver: .mp4 or .3gp by case-sensitive substring, and
     * an empty list if the folder is absent or unreadable.
     */
    private static ArrayList<StatusEntry> getVideoStatuses() {
        ArrayList<StatusEntry> stat_videos = new ArrayList<>();
        File savedDir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/");

        if (savedDir.isDirectory()) {
            File[] files = savedDir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().contains(Constants.mp4Extension) || files[i].getName().contains(Constants.threeGpExtension)) {
                    StatusEntry statusEntry = new StatusEntry();
                    statusEntry.name = files[i].getName();
                    statusEntry.path = files[i].getPath();
                    stat_videos.add(statusEntry);

                }
            }

        }
        return stat_videos;
    }
}
