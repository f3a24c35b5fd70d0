package sach.status_saver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/** Mounted storage, AsyncTasks run in place, and status files put where the app looks. */
public abstract class AppTestBase {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their results exist when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider caches the storage root of the first test; each test has a new one.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * The status folder under a platform folder name, created if missing.
     */
    public static File statusDir(String folder) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder + "/Media/.Statuses");
        dir.mkdirs();
        return dir;
    }

    /** A status file in the WhatsApp folder whose bytes are its name, modified at the given time. */
    public static File status(String name, long modified) throws IOException {
        File file = new File(statusDir("WhatsApp"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        // Modification times set the newest-first order the gallery tests check.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Copies in the "WhatsApp Status" folder; an empty array when that folder does not exist.
     */
    public static File[] savedFiles() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "WhatsApp Status").listFiles();
        return files == null ? new File[0] : files;
    }

    public static MainActivity startMain() {
        return mainController().get();
    }

    public static ActivityController<MainActivity> mainController() {
        // Granted before setup so the activity loads at once instead of asking for storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets posted main-thread work finish, so the grids are filled on return.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
