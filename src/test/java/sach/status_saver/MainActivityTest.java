/*
 * Robolectric checks of the main screen. With storage granted it builds a two-page pager; refusing
 * storage closes it with a toast. The platform filter stores its choice and restarts on that
 * folder. Drawer items launch their screens and links. Back first closes the drawer and then needs
 * two presses within two seconds. Leaving the screen stores the scanned lists. Storage setup,
 * in-place AsyncTasks and status files come from AppTestBase.
 */
package sach.status_saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.RadioGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import sach.status_saver.activity.About_Screen_Activity;
import sach.status_saver.activity.Setting_Screen_Activity;
import sach.status_saver.utils.Constants;
import sach.status_saver.utils.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void grantedStorageBuildsTheTwoPages() {
        MainActivity activity = startMain();
        // viewPager is a static field of MainActivity, read here straight after the start.
        assertEquals(2, MainActivity.viewPager.getAdapter().getCount());
        // With no stored platform, the plain title is shown.
        assertEquals("Status Saver", activity.title.getText().toString());
    }

    @Test
    public void refusedStorageClosesWithToast() {
        // Built without granting the permission, so the screen has to ask for it.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is fed back with request code 1, the same code the screen used for its
        // request.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.Permission_Denied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the filter dialog through its menu item and returns the newest dialog.
     */
    private static Dialog openFilter(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void filterStoresTheChoiceAndRestartsOnThatVariant() throws Exception {
        // Stored before the start so the title and the checked radio button (rbt3) both come from
        // it.
        PrefsUtils.setStringPref(RuntimeEnvironment.getApplication(), "WhatsApp", "GB WhatsApp");
        MainActivity activity = startMain();
        assertEquals("GB Status Saver", activity.title.getText().toString());
        Dialog dialog = openFilter(activity);
        assertEquals(R.id.rbt3, ((RadioGroup) dialog.findViewById(R.id.rbTgroup)).getCheckedRadioButtonId());
        // Cancel closes the dialog and leaves the stored platform unchanged.
        dialog.findViewById(R.id.txtCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("GB WhatsApp", PrefsUtils.getStringPref(activity, "WhatsApp"));

        dialog = openFilter(activity);
        // Tapping a radio button stores the choice at once, starts a fresh MainActivity and
        // finishes this one.
        dialog.findViewById(R.id.rbt2).performClick();
        assertEquals("Business WhatsApp", PrefsUtils.getStringPref(activity, "WhatsApp"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // One file sits in the business folder and one in the plain folder. Only business.jpg must
        // be listed, which shows the restarted screen scans the chosen folder and not the default
        // one.
        new java.io.File(statusDir("WhatsApp Business"), "business.jpg").createNewFile();
        status("plain.jpg", 1000);
        // Reuses the restart intent so the new screen starts exactly as the real restart would.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idle();
        assertEquals("Business Status Saver", restarted.title.getText().toString());
        assertEquals(1, Constants.imageList.size());
        assertEquals("business.jpg", Constants.imageList.get(0).name);
    }

    @Test
    public void unknownStoredPlatformFallsBackToWhatsApp() throws Exception {
        // "Other" matches no platform: the title and the scanned folder fall back to plain
        // WhatsApp, and no radio button is checked, hence View.NO_ID.
        PrefsUtils.setStringPref(RuntimeEnvironment.getApplication(), "WhatsApp", "Other");
        status("plain.jpg", 1000);
        MainActivity activity = startMain();
        assertEquals("Status Saver", activity.title.getText().toString());
        assertEquals("plain.jpg", Constants.imageList.get(0).name);
        assertEquals(View.NO_ID, ((RadioGroup) openFilter(activity).findViewById(R.id.rbTgroup)).getCheckedRadioButtonId());
    }

    /**
     * Calls the drawer handler directly and advances the main looper 200 ms so any delayed launch
     * runs. Returns the next started intent, or null if nothing was started.
     */
    private static Intent drawerItem(MainActivity activity, int id) {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(id));
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLinks() {
        MainActivity activity = startMain();
        // Help opens a dialog instead of a screen, so no intent is expected.
        assertNull(drawerItem(activity, R.id.nav_help));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.txtok).performClick();
        assertFalse(help.isShowing());

        assertEquals(About_Screen_Activity.class.getName(), drawerItem(activity, R.id.nav_about).getComponent().getClassName());
        assertEquals(Setting_Screen_Activity.class.getName(), drawerItem(activity, R.id.nav_settings).getComponent().getClassName());
        // More apps opens the URL held in the more_apps string.
        assertEquals(activity.getString(R.string.more_apps), drawerItem(activity, R.id.nav_moreapps).getDataString());
        // Rate first targets the store's market URI.
        assertEquals("market://details?id=sach.status_saver", drawerItem(activity, R.id.rate_us).getDataString());

        // Share wraps a text intent in a chooser; the text starts with share_text and contains the
        // web store link.
        Intent chooser = drawerItem(activity, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(activity.getString(R.string.share_text)));
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=sach.status_saver"));
    }

    @Test
    public void rateFallsBackToTheWebPageWithoutAStore() {
        MainActivity activity = startMain();
        String web = "http://play.google.com/store/apps/details?id=sach.status_saver";
        // With activity checking on, an intent that no activity resolves cannot be started. Only
        // the http store page gets a resolver here, so the market intent fails and the rate
        // handler must fall back to that page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        assertEquals(web, drawerItem(activity, R.id.rate_us).getDataString());
    }

    @Test
    public void backClosesTheDrawerThenNeedsASecondPressWithinTwoSeconds() {
        MainActivity activity = startMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // The first press only closes the drawer.
        activity.onBackPressed();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // The next press shows the toast and starts the two-second window.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.Please_click_BACK_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After 2000 ms the window has lapsed, so the next press only shows the toast again. The
        // press after it falls inside a new window and finishes the screen.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingStoresTheScannedLists() throws Exception {
        // Writes one image and one video so each stored list has an entry.
        status("a.jpg", 1000);
        status("b.mp4", 1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Going through pause, stop and destroy stores the lists; loadList and loadVideoList read
        // them back from preferences.
        controller.pause().stop().destroy();
        assertEquals("a.jpg", PrefsUtils.loadList(RuntimeEnvironment.getApplication()).get(0).name);
        assertEquals("b.mp4", PrefsUtils.loadVideoList(RuntimeEnvironment.getApplication()).get(0).name);
    }
}
