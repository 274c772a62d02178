package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists files for the current spinner source, either local paths or favorites, in list or grid
 * mode. It tracks a selection and a menu state that decides which controls each row shows.
 */
public class FileListFragment extends ListGridSwitchFragment {
    private final String TAG = getClass().getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * SELECTION shows row checkboxes and hides counts and sizes. While PASTE_COPY or PASTE_CUT is
     * set, checkbox clicks are ignored.
     */
    public enum OptionMenuState {
        NORMAL,
        SELECTION, PASTE_COPY, PASTE_CUT, PASTE_UPLOAD, PASTE_DOWNLOAD,
        DISK
    }

    private OptionMenuState mOptionMenuState;
    private ArrayList<String> mCheckItemPathList; // added for tracing selected
                                                  // item.
    private ArrayList<FihFile> mCheckItemFihFileList;
    private FileOperator mFileOperator;
    private Activity mActivity;
    private FileManagerApp mMyAP;
    private int mFragmentType;
    private File mContextFile;
    /**
     * Static, so every instance shares one current path. doRefresh reads it when refreshing a
     * local source.
     */
    private static String mCurrentPath = null;
    /**
     * Static because the static FileShowFilter reads it directly.
     */
    private static boolean m_bShowHiden = false;

    /**
     * With hidden files shown, everything except ".nomedia" is accepted. Otherwise anything
     * File.isHidden() reports is dropped.
     */
    public static class FileShowFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {
            File sel = new File(dir.getAbsolutePath() + File.separator
                    + filename);

