/*
 * Lists status videos from a folder chosen by a string preference and shows them in a grid, with
 * single and batch save, share and delete. LoadTask scans and sorts on a background thread, then
 * copies the result into the shared Constants.videoList on the UI thread and builds a VideoAdapter
 * that reads that list by position. Long-press selection goes through SelectionCallback, which
 * keeps the adapter's checkedStates array in step with the grid and starts ShareTask, DeleteTask
 * or SaveTask. Each of those tasks shows a non-cancelable dialog and ends the action mode when it
 * finishes. onResume either starts a fresh LoadTask or, when the static reloadPending flag is set,
 * rescans straight into the shared list.
 */
package sach.status_saver.gallery;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import sach.status_saver.R;
import sach.status_saver.activity.VideoViewerActivity;
import sach.status_saver.model.FilePair;
import sach.status_saver.model.StatusEntry;
import sach.status_saver.utils.AppUtils;
import sach.status_saver.utils.Constants;
import sach.status_saver.utils.DialogUtils;
import sach.status_saver.utils.FileUtils;
import sach.status_saver.utils.PrefsUtils;
import sach.status_saver.utils.SaveItemDatabase;
import sach.status_saver.utils.SquareFrameLayout;

public class VideoFragment extends androidx.fragment.app.Fragment {

    /**
     * Grid scroll and choice state captured in onPause; it is reapplied in onCreateView and again
     * after each successful load, so the grid keeps its position when the user comes back.
     */
    Parcelable savedListState;
    /**
     * Stays null until a LoadTask finds at least one video; onCreateView hands the grid whatever
     * value it holds at that moment.
     */
    VideoAdapter adapter;
    /**
     * Fragment-level helper used by the selection menu and the three tasks; VideoAdapter opens its
     * own separate helper.
     */
    SaveItemDatabase dbHelper;
    LinearLayout emptyView;
    /**
     * Reassigned on every loadStatuses call from the current preference value.
     */
    File statusDir;
    private GridView gridView;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; getView uses it to decide
     * whether row checkboxes are shown, and each task finishes it when done.
     */
    private ActionMode actionMode;
    int selectedPosition;
    int totalCount;
    int selectedCount;
    /**
     * Written on each check change in SelectionCallback.
     */
    int lastCheckedPosition;
    View selectedView;
    /**
     * Built by the download menu action and then read by SaveTask; it is cleared at the start of
     * every download action.
     */
    private ArrayList<FilePair> selectedFiles = new ArrayList<>();
    /**
     * Static, so the value is shared by every instance of this fragment; onResume reads it and
     * resets it to false.
     */
    private static boolean reloadPending;

    public VideoFragment() {

    }

