/*
 * Robolectric checks of the image and video grids on the main screen, fed by status files written
 * with chosen modification times. They cover order and type filtering, refresh on resume, column
 * counts, empty views, saving one or many copies into "WhatsApp Status" with a SaveItemDatabase
 * record, select all, delete, sharing as content URIs, and opening the viewers. Selection checks
 * grid items and reads the fragment's actionMode field; actions are performed on that mode's menu.
 */
package sach.status_saver.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import sach.status_saver.AppTestBase;
import sach.status_saver.MainActivity;
import sach.status_saver.R;
import sach.status_saver.activity.ImageViewerActivity;
import sach.status_saver.activity.VideoViewerActivity;
import sach.status_saver.utils.Constants;
import sach.status_saver.utils.FileUtils;
import sach.status_saver.utils.PrefsUtils;
import sach.status_saver.utils.SaveItemDatabase;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestBase {

    /**
     * Set by startWithStatuses or startMain in each test; every helper reads the grids from it.
     */
    private MainActivity activity;

    private GridView grid(int id) {
        return activity.findViewById(id);
    }

    /**
     * Checking an item starts the selection mode. The mode is read by reflection from the first
     * fragment whose actionMode field is set, so a test fails here if none started.
     */
    private ActionMode select(int gridId, int position) {
        grid(gridId).setItemChecked(position, true);
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
            if (mode != null) {
                return mode;
            }
        }
        throw new AssertionError("no selection mode");
    }

    /**
     * Performs the menu action, then idles the main looper so posted UI work finishes.
     */
    private static void click(ActionMode mode, int itemId) {
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Runs the tasks that the action starts as their thread would, up to handing the result over. */
    private void inBackground(Runnable action) {
        // Tasks are queued instead of run in place, then run after the action returns, so anything
        // they post back to the main thread waits. The count check then shows the background work
        // has not yet changed the list the grid reads.
        ArrayList<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        action.run();
        queued.forEach(Runnable::run);
        for (int gridId : new int[]{R.id.gvimagelist, R.id.gvvideolist}) {
            // No grid has been told of a change yet, so the list that it reads must be as it was.
            assertEquals(grid(gridId).getCount(), grid(gridId).getAdapter().getCount());
        }
        // Puts back the in-place executor from AppTestBase; idling then delivers the posted
        // results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        idle();
    }

    /**
     * Builds a new view for the position with nothing recycled, independent of what the grid laid
     * out.
     */
    private View row(int gridId, int position) {
        return grid(gridId).getAdapter().getView(position, null, grid(gridId));
    }

    /**
     * Writes three images with distinct times and two videos, with phone.3gp at 2000000 newer than
     * clip.mp4 at 1000000. notes.txt must appear in neither list.
     */
    private ActivityController<MainActivity> startWithStatuses() throws Exception {
        status("old.jpg", 1000000);
        status("newest.png", 3000000);
        status("middle.jpeg", 2000000);
        status("clip.mp4", 1000000);
        status("phone.3gp", 2000000);
        status("notes.txt", 4000000);
        ActivityController<MainActivity> controller = mainController();
        activity = controller.get();
        return controller;
    }

    /**
     * Reads the names from the static Constants.imageList that the screen fills.
     */
    private static String[] imageNames() {
        String[] names = new String[Constants.imageList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = Constants.imageList.get(i).name;
        }
        return names;
    }

    @Test
    public void imagesTabListsImagesNewestFirst() throws Exception {
        startWithStatuses();
        // Ordered 3000000, 2000000, 1000000. notes.txt is left out despite the newest time,
        // 4000000.
        assertArrayEquals(new String[]{"newest.png", "middle.jpeg", "old.jpg"}, imageNames());
        assertEquals(3, grid(R.id.gvimagelist).getAdapter().getCount());
        // Without a setting the grid has 2 columns, and thumbnails are square.
        assertEquals(2, grid(R.id.gvimagelist).getNumColumns());
        View thumbnail = grid(R.id.gvimagelist).getChildAt(0).findViewById(R.id.imgView);
        assertTrue(thumbnail.getHeight() > 0);
        assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
    }

    @Test
    public void returningToTheScreenListsNewStatuses() throws Exception {
        ActivityController<MainActivity> controller = startWithStatuses();
        // While paused, two files dated 5000000 are added. Resuming lists fresh.jpg first and
        // grows the grids to 4 images and 3 videos.
        controller.pause();
        status("fresh.jpg", 5000000);
        status("fresh.mp4", 5000000);
        inBackground(controller::resume);
        assertEquals("fresh.jpg", imageNames()[0]);
        assertEquals(4, grid(R.id.gvimagelist).getCount());
        assertEquals(3, grid(R.id.gvvideolist).getCount());
    }

    @Test
    public void gridColumnsFollowTheSettingAndOrientation() throws Exception {
        // " 3 x 3" gives 3 columns on both grids in portrait, and 5 on a screen started in
        // landscape.
        PrefsUtils.setStringPref(RuntimeEnvironment.getApplication(), "gridColumn", " 3 x 3");
        startWithStatuses();
        assertEquals(3, grid(R.id.gvimagelist).getNumColumns());
        assertEquals(3, grid(R.id.gvvideolist).getNumColumns());
        // The qualifier applies to screens started afterwards, hence the new startMain.
        RuntimeEnvironment.setQualifiers("land");
        activity = startMain();
        assertEquals(5, grid(R.id.gvimagelist).getNumColumns());
    }

    /**
     * With no status files, each page, the grid's parent, shows its llnomedia view.
     */
    @Test
    public void emptyFolderShowsTheEmptyViews() {
        activity = startMain();
        for (int gridId : new int[]{R.id.gvimagelist, R.id.gvvideolist}) {
            View page = (View) grid(gridId).getParent();
            assertEquals(View.VISIBLE, page.findViewById(R.id.llnomedia).getVisibility());
        }
    }

    @Test
    public void savingOneImageCopiesRecordsAndMarksIt() throws Exception {
        startWithStatuses();
        // Row 0 is newest.png. Its copy ends in .jpg although the source is png, and it holds the
        // source's bytes. The record keeps the original name, the row swaps its icons, and a newly
        // built row also shows saved, so that state comes from the record.
        View row = row(R.id.gvimagelist, 0);
        row.findViewById(R.id.imgdownload).performClick();
        File[] saved = savedFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertArrayEquals("newest.png".getBytes(), Files.readAllBytes(saved[0].toPath()));
        assertTrue(new SaveItemDatabase(activity).hasWaName("newest.png"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgsaved).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imgdownload).getVisibility());
        assertEquals(activity.getString(R.string.save_img), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(R.id.gvimagelist, 0).findViewById(R.id.imgsaved).getVisibility());
    }

    @Test
    public void aCopyThatFailsIsNotRecordedAsSaved() throws Exception {
        startWithStatuses();
        // Sources are deleted after listing so both copies fail. phone.3gp is video row 0. Neither
        // is recorded, the download icon stays, and no toast appears.
        new File(statusDir("WhatsApp"), "newest.png").delete();
        new File(statusDir("WhatsApp"), "phone.3gp").delete();
        View image = row(R.id.gvimagelist, 0);
        image.findViewById(R.id.imgdownload).performClick();
        row(R.id.gvvideolist, 0).findViewById(R.id.imgdownload).performClick();
        SaveItemDatabase database = new SaveItemDatabase(activity);
        assertFalse(database.hasWaName("newest.png") || database.hasWaName("phone.3gp"));
        assertEquals(View.VISIBLE, image.findViewById(R.id.imgdownload).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectAllTogglesEveryImageOnThenOff() throws Exception {
        startWithStatuses();
        // Select all checks all 3 images; pressing it again unchecks them all.
        ActionMode mode = select(R.id.gvimagelist, 1);
        click(mode, R.id.menu_select_all);
        assertEquals(3, grid(R.id.gvimagelist).getCheckedItemCount());
        click(mode, R.id.menu_select_all);
        assertEquals(0, grid(R.id.gvimagelist).getCheckedItemCount());
    }

    @Test
    public void savingSelectedImagesSkipsTheOnesAlreadySaved() throws Exception {
        startWithStatuses();
        // One image is saved first, so select all plus download leaves 3 files, not 4. The
        // recorded one is skipped, and all three end up recorded.
        row(R.id.gvimagelist, 0).findViewById(R.id.imgdownload).performClick();
        ActionMode mode = select(R.id.gvimagelist, 0);
        click(mode, R.id.menu_select_all);
        click(mode, R.id.menu_download);
        assertEquals(3, savedFiles().length);
        SaveItemDatabase database = new SaveItemDatabase(activity);
        for (String name : imageNames()) {
            assertTrue(database.hasWaName(name));
        }
    }

    @Test
    public void everySavedCopyGetsANameOfItsOwn() {
        // 10 rounds of 2 calls must give 20 distinct names even in quick succession. The video
        // prefix with a "jpg" extension shows the extension is taken from the argument.
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            names.add(FileUtils.createStatusFile(Constants.imageFilePrefix).getName());
            names.add(FileUtils.createStatusFileWithExt(Constants.videoFilePrefix, "jpg").getName());
        }
        assertEquals(20, names.size());
    }

    @Test
    public void deletingSelectedImagesRemovesFilesAndEntries() throws Exception {
        startWithStatuses();
        ActionMode mode = select(R.id.gvimagelist, 0);
        // Only the selected newest.png is deleted; the list drops it and keeps the order of the
        // rest.
        inBackground(() -> click(mode, R.id.menu_delete));
        assertFalse(new File(statusDir("WhatsApp"), "newest.png").exists());
        assertTrue(new File(statusDir("WhatsApp"), "old.jpg").exists());
        assertArrayEquals(new String[]{"middle.jpeg", "old.jpg"}, imageNames());
        assertEquals(activity.getString(R.string.Delete_Successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingSelectedImagesSendsContentUris() throws Exception {
        startWithStatuses();
        ActionMode mode = select(R.id.gvimagelist, 0);
        // Position 2 is also checked, so two items are shared, newest.png first. Both are content
        // URIs from the app's provider authority.
        grid(R.id.gvimagelist).setItemChecked(2, true);
        click(mode, R.id.menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("sach.status_saver.provider", uri.getAuthority());
        }
        assertTrue(uris.get(0).getPath().endsWith("newest.png"));
    }

    @Test
    public void tappingAnImageOpensTheSwipeableViewerAtIt() throws Exception {
        startWithStatuses();
        GridView grid = grid(R.id.gvimagelist);
        // Tapping position 1, middle.jpeg, opens the viewer at 1 over 3 images; moving to 2 works.
        grid.performItemClick(row(R.id.gvimagelist, 1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        // The viewer sets the pager as its content view, so it is the only child of the content
        // frame.
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void videosTabListsVideosAndSavesOneWithItsExtension() throws Exception {
        startWithStatuses();
        // phone.3gp is newest, so row 1 is clip.mp4. Its copy keeps .mp4 and the source's bytes,
        // with the video toast.
        assertEquals(2, grid(R.id.gvvideolist).getAdapter().getCount());
        assertEquals("phone.3gp", Constants.videoList.get(0).name);
        row(R.id.gvvideolist, 1).findViewById(R.id.imgdownload).performClick();
        File[] saved = savedFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        assertArrayEquals("clip.mp4".getBytes(), Files.readAllBytes(saved[0].toPath()));
        assertEquals(activity.getString(R.string.save_vid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoSelectionSavesSharesAndDeletesWithItsRecord() throws Exception {
        startWithStatuses();
        // Select all checks both videos. Downloading saves one .3gp and one .mp4; after sorting,
        // exactly one name ends in .3gp.
        ActionMode mode = select(R.id.gvvideolist, 0);
        click(mode, R.id.menu_select_all);
        assertEquals(2, grid(R.id.gvvideolist).getCheckedItemCount());
        click(mode, R.id.menu_download);
        File[] saved = savedFiles();
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        assertTrue(saved[0].getName().endsWith(".3gp") != saved[1].getName().endsWith(".3gp"));
        SaveItemDatabase database = new SaveItemDatabase(activity);
        assertTrue(database.hasWaName("clip.mp4"));

        // Selecting again and sharing sends one URI for the one checked video.
        mode = select(R.id.gvvideolist, 0);
        click(mode, R.id.menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Position 1 is clip.mp4. Deleting removes the file, one entry of the list and its record,
        // and keeps phone.3gp's record.
        ActionMode deleting = select(R.id.gvvideolist, 1);
        inBackground(() -> click(deleting, R.id.menu_delete));
        assertFalse(new File(statusDir("WhatsApp"), "clip.mp4").exists());
        assertEquals(1, Constants.videoList.size());
        assertFalse(database.hasWaName("clip.mp4"));
        assertTrue(database.hasWaName("phone.3gp"));
    }

    @Test
    public void tappingAVideoPlaysIt() throws Exception {
        startWithStatuses();
        // Tapping position 1 opens the player on clip.mp4, already started.
        grid(R.id.gvvideolist).performItemClick(row(R.id.gvvideolist, 1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class, intent).setup().get();
        VideoView video = (VideoView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView shadow = shadowOf(video);
        assertTrue(shadow.getVideoPath().endsWith("clip.mp4"));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }
}