            if (m_bShowHiden) {
                return sel != null && !filename.equals(".nomedia");
            }
            return sel != null && !sel.isHidden();
        }
    }

    private class FilesAdapter extends ArrayAdapter<FihFile> {

        /**
         * Set to the wall-clock time on every setData call.
         */
        private long mAdapterDataId = 0;
        private final LayoutInflater mInflater;

        public FilesAdapter(Context context) {
            super(context, R.layout.list_item_icon_text);
            // Rows are inflated through a light device-default theme, whatever theme the hosting
            // context carries.
            ContextThemeWrapper themedContext = new ContextThemeWrapper(
                    context, R.style.Theme_DeviceDefault_Light);
            mInflater = (LayoutInflater) themedContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * This writes the fragment's own mOptionMenuState, not an adapter copy, then redraws every
         * row so checkboxes appear or disappear.
         */
        public void setAdapterOptionMenuState(OptionMenuState optionMenuState) {
            mOptionMenuState = optionMenuState;
            notifyDataSetChanged();
        }

        /**
         * clear() runs first, so a null list leaves the adapter empty instead of keeping old rows.
         */
        public void setData(List<FihFile> data) {
            mAdapterDataId = System.currentTimeMillis();
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getListGridMode() == ListGridEnum.LIST) {
                return getListView(position, convertView, parent);
            } else {
                return getGridView(position, convertView, parent);
            }
        }

        private View getListView(int position, View convertView, ViewGroup parent) {
            final View view;
            TextView name;
            TextView size;
            TextView time;
            ImageView icon;
            CheckBox check;
            TextView count;
            // The tag and selection key is the file path for local storage and the favorite ID as
            // text for favorites. For any other source type it stays null.
            String path = null;

            if (convertView == null) {
                view = mInflater.inflate(
                        R.layout.chinaui_fragment_list_item, parent, false);

            } else
                view = convertView;

            final FihFile file = getItem(position);

            if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_LOCAL)
                path = file.mCustFileColumns.mPath;
            else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE)
                path = String.valueOf(file.mCustFileColumns.mFavoriteID);

            if (file != null) {
                //store id/path for listener to check.
                view.setTag(path);
            }
            check = (CheckBox) view.findViewById(R.id.check_icon);
            icon = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            count = (TextView) view.findViewById(R.id.count);
            size = (TextView) view.findViewById(R.id.size);
            time = (TextView) view.findViewById(R.id.modifytime);

            // Selection hides count and size. Otherwise folders show their child count and files
            // show their size.
            if (mOptionMenuState == OptionMenuState.SELECTION) {
                check.setVisibility(View.VISIBLE);
                count.setVisibility(View.GONE);
                size.setVisibility(View.GONE);
            } else {
                check.setVisibility(View.GONE);
                if (file.mIsFolder) {
                    count.setVisibility(View.VISIBLE);
                    size.setVisibility(View.GONE);
                } else {
                    count.setVisibility(View.GONE);
                    size.setVisibility(View.VISIBLE);
                }
            }

            // Rows are recycled, so the checked state is set both ways on every bind. Otherwise a
            // reused view would keep the previous row's tick.
            if (getCheckItemIDListSize() > 0 && containIDinCheckIDList(path))
                check.setChecked(true);
            else
                check.setChecked(false);

            check.setTag(file);
            check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mOptionMenuState == OptionMenuState.PASTE_COPY
                            || mOptionMenuState == OptionMenuState.PASTE_CUT)
                        return;

                    CheckBox ck = (CheckBox) v;
                    assert (ck != null && ck.getTag() != null);
                    FihFile tagFile = (FihFile) ck.getTag();
                    // onCheckItem returns the item's new state: true means it is now selected.
                    boolean checkItemState = onCheckItem(tagFile, v);

                    if (checkItemState) {
                        ck.setChecked(true);
                        // Statistics switch pages only on entering selection from another state.
                        // They switch back only when unchecking leaves nothing selected.
                        if (mOptionMenuState != OptionMenuState.SELECTION) {
                            Statistics.pageEnd(getActivity(), "file_list_all_view", 131);
                            Statistics.pageStatistics(getActivity(), "file_select_view", 138);
                        }
                        setOptionMenuState(OptionMenuState.SELECTION);
                    } else {
                        ck.setChecked(false);
                        if (getCheckItemIDListSize() == 0) {
                            Statistics.pageEnd(getActivity(), "file_select_view", 138);
                            Statistics.pageStatistics(getActivity(), "file_list_all_view", 131);
                        }
                    }
                    notifyDataSetChanged();
                    onItemSelectedChange();

                    String mPath = tagFile.mCustFileColumns.mPath;
                    if (mCheckItemPathList != null) {
                        // With exactly one item selected, the popup is built for whichever adapter
                        // item matches that path. With more, it is built for the item just
                        // clicked.
                        if (mCheckItemPathList.size() == 1) {
                            for (int i = 0; i < ((FilesAdapter) getAdapter())
                                    .getCount(); i++) {
                                String path = ((FilesAdapter) getAdapter())
                                        .getItem(i).mPath;
                                if (mCheckItemPathList.get(0).equals(path))
                                    initPopupMenu(((FileManagerMain) getActivity())
                                            .getPopup(), (FihFile) getAdapter().getItem(i));
                            }

                        } else
                            initPopupMenu(
                                    ((FileManagerMain) getActivity()).getPopup(),
                                    tagFile);

                    }

                    changeMenuState();
                }
            });

            // The disk icon takes precedence over the folder icon.
            if (file.mIsDisk) {
                icon.setImageResource(R.drawable.ic_type_disc);
            } else if (file.mIsFolder) {
                icon.setImageResource(R.drawable.ic_type_folder_l);
                if (mOptionMenuState == OptionMenuState.SELECTION) {
                    count.setVisibility(View.GONE);
                } else {
                    // A count above 1 uses the plural string. Both 0 and 1 use the singular, for
                    // example 1 gives the singular text and 2 the plural.
                    int count_res = (file.getCount() > 1) ? R.string.tabs_title_counts
                            : R.string.tabs_title_count;
                    count.setText(getString(count_res, file.getCount()));
                    count.setVisibility(View.VISIBLE);
                }
            } else {
                final String mime_type = file.mCustFileColumns.mMIMEType;
                final String extension = FileUtils.getExtFromFilename(file.mPath);
                Bitmap cacheBMP;
                int resource_id = MimeTypeResource.getResourceId(mime_type,
                        extension, 0);
                icon.setImageResource(resource_id);

                if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG) {
                }
                // Media type 1 is image and 3 is video. Thumbnails are looked up by path together
                // with modified time and size, and loaded in the background on a miss.
                switch (file.mCustFileColumns.mMediaType) {
                    case 1: // image
                        cacheBMP = mMyAP.getBitmapFromMemCache(
                                file.mCustFileColumns.mPath, file.mModified,
                                file.mSize);
                        if (cacheBMP != null) {
                            icon.setImageBitmap(cacheBMP);
                        } else {
                            // Loading starts only while getMyViewState() returns 0.
                            // SERIAL_EXECUTOR runs these one-file tasks one at a time, in the
                            // order rows were bound.
                            if (getMyViewState() == 0) {
                                ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                fileList.add(file);
                                new SetImageBitmapThread(getActivity(), fileList,
                                        false).executeOnExecutor(
                                        AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                            }
                        }
                        break;
                    case 3: // video
                        cacheBMP = mMyAP.getBitmapFromMemCache(
                                file.mCustFileColumns.mPath, file.mModified,
                                file.mSize);
                        if (cacheBMP != null) {
                            icon.setImageBitmap(cacheBMP);
                        } else {
                            if (getMyViewState() == 0) {
                                ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                fileList.add(file);
                                new SetImageBitmapThread(getActivity(), fileList,
                                        false).executeOnExecutor(
                                        AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                            }
                        }
                        break;
                    // For other media types, the MIME type decides. Images load thumbnails for any
                    // source, while videos and APKs load them only when the source is local.
                    default:
                        if (mime_type != null) {
                            if (mime_type.toLowerCase(Locale.US)
                                    .startsWith("image/")) {
                                cacheBMP = mMyAP.getBitmapFromMemCache(
                                        file.mCustFileColumns.mPath,
                                        file.mModified, file.mSize);
                                if (cacheBMP != null)
                                    icon.setImageBitmap(cacheBMP);
                                else {
                                    if (getMyViewState() == 0) {
                                        ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                        fileList.add(file);
                                        new SetImageBitmapThread(getActivity(),
                                                fileList, false)
                                                .executeOnExecutor(
                                                        AsyncTask.SERIAL_EXECUTOR,
                                                        (Void[]) null);
                                    }
                                }
                            } else if (mime_type.toLowerCase(Locale.US)
                                    .startsWith("video/")) {
                                cacheBMP = mMyAP.getBitmapFromMemCache(
                                        file.mCustFileColumns.mPath,
                                        file.mModified, file.mSize);
                                if (cacheBMP != null)
                                    icon.setImageBitmap(cacheBMP);
                                else {
                                    if (getMyViewState() == 0
                                            && mDataSourceType == StorageType.TYPE_LOCAL) {
                                        ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                        fileList.add(file);
                                        new SetImageBitmapThread(getActivity(),
                                                fileList, false)
                                                .executeOnExecutor(
                                                        AsyncTask.SERIAL_EXECUTOR,
                                                        (Void[]) null);
                                    }
                                }
                            } else if (mime_type
                                    .equalsIgnoreCase("application/vnd.android.package-archive")
                                    || extension
                                    .equalsIgnoreCase("apk")) {
                                // A file matched only by its "apk" extension gets its MIME type
                                // rewritten on the item itself. Later users of this FihFile, such
                                // as sharing, then see the package-archive type.
                                file.mCustFileColumns.mMIMEType = "application/vnd.android.package-archive";
                                cacheBMP = mMyAP.getBitmapFromMemCache(
                                        file.mCustFileColumns.mPath,
                                        file.mModified, file.mSize);
                                if (cacheBMP != null)
                                    icon.setImageBitmap(cacheBMP);
                                else {
                                    if (getMyViewState() == 0
                                            && mDataSourceType == StorageType.TYPE_LOCAL) {
                                        ArrayList<FihFile> fileList = new ArrayList<FihFile>();
                                        fileList.add(file);
                                        new SetImageBitmapThread(getActivity(),
                                                fileList, false)
                                                .executeOnExecutor(
                                                        AsyncTask.SERIAL_EXECUTOR,
                                                        (Void[]) null);
                                    }
                                }
                            }
                        }
                        break;
                }
            }

            name.setTextColor(ContextCompat.getColor(getActivity(), R.color.filelist_item_text_color));
            name.setText(file.mName);
            time.setText(Utils.getFileModifyTime(getActivity(), file));
            size.setText(Utils.formatSize(file.mSize, getContext()));

            // Root entries cannot be ticked: the checkbox is INVISIBLE, which keeps its layout
            // space. Mount points show the volume description, and "sdcard" and "sdcard2" get
            // fixed labels.
            if (isRoot(file.mPath)) {
                check.setVisibility(View.INVISIBLE);
                String folder_name = name.getText().toString();
                if (StorageVolumeUtil.isMountPoint(file.mPath)) {
                    name.setText(StorageVolumeUtil
                            .getVolumeDescription(file.mPath));
                } else if (folder_name.equals("sdcard")) {
                    name.setText(R.string.phone_memory);
                } else if (folder_name.equals("sdcard2")) {
                    name.setText(R.string.internal_memory);
                } else
                    LogTool.e(TAG, "...");

            }

            // This runs after the selection-state visibility, so disk rows never show a usable
            // checkbox even in SELECTION.
            if (file.mIsDisk) {
                check.setVisibility(View.INVISIBLE);
                check.setEnabled(false);
            }
            return view;
        }

    }

    /**
     * Receives the choice made in SortDialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler mSortHandler;

    public void doSort() {
        // The array order is the index saved under FRAGMENT_FILES_SORT_PREFS_KEY, so reordering
        // changes what stored values mean. The default 0 selects the first entry.
        String[] items = {
                getString(R.string.fih_file_browser_sort_name_menu_txt),
                getString(R.string.fih_file_browser_sort_size_menu_txt),
                getString(R.string.sort_lastmodify),
                getString(R.string.fih_file_browser_sort_type_menu_txt) };
        SortDialog sortDialog = new SortDialog(mActivity);
        int iSort = mSharedPFS.getInt("FRAGMENT_FILES_SORT_PREFS_KEY", 0);
        sortDialog.addSortDialog(getString(R.string.sort_label), items, iSort, mSortHandler);
    }

    /**
     * Works only for a local source. A spinner whose description contains "usb" (any case) or the
     * framework OTG string is treated as OTG storage and needs its permission first.
     */
    public void doAddNewFolder() {
        if (getActivity() == null)
            return;
        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            SpinnerListItem spinner = SpinnerList.getCurrentSpinnerItem();
            if (spinner.description != null && (spinner.description.toLowerCase().contains("usb") || spinner.description.contains(FileManagerApp.mFrameworkOTGstr))) {
                if (FileOperator.isBreakOtgOperation(getContext())) {
                    ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                    LogTool.d(TAG, "cancel doAddNewFolder because isBreakOtgOperation");
                    ((FileManagerMain) getActivity()).foreBackToMainPage();
                } else {
                    if (FileOperator.getOTGPermission(getActivity(), SpinnerList.getCurrentSpinnerItem().root))
                        doNewFolder();
                    else {
                        // Without OTG permission, a document-URI dialog is shown under request
                        // code 8721 instead of creating the folder.
                        DeleteDialog deleteDialog = new DeleteDialog();
                        deleteDialog.getDocumentFileUriDialog(mActivity, this, 8721,
                                Constants.DocumentFileUriDialogType.OTG_URI_DIALOG);
                    }
                }
            } else
                doNewFolder();
        }
    }

    public void doSearch() {
        LogTool.d(TAG, "doSearch");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doSearch because isBreakOtgOperation");
            ((FileManagerMain) getActivity()).foreBackToMainPage();
        } else {
            Intent intent = new Intent(getActivity().getApplicationContext(), FileSearchFilter.class);
            // 8711 is the request code that identifies the search result when it returns.
            startActivityForResult(intent, 8711);
        }
    }

    public void doShare() {
        LogTool.d(TAG, "doShare");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doShare because isBreakOtgOperation");
            ((FileManagerMain) getActivity()).foreBackToMainPage();
        } else {
            // More than 500 selected items shares nothing and only shows the limit toast with the
            // count.
            if (mCheckItemPathList.size() > 500) {
                Toast.makeText(
                        getActivity().getBaseContext(),
                        String.format(String.valueOf(getText(R.string.dialog_select_file_limitataion_description)),
                                mCheckItemPathList.size()), Toast.LENGTH_LONG)
                        .show();
            }
            else if (mCheckItemPathList != null) {
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    // Several items are sent as a list, and favorites send the resolved checked
                    // list. A single item is sent as one file with its MIME type, and mFihFile and
                    // mContextFile are left pointing at it.
                    if (mCheckItemPathList.size() > 1) {
                        mFileOperator.sendFile(mCheckItemPathList, this);
                    } else if (mCheckItemFihFileList != null
                            && !mCheckItemFihFileList.isEmpty()) {
                        mFihFile = mCheckItemFihFileList.get(0);
                        mContextFile = new File(mFihFile.mPath);
                        mFileOperator.sendFile(mContextFile,
                                mFihFile.mCustFileColumns.mMIMEType, this);
                    }
                } else if (mDataSourceType == StorageType.TYPE_FAVORITE) {
                    if (mCheckItemPathList.size() > 1) {
                        mFileOperator.sendFile(getFavoriteCheckedList(), this);
                    } else if (mCheckItemFihFileList != null
                            && !mCheckItemFihFileList.isEmpty()) {
                        mFihFile = mCheckItemFihFileList.get(0);
                        mContextFile = new File(mFihFile.mPath);
                        mFileOperator.sendFile(mContextFile,
                                mFihFile.mCustFileColumns.mMIMEType, this);
                    }
                }
            }
        }
    }

    public void doMoveFile() {
        LogTool.d(TAG, "doMoveFile");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doMoveFile because isBreakOtgOperation");
            ((FileManagerMain) getActivity()).foreBackToMainPage();
        } else {
            // Favorites first point the spinner at the file item. Only a local source then opens
            // path selection, and other types just leave mCopyState at MOVE.
            if (mDataSourceType == StorageType.TYPE_FAVORITE)
                setSpinnerCurFileItem();
            mCopyState = CopyState.MOVE;
            switch (SpinnerList.getCurrentSpinnerItemType()) {
                case TYPE_LOCAL:
                    selectPath(1, 2);
                    break;
                default:
                    break;
            }
        }
    }

    public void doSelectItemMode() {

        // The adapter setter also writes this same field. It is set here first so the state is
        // correct even before the redraw.
        mOptionMenuState = OptionMenuState.SELECTION;
        ((FilesAdapter) getAdapter())
                .setAdapterOptionMenuState(mOptionMenuState);
        if (getActivity() != null)
            ((FileManagerMain) getActivity()).updateSelectionText(mCheckItemPathList.size());
        ((FileManagerMain) getActivity()).refreshOptionsMenu();
        ((FileManagerMain) getActivity()).setMenuAllGone();
        onItemSelectedChange();
    }

    public void doRefresh() {
        LogTool.d(TAG, "doRefresh");
        if (FileOperator.isBreakOtgOperation(getContext())) {
            ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
            LogTool.d(TAG, "cancel doRefresh because isBreakOtgOperation");
            ((FileManagerMain) getActivity()).foreBackToMainPage();
        } else {
            // The progress dialog is shown before the task starts. The serial executor keeps
            // overlapping refreshes in submission order.
            forceShowLoaderProgressDialog();
            SpinnerListItem currentItem = SpinnerList.getCurrentSpinnerItem();
            LogTool.d(TAG, "doRefresh: currentItem=" + currentItem.toString());
            switch (SpinnerList.getCurrentSpinnerItemType()) {
                case TYPE_LOCAL:
                    // A local refresh reloads the shared current path, while favorites pass "#" in
                    // place of a path.
                    String param = mCurrentPath;
                    new LocalRefreshTask(currentItem, getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
                    break;
                case TYPE_FAVORITE:
                    param = "#";
                    new LocalRefreshTask(currentItem, getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
                    break;
            }
        }
    }

    /**
     * Rows show formatted modification times, so date, time, zone and locale changes must reach
     * mTimeChangeMonitor. Calls must pair with unregTimeChangedReceiver, because unregistering a
     * receiver that isn't registered throws IllegalArgumentException.
     */
    public void regTimeChangedReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        getActivity().registerReceiver(mTimeChangeMonitor, filter);
    }

    public void unregTimeChangedReceiver() {
        getActivity().unregisterReceiver(mTimeChangeMonitor);
    }

    private BroadcastReceiver mTimeChangeMonitor;
    private FihFile mFihFile;
    private SharedPreferences mSharedPFS;
    private CopyState mCopyState;
    private android.widget.PopupMenu setAudioPopup;

    public int getFragmentType() {
        return mFragmentType;
    }

    /**
     * Static: this changes the path for every instance and logs both the old and new values.
     */
    public static void setCurrentPath(String curPath) {
        LogTool.d("FileListFragment", "setCurrentPath: from =>  " + mCurrentPath
                + ", to =>  " + curPath);
        mCurrentPath = curPath;
    }

    /**
     * Only the audio popup is dismissed here, and only if it was ever created.
     */
    void dismissAllDialog() {
        if (setAudioPopup != null)
            setAudioPopup.dismiss();
    }
}
