/*
 * Exercises two broadcast receivers against statuses placed through the base class's helpers. The
 * alarm receiver must post image and video notifications only when the status folder gains files.
 * The save-status receiver must copy only statuses not yet recorded in the database. Each test
 * sends an explicit broadcast and idles, then reads Robolectric's shadow notification manager, the
 * saved files and the preferences. Clearing notifications with cancelAll between rounds lets an
 * empty notification count prove that a repeat broadcast posted nothing.
 */
package sach.status_saver.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;

import sach.status_saver.AppTestBase;
import sach.status_saver.MainActivity;
import sach.status_saver.model.StatusEntry;
import sach.status_saver.utils.AppUtils;
import sach.status_saver.utils.PrefsUtils;
import sach.status_saver.utils.SaveItemDatabase;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow records each notification posted through manager, and the assertions read those
     * notifications back by id.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * Sends an intent that names the receiver class explicitly, then idles so that work posted by
     * the receiver has run before the caller asserts.
     */
    private void broadcast(Class<?> receiver) {
        app.sendBroadcast(new Intent(app, receiver));
        idle();
    }

    /**
     * Returns null when no notification with that id is showing, so absence can be asserted. The
     * tests use id 1 for images, 2 for videos and 3 for auto-save.
     */
    private String text(int id) {
        Notification notification = notifications.getNotification(id);
        return notification == null ? null : shadowOf(notification).getContentText().toString();
    }

    /**
     * The suffix match is exact and case-sensitive, so ".jpg" counts neither ".jpeg" nor ".JPG"
     * names.
     */
    private static int savedCount(String extension) {
        int count = 0;
        for (File file : savedFiles()) {
            count += file.getName().endsWith(extension) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void alarmReceiverNotifiesOfGrowthOnly() throws Exception {
        status("a.jpg", 1000);
        status("b.png", 1000);
        status("c.mp4", 1000);
        // Two images and one video are all new, so both notifications post.
        broadcast(AlarmReceiver.class);
        assertEquals("New image status is available", text(1));
        assertEquals("New video status is available", text(2));
        Intent opens = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(2, PrefsUtils.getList(app).size());
        ArrayList<StatusEntry> videos = PrefsUtils.getVideoList(app);
        assertEquals("c.mp4", videos.get(0).name);

        manager.cancelAll();
        // Nothing was added, so nothing is new and no notification appears.
        broadcast(AlarmReceiver.class);
        assertEquals(0, notifications.size());

        status("d.3gp", 1000);
        // Only a video was added, so only notification 2 appears.
        broadcast(AlarmReceiver.class);
        assertEquals(null, text(1));
        assertEquals("New video status is available", text(2));

        // Statuses expire; a new one after that is still news.
        new File(statusDir("WhatsApp"), "a.jpg").delete();
        new File(statusDir("WhatsApp"), "b.png").delete();
        // This broadcast lets the receiver see the folder after both deletions, before e.jpg
        // arrives.
        broadcast(AlarmReceiver.class);
        status("e.jpg", 1000);
        broadcast(AlarmReceiver.class);
        assertEquals("New image status is available", text(1));
    }

    @Test
    public void saveStatusReceiverCopiesOnlyNewStatuses() throws Exception {
        status("a.jpg", 1000);
        status("b.png", 1000);
        status("c.mp4", 1000);
        // All three are unrecorded, so each is copied and notification 3 posts.
        broadcast(SaveStatusReceiver.class);
        // b.png is counted under .jpg, so image copies end in .jpg whatever their source
        // extension.
        assertEquals(2, savedCount(".jpg"));
        assertEquals(1, savedCount(".mp4"));
        assertEquals("Status Auto saved", text(3));
        SaveItemDatabase database = new SaveItemDatabase(app);
        assertTrue(database.hasWaName("a.jpg") && database.hasWaName("b.png") && database.hasWaName("c.mp4"));

        manager.cancelAll();
        // Every file is already recorded under its original name, so nothing is copied.
        broadcast(SaveStatusReceiver.class);
        assertEquals(3, savedFiles().length);
        assertEquals(0, notifications.size());

        status("d.jpeg", 1000);
        status("e.3gp", 1000);
        broadcast(SaveStatusReceiver.class);
        // The .jpeg source adds a third .jpg copy, and e.3gp is the only .3gp.
        assertEquals(3, savedCount(".jpg"));
        assertEquals(1, savedCount(".3gp"));
        assertEquals(5, savedFiles().length);
        assertEquals(2, PrefsUtils.loadVideoList(app).size());

        // One status expires as a new one arrives: the new one is saved all the same.
        new File(statusDir("WhatsApp"), "a.jpg").delete();
        // The folder holds five files before and after this step, yet f.png is still saved, so new
        // statuses are found by name rather than by count.
        status("f.png", 1000);
        broadcast(SaveStatusReceiver.class);
        assertTrue(database.hasWaName("f.png"));
        assertEquals(6, savedFiles().length);
    }

    @Test
    public void appUtilsAndDatabaseLookUps() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        // Only com.whatsapp is registered, so the second package name reads as not installed.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(AppUtils.isAppInstalled(app, "com.whatsapp"));
        assertFalse(AppUtils.isAppInstalled(app, "com.whatsapp.w4b"));

        SaveItemDatabase database = new SaveItemDatabase(app);
        // hasSavedName checks only the second name of a record, so the source name a.jpg is not
        // found by it.
        database.insertRecord("a.jpg", "wa_status_1.jpg");
        assertTrue(database.hasSavedName("wa_status_1.jpg"));
        assertFalse(database.hasSavedName("a.jpg"));
    }
}
