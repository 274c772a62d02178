/*
 * Main activity. It fills SpinnerList with the mounted volumes plus a final favorites entry, sets
 * up the toolbar, and shows eleven fragment pages described by the parallel PAGES and PAGE_TYPES
 * arrays. Fragments register themselves in mFragmentMap by pager position, and the activity
 * forwards menus, the popup and the back key to the current page by calling its public methods by
 * name through callHook. Selecting a page resets the menu flags and sets up the toolbar for that
 * kind of page. A storage change comes from the spinner, a tapped storage card or a media
 * broadcast, and each ends in a local SPINNER_ITEM_SELECTED_CHANGE broadcast carrying the new
 * position.
 */
package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toolbar;

import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.FavoriteService;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.StorageManagerHelper;
import com.melrolia.filemanager.util.StorageVolumeHelper;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: a pager of the home page, the storage file list and the category pages under a
 * toolbar holding the storage spinner and the "more" popup. Menus and popups are filled and
 * handled by the current page.
 */
@SuppressWarnings("deprecation")
public class FileManagerMain extends Activity implements FragmentListener {
    private static final String TAG = "FileManagerMain";

    /**
     * These modes are passed to ToolBarInit; only TOOLBAR_MODE_STORAGE can show the volume
     * spinner.
     */
    public static final int TOOLBAR_MODE_STORAGE = 1;
    public static final int TOOLBAR_MODE_CATEGORY_FILE_LIST = 2;
    /**
     * Index of FavoriteFileListFragment in PAGES; pageSelected uses it to keep the favorites entry
     * selected only on that page.
     */
    public static int mFavoriteFragmentPosition = 8;

    /**
     * Pager pages in order, with the FRAGMENT_TYPE_KEY each one reads.
     */
    private static final Class<?>[] PAGES = {
            MainPageFragment.class, FileListFragment.class, AudioFragment.class, VideoFragment.class,
            PhotoFragment.class, DocumentFragment.class, ZipFragment.class, ApkFragment.class,
            FavoriteFileListFragment.class, BluetoothFileListFragment.class, DownloadFileListFragment.class
    };
    /**
     * Has the same length and order as PAGES; for example, position 4 builds PhotoFragment with
     * FRAGMENT_TYPE_IMAGE.
     */
    private static final int[] PAGE_TYPES = {
            Constants.FRAGMENT_ITEM_TYPE_ALL, Constants.FRAGMENT_ITEM_TYPE_ALL, Constants.FRAGMENT_ITEM_TYPE_AUDIO,
            Constants.FRAGMENT_ITEM_TYPE_VIDEO, Constants.FRAGMENT_ITEM_TYPE_IMAGE, Constants.FRAGMENT_ITEM_TYPE_DOC,
            Constants.FRAGMENT_ITEM_TYPE_ZIP, Constants.FRAGMENT_ITEM_TYPE_APK, Constants.FRAGMENT_ITEM_TYPE_FAVORITE,
            Constants.FRAGMENT_ITEM_TYPE_BLUETOOTH, Constants.FRAGMENT_ITEM_TYPE_DOWNLOAD
    };
    /**
     * Page of each SOURCE_TYPE: 1 photo, 2 video, 3 audio, 4 doc, 5 zip, 6 apk.
     */
    private static final int[] SOURCE_PAGES = {0, 4, 3, 2, 5, 6, 7};
    /**
     * Title of each FRAGMENT_ITEM_TYPE_* value; 0 shows the current storage instead.
     */
    private static final int[] TITLES = {
            R.string.app_name, R.string.tabs_title_photos, R.string.tabs_title_videos, R.string.tabs_title_audios,
            R.string.tabs_title_docs, R.string.tabs_title_apks, R.string.tabs_title_zips, R.string.tabs_title_favorite,
            R.string.tabs_title_bluetooth, R.string.tabs_title_download
    };
    /**
     * getMethod matches declared parameter types exactly, so a hook must declare (PopupMenu,
     * FihFile) to be found with these.
     */
    private static final Class<?>[] POPUP_FILE = {PopupMenu.class, FihFile.class};
    private static final Class<?>[] MENU_ITEM = {MenuItem.class};
    /**
     * A unique sentinel, so callers can tell "the page has no such method" apart from a method
     * that returned null or was void.
     */
    private static final Object NO_HOOK = new Object();