    /**
     * Inflates the grid, attaches the current adapter (possibly null) and restores the saved grid
     * state. It then sets the column count and enables modal multi-select; the listener that
     * reacts to selection is attached later by LoadTask, once videos are found.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.videofregment, viewGroup, false);
        gridView = view.findViewById(R.id.gvvideolist);
        dbHelper = new SaveItemDatabase(getActivity());
        emptyView = view.findViewById(R.id.llnomedia);
        gridView.setAdapter(adapter);
        if (savedListState != null) {
            gridView.onRestoreInstanceState(savedListState);
        }
        // Column count follows the saved grid setting and the current orientation
        int orientation = getResources().getConfiguration().orientation;
        String gridColumn = PrefsUtils.getStringPref(getActivity(), "gridColumn");
        // Landscape always gets two more columns than portrait, so " 3 x 3" gives 3 in portrait
        // and 5 in landscape. Any value not listed here, including one without the leading space,
        // falls to default, which gives 2 or 4.
        switch (gridColumn) {
            case " 1 x 1": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridView.setNumColumns(1);
                } else {
                    gridView.setNumColumns(3);
                }
                break;
            }

            case " 2 x 2": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridView.setNumColumns(2);
                } else {
                    gridView.setNumColumns(4);
                }
                break;
            }

            case " 3 x 3": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridView.setNumColumns(3);
                } else {
                    gridView.setNumColumns(5);
                }
                break;
            }

            case " 4 x 4": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridView.setNumColumns(4);
                } else {
                    gridView.setNumColumns(6);
                }
                break;
            }

            default: {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridView.setNumColumns(2);
                } else {
                    gridView.setNumColumns(4);
                }
            }
        }
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(null);
        return view;
    }

    /**
     * Maps the preference string to a status folder: four recognised values each pick a path, and
     * any other value falls back to the first path. It then keeps each file whose name contains
     * either video extension constant anywhere in the name, not only at the end. From LoadTask
     * this runs off the UI thread; from onResume it runs on the UI thread, directly on the shared
     * list.
     */
    public final void loadStatuses(ArrayList<StatusEntry> statuses) {
        // The list is emptied before each scan, so entries from a previous app choice do not
        // remain.
        statuses.clear();
        if (PrefsUtils.getStringPref(getActivity(), "WhatsApp").equals("WhatsApp")) {
            statusDir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/");
            Log.d("Platform", "1 :" + true);
        } else if (PrefsUtils.getStringPref(getActivity(), "WhatsApp").equals("Business WhatsApp")) {
            statusDir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses");
            Log.d("Platform", "2 :" + true);
        } else if (PrefsUtils.getStringPref(getActivity(), "WhatsApp").equals("GB WhatsApp")) {
            statusDir = new File(Environment.getExternalStorageDirectory() + "/GBWhatsApp/Media/.Statuses");
        } else if (PrefsUtils.getStringPref(getActivity(), "WhatsApp").equals("Dual WhatsApp")) {
            Log.d("Device", " : " + Build.MANUFACTURER);
            // Manufacturer is matched ignoring case; one absolute path is used for the matching
            // maker, and a different fixed path for all others.
            if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                statusDir = new File("/storage/emulated/999/WhatsApp/Media/.Statuses");
                Log.d("Platform", "4 :" + true);
            } else {
                Log.d("Device", "is matched");
                statusDir = new File("/DualApp/WhatsApp/Media/.Statuses/");
            }
        } else {
            statusDir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/");
        }

