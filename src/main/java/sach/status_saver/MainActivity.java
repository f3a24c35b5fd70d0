/*
 * Sets up the app's main screen: it applies the saved language, titles the toolbar from the stored
 * "WhatsApp" preference, and fills a tabbed pager from SectionsPagerAdapter once external storage
 * write permission is held. The toolbar's filter item opens a dialog that saves a new choice under
 * that preference and relaunches the activity, so the next onCreate rebuilds the title and pages
 * from it. Drawer items open help, about, settings, store and share targets after a short delay.
 * Pager, tabs and drawer are linked through listeners set in onCreate. On destroy the shared image
 * and video lists in Constants go to PrefsUtils and the database is closed.
 */
package sach.status_saver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

import sach.status_saver.activity.About_Screen_Activity;
import sach.status_saver.activity.Setting_Screen_Activity;
import sach.status_saver.pager.SectionsPagerAdapter;
import sach.status_saver.utils.Constants;
import sach.status_saver.utils.CustomViewPager;
import sach.status_saver.utils.DialogUtils;
import sach.status_saver.utils.PrefsUtils;
import sach.status_saver.utils.SaveItemDatabase;

/**
 * Implements the drawer's item listener itself, so navigationView hands its selections to
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Handler handler;
    androidx.viewpager.widget.PagerAdapter pagerAdapter;
    Dialog filterDialog;
    SaveItemDatabase database;
    /**
     * Static, so it can be reached without an instance of this class, and it is replaced by each
     * onCreate, including the one after a relaunch.
     */
    public static CustomViewPager viewPager;
    Activity activity=this;
    /**
     * True only during the two seconds after a first back press; a second press inside that window
     * leaves the screen.
     */
    boolean backPressedOnce = false;
    TabLayout tabLayout;

    /**
     * Set by every startActivity call from this class and cleared in onResume, so it is true from
     * the moment this screen launches another activity until it is resumed again; being static, it
     * is one value for the whole process.
     */
    public static boolean launchedExternally;


    public TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply the saved app language before inflating the layout
        SharedPreferences sharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE);
        String setLang = sharedPreferences.getString("myLang", "");
        Log.d("Lang","-> Passed :"+setLang);

        Locale locale = new Locale(setLang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The new configuration carries only the locale, and it must be in place before
        // setContentView so strings in the inflated layout and those read later come from the
        // chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_main);

        handler=new Handler();
        // Opened here and closed in onDestroy, with this activity as its context.
        database=new SaveItemDatabase(activity);

        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is a separate TextView inside the toolbar, which is why the action bar's own
        // title is hidden below.
        title=toolbar.findViewById(R.id.toolbar_title);
        ActionBar ab=getSupportActionBar();

        ab.setHomeAsUpIndicator(R.drawable.ic_drawer);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // Picks the toolbar title from the stored choice: "Business WhatsApp" gives about_title1,
        // "GB WhatsApp" gives about_title2, "Dual WhatsApp" gives about_title3, and "WhatsApp" or
        // any other value gives app_name.
        if (!PrefsUtils.getStringPref(activity,"WhatsApp").equals("WhatsApp")){
            if (PrefsUtils.getStringPref(activity,"WhatsApp").equals("Business WhatsApp")){
                title.setText(getResources().getString(R.string.about_title1));
            }else if (PrefsUtils.getStringPref(activity,"WhatsApp").equals("GB WhatsApp")){
                title.setText(getResources().getString(R.string.about_title2));

            }
            else if (PrefsUtils.getStringPref(activity,"WhatsApp").equals("Dual WhatsApp")){
                title.setText(getResources().getString(R.string.about_title3));
            }else {
                title.setText(getResources().getString(R.string.app_name));
            }
        }else {
            title.setText(getResources().getString(R.string.app_name));
        }
        drawerLayout=findViewById(R.id.drawer_layout);
        navigationView=findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        viewPager=findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        // Links both ways: swiping the pager selects the matching tab, and the listener below
        // moves the pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });
        // From Android 6.0 storage access is a runtime permission, so the pages are built only
        // once write access is granted; on older versions it is granted at install and the pages
        // are built at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean readStorageAccepted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // Without the permission no pager is set up here; onRequestPermissionsResult builds it
            // on grant or finishes the activity on refusal.
            if (readStorageAccepted){
                setupViewPager();
            }else {
                // Request code 1 is the one the result handler reacts to.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            }
        } else {
            setupViewPager();
        }

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled cases break out to the superclass call, whose result is returned; other
        // items go straight there.
        switch (item.getItemId()){
            case android.R.id.home:
                // Open the drawer on the start side
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.menu_filter:
                // A new dialog is built on each tap of the filter item and kept in filterDialog so
                // every listener below can dismiss it.
                filterDialog=new Dialog(activity,R.style.CustomDialog);
                filterDialog.setContentView(R.layout.choose_platform_dialog);
                filterDialog.show();
                final RadioGroup group=filterDialog.findViewById(R.id.rbTgroup);

                // Pre-checks the radio button for the stored choice; a value outside the four
                // cases leaves none checked.
                switch (PrefsUtils.getStringPref(activity,"WhatsApp")){
                    case "WhatsApp":
                        group.check(R.id.rbt1);
                        break;
                    case "Business WhatsApp":
                        group.check(R.id.rbt2);
                        break;
                    case "GB WhatsApp":
                        group.check(R.id.rbt3);
                        break;
                    case "Dual WhatsApp":
                        group.check(R.id.rbt4);
                        break;

                }
                // Each choice stores the selected app and restarts the screen
                filterDialog.findViewById(R.id.rbt1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked button is already checked when onClick runs, so its label
                        // becomes the stored value; the labels in the dialog layout must read
                        // exactly "WhatsApp", "Business WhatsApp" and so on for onCreate and the
                        // switch above to recognise them.
                        RadioButton rb=group.findViewById(group.getCheckedRadioButtonId());
                        PrefsUtils.setStringPref(activity,"WhatsApp",String.valueOf(rb.getText()));
                        DialogUtils.dismissDialog(filterDialog);

                        // The activity restarts through its own intent, so the next onCreate runs
                        // with the new choice and rebuilds the title and pages; this screen
                        // finishes. The title set after this only changes the screen being left.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            startActivity(getIntent());
                            finish();
                        } else {
                            // Here the activity is not finished; CLEAR_TASK together with NEW_TASK
                            // removes the existing task, this instance included, before the new
                            // one starts.
                            startActivity(getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                        title.setText(getResources().getString(R.string.app_name));

                    }
                });
                // The other three buttons repeat this pattern of saving the label, dismissing and
                // relaunching; they differ only in which title is set and whether that happens
                // before or after the relaunch.
                filterDialog.findViewById(R.id.rbt4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RadioButton rb=group.findViewById(group.getCheckedRadioButtonId());
                        PrefsUtils.setStringPref(activity,"WhatsApp",String.valueOf(rb.getText()));
                        DialogUtils.dismissDialog(filterDialog);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            startActivity(getIntent());
                            finish();
                        } else {
                            startActivity(getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                        title.setText(getResources().getString(R.string.about_title3));

                    }
                });
                filterDialog.findViewById(R.id.rbt2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RadioButton rb=group.findViewById(group.getCheckedRadioButtonId());
                        PrefsUtils.setStringPref(activity,"WhatsApp",String.valueOf(rb.getText()));

                        DialogUtils.dismissDialog(filterDialog);
                        // The title here is set on the screen that is about to finish; the new
                        // instance sets its own title in onCreate from the stored value.
                        title.setText(getResources().getString(R.string.about_title1));

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            startActivity(getIntent());
                            finish();
                        } else {
                            startActivity(getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                    }
                });
                filterDialog.findViewById(R.id.rbt3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RadioButton rb=group.findViewById(group.getCheckedRadioButtonId());
                        PrefsUtils.setStringPref(activity,"WhatsApp",String.valueOf(rb.getText()));

                        DialogUtils.dismissDialog(filterDialog);
                        title.setText(getResources().getString(R.string.about_title2));

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            startActivity(getIntent());
                            finish();
                        } else {
                            startActivity(getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                    }
                });
                // Cancel closes the dialog without touching the stored choice.
                filterDialog.findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissDialog(filterDialog);
                    }
                });

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from onCreate when permission already holds, or from onRequestPermissionsResult after
     * it is granted. The adapter is created in a posted runnable, so it is attached after the
     * current call returns; its page count comes from the tabs declared in the layout, so adding a
     * tab there adds a page. The drawer close and menu refresh run at once, before the adapter
     * exists.
     */
    private void setupViewPager() {
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                pagerAdapter=new SectionsPagerAdapter(activity,getSupportFragmentManager(),
                        tabLayout.getTabCount());
                viewPager.setAdapter(pagerAdapter);
                // Keeps one page on each side of the current one alive, so moving to a
                // neighbouring tab does not rebuild it.
                viewPager.setOffscreenPageLimit(1);
            }
        };
        handler.post(runnable);
        drawerLayout.closeDrawer(navigationView, false);
        invalidateOptionsMenu();
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // Marks the item so the drawer highlights it.
        item.setChecked(true);
        // The switch runs 200 ms after the tap, while closeDrawers below starts closing right
        // away, so the drawer is already sliding shut when a dialog or new screen appears.
        final Handler h=new Handler();
        // Act after a short delay so the drawer can start closing
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                switch (item.getItemId()){
                    case R.id.nav_help:
                        final Dialog dialog=new Dialog(activity,R.style.CustomDialog);
                        dialog.setContentView(R.layout.menu_help);
                        dialog.show();
                        dialog.findViewById(R.id.txtok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtils.dismissDialog(dialog);
                            }
                        });
                        break;
                    case R.id.nav_about:
                        Intent i=new Intent(activity, About_Screen_Activity.class);
                        startActivity(i);
                        break;

                    case R.id.nav_moreapps:
                        startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.more_apps))));
                        break;
                    case R.id.rate_us:
                        // The market: scheme opens the store app; if no app handles it,
                        // startActivity throws ActivityNotFoundException and the same page opens
                        // as a web link instead.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // Opens the store as a new document task each time, and NO_HISTORY drops
                        // it from the back stack once the user navigates away from it.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                        break;
                    case R.id.nav_settings:
                        Intent i1=new Intent(activity, Setting_Screen_Activity.class);
                        startActivity(i1);
                        break;
                    case R.id.nav_share:
                        // Shares plain text made of share_text, a newline and the store link for
                        // this package, through the system chooser.
                        Intent i2=new Intent(Intent.ACTION_SEND);
                        i2.setType("text/plain");
                        String shareText= getResources().getString(R.string.share_text);
                        String link ="https://play.google.com/store/apps/details?id=" + getPackageName()+"&hl=en";
                        String sAux = shareText+"\n"+link;
                        i2.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                        i2.putExtra(Intent.EXTRA_TEXT, sAux);
                        startActivity(Intent.createChooser(i2, "Share via"));
                        break;
                }
            }
        },200);
        drawerLayout.closeDrawers();

        // Returning true tells the navigation view the selection was handled, so the item is shown
        // as selected.
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, without animation, and that press does not count toward
        // exiting. Example: a press at 0 ms shows the toast, a press at 1500 ms exits, but a press
        // at 2500 ms only shows the toast again because the posted runnable has reset the flag.
        // Any exception is printed and the press is otherwise ignored.
        try {
            if(drawerLayout.isDrawerOpen(navigationView)){
                drawerLayout.closeDrawer(navigationView, false);
            }else if(backPressedOnce){
                super.onBackPressed();
            }else {
                backPressedOnce = true;
                Toast.makeText(this, getResources().getString(R.string.Please_click_BACK_again_to_exit) , Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 2000 ms after the first press and closes the exit window.
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Hands the shared image and video lists held in Constants to PrefsUtils through both a
        // save call and a store call for each, then closes the database opened in onCreate.
        super.onDestroy();
        PrefsUtils.saveList(activity, Constants.imageList);
        PrefsUtils.saveVideoList(activity,Constants.videoList);
        PrefsUtils.storeVideoList(activity, Constants.videoList);
        PrefsUtils.storeList(activity, Constants.imageList);
        database.close();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the one sent from onCreate, is handled. An empty grantResults
        // array, as when the request is interrupted, counts as refusal and closes the screen.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getResources().getString(R.string.Permission_Accepted), Toast.LENGTH_LONG).show();
                setupViewPager();
            } else {
                Toast.makeText(this, getResources().getString(R.string.Permission_Denied), Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }



    /**
     * Every launch from this class passes through here, including the relaunch after a filter
     * choice, the drawer targets and the chooser; the flag is set only after super.startActivity
     * returns, so a launch that throws, like a market link with no handler, leaves it unchanged.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        launchedExternally = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this screen clears the flag set by startActivity.
        launchedExternally = false;
    }


}