    /**
     * Read by thumbnail tasks on their own threads.
     */
    private static volatile int m_gCurPageIndex = 0;
    /**
     * Set by the storage receiver and read through getHotRemovedPath from other classes.
     */
    private static volatile String mHotRemovedPath = null;

    public MyViewPager mViewPager;
    @SuppressLint("UseSparseArrays")
    public Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();
    public boolean mIsSelectAll = false;

    private Spinner mVolumeSpinner;
    private VolumeSpinnerAdapter mVolumeSpinnerAdapter;
    private PopupMenu mPopup;
    /**
     * Records which menu filled the popup, so a click on an item goes to the handler that matches
     * it.
     */
    private boolean mPopupIsAppBar = false;
    private ProgressDialog mFileLoaderPrgDialog = null;
    private ArrayList<MainPageCategoryItem> mMainPageCategoryItems = null;
    private String mTitle;
    /**
     * mSelectMode, mMenuAllGone and mShowShare together decide the title and which menu items are
     * visible; pageSelected resets all three.
     */
    private boolean mSelectMode = false;
    private boolean mMenuAllGone = false;
    private boolean mShowShare = true;
    /**
     * onCreate can return before the receiver is registered, so onDestroy unregisters only when
     * this is set.
     */
    private boolean mRegisterStorageReceiver = false;

    public static int getCurPageIndex() {
        return m_gCurPageIndex;
    }

    public static FileManagerApp getFileManagerAP() {
        return FileManagerApp.getApp();
    }

