/*
 * Builds the settings screen. onCreate applies the language saved under "myLang" in the "Settings"
 * preferences, inflates the layout, restores saved choices into the thumbnail label and the two
 * checkboxes, and then attaches the listeners. A single onClick switch serves every row: it opens
 * radio dialogs whose choices are written through PrefsUtils, launches the store or a web page, or
 * shows a language picker that saves a code and recreates the activity so onCreate runs again with
 * it. Each checkbox starts or cancels a repeating alarm on its own PendingIntent, stores its
 * state, and posts or clears the notification built by showNotification, which takes its colour
 * from getThemeColor.
 */
package sach.status_saver.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import java.util.Locale;

import sach.status_saver.MainActivity;
import sach.status_saver.R;
import sach.status_saver.receiver.AlarmReceiver;
import sach.status_saver.receiver.SaveStatusReceiver;
import sach.status_saver.utils.Constants;
import sach.status_saver.utils.DialogUtils;
import sach.status_saver.utils.PrefsUtils;

/**
 * The activity is its own View.OnClickListener, so all five row layouts share one handler that
 * branches on the clicked view's id.
 */
public class Setting_Screen_Activity extends AppCompatActivity implements View.OnClickListener {
    TextView thumbnailText;
    LinearLayout thumbnailLayout, platformLayout, aboutLayout, rateUsLayout, languageLayout;
    CheckBox  notificationCheckBox, autosaveCheckBox;
    /**
     * Holds whichever of the two radio dialogs was opened last; the inner listeners read this
     * field, not a local, when they dismiss.
     */
    Dialog dialog;
    Activity activity = Setting_Screen_Activity.this;
    /**
     * Both are created at the end of onCreate and are read by the checkbox listeners to schedule
     * and cancel the two alarms.
     */
    PendingIntent statusAlarmIntent, autosaveIntent;

    @Override
    public void onBackPressed() {
        // On Jelly Bean and later finishAffinity closes the whole task; older releases get the
        // same effect by relaunching MainActivity with NEW_TASK and CLEAR_TASK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // MainActivity is launched before finishAffinity clears this activity and those
            // beneath it, so the user lands on a fresh main screen.
            startActivity(new Intent(Setting_Screen_Activity.this, MainActivity.class));
            finishAffinity();
            return;
        } else {
            Intent i2 = new Intent(Setting_Screen_Activity.this, MainActivity.class);
            i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i2);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Branches on the clicked row's id; the dialog cases return and the others break, which
        // has the same effect because nothing follows the switch.
        switch (view.getId()) {
            case R.id.llthumbnail:
                // A new Dialog replaces the field on each tap; the content view must be set before
                // the findViewById calls below, because they search it.
                dialog = new Dialog(activity, R.style.CustomDialog);
                dialog.setContentView(R.layout.set_thumbnail_dialog);
                dialog.show();
                RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rbTgroup);
                // Pre-selects the button whose label matches the stored value. The literals start
                // with a space, so they match only if the button texts saved by the listeners
                // below carry it too; a value matching no case leaves nothing checked.
                switch (PrefsUtils.getStringPref(activity, "gridColumn")) {
                    case " 1 x 1":
                        group.check(R.id.rbt1);
                        break;
                    case " 2 x 2":
                        group.check(R.id.rbt2);
                        break;
                    case " 3 x 3":
                        group.check(R.id.rbt3);
                        break;
                    case " 4 x 4":
                        group.check(R.id.rbt4);
                        break;
                }
                // Clicking a RadioButton checks it before its click listener runs, so
                // getCheckedRadioButtonId returns the button just tapped; its visible text is what
                // gets stored, e.g. a button labelled " 2 x 2" saves exactly that string under
                // "gridColumn".
                dialog.findViewById(R.id.rbt1).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RadioButton radioButton = (RadioButton)group.findViewById(group.getCheckedRadioButtonId());
                                PrefsUtils.setStringPref(activity, "gridColumn", String.valueOf(radioButton.getText()));
                                // Refreshes the summary on this screen at once, matching what
                                // onCreate reads back on the next launch.
                                thumbnailText.setText(String.valueOf(radioButton.getText()));
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                dialog.findViewById(R.id.rbt2).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RadioButton radioButton = (RadioButton)group.findViewById(group.getCheckedRadioButtonId());

                                PrefsUtils.setStringPref(activity, "gridColumn", String.valueOf(radioButton.getText()));
                                thumbnailText.setText(String.valueOf(radioButton.getText()));
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                dialog.findViewById(R.id.rbt3).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RadioButton radioButton = (RadioButton)group.findViewById(group.getCheckedRadioButtonId());
                                PrefsUtils.setStringPref(activity, "gridColumn", String.valueOf(radioButton.getText()));
                                thumbnailText.setText(String.valueOf(radioButton.getText()));
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                dialog.findViewById(R.id.rbt4).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                RadioButton radioButton = (RadioButton)group.findViewById(group.getCheckedRadioButtonId());

