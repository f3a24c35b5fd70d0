/*
 * Runs the main activity in Robolectric on files copied from the folder named by the statuses
 * system property. It then prints the toolbar title, each tab's label and the status names in that
 * tab's grid. Async tasks run inline and the main looper is drained after the permission grant, so
 * the lists are filled before printing. Names come from the shared Constants lists, not from the
 * adapters.
 */
package sach.status_saver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import sach.status_saver.utils.Constants;

/**
 * Starts the app in Robolectric as the launcher would, on the status files of the folder given as
 * -Dstatuses=..., and prints what the main screen shows. README: mvn -q test -Dtest=Start -Dstatuses=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Storage must read as mounted before the status folder is created under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask on the calling thread, so loading finishes inside the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File statusDir = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        statusDir.mkdirs();
        // Defaults to the working directory. If the path is not a readable directory, listFiles
        // returns null, which is handled as an empty array.
        File[] given = new File(System.getProperty("statuses", ".")).listFiles();
        for (File file : given == null ? new File[0] : given) {
            if (file.isFile()) {
                // Only plain files are copied, and COPY_ATTRIBUTES keeps their modification times.
                // The copy throws if the target name already exists.
                Files.copy(file.toPath(), new File(statusDir, file.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }

        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent from the manifest starts the activity as the home screen would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // The user taps Allow on the storage request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Drains main-thread work posted by the permission callback so the grids are populated.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The tab index picks the grid: 0 for images, 1 for videos. This assumes at most two tabs.
        int[] grids = {R.id.gvimagelist, R.id.gvvideolist};
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            System.out.println("Tab: " + tabs.getTabAt(tab).getText());
            GridView grid = activity.findViewById(grids[tab]);
            // A missing grid or adapter counts as zero statuses.
            int count = grid == null || grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                // Names are read by position, which assumes each adapter keeps the order of its
                // Constants list.
                System.out.println("  " + (tab == 0 ? Constants.imageList.get(i).name : Constants.videoList.get(i).name));
            }
            if (count == 0) {
                System.out.println("  (no statuses)");
            }
        }
    }
}
