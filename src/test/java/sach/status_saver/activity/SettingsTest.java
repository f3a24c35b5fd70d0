/*
 * Robolectric checks of the settings and about screens. Row dialogs store their choice in
 * preferences through PrefsUtils. The language pick is saved and the screen recreated in it. The
 * notify and autosave boxes schedule and cancel alarms. About, rate and up start their targets.
 */
package sach.status_saver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import sach.status_saver.AppTestBase;
import sach.status_saver.MainActivity;
import sach.status_saver.R;
import sach.status_saver.receiver.AlarmReceiver;
import sach.status_saver.receiver.SaveStatusReceiver;
import sach.status_saver.utils.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    private final ActivityController<Setting_Screen_Activity> controller =
            Robolectric.buildActivity(Setting_Screen_Activity.class).setup();
    private Setting_Screen_Activity activity = controller.get();

    /**
     * Clicks a row and returns the dialog it opened.
     */
    private Dialog openDialog(int rowId) {
        activity.findViewById(rowId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void gridSizeDialogStoresAndShowsTheChoice() {
        Dialog dialog = openDialog(R.id.llthumbnail);
        dialog.findViewById(R.id.rbt3).performClick();
        // The stored value keeps its leading space, " 3 x 3". The row label shows the same string,
        // and the dialog closes on the choice.
        assertEquals(" 3 x 3", PrefsUtils.getStringPref(activity, "gridColumn"));
        assertEquals(" 3 x 3", ((TextView) activity.findViewById(R.id.txtSecondThumbnail)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void platformDialogStoresTheChoice() {
        // The llthumbnails row is the platform chooser; rbt4 stores "Dual WhatsApp".
        openDialog(R.id.llthumbnails).findViewById(R.id.rbt4).performClick();
        assertEquals("Dual WhatsApp", PrefsUtils.getStringPref(activity, "WhatsApp"));
    }

    @Test
    public void languageChoiceRecreatesTheScreenInIt() {
        activity.findViewById(R.id.langTv).performClick();
        // Item 1 of the language list is saved as "hi" under "myLang" in the "Settings"
        // preferences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("hi", activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("myLang", ""));
        // Idling lets the recreation run; controller.get() then returns the recreated screen with
        // its title in Hindi.
        idle();
        activity = controller.get();
        assertEquals("सेटिंग्स", ((TextView) activity.findViewById(R.id.txtToolbarTitle)).getText().toString());
    }

    @Test
    public void notifyToggleSchedulesAndCancelsTheAlarmAndNotification() {
        // Checking the box schedules an alarm aimed at AlarmReceiver and posts notification 0.
        // Unchecking cancels both and stores false under "checked".
        CheckBox notify = activity.findViewById(R.id.llchkbox);
        notify.setChecked(true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("You will be notified when there is new status available",
                shadowOf(notifications().getNotification(0)).getContentText().toString());
        notify.setChecked(false);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(notifications().getNotification(0));
        assertFalse(PrefsUtils.getBooleanPref(activity, "checked"));
    }

    @Test
    public void autosaveToggleIsRestoredWithoutSchedulingAgain() {
        ((CheckBox) activity.findViewById(R.id.chkautosave)).setChecked(true);
        // The autosave alarm targets SaveStatusReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(SaveStatusReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // A fresh screen restores the autosave box from preferences and leaves the notify box off.
        // Restoring the box must not schedule another alarm.
        activity = Robolectric.setupActivity(Setting_Screen_Activity.class);
        assertTrue(((CheckBox) activity.findViewById(R.id.chkautosave)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.llchkbox)).isChecked());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        ((CheckBox) activity.findViewById(R.id.chkautosave)).setChecked(false);
        // Unchecking stores false under "checked_autosave".
        assertFalse(PrefsUtils.getBooleanPref(activity, "checked_autosave"));
    }

    @Test
    public void aboutRateAndUpOpenTheirTargets() {
        // The about row opens a view intent, not About_Screen_Activity. Rate uses the market URI.
        // Up starts MainActivity and finishes this screen.
        activity.findViewById(R.id.llabout).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.rateus).performClick();
        assertEquals("market://details?id=sach.status_saver", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutScreenUpGoesBack() {
        // The toolbar title comes from the about string, and up finishes the screen through back
        // handling.
        About_Screen_Activity about = Robolectric.setupActivity(About_Screen_Activity.class);
        assertEquals(about.getString(R.string.about), ((TextView) about.findViewById(R.id.txtToolbarTitle)).getText().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
