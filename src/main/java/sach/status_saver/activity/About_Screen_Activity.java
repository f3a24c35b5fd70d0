/*
 * Shows the about layout under a custom toolbar. The action bar's own title is hidden so a text
 * view inside the toolbar carries the title, and the toolbar's up button is routed to ordinary
 * back handling, so pressing it closes the screen.
 */
package sach.status_saver.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import sach.status_saver.R;

/**
 * About screen: the app's description under a toolbar whose up button goes back.
 */
public class About_Screen_Activity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.txtToolbarTitle);
        mTitle.setText(getResources().getString(R.string.about));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any item other than the up button gets the default handling; up acts as a back press and
        // is reported as handled.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }
}