    public static String getHotRemovedPath() {
        return mHotRemovedPath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are re-created inside super.onCreate, and they read the storage list and
        // the action bar there, so both come first.
        getVolumeItems();
        setContentView(R.layout.file_manager_main);
        initToolBar();
        mViewPager = (MyViewPager) findViewById(R.id.viewpager);
        super.onCreate(savedInstanceState);
        // When permission is missing, this finishes the activity and the early return below skips
        // the rest of setup, including the dialog and the receiver.
        checkSelfPermission();
        if (isFinishing()) {
            return;
        }
        initLoaderWaitDlg();
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle b = new Bundle();
                b.putInt("FRAGMENT_INDEX_KEY", position);
                b.putInt("FRAGMENT_TYPE_KEY", PAGE_TYPES[position]);
                return Fragment.instantiate(FileManagerMain.this, PAGES[position].getName(), b);
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }
        });
        regStorageReceiver();
        // The flag is set before the FavoriteService thread starts, so that thread sees it.
        FileManagerApp.getApp().setScanFavoriteFlg(true);
        new Thread(new FavoriteService(getApplicationContext())).start();

        final String source = getIntent().getStringExtra("SOURCE_PATH");
        if (source != null) {
            // SOURCE_TYPE defaults to 1, so the photo page (4); for example, type 3 maps through
            // SOURCE_PAGES[3] to page 2, the audio page.
            mViewPager.setCurrentItem(SOURCE_PAGES[getIntent().getIntExtra("SOURCE_TYPE", 1)], false);
        } else {
            openIntent(getIntent());
        }
        if (mViewPager.getCurrentItem() != 0) {
            // The pages are made on the first layout, so their page hooks run after it.
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    pageSelected(mViewPager.getCurrentItem());
                    if (source != null) {
                        // The page searches the given source path once it exists.
                        callHook("DoSourceSearch", new Class<?>[]{String.class}, source);
                    }
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent() calls, such as getSourceMode, read this
        // one.
        setIntent(intent);
        openIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the static index that other threads read through getCurrentPageIndex.
        m_gCurPageIndex = mViewPager.getCurrentItem();
    }

    @Override
    protected void onDestroy() {
        if (mRegisterStorageReceiver) {
            unregisterReceiver(mStorageReceiver);
        }
        dismissLoaderWaitDlg();
        super.onDestroy();
    }

    /**
     * Hands over to PermissionHome, with the data to open, while storage permission is missing.
     */
    public void checkSelfPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, PermissionHome.class);
            intent.setData(getIntent().getData());
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragments ask for one permission and do not retry the action that needed it.
        if ((requestCode == Constants.PERMISSIONS_REQUEST_GET_ACCOUNTS
                || requestCode == Constants.PERMISSIONS_REQUEST_GET_ACCOUNTS_AGAIN)
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            ToastUtil.showToast(this, R.string.m_permission_granting_no_permission);
        }
    }

    /**
     * Search forwarded by FileSearchActivity, or a folder to open from a shortcut or search result.
     */
    private void openIntent(Intent intent) {
        String action = intent.getAction();
        // Needs both the search action and a filterString extra; otherwise the intent falls
        // through to the path case.
        if (Intent.ACTION_SEARCH.equals(action) && intent.getStringExtra("filterString") != null) {
            Intent search = new Intent(this, FileSearchActivity.class);
            search.putExtra("filterString", intent.getStringExtra("filterString"));
            startActivity(search);
        } else if (intent.getData() != null && (Constants.ACTION_FIH_FILEMANAGER_SHORTCUT_OPEN.equals(action)
                || Constants.ACTION_FIH_FILEMANAGER_VIEW_PATH.equals(action))) {
            // The storage is chosen before the page changes, so the file list opens under that
            // volume.
            SpinnerList.setCurrentSelection(getSpinnerPosition(intent));
            Fragment f = getCurrentFragment();
            if (!(f instanceof FileListFragment)) {
                // Page 1 is the storage file list.
                mViewPager.setCurrentItem(1, false);
                f = getCurrentFragment();
            }
            // Before the first layout there is no page yet; the file list reads the intent when made.
            if (f instanceof FileListFragment) {
                if (Constants.ACTION_FIH_FILEMANAGER_VIEW_PATH.equals(action)) {
                    ((FileListFragment) f).openUniversalSearchResult(intent);
                } else {
                    ((FileListFragment) f).initAndOpenCurrentPath(SpinnerList.getCurrentSpinnerItem());
                }
            }
        }
    }

    /**
     * The local storage holding the intent's path, else SPINNERLIST_CUR_POSITION.
     */
    private int getSpinnerPosition(Intent intent) {
        // The loop stops before the last entry, the favorites item. A later match replaces an
        // earlier one, so for roots [/storage/emulated/0, /storage/ABCD] a path under
        // /storage/ABCD gives 1. The caller has already checked that the intent's data is not
        // null.
        int pos = intent.getIntExtra("SPINNERLIST_CUR_POSITION", 0);
        String path = intent.getData().getPath();
        List<SpinnerListItem> items = SpinnerList.getSpinnerListItems();
        for (int i = 0; path != null && i < items.size() - 1; i++) {
            if (path.startsWith(items.get(i).root)) {
                pos = i;
            }
        }
        return pos;
    }

    public int getSourceMode() {
        return getIntent().getIntExtra(Constants.FRAGMENT_SOURCE_KEY, 0);
    }

    /**
     * Caches the mounted volumes and fills SpinnerList with them, phone storage first, then the
     * favorites entry, and selects the first.
     */
    private void getVolumeItems() {
        StorageVolumeUtil.resetMountPoint(getApplication());
        List<SpinnerListItem> info = new ArrayList<SpinnerListItem>();
        int phones = 0;
        StorageManagerHelper storageManager = StorageManagerHelper.getInstance(getApplication());
        for (StorageVolumeHelper volume : storageManager.getVolumeList()) {
            String state = storageManager.getVolumeState(volume.getPath());
            // Only mounted volumes, writable or read-only, are listed.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                SpinnerListItem item = new SpinnerListItem(StorageType.TYPE_LOCAL, volume.getPath(),
                        volume.getDescription(this), !volume.isEmulated(), "");
                // Items whose isRemovable is false go to the front in the order found, and the
                // others go to the end; for example, [SD card, internal] becomes [internal, SD
                // card].
                info.add(item.isRemovable ? info.size() : phones++, item);
            }
        }
        // Always the last entry; getLocalItems and getSpinnerPosition depend on this.
        info.add(new SpinnerListItem(StorageType.TYPE_FAVORITE, SpinnerListItem.DEFAULT_FAVORITE_ROOT,
                getString(R.string.tabs_title_favorite), false, ""));
        SpinnerList.clearSpinnerListItems();
        SpinnerList.addVolumeInfo(info);
        // Every rebuild goes back to the first volume, which the storage receiver's position-0
        // broadcast matches.
        SpinnerList.setCurrentSelection(0);
    }

    private List<SpinnerListItem> getLocalItems() {
        // Every entry except the last one, the favorites item.
        return SpinnerList.getSpinnerListItems().subList(0, SpinnerList.getCount() - 1);
    }

    private void initToolBar() {
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        mTitle = getString(R.string.app_name);
        mVolumeSpinner = (Spinner) findViewById(R.id.volume_spinner);
        // The adapter gets only volumes, so its positions match SpinnerList positions and the
        // favorites position lies past its count.
        mVolumeSpinnerAdapter = new VolumeSpinnerAdapter(this, getLocalItems());
        mVolumeSpinner.setAdapter(mVolumeSpinnerAdapter);
        mVolumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The spinner also reports the selections set from code; only a change switches.
                if (pos != SpinnerList.getCurrentSelection()) {
                    setCurrentSpinner(pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        View more = findViewById(R.id.more);
        mPopup = new PopupMenu(this, more);
        mPopup.setGravity(Gravity.END);
        mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Sent to the handler that matches the menu that filled the popup.
                callHook(mPopupIsAppBar ? "mAppBarOptionsItemSelected" : "myOptionsItemSelected", MENU_ITEM, item);
                return true;
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside selection the popup is the app bar menu, inside it the selection menu.
                mPopupIsAppBar = !mSelectMode;
                if (mPopupIsAppBar) {
                    callHook("initAppBarOptionMenu", POPUP_FILE, mPopup, null);
                } else if (callHook("initPopupMenu", POPUP_FILE, mPopup, null) == NO_HOOK) {
                    callHook("initPopupMenu", new Class<?>[]{PopupMenu.class}, mPopup);
                }
                mPopup.show();
            }
        });
    }

    /**
     * Calls the current page's public method; NO_HOOK when the page has none.
     */
    private Object callHook(String name, Class<?>[] types, Object... args) {
        Fragment f = getCurrentFragment();
        if (f == null) {
            // null when no page is registered at the current position; callers treat this like a
            // hook that did nothing.
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included. An exception thrown
            // inside the hook is rethrown unchecked with its cause.
            return f.getClass().getMethod(name, types).invoke(f, args);
        } catch (NoSuchMethodException e) {
            return NO_HOOK;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    private void pageSelected(int position) {
        m_gCurPageIndex = position;
        mSelectMode = false;
        mMenuAllGone = false;
        mShowShare = true;
        // Only the favorites page works on the favorites entry.
        if (position != mFavoriteFragmentPosition
                && SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_FAVORITE) {
            // The selection changes without a broadcast or a wait dialog.
            SpinnerList.setCurrentSelection(0);
        }
        // May be null before the page is created; then only the menu is refreshed.
        Fragment f = mFragmentMap.get(position);
        if (f instanceof MainPageFragment) {
            setMenuForMainPage();
        } else if (f instanceof CustomFragment) {
            CustomFragment page = (CustomFragment) f;
            setToolBarTitle(page.getFragmentType());
            ToolBarInit(TOOLBAR_MODE_STORAGE);
            page.onCustomPageSelected();
            page.doCancel();
        } else if (f instanceof FileListFragment) {
            setToolBarTitle(((FileListFragment) f).getFragmentType());
            // Page 1 can show the volume spinner; the other file-list pages get category mode,
            // which hides it.
            ToolBarInit(position == 1 ? TOOLBAR_MODE_STORAGE : TOOLBAR_MODE_CATEGORY_FILE_LIST);
            if (f instanceof FavoriteFileListFragment) {
                onFavoriteClick();
            } else {
                ((FileListFragment) f).onFilesPageSelected();
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Always returns true, so the menu the page filled is shown even if it is empty.
        callHook("myCreateOptionsMenu", new Class<?>[]{Menu.class, MenuInflater.class}, menu, getMenuInflater());
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        callHook("myPrepareOptionsMenu", new Class<?>[]{Menu.class}, menu);
        // Runs after the page has prepared its items, so these flags can hide what the page made
        // visible.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (mMenuAllGone || (item.getItemId() == R.id.share && !mShowShare)) {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            callHook("myOptionsItemSelected", MENU_ITEM, item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // A page answers false when it used the key itself.
        if (Boolean.FALSE.equals(callHook("onBackPressed", new Class<?>[0]))) {
            return;
        }
        // When the activity was opened in source mode, back leaves the activity instead of going
        // to the home page.
        if (mViewPager.getCurrentItem() != 0 && getSourceMode() != Constants.FRAGMENT_OPTION_STATE_SOURCE) {
            foreBackToMainPage();
        } else {
            super.onBackPressed();
        }
    }

    public void foreBackToMainPage() {
        mViewPager.setCurrentItem(0, false);
    }

    public void onBackToHomePressed() {
        foreBackToMainPage();
    }

    @Override
    public void onFragmentAttach(Fragment fragment, int iPosition) {
        // A later fragment at the same position replaces the earlier one.
        mFragmentMap.put(iPosition, fragment);
    }

    @Override
    public void onFragmentDetach(Fragment fragment, int iPosition) {
        mFragmentMap.remove(iPosition);
    }

    @Override
    public void onFragmentResume(Fragment fragment, int iPosition) {
    }

    @Override
    public void onOpenTargetPath(int pos, String path) {
    }

    @Override
    public void onItemSelectedChange(int checkCount, int fileCount, boolean isSelectAll, int optionMenuState) {
        mIsSelectAll = isSelectAll;
        // State 1 shows the checked count; otherwise selection ends, and state 0 on a
        // CustomFragment restores its type title, else the saved mTitle.
        if (optionMenuState == 1) {
            updateSelectionText(checkCount);
        } else {
            mSelectMode = false;
            mMenuAllGone = false;
            mShowShare = true;
            Fragment f = getCurrentFragment();
            if (optionMenuState == 0 && f instanceof CustomFragment) {
                setToolBarTitle(((CustomFragment) f).getFragmentType());
            } else {
                getActionBar().setTitle(mTitle);
            }
        }
        invalidateOptionsMenu();
    }

    public Fragment getCurrentFragment() {
        return mFragmentMap.get(mViewPager.getCurrentItem());
    }

    public boolean isFragmentTopView(Fragment f) {
        return f != null && f == getCurrentFragment();
    }

    public boolean isCurrentVisible(Fragment f) {
        return isFragmentTopView(f);
    }

    public PopupMenu getPopup() {
        return mPopup;
    }

    public void setmMainPageCategoryItems(ArrayList<MainPageCategoryItem> items) {
        mMainPageCategoryItems = items;
    }

    /**
     * A storage card was tapped: storageIndex counts the storage cards. Opens that volume's root.
     */
    public void listViewOnItemClick(int storageIndex) {
        Fragment home = mFragmentMap.get(0);
        if (mMainPageCategoryItems == null && home instanceof MainPageFragment) {
            // The home page hands its cards over when it rebuilds them.
            ((MainPageFragment) home).refreshData();
        }
        // Still null after a refresh, so the tap is ignored.
        if (mMainPageCategoryItems == null) {
            return;
        }
        for (MainPageCategoryItem card : mMainPageCategoryItems) {
            // Counts down only on storage cards, with post-decrement: for storageIndex 1, the
            // first storage card makes it 0 and fails the test, and the second matches.
            if (card.getCategoryType() == MainPageCategoryItem.Storage_Type && storageIndex-- == 0) {
                // -1 when the card's item is not in the current list; the tap is then dropped.
                int pos = SpinnerList.getSpinnerListItems().indexOf(card.getSpinnerListItem());
                if (pos >= 0) {
                    // The path is set before the page and storage change, so the file list opens
                    // at that volume's root.
                    FileListFragment.setCurrentPath(card.getSpinnerListItem().root);
                    mViewPager.setCurrentItem(1, false);
                    setCurrentSpinner(pos);
                }
                return;
            }
        }
    }

    public void onFavoriteClick() {
        Fragment f = mFragmentMap.get(mFavoriteFragmentPosition);
        if (f instanceof FavoriteFileListFragment) {
            // An empty path opens the favorites list itself.
            ((FavoriteFileListFragment) f).showDirectoryContent("");
        }
    }

    /**
     * Switches the storage at once and tells the pages, which dismiss the wait dialog when done.
     */
    public void setCurrentSpinner(int pos) {
        // Re-selecting the same storage shows no dialog and sends no broadcast.
        if (pos == SpinnerList.getCurrentSelection()) {
            return;
        }
        SpinnerList.setCurrentSelection(pos);
        // The favorites position lies past the adapter's count, so the spinner is left as it is.
        if (pos < mVolumeSpinnerAdapter.getCount()) {
            mVolumeSpinner.setSelection(pos);
        }
        showLoaderWaitDlg();
        sendStorageChangedBroadCast(pos);
    }

    private void sendStorageChangedBroadCast(int pos) {
        Intent itemChanged = new Intent("SPINNER_ITEM_SELECTED_CHANGE");
        itemChanged.putExtra("SPINNERLIST_CUR_POSITION", pos);
        LocalBroadcastManager.getInstance(this).sendBroadcast(itemChanged);
    }

    public void openPasteDirectory(SpinnerListItem from, Intent result, CopyState state, String appid) {
        mViewPager.setCurrentItem(1, false);
        Fragment f = mFragmentMap.get(1);
        if (f instanceof FileListFragment) {
            ((FileListFragment) f).openPasteDirectory(from, result, state, appid);
        }
    }

    private void initLoaderWaitDlg() {
        mFileLoaderPrgDialog = new ProgressDialog(this, R.style.CustomProgressDialogTheme);
        mFileLoaderPrgDialog.setMessage(getString(R.string.fih_file_browser_waiting_txt));
        // The dialog can't be cancelled, so it stays until a page dismisses it.
        mFileLoaderPrgDialog.setCancelable(false);
        mFileLoaderPrgDialog.setCanceledOnTouchOutside(false);
    }

    private void showLoaderWaitDlg() {
        // The dialog is null when onCreate returned early, so nothing is shown then.
        if (mFileLoaderPrgDialog != null && !isFinishing()) {
            mFileLoaderPrgDialog.show();
        }
    }

    public void dismissLoaderWaitDlg() {
        Utils.DismissMyDialog(mFileLoaderPrgDialog);
    }

    public void ToolBarInit(int mode) {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        int pos = SpinnerList.getCurrentSelection();
        // Shown only in storage mode, with more than one volume, while a volume (not favorites) is
        // selected; for example, phone storage alone hides it.
        boolean showSpinner = mode == TOOLBAR_MODE_STORAGE && mVolumeSpinnerAdapter.getCount() > 1
                && pos < mVolumeSpinnerAdapter.getCount();
        if (showSpinner) {
            mVolumeSpinner.setSelection(pos);
        }
        mVolumeSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
    }

    public void setMenuForMainPage() {
        // The home page also resumes as a neighbour of another current page.
        if (mViewPager.getCurrentItem() != 0) {
            return;
        }
        getActionBar().setDisplayHomeAsUpEnabled(false);
        mVolumeSpinner.setVisibility(View.GONE);
        mSelectMode = false;
        mMenuAllGone = false;
        setToolBarTitle(getString(R.string.app_name));
        invalidateOptionsMenu();
    }

    /**
     * type is a FRAGMENT_ITEM_TYPE_* value; 0 names the current storage.
     */
    public void setToolBarTitle(int type) {
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        // type indexes TITLES directly. Type 0 with no current item falls back to TITLES[0], the
        // app name.
        setToolBarTitle(type == 0 && item != null ? item.description : getString(TITLES[type]));
    }

    public void setToolBarTitle(String title) {
        mTitle = title;
        // During selection the count stays as the title; mTitle is kept so onItemSelectedChange
        // can restore it.
        if (!mSelectMode) {
            getActionBar().setTitle(title);
        }
    }

    public void formatSearchTitle(int count, String query) {
        // A source's files come with no query: the count alone.
        setToolBarTitle(query == null ? getString(count == 1 ? R.string.tabs_title_count : R.string.tabs_title_counts, count)
                : String.format(getString(count == 1 ? R.string.search_result_text_format
                : R.string.search_results_text_format), count, query));
    }

    /**
     * The switcher icon itself is set by MenuHelper from the page's view mode.
     */
    public void setListGridIcon(int viewMode) {
        invalidateOptionsMenu();
    }

    public void updateSelectionText(int count) {
        // Also stops setToolBarTitle from overwriting the count.
        mSelectMode = true;
        getActionBar().setTitle(String.valueOf(count));
    }

    public void refreshOptionsMenu() {
        mMenuAllGone = false;
        invalidateOptionsMenu();
    }

    public void refreshCurrentTabMenu() {
        refreshOptionsMenu();
    }

    /**
     * A page entering selection hides every action until its first selection change.
     */
    public void setMenuAllGone() {
        mMenuAllGone = true;
        invalidateOptionsMenu();
    }

    public void setMenuForOtherTabSearch() {
        mSelectMode = false;
        refreshOptionsMenu();
    }

    public void setMenuForLocalSelection(boolean showShare) {
        mShowShare = showShare;
        refreshOptionsMenu();
    }

    public void setMenuForLocalFavoriteSelection(boolean showShare, boolean sameVolumeAndExists) {
        // Share is shown only when both conditions hold.
        setMenuForLocalSelection(showShare && sameVolumeAndExists);
    }

    private void regStorageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry file: URIs, and a filter with no data scheme doesn't match
        // intents that have data.
        filter.addDataScheme("file");
        registerReceiver(mStorageReceiver, filter);
        mRegisterStorageReceiver = true;
    }

    /**
     * Rebuilds the storage list on any volume change and sends every page back to phone storage.
     */
    private BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogTool.d(TAG, "Received Storage changed: [" + action + "]");
            if (Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
                // EJECT and BAD_REMOVAL record the lost path and MOUNTED clears it; UNMOUNTED and
                // REMOVED leave it unchanged.
                mHotRemovedPath = intent.getData().getPath();
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                mHotRemovedPath = null;
            }
            // Rebuilds SpinnerList and resets the selection to 0, which matches the position-0
            // broadcast below.
            getVolumeItems();
            mVolumeSpinnerAdapter.refresh(FileManagerMain.this, getLocalItems());
            sendStorageChangedBroadCast(0);
            Fragment home = mFragmentMap.get(0);
            // The home page rebuilds its cards, including the storage cards.
            if (home instanceof MainPageFragment) {
                ((MainPageFragment) home).refreshData();
            }
        }
    };
}
