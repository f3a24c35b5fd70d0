/*
 * Shows the image statuses found in a messaging app's status folder as a grid, and lets the user
 * open, save, delete or share them. A background LoadTask lists and sorts the folder into the
 * shared static Constants.imageList. StatusAdapter reads every cell from that list, and the viewer
 * activity receives only a position into it. A long press opens a modal multi-select whose
 * callback sizes adapter.checkedStates to the list; SaveTask, DeleteTask and ShareTask then pair
 * those flags with imageList by index. Saved copies are recorded in SaveItemDatabase under the
 * original name, which decides whether a cell shows the download or the saved icon.
 */
package sach.status_saver.gallery;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import sach.status_saver.activity.ImageViewerActivity;
import sach.status_saver.model.FilePair;
import sach.status_saver.model.MediaItem;
import sach.status_saver.utils.AppUtils;
import sach.status_saver.utils.Constants;
import sach.status_saver.utils.DialogUtils;
import sach.status_saver.utils.FileUtils;
import sach.status_saver.utils.PrefsUtils;
import sach.status_saver.utils.SaveItemDatabase;

public final class StatusGridFragment extends androidx.fragment.app.Fragment {
    /**
     * Static, so every instance of this fragment shares it. onResume resets it to false after each
     * use, and while it is false every resume starts a fresh LoadTask.
     */
    private static boolean reloadPending = false;
    /**
     * Source and destination pairs built by the download menu action and consumed by SaveTask; the
     * download action clears it before refilling it.
     */
    private ArrayList<FilePair> pendingFiles = new ArrayList<>();
    private GridView gridView;
    /**
     * Stays null until LoadTask finds at least one image, so onCreateView may set a null adapter
     * on the grid at first.
     */
    StatusAdapter adapter;
    LinearLayout emptyLayout;
    /**
     * totalCount and checkedCount serve only as scratch values for the select-all action.
     */
    int totalCount;
    int checkedCount;
    /**
     * Chosen anew by each loadStatuses call from the "WhatsApp" preference.
     */
    File statusDirectory;
    SaveItemDatabase statusDatabase;
    /**
     * selectedView and selectedPosition record the last tapped cell before the viewer opens.
     */
    View selectedView;
    int selectedPosition;
    /**
     * Grid scroll and selection state saved in onPause; it is restored when the view is rebuilt
     * and after each load.
     */
    Parcelable gridState;
    int lastCheckedPosition;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; getView shows checkboxes
     * only while it is set.
     */
    private ActionMode actionMode;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Builds the grid view, restores its saved state and picks the column count; the data
        // itself arrives later from LoadTask.
        View view = layoutInflater.inflate(R.layout.imagefregment, viewGroup, false);
        this.gridView = view.findViewById(R.id.gvimagelist);
        statusDatabase = new SaveItemDatabase(getContext());
        emptyLayout = view.findViewById(R.id.llnomedia);
        this.gridView.setAdapter(this.adapter);
        if (gridState != null) {
            gridView.onRestoreInstanceState(gridState);
        }
        int orientation = getResources().getConfiguration().orientation;
        // The keys begin with a space and must match the stored preference exactly. A missing or
        // unknown value falls to the default of 2 portrait and 4 landscape columns. For example, "
        // 3 x 3" in landscape gives 3 + 2 = 5 columns.
        switch (PrefsUtils.getStringPref(getActivity(), "gridColumn")) {
            case " 1 x 1": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.gridView.setNumColumns(1);
                    break;
                } else {
                    this.gridView.setNumColumns(3);
                    break;
                }
            }
            case " 2 x 2": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.gridView.setNumColumns(2);
                    break;
                } else {
                    this.gridView.setNumColumns(4);
                    break;
                }
            }
            case " 3 x 3": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.gridView.setNumColumns(3);
                    break;
                } else {
                    this.gridView.setNumColumns(5);
                    break;
                }
            }
            case " 4 x 4": {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.gridView.setNumColumns(4);
                    break;
                } else {
                    this.gridView.setNumColumns(6);
                    break;
                }
            }
            default: {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.gridView.setNumColumns(2);
                    break;
                } else {
                    this.gridView.setNumColumns(4);
                    break;
                }
            }
        }
        // The real selection callback is installed by LoadTask, and only once images exist.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(null);
        gridView.setTextFilterEnabled(true);
        return view;
    }

    /**
     * Empties the caller's list, then refills it with one entry per image file in the folder for
     * the chosen app, unsorted.
     */
    public final void loadStatuses(ArrayList<MediaItem> statuses) {
        statuses.clear();
        // The preference is read again for each comparison; any value other than the four named
        // ones uses the same folder as the first branch.
        if ((PrefsUtils.getStringPref(getActivity(), "WhatsApp").equals("WhatsApp"))) {
            statusDirectory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/");
        } else if ((PrefsUtils.getStringPref(getActivity(), "WhatsApp").equals("Business WhatsApp"))) {
            statusDirectory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses");
        } else if ((PrefsUtils.getStringPref(getActivity(), "WhatsApp")).equals("GB WhatsApp")) {
            statusDirectory = new File(Environment.getExternalStorageDirectory() + "/GBWhatsApp/Media/.Statuses");
        } else if ((PrefsUtils.getStringPref(getActivity(), "WhatsApp")).equals("Dual WhatsApp")) {
            Log.d("Device"," : "+Build.MANUFACTURER);

            // Dual-app folders are absolute paths chosen by manufacturer instead of paths under
            // external storage.
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")){
                Log.d("Device","is matched");
                statusDirectory = new File("/DualApp/WhatsApp/Media/.Statuses/");
            }
            else {
                statusDirectory = new File("/storage/emulated/999/WhatsApp/Media/.Statuses");
                Log.d("Platform","4 :true" );
            }


        } else {
            statusDirectory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/");

        }


        // Listing happens only when storage is mounted and the chosen folder exists; otherwise
        // the list stays empty after the clear above.
        if (statusDirectory != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && statusDirectory.isDirectory()) {
            final File[] arrFile = statusDirectory.listFiles();
            // listFiles returns null on I/O error, leaving the list empty.
            if (arrFile == null) {
                return;
            }
            for (int i = 0; i < arrFile.length; i++) {
                // A name passes when it contains any of the four extension constants anywhere in
                // it, not only at its end.
                if (arrFile[i].getName().contains(Constants.jpgExtension) || arrFile[i].getName().contains(Constants.pngExtension) || arrFile[i].getName().contains(Constants.jpegExtension) || arrFile[i].getName().contains(Constants.gifExtension)) {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.name = arrFile[i].getName();
                    mediaItem.path = arrFile[i].getPath();
                    // The timestamp is read here once and is the only key sortStatuses uses.
                    mediaItem.lastModified = new File(arrFile[i].getPath()).lastModified();
                    // The saved icon is decided in getView from the database, not from this flag.
                    mediaItem.saved = false;
                    statuses.add(mediaItem);
                }
            }
        }
    }

    /**
     * Sorts in place, newest first. Both branches give the same order, and Long.compare is used
     * only where the platform provides it (API 19 and up).
     */
    public final void sortStatuses(ArrayList<MediaItem> statuses) {
        Collections.sort(statuses, new Comparator<MediaItem>() {
            @Override
            public final int compare(MediaItem first, MediaItem second) {
                // Comparing second to first reverses the order. With first at 100 and second at
                // 200, the result is positive, so the item at 100 sorts after the one at 200.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? Long.compare(second.lastModified, first.lastModified)
                        : Long.valueOf(second.lastModified).compareTo(first.lastModified);
            }
        });
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment instance survives configuration changes while its view is rebuilt, so
        // adapter, gridState and the other fields carry over.
        setRetainInstance(true);
    }

    @Override
    public final void onResume() {
        super.onResume();
           Log.d("Check1","Resume_Activity :"+reloadPending);
        // When a reload is pending, the list is refilled synchronously on the UI thread and the
        // existing adapter is reused; this happens only if the list is non-empty and an adapter
        // exists.
        if (reloadPending) {
            if (Constants.imageList.size() > 0) {
                if (adapter != null) {
                    loadStatuses(Constants.imageList);
                    sortStatuses(Constants.imageList);
                    adapter.notifyDataSetChanged();
                }
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d("Check1","Image My Task started");
            // Otherwise the folder is rescanned in the background, and the new list replaces the
            // old one only in onPostExecute.
            new LoadTask().execute();
        }
        reloadPending = false;
        // Columns are reapplied on every resume so that a changed preference takes effect without
        // rebuilding the view.
        if (adapter != null) {
            int orientation = getResources().getConfiguration().orientation;
            // Unlike the layout setup, there is no default case here, so an unknown preference
            // leaves the current column count. Landscape gets two more columns than portrait, for
            // example 2 x 2 gives 2 portrait and 4 landscape.
            switch (PrefsUtils.getStringPref(getActivity(), "gridColumn")) {
                case " 1 x 1": {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        gridView.setNumColumns(1);
                        return;
                    } else {
                        gridView.setNumColumns(3);
                        return;
                    }
                }
                case " 2 x 2": {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        gridView.setNumColumns(2);
                        return;
                    } else {
                        gridView.setNumColumns(4);
                        return;
                    }
                }
                case " 3 x 3": {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        gridView.setNumColumns(3);
                        return;
                    } else {
                        gridView.setNumColumns(5);
                        return;
                    }
                }
                case " 4 x 4": {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        gridView.setNumColumns(4);
                        return;
                    } else {
                        gridView.setNumColumns(6);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void onPause() {
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(null);
        // The saved state lets the grid's scroll position survive view recreation of this retained
        // fragment.
        gridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    /**
     * Adapter over the shared Constants.imageList; both the item and the id of a cell are simply
     * its position.
     */
    final class StatusAdapter extends BaseAdapter {
        Context context;
        /**
         * Created fresh by onCreateActionMode with one flag per list entry; it is null until the
         * first selection mode opens.
         */
        public boolean[] checkedStates;
        /**
         * Holds only the checked positions, so its size is the checked count that select-all
         * compares against.
         */
        public SparseBooleanArray checkedPositions;
        SaveItemDatabase database;

        public StatusAdapter(androidx.fragment.app.FragmentActivity context) {
            this.context = context;
            database = new SaveItemDatabase(context);
        }

        @Override
        public final int getCount() {
            // Reads the shared list's size live, so additions and removals show up after
            // notifyDataSetChanged.
            return Constants.imageList.size();
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getItemViewType(int position) {
            // With this and getViewTypeCount, each position is its own view type, so the grid
            // reuses a cell only for the same position.
            return position;
        }

        @Override
        public final View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // A new cell caches its child views in a ViewHolder tag so that a reused cell skips
            // the lookups.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.image_row, null);
                holder = new ViewHolder();
                holder.thumbnail = view.findViewById(R.id.imgView);
                holder.checkBox = view.findViewById(R.id.grid_item_checkbox);
                holder.downloadIcon = view.findViewById(R.id.imgdownload);
                holder.savedIcon = view.findViewById(R.id.imgsaved);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (actionMode != null) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Reads checkedStates, which exists here because selection mode has created it.
                holder.checkBox.setChecked(this.checkedStates[position]);
                holder.checkBox.setTag(position);
                holder.checkBox.setOnCheckedChangeListener(null);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            // Toggling the box updates both the adapter's flag and the grid's checked item; the
            // grid change in turn reaches onItemCheckedStateChanged.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    checkedStates[position] = isChecked;
                    gridView.setItemChecked(position, isChecked);
                }
            });
            // Saves this one image into a new status file. On an IOException it returns before the
            // toast, the record and the icon swap, so the item stays unsaved.
            holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    final File sourceFile = new File(Constants.imageList.get(position).path);
                    File file = FileUtils.createStatusFile(Constants.imageFilePrefix);
                    try {
                        FileUtils.copyFile(sourceFile, file);
                        // The scan registers the copy so that media apps can list it.
                        MediaScannerConnection.scanFile(context,
                                new String[]{file.getAbsolutePath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.save_img), Toast.LENGTH_SHORT).show();
                    // Only a copy that was made is recorded, so the item is marked saved.
                    database.insertRecord(Constants.imageList.get(position).name, file.getName());
                    database.close();
                    // The icons are swapped on this cell directly, without a data refresh.
                    holder.downloadIcon.setVisibility(View.GONE);
                    holder.savedIcon.setVisibility(View.VISIBLE);
                }
            });
            if (Constants.imageList.size()<=0)
            {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            else {
                try {
                    // Glide decodes the image as a center-cropped bitmap at immediate priority,
                    // caching on disk as it sees fit.
                    Glide.with(context).asBitmap().load(Constants.imageList.get(position).path).centerCrop()
                            .transition(BitmapTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).dontAnimate().disallowHardwareConfig()
                            .priority(Priority.IMMEDIATE).into(holder.thumbnail);

                    // The database lookup uses the original file name, so a status saved once
                    // shows the saved icon on every later load.
                    if (this.database.hasWaName(Constants.imageList.get(position).name)) {
                        holder.downloadIcon.setVisibility(View.GONE);
                        holder.savedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.savedIcon.setVisibility(View.GONE);
                    }
                }
                catch (Exception e)
                {
                    Log.d("App","Arrayhandled");
                e.printStackTrace();
                }
            }
            return view;
        }

        @Override
        public final int getViewTypeCount() {
            return getCount();
        }

        /**
         * Cached child views of one grid cell, stored as the cell's tag.
         */
        public final class ViewHolder {
            ImageView thumbnail;
            AppCompatCheckBox checkBox;
            ImageView downloadIcon;
            ImageView savedIcon;
        }
    }

    /**
     * Rescans the folder off the UI thread, then publishes the result and wires up the grid.
     */
    final class LoadTask extends AsyncTask {
        // Filled in the background; imageList, which the grid reads, changes only in
        // onPostExecute, on the UI thread.
        private final ArrayList<MediaItem> scanned = new ArrayList<>();

        private LoadTask() {
        }

        /**
         * Fills only the task's private list, so the grid never reads a half-built list.
         */
        protected final Object doInBackground(Object[] objects) {
            loadStatuses(scanned);
            sortStatuses(scanned);
            return null;
        }

        protected final void onPostExecute(Object object) {
            super.onPostExecute(object);
            // The shared list is swapped for the new scan in one step on the UI thread.
            Constants.imageList.clear();
            Constants.imageList.addAll(scanned);
            if (Constants.imageList.size() > 0) {
                // A new adapter on each load means checkedStates starts out null again until
                // selection mode opens.
                adapter = new StatusAdapter(getActivity());
                gridView.setAdapter(adapter);
                if (gridState != null) {
                    gridView.onRestoreInstanceState(gridState);
                }
                emptyLayout.setVisibility(View.GONE);
                // Only the position is passed; the viewer is expected to look the item up in the
                // same shared list.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        selectedView = view;
                        selectedPosition = position;
                        Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                        intent.putExtra(Constants.imagePositionKey, position);
                        getActivity().startActivity(intent);
                    }
                });
                // Selection mode gets its callback here, only when at least one image was found.
                gridView.setMultiChoiceModeListener(new SelectionModeCallback());
                return;
            }
            // With no images the shared field is replaced by a new empty list and the empty-state
            // layout is shown.
            Constants.imageList = new ArrayList<>();
            emptyLayout.setVisibility(View.VISIBLE);
        }

        protected final void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Deletes the files of the checked items behind a non-cancelable progress dialog, then removes
     * them from the list and ends selection mode.
     */
    final class DeleteTask extends AsyncTask {
        Dialog progressDialog;
        // Entries whose files were deleted; they leave imageList in onPostExecute, on the UI thread.
        private final ArrayList<MediaItem> deleted = new ArrayList<>();

        private DeleteTask() {
        }

        private Void deleteSelected() {
            try {
                // Walks from the highest index down; imageList itself is not changed here.
                for (int i = adapter.checkedStates.length - 1; i >= 0; i--) {
                    if (adapter.checkedStates[i]) {
                        FileUtils.deleteFile(new File(Constants.imageList.get(i).path));
                        // The file is deleted before its entry is noted; any exception stops the
                        // loop, leaving earlier deletions applied and later selected items
                        // untouched.
                        deleted.add(Constants.imageList.get(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected final Object doInBackground(Object[] objects) {
            return deleteSelected();
        }

        protected final void onPostExecute(Object object) {
            super.onPostExecute(object);
            // Removal happens after the loop, so indices used during deletion kept matching
            // checkedStates.
            Constants.imageList.removeAll(deleted);
            DialogUtils.dismissDialog(progressDialog);
            if (actionMode != null) {
                // Finishing the action mode runs onDestroyActionMode, which clears the flags and
                // refreshes the grid.
                actionMode.finish();
            }
            if (Constants.imageList.size() > 0) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.Delete_Successful), Toast.LENGTH_SHORT).show();
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(), R.style.CustomDialog);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Copies each pending pair behind a non-cancelable progress dialog, then ends selection mode.
     */
    final class SaveTask extends AsyncTask {
        Dialog progressDialog;

        private SaveTask() {
        }

        private Long copyPendingFiles() {
            // Each file is copied, recorded and scanned in order; a file whose copy fails is
            // neither recorded nor scanned, and the files after it are still saved.
            for (int i = 0; i < pendingFiles.size(); i++) {
                try {
                    FileUtils.copyFile(pendingFiles.get(i).sourceFile, pendingFiles.get(i).destFile);
                    statusDatabase.insertRecord(pendingFiles.get(i).sourceFile.getName(), pendingFiles.get(i).destFile.getName());
                    MediaScannerConnection.scanFile(getContext(),
                            new String[]{pendingFiles.get(i).destFile.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected final Object doInBackground(Object[] objects) {
            return copyPendingFiles();
        }

        protected final void onPostExecute(Object object) {
            // Ending the action mode triggers notifyDataSetChanged in onDestroyActionMode, and
            // getView then rereads the database, so the newly saved cells switch to the saved
            // icon.
            DialogUtils.dismissDialog(progressDialog);
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(), R.style.CustomDialog);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Drives the long-press selection mode: it creates and clears the adapter's flags and runs the
     * save, select-all, delete and share actions.
     */
    final class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {
        private SelectionModeCallback() {
        }

        public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_download: {
                    // Collects the checked items not yet recorded as saved. Each destination file
                    // name is created now, before the copy runs in SaveTask.
                    pendingFiles.clear();
                    for (int i = adapter.checkedStates.length - 1; i >= 0; i--) {
                        if (adapter.checkedStates[i]) {
                            if (!statusDatabase.hasWaName(Constants.imageList.get(i).name)) {
                                FilePair filePair = new FilePair();
                                filePair.sourceFile = new File(Constants.imageList.get(i).path);
                                filePair.destFile = FileUtils.createStatusFile(Constants.imageFilePrefix);
                                pendingFiles.add(filePair);
                            }
                        }
                    }
                    // When every checked item is already saved, no task starts and the selection
                    // stays open.
                    if (pendingFiles.size() > 0) {
                        new SaveTask().execute();
                    }
                    break;
                }
                case R.id.menu_select_all: {
                    totalCount = adapter.getCount();
                    checkedCount = adapter.checkedPositions.size();
                    // With fewer checked than total, everything is checked; with all checked,
                    // everything is unchecked. For example, 3 of 5 checked gives 5 checked, and 5
                    // of 5 gives none. Each setItemChecked call passes through
                    // onItemCheckedStateChanged, which keeps checkedPositions in step.
                    if (checkedCount < totalCount) {
                        for (int i = 0; i < adapter.checkedStates.length; i++) {
                            adapter.checkedStates[i] = true;
                            gridView.setItemChecked(i, true);
                        }
                    } else if (checkedCount == totalCount) {
                        for (int i = 0; i < adapter.checkedStates.length; i++) {
                            adapter.checkedStates[i] = false;
                            gridView.setItemChecked(i, false);
                        }
                    }
                    break;
                }
                case R.id.menu_delete: {
                    new DeleteTask().execute();
                    break;
                }
                case R.id.menu_share: {
                    new ShareTask().execute();
                    break;
                }
            }
            // Returning false for every item leaves ending the mode to the tasks, which call
            // finish themselves.
            return false;
        }

        public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            StatusGridFragment.this.actionMode = actionMode;
            // The flags are sized to the list as it is now, so the list must keep its length while
            // the mode is open.
            adapter.checkedStates = new boolean[Constants.imageList.size()];
            adapter.checkedPositions = new SparseBooleanArray();
            actionMode.getMenuInflater().inflate(R.menu.menu_select, menu);
            return true;
        }

        public final void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the flags before the refresh means no stale ticks remain. Once actionMode
            // is null, later bindings hide the checkboxes.
            for (int i = 0; i < adapter.checkedStates.length; i++) {
                adapter.checkedStates[i] = false;
            }
            adapter.checkedPositions.clear();
            adapter.notifyDataSetChanged();
            StatusGridFragment.this.actionMode = null;
        }

        public final void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            // Concatenating Constants.emptyPath turns the grid's checked count into the title
            // string.
            actionMode.setTitle(gridView.getCheckedItemCount() + Constants.emptyPath);
            adapter.checkedStates[position] = checked;
            if (checked) {
                // Unchecked positions are deleted rather than stored as false, so the array's size
                // equals the checked count.
                adapter.checkedPositions.put(position, checked);
            } else {
                adapter.checkedPositions.delete(position);
            }
            adapter.notifyDataSetChanged();
            lastCheckedPosition = position;
        }

        /**
         * Returning false means the menu needs no update on preparation.
         */
        public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }
    }

    /**
     * Builds one content URI per checked item off the UI thread, then hands the list to the app's
     * share helper.
     */
    final class ShareTask extends AsyncTask {
        Dialog  progressDialog;
        ArrayList sharedUris = new ArrayList();

        private ShareTask() {
        }

        private Void collectUris() {
            try {
                for (int i = 0; i < adapter.checkedStates.length; i++) {
                    if (adapter.checkedStates[i]) {
                        File statusFile = new File(Constants.imageList.get(i).path);

                        try {
                            // Uses the app's FileProvider authority; if that throws for a file, a
                            // plain file URI is shared instead.
                            sharedUris.add(FileProvider.getUriForFile(getActivity(), "sach.status_saver.provider", statusFile));
                        } catch (Exception e) {
                            e.printStackTrace();
                            sharedUris.add(Uri.fromFile(statusFile));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected final Object doInBackground(Object[] objects) {
            return collectUris();
        }

        protected final void onPostExecute(Object object) {
            super.onPostExecute(object);
            DialogUtils.dismissDialog(progressDialog);
            if (actionMode != null) {
                // The URIs are already collected, so clearing the selection here does not change
                // what is shared.
                actionMode.finish();
            }
            AppUtils.shareImages(getActivity(), sharedUris);
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(), R.style.CustomDialog);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Emptied before the background pass, so a task sends only the items checked at that
            // time.
            sharedUris.clear();
        }
    }
}