                                PrefsUtils.setStringPref(activity, "gridColumn", String.valueOf(radioButton.getText()));
                                thumbnailText.setText(String.valueOf(radioButton.getText()));
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                // Cancel only dismisses; the preference and summary stay unchanged, since only
                // tapping a radio button writes a value.
                dialog.findViewById(R.id.txtCancel).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                return;
            case R.id.llthumbnails:
                dialog = new Dialog(activity, R.style.CustomDialog);
                dialog.setContentView(R.layout.choose_platform_dialog);
                dialog.show();
                // Follows the same pattern as the thumbnail dialog, but under the key "WhatsApp".
                // The labels compared here must equal the radio texts the listeners below store,
                // or nothing is pre-checked.
                RadioGroup grp = (RadioGroup) dialog.findViewById(R.id.rbTgroup);
                switch (PrefsUtils.getStringPref(activity, "WhatsApp")) {
                    case "WhatsApp":
                        grp.check(R.id.rbt1);
                        break;
                    case "Business WhatsApp":
                        grp.check(R.id.rbt2);
                        break;
                    case "GB WhatsApp":
                        grp.check(R.id.rbt3);
                        break;
                    case "Dual WhatsApp":
                        grp.check(R.id.rbt4);
                        break;
                }

                // Unlike the thumbnail case, no on-screen summary is refreshed; only the
                // preference changes.
                dialog.findViewById(R.id.rbt1).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RadioButton radioButton = (RadioButton)grp.findViewById(grp.getCheckedRadioButtonId());
                                PrefsUtils.setStringPref(activity, "WhatsApp", String.valueOf(radioButton.getText()));
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                dialog.findViewById(R.id.rbt4).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RadioButton radioButton = (RadioButton)grp.findViewById(grp.getCheckedRadioButtonId());
                                PrefsUtils.setStringPref(activity, "WhatsApp", String.valueOf(radioButton.getText()));
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                dialog.findViewById(R.id.rbt2).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RadioButton radioButton = (RadioButton)grp.findViewById(grp.getCheckedRadioButtonId());
                                PrefsUtils.setStringPref(activity, "WhatsApp", String.valueOf(radioButton.getText()));
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                dialog.findViewById(R.id.rbt3).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RadioButton radioButton = (RadioButton)grp.findViewById(grp.getCheckedRadioButtonId());
                                PrefsUtils.setStringPref(activity, "WhatsApp", String.valueOf(radioButton.getText()));
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                dialog.findViewById(R.id.txtCancel).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                return;
            case R.id.llabout:

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://statussaver.example/wa_status_saver/")));
                return;