        // Every branch above assigns statusDir, so the real filter is isDirectory: a path that is
        // missing, or that is a plain file, leaves the list empty.
        if (statusDir != null) {
            if (statusDir.isDirectory()) {
                File[] listFile = statusDir.listFiles();
                // listFiles returns null when the folder cannot be read, leaving the list empty.
                if (listFile == null) {
                    return;
                }
                for (int i = 0; i < listFile.length; i++) {
                    if (listFile[i].getName().contains(Constants.mp4Extension) || listFile[i].getName().contains(Constants.threeGpExtension)) {
                        StatusEntry video = new StatusEntry();
                        video.name = listFile[i].getName();
                        video.path = listFile[i].getPath();
                        // lastModified drives the sort order; it is 0 when the file cannot be
                        // read.
                        video.lastModified = new File(listFile[i].getPath()).lastModified();
                        statuses.add(video);
                    }
                }
            }
        }
    }

    /**
     * Sorts in place, in descending order of lastModified, by comparing the second argument
     * against the first. Example: for entries with times 100 and 200, compare(100-entry,
     * 200-entry) finds 200 < 100 false and the two not equal, so it returns 1 and the 200 entry
     * sorts first. Both branches produce the same order.
     */
    public final void sortStatuses(ArrayList<StatusEntry> statuses) {
        // Newest first
        Collections.sort(statuses, new Comparator<StatusEntry>() {

            public final int compare(StatusEntry entry, StatusEntry entry2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return entry2.lastModified < entry.lastModified ? -1 : entry2.lastModified == entry.lastModified ? 0 : 1;
                } else
                    return Long.valueOf(entry2.lastModified).compareTo(Long.valueOf(entry.lastModified));
            }
        });
    }

    /**
     * Keeping the instance across configuration changes preserves adapter, savedListState and the
     * other fields; only the views are rebuilt, through onCreateView.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
    }

    /**
     * Needs gridView to exist already; the orientation is read from resources, which by this point
     * reflect the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);

        // The same column counts as onCreateView, for the new orientation.
        int orientation = getResources().getConfiguration().orientation;
        String gridColumn = PrefsUtils.getStringPref(getActivity(), "gridColumn");
        switch (gridColumn) {
            case " 1 x 1": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridView.setNumColumns(1);
                } else {
                    gridView.setNumColumns(3);
                }
                break;
            }

            case " 2 x 2": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridView.setNumColumns(2);
                } else {
                    gridView.setNumColumns(4);
                }
                break;
            }

            case " 3 x 3": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridView.setNumColumns(3);
                } else {
                    gridView.setNumColumns(5);
                }
                break;
            }

            case " 4 x 4": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridView.setNumColumns(4);
                } else {
                    gridView.setNumColumns(6);
                }
                break;
            }

            default: {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridView.setNumColumns(2);
                } else {
                    gridView.setNumColumns(4);
                }
            }
        }
    }

    /**
     * With the flag set and videos already listed, it rescans and re-sorts the shared list on the
     * UI thread, then redraws. With the flag set but an empty list, it only shows the empty view.
     * Otherwise it starts a background LoadTask, so every ordinary resume reloads from disk.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Log.d("Check2", "Resume_Activity :" + reloadPending);
        if (reloadPending) {
            if (Constants.videoList.size() > 0) {
                loadStatuses(Constants.videoList);
                sortStatuses(Constants.videoList);
                adapter.notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d("Check2", "Image My Task started");
            new LoadTask().execute();
        }

        // Reset after either branch, so the next resume runs a full LoadTask unless the flag is
        // set again.
        reloadPending = false;
        // Reapplies columns only once an adapter exists. Unlike onCreateView, there is no default
        // case here, so an unrecognised preference keeps the current column count.
        if (adapter != null) {
            int orientation = getResources().getConfiguration().orientation;
            String gridColumn = PrefsUtils.getStringPref(getActivity(), "gridColumn");
            switch (gridColumn) {
                case " 1 x 1": {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        gridView.setNumColumns(1);
                    } else {
                        gridView.setNumColumns(3);
                    }
                    break;
                }

                case " 2 x 2": {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        gridView.setNumColumns(2);
                    } else {
                        gridView.setNumColumns(4);
                    }
                    break;
                }

                case " 3 x 3": {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        gridView.setNumColumns(3);
                    } else {
                        gridView.setNumColumns(5);
                    }
                    break;
                }

                case " 4 x 4": {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        gridView.setNumColumns(4);
                    } else {
                        gridView.setNumColumns(6);
                    }
                    break;
                }

            }
        }
    }

    /**
     * Saves the grid state before pausing and drops the selection listener; the LoadTask started
     * on the next resume attaches a new one when it finds videos.
     */
    @Override
    public final void onPause() {
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(null);
        savedListState = gridView.onSaveInstanceState();
        super.onPause();

    }


    /**
     * Binds rows straight from Constants.videoList by index, so every change to that list needs
     * notifyDataSetChanged before the grid reads it again.
     */
    final class VideoAdapter extends BaseAdapter {

        Context context;
        SaveItemDatabase dbHelper;
        /**
         * One flag per list position, allocated in onCreateActionMode with the list size at that
         * moment; it stays null until the first action mode starts.
         */
        public boolean[] checkedStates;
        /**
         * Holds only checked positions, so its size is the selected count that select-all compares
         * against the total.
         */
        public SparseBooleanArray checkedPositions;

        public VideoAdapter(androidx.fragment.app.FragmentActivity activity) {
            this.context = activity;
            dbHelper = new SaveItemDatabase(activity);
        }

        public final int getCount() {
            return Constants.videoList.size();
        }

        /**
         * Returns the boxed position itself, not the StatusEntry.
         */
        public final Object getItem(int i) {
            return i;
        }

        public final long getItemId(int i) {
            return i;
        }

        /**
         * Each position is its own view type and the type count equals the item count, so the grid
         * reuses a recycled row only for the same position.
         */
        public final int getItemViewType(int i) {
            return i;
        }

        public final int getViewTypeCount() {
            return getCount();
        }

        /**
         * Uses the holder stored in the view tag to avoid repeated lookups. It shows the checkbox
         * only during selection, wires the checkbox and save button for this position, loads the
         * thumbnail, and picks the saved or download icon from the database.
         */
        public final View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.video_row, null);
                holder = new ViewHolder();
                holder.thumbnail = view.findViewById(R.id.imgView);
                holder.frameLayout = view.findViewById(R.id.llsquarelayout);
                holder.downloadIcon = view.findViewById(R.id.imgdownload);
                holder.savedIcon = view.findViewById(R.id.imgsaved);
                holder.checkBox = view.findViewById(R.id.grid_item_checkbox1);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // During selection the checkbox mirrors checkedStates; outside it the box is hidden,
            // so the listener below cannot fire from a user tap.
            if (actionMode != null) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(checkedStates[position]);
                holder.checkBox.setTag(position);
                holder.checkBox.setOnCheckedChangeListener(null);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writing checkedStates and the grid's checked state together keeps both in
                    // step; setItemChecked also triggers onItemCheckedStateChanged.
                    checkedStates[position] = isChecked;
                    gridView.setItemChecked(position, isChecked);
                }
            });
            // Copies the source file to a new file named from the video prefix with the same
            // extension. On IOException it returns before the toast, the database record and the
            // icon swap, so the row still offers download.
            holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    File sourceFile = new File(Constants.videoList.get(position).path);
                    File destFile = FileUtils.createStatusFileWithExt(Constants.videoFilePrefix,
                            FileUtils.getFileExtension(new File(Constants.videoList.get(position).path).getName()));
                    try {
                        FileUtils.copyFile(sourceFile, destFile);
                        MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public final void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.save_vid), Toast.LENGTH_SHORT).show();
                    // The entry name recorded here is what hasWaName checks when the row is bound,
                    // so the saved icon persists after scrolling or a reload.
                    dbHelper.insertRecord(Constants.videoList.get(position).name, destFile.getName());
                    dbHelper.close();
                    holder.downloadIcon.setVisibility(View.GONE);
                    holder.savedIcon.setVisibility(View.VISIBLE);
                }
            });
            // When the list is empty the empty view is shown instead. An index past the end,
            // possible if the list shrank before a rebind, is caught and logged, and the row is
            // returned unbound.
            if (Constants.videoList.size() > 0) {
                try {
                    // Glide decodes a frame of the video at this path as a bitmap and center-crops
                    // it into the square thumbnail.
                    Glide.with(context).asBitmap().load(Constants.videoList.get(position).path).centerCrop()
                            .transition(BitmapTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).dontAnimate().disallowHardwareConfig()
                            .priority(Priority.IMMEDIATE).into(holder.thumbnail);
                    if (dbHelper.hasWaName(Constants.videoList.get(position).name)) {
                        holder.downloadIcon.setVisibility(View.GONE);
                        holder.savedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.savedIcon.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException exception) {
                    Log.d("App", "Arrayhandled");
                    exception.printStackTrace();
                }
            } else
                emptyView.setVisibility(View.VISIBLE);

            return view;
        }

        public final class ViewHolder {
            ImageView thumbnail, downloadIcon, savedIcon;
            AppCompatCheckBox checkBox;
            SquareFrameLayout frameLayout;
        }
    }


    /**
     * Maps menu items to actions; share and delete read adapter.checkedStates in their background
     * work, which stays valid until the action mode is finished.
     */
    final class SelectionCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_delete:
                    new DeleteTask().execute();
                    break;
                case R.id.menu_download:
                    selectedFiles.clear();
                    // Walks positions from last to first and skips any checked video already
                    // recorded as saved. Each destination file name is created now, before any
                    // copy starts.
                    for (int i = adapter.checkedStates.length - 1; i >= 0; i--) {
                        if (adapter.checkedStates[i] && !dbHelper.hasWaName(Constants.videoList.get(i).name)) {
                            FilePair file = new FilePair();
                            file.sourceFile = new File(Constants.videoList.get(i).path);
                            file.destFile = FileUtils.createStatusFileWithExt(Constants.videoFilePrefix,
                                    FileUtils.getFileExtension(new File(Constants.videoList.get(i).path).getName()));
                            selectedFiles.add(file);
                        }
                    }
                    // If every checked video was already saved, no task runs and the action mode
                    // stays open.
                    if (selectedFiles.size() > 0) {
                        new SaveTask().execute();
                    }
                    break;
                case R.id.menu_select_all:
                    // Fewer checked than total selects every row; all checked clears every row.
                    // Example: with 5 videos, 3 checked gives 5 checked, and 5 of 5 checked gives
                    // none. Each setItemChecked call comes back through onItemCheckedStateChanged,
                    // which updates checkedPositions and the title.
                    totalCount = adapter.getCount();
                    selectedCount = adapter.checkedPositions.size();
                    if (selectedCount < totalCount) {
                        for (int i = 0; i < adapter.checkedStates.length; i++) {
                            adapter.checkedStates[i] = true;
                            gridView.setItemChecked(i, true);
                        }
                    } else if (selectedCount == totalCount) {
                        for (int i = 0; i < adapter.checkedStates.length; i++) {
                            adapter.checkedStates[i] = false;
                            gridView.setItemChecked(i, false);
                        }
                    }
                    break;
                case R.id.menu_share:
                    new ShareTask().execute();
                    break;
            }
            return false;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            adapter.checkedStates = new boolean[Constants.videoList.size()];
            adapter.checkedPositions = new SparseBooleanArray();
            mode.getMenuInflater().inflate(R.menu.menu_select, menu);
            return true;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            for (int x = 0; x < adapter.checkedStates.length; x++) {
                adapter.checkedStates[x] = false;
            }
            adapter.checkedPositions.clear();
            adapter.notifyDataSetChanged();
            actionMode = null;
        }

        @Override
        public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            mode.setTitle(gridView.getCheckedItemCount() + Constants.emptyPath);
            adapter.checkedStates[position] = checked;
            if (checked) {
                adapter.checkedPositions.put(position, checked);
            } else {
                adapter.checkedPositions.delete(position);
            }
            adapter.notifyDataSetChanged();
            lastCheckedPosition = position;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu inflated in onCreateActionMode is left unchanged.
            return false;
        }
    }

    /**
     * Builds share URIs for the checked videos in the background, then ends selection and hands
     * the list to AppUtils.shareImages on the UI thread.
     */
    final class ShareTask extends AsyncTask {
        Dialog progressDialog;
        ArrayList shareUris = new ArrayList();

        private Void collectUris() {
            try {
                for (int j = 0; j < adapter.checkedStates.length; j++) {
                    if (adapter.checkedStates[j]) {
                        File file = new File(Constants.videoList.get(j).path);
                        Uri uri = null;
                        try {
                            // FileProvider throws for a file outside its configured paths; the
                            // catch then shares a plain file URI for that video instead.
                            uri = FileProvider.getUriForFile(getActivity(),
                                    "sach.status_saver.provider", file);
                            shareUris.add(uri);
                        } catch (Exception e) {
                            e.printStackTrace();
                            uri = Uri.fromFile(file);
                            shareUris.add(uri);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            return collectUris();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(),
                    R.style.CustomDialog);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Cleared before the background step, so a task never shares URIs left over from an
            // earlier run.
            shareUris.clear();
        }

        @Override
        protected final void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            DialogUtils.dismissDialog(progressDialog);
            // Finishing here, after collectUris has run, matters because onDestroyActionMode
            // resets the checkedStates that it reads.
            if (actionMode != null) {
                actionMode.finish();
            }
            AppUtils.shareImages(getActivity(), shareUris);
        }
    }

    /**
     * Deletes the checked files and their saved-record rows in the background, then removes those
     * entries from the shared list on the UI thread and redraws.
     */
    final class DeleteTask extends AsyncTask {
        Dialog progressDialog;
        // Entries whose files were deleted; they leave videoList in onPostExecute, on the UI thread.
        private final ArrayList<StatusEntry> deleted = new ArrayList<>();

        private Void doDelete() {
            try {
                // Iterate backwards; videoList itself is not changed here
                for (int j = adapter.checkedStates.length - 1; j >= 0; j--) {
                    if (adapter.checkedStates[j]) {
                        File file = new File(Constants.videoList.get(j).path);
                        FileUtils.deleteFile(file);
                        String waName = Constants.videoList.get(j).name;
                        deleted.add(Constants.videoList.get(j));

                        // Removes the row keyed by this entry's name, so hasWaName no longer
                        // reports it as saved. The database is opened and closed once per file.
                        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                        writableDatabase.delete("imagelist", "waname=?", new String[]{waName});
                        writableDatabase.close();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            return doDelete();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(),
                    R.style.CustomDialog);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected final void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            // The removal must happen before the redraw so that no row reads an entry whose file
            // is gone. The success toast is shown even when doDelete caught an exception.
            Constants.videoList.removeAll(deleted);
            DialogUtils.dismissDialog(progressDialog);
            if (actionMode != null) {
                actionMode.finish();
            }
            adapter.notifyDataSetChanged();
            if (Constants.videoList.size() > 0) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                emptyView.setVisibility(View.VISIBLE);

            Toast.makeText(getActivity(),
                    getResources().getString(R.string.Delete_Successful), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies each pair in selectedFiles in the background, recording and media-scanning each copy
     * that succeeds.
     */
    final class SaveTask extends AsyncTask {

        Dialog progressDialog;

        private SaveTask() {
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(),
                    R.style.CustomDialog);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        private Long saveSelected() {

            int i = 0;
            // A file whose copy throws is neither recorded nor scanned; the files after it are
            // still copied.
            while (i < selectedFiles.size()) {
                try {
                    FileUtils.copyFileFallback(selectedFiles.get(i).sourceFile, selectedFiles.get(i).destFile);
                    // sourceFile.getName() is the same string as the entry's name, because both
                    // come from the listed file, so hasWaName matches this record on the next
                    // bind.
                    dbHelper.insertRecord(selectedFiles.get(i).sourceFile.getName(), selectedFiles.get(i).destFile.getName());
                    MediaScannerConnection.scanFile(getContext(), new String[]{selectedFiles.get(i).destFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public final void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
                i++;
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            return saveSelected();
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // No explicit redraw is needed: finishing the action mode runs onDestroyActionMode,
            // whose redraw rebinds rows and swaps in the saved icons.
            DialogUtils.dismissDialog(progressDialog);
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Runs the scan and sort off the UI thread, then publishes the result to the shared list and,
     * if it is not empty, builds a new adapter and attaches the item click and selection
     * listeners.
     */
    final class LoadTask extends AsyncTask {
        // Filled in the background; videoList, which the grid reads, changes only in
        // onPostExecute, on the UI thread.
        private final ArrayList<StatusEntry> scanned = new ArrayList<>();

        private LoadTask() {
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            loadStatuses(scanned);
            sortStatuses(scanned);
            return null;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            // The contents are replaced in place, so any other holder of this list object sees the
            // new entries.
            Constants.videoList.clear();
            Constants.videoList.addAll(scanned);
            if (Constants.videoList.size() > 0) {
                adapter = new VideoAdapter(getActivity());
                gridView.setAdapter(adapter);
                if (savedListState != null) {
                    gridView.onRestoreInstanceState(savedListState);
                }
                emptyView.setVisibility(View.GONE);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The viewer receives the position, an index into Constants.videoList,
                        // plus a false flag under the all-status key.
                        selectedView = view;
                        selectedPosition = position;
                        Intent intent = new Intent(getActivity(), VideoViewerActivity.class);
                        intent.putExtra(Constants.videoPositionKey, position);
                        intent.putExtra(Constants.fromAllStatusKey, false);
                        getActivity().startActivity(intent);
                    }
                });
                gridView.setMultiChoiceModeListener(new SelectionCallback());
            } else {
                // An empty scan swaps in a new empty list object and shows the empty view; the
                // adapter and listeners from any earlier load are left attached.
                Constants.videoList = new ArrayList<>();
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

}
