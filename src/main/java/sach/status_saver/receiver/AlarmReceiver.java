/*
 * Detects new statuses by counting the files in the WhatsApp statuses folder and posts one
 * notification for images and another for videos. For each kind, it reads the list stored by the
 * previous run, scans the folder, notifies if the new count is larger, and then stores the new
 * scan in its place. The baseline must be read before it is overwritten, so images follow read,
 * compare, save, and videos then repeat the same steps. Only counts are compared, not names: if
 * one status is replaced by another, the count stays equal and nothing is posted.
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
import java.util.ArrayList;

import sach.status_saver.MainActivity;
import sach.status_saver.activity.Setting_Screen_Activity;
import sach.status_saver.model.MediaItem;
import sach.status_saver.model.StatusEntry;
import sach.status_saver.utils.Constants;
import sach.status_saver.utils.PrefsUtils;

/**
 * Holds no fields, so each broadcast starts fresh and gets its only memory from the prefs lists.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * This method is called when the BroadcastReceiver is receiving an Intent
     * broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Only name and path are filled in, and lastModified stays 0, because this scan only feeds
        // the count and the stored baseline.
        ArrayList<MediaItem> mArrayList = new ArrayList<>();
        // The stored list size is the baseline, the count of the last scan; only a larger scan
        // count counts as new statuses.
        int imageStatusesSize = PrefsUtils.getList(context).size();

        // Images and videos share this folder and are told apart only by extension.
        File imageStatusesDirectory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/");
        if (imageStatusesDirectory.isDirectory()) {
            // listFiles returns null if the folder cannot be read; nothing is listed then.
            File[] files = imageStatusesDirectory.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                // The test is a case-sensitive substring match, not an ending match, so
                // "a.jpg.tmp" counts and "A.JPG" does not.
                if (files[i].getName().contains(Constants.jpgExtension) || files[i].getName().contains(Constants.pngExtension) || files[i].getName().contains(Constants.jpegExtension)) {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.name = files[i].getName();
                    mediaItem.path = files[i].getPath();
                    mediaItem.saved = false;
                    mArrayList.add(mediaItem);
                }
            }
        }
        // Example: a stored size of 5 with 6 scanned posts the notice. With 4 scanned nothing is
        // posted, but 4 is saved, so a later scan of 5 posts.
        if (mArrayList.size() > imageStatusesSize) {

            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android 8.0 on. Creating the same channel id again on every
            // run is allowed and leaves a single channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(Constants.defaultChannelId,
                        Constants.defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(Constants.channelDescription);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }


            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, Constants.defaultChannelId)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle("Statuses")
                            .setContentText("New image status is available");
            // The accent colour follows the theme colour that the settings screen reports for this
            // context.
            mBuilder.setColor(Setting_Screen_Activity.getThemeColor(context));
            // Auto-cancel clears the notification when tapped.
            mBuilder.setAutoCancel(true);
            Intent resultIntent = new Intent(context, MainActivity.class);
            // A request code that differs from the video one keeps the two PendingIntents apart,
            // and FLAG_UPDATE_CURRENT reuses any matching one that already exists.
            mBuilder.setContentIntent(
                    PendingIntent.getActivity(context, Constants.imageNotificationId, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // Posting under the same id replaces the earlier image notice instead of stacking a
            // new one.
            mNotificationManager.notify(Constants.imageNotificationId, mBuilder.build());

        }
        // Every scan is saved, also when statuses expired, so the next run compares against it.
        PrefsUtils.saveList(context, mArrayList);


        // The video baseline is read here, before saveVideoList at the end overwrites it.
        int videoStatusesSize = PrefsUtils.getVideoList(context).size();

        ArrayList<StatusEntry> stat_videos = getVideoStatuses();

        if (stat_videos.size() > videoStatusesSize) {


            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Videos use channelId, not the image channel, so the two kinds can be set
                // separately in system settings.
                NotificationChannel notificationChannel = new NotificationChannel(Constants.channelId,
                        Constants.channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(Constants.channelDescription);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, Constants.channelId)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle("Statuses")
                            .setContentText("New video status is available");
            mBuilder.setColor(Setting_Screen_Activity.getThemeColor(context));
            mBuilder.setAutoCancel(true);
            Intent resultIntent = new Intent(context, MainActivity.class);
            mBuilder.setContentIntent(
                    PendingIntent.getActivity(context, Constants.videoNotificationId, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // videoNotificationId differs from imageNotificationId, so the image and video notices
            // can be shown at the same time.
            mNotificationManager.notify(Constants.videoNotificationId, mBuilder.build());

        }
        // This is saved even when nothing was posted, and even when the scan is empty.
        PrefsUtils.saveVideoList(context, stat_videos);


    }

    /**
     * Returns an empty list if the folder is missing, not a folder or unreadable. It matches .mp4
     * and .3gp by case-sensitive substring.
     */
    private static ArrayList<StatusEntry> getVideoStatuses() {
        ArrayList<StatusEntry> mArrayList = new ArrayList<>();
        File whatsAppStatuses = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/");
        if (whatsAppStatuses.isDirectory()) {
            File[] files = whatsAppStatuses.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().contains(Constants.mp4Extension) || files[i].getName().contains(Constants.threeGpExtension)) {
                    StatusEntry statusEntry = new StatusEntry();
                    statusEntry.name = files[i].getName();
                    statusEntry.path = files[i].getPath();
                    mArrayList.add(statusEntry);
                }
            }
        }
        return mArrayList;
    }
}