            case R.id.rateus:
                // The market: scheme is opened by an installed store app. NO_HISTORY drops the
                // store from the back stack once the user leaves it, and MULTIPLE_TASK with
                // NEW_DOCUMENT opens it as its own task.
                Uri uri = Uri.parse("market://details?id="+getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_DOCUMENT );
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No store app installed, fall back to the web page
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName())));
                }
                break;

            case R.id.langTv:
                // Indexes 0 and 1 of this array map to the codes "en" and "hi" in the handler
                // below, so a new language needs an entry in both places.
                final String[] items = {"English", "हिन्दी"};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose Language");
                // Passing -1 leaves no item pre-selected, so picking either entry, even the
                // current language, saves and recreates.
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

                    public void onClick (DialogInterface dialog, int which){
                        if (which == 0) {

                            // Save the chosen language
                            SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();

                            editor.putString("myLang", "en");
                            // commit writes synchronously, so the value is stored before
                            // recreate() re-runs onCreate, which reads "myLang" to set the locale.
                            editor.commit();
                            recreate();

                            Log.i("Lang", ": English");

                        } if (which == 1) {

                            // Save the chosen language
                            SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();

                            editor.putString("myLang", "hi");
                            editor.commit();
                            recreate();

                            Log.i("Lang", ": Hindi");

                        }

                        // Reached for every choice, including indexes neither branch handles.
                        dialog.dismiss();

                    }

                });


                // Create the language selection dialog and present it
                AlertDialog alert = builder.create();
                alert.show();

                break;

        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // apply the saved language
        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);

        String lang = pref.getString("myLang", "");

        Log.d("Lang", "-> Passed :" + lang);

        // The locale is made both the JVM default and the resources configuration before
        // setContentView, so the layout and the getString calls below resolve strings for the
        // stored language; e.g. "hi" selects Hindi resources where they exist.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_setting_screen);
        thumbnailLayout = (LinearLayout) findViewById(R.id.llthumbnail);
        platformLayout = (LinearLayout) findViewById(R.id.llthumbnails);
        aboutLayout = (LinearLayout) findViewById(R.id.llabout);
        rateUsLayout = (LinearLayout) findViewById(R.id.rateus);
        languageLayout = (LinearLayout) findViewById(R.id.langTv);
        notificationCheckBox = (CheckBox) findViewById(R.id.llchkbox);
        autosaveCheckBox = (CheckBox) findViewById(R.id.chkautosave);
        thumbnailLayout.setOnClickListener(this);
        platformLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        rateUsLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        thumbnailText = (TextView) findViewById(R.id.txtSecondThumbnail);
        // The summary shows the stored label exactly as the thumbnail dialog saved it.
        thumbnailText.setText(PrefsUtils.getStringPref(activity, "gridColumn"));
        // Checkbox states are restored before their listeners are attached, so setting them here
        // neither schedules alarms nor posts a notification on every launch.
        if (PrefsUtils.getBooleanPref(activity, "checked")) {
            notificationCheckBox.setChecked(true);

        } else
            notificationCheckBox.setChecked(false);

        if (PrefsUtils.getBooleanPref(activity, "checked_autosave")) {
            autosaveCheckBox.setChecked(true);

        } else
            autosaveCheckBox.setChecked(false);


        // Fires only on user toggles after onCreate has finished, by which time statusAlarmIntent
        // has been assigned.
        notificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked){
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // Sets a repeating alarm starting now with a requested interval of 1000 * 10 =
                    // 10 000 ms. Because the alarm is inexact, the system may deliver it later or
                    // batch it, and RTC_WAKEUP wakes the device to broadcast to AlarmReceiver.
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis(), 1000 * 10, statusAlarmIntent);
                    // The flag is saved only after scheduling, and it is what onCreate uses to
                    // restore the box.
                    PrefsUtils.setBooleanPref(activity, "checked", isChecked);
                    showNotification(activity);

                }

                else {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(statusAlarmIntent);
                    PrefsUtils.setBooleanPref(activity, "checked", isChecked);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Uses the same id that showNotification posts under, so unchecking this box
                    // removes that notification even if the autosave toggle posted it.
                    notificationManager.cancel(Constants.defaultNotificationId);
                }
            }
        });
        // Mirrors the notification toggle, but drives SaveStatusReceiver through autosaveIntent
        // and the "checked_autosave" flag; it posts and clears the same notification.
        autosaveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked){
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis(), 1000 * 10, autosaveIntent);
                    PrefsUtils.setBooleanPref(activity, "checked_autosave", isChecked);
                    showNotification(activity);

                }

                else {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(autosaveIntent);
                    PrefsUtils.setBooleanPref(activity, "checked_autosave", isChecked);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(Constants.defaultNotificationId);
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this order
        // matters; the back indicator's click arrives as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        // The built-in title is hidden above, so the title text goes into this custom TextView
        // inside the toolbar layout.
        TextView mTitle = (TextView) toolbar.findViewById(R.id.txtToolbarTitle);
        mTitle.setText(getResources().getString(R.string.settings));

        // Flag 0 reuses any matching PendingIntent as it is. Both use request code 0, but their
        // target receiver classes differ, so they never match each other, and cancelling one alarm
        // leaves the other running.
        statusAlarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
        autosaveIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, SaveStatusReceiver.class), 0);

    }

    /**
     * Being static, it needs only a Context, not an instance of this activity.
     */
    public static void showNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; calling createNotificationChannel again with an
        // existing id does not reset the importance the user has set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = Constants.mainChannelId;
            String channelName = Constants.mainChannelName;
            String channelDescription = Constants.channelDescription;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDescription);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // The same channel id is passed on every release; below O the builder ignores it.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Constants.mainChannelId).setSmallIcon(R.drawable.ic_notification).setContentTitle("Statuses").setContentText("You will be notified when there is new status available");

        mBuilder.setColor(getThemeColor(context));
        // Ongoing keeps the user from swiping the notification away; the checkbox listeners remove
        // it by cancelling defaultNotificationId.
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and refreshes its
        // extras; tapping the notification opens MainActivity.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, Constants.defaultNotificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        int mNotificationId = Constants.defaultNotificationId;
        // Posting under a fixed id replaces any earlier copy, so checking both boxes still leaves
        // a single notification.
        mNotificationManager.notify(mNotificationId, mBuilder.build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // android.R.id.home is the toolbar's up button, which is sent through the same back
        // handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    /**
     * Reads colorPrimary from the context's theme. getColor returns 0, a fully transparent colour,
     * if the attribute is absent, and recycle releases the TypedArray, which must not be used
     * afterwards.
     */
    public static int getThemeColor(Context context) {
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorPrimary });
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }
}
