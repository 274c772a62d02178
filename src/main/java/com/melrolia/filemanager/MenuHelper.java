/*
 * Sets which toolbar and context-menu items are visible, enabled and titled for each screen of the
 * file manager. The screens split into modes with no selection and modes with a selection for each
 * content category. Every mode method except NoSelectMode_Local_All first calls setMenuInvisible
 * to hide a shared set of items, then reveals the items that mode needs. Every SelectMode_* method
 * ends with SetSelectAllVisible, which shows either select-all or unselect-all. Helpers query
 * MediaStore for audio, check pinned-shortcut support, compare the storage of favorite entries and
 * read the hidden-files preference. The current SpinnerList item and Constants.mOTGPermission
 * decide compress and uncompress on USB storage.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each mode method is static and works on a Menu the caller has already inflated. A findItem call
 * on an id missing from that menu returns null, and every lookup here is null-checked, so one
 * helper serves menus that hold different subsets of items.
 */
public class MenuHelper {

    /**
     * Integer action codes. They are plain ints, so each value must stay distinct from all the
     * others, including the 100-103 group below. The values 11 to 14 and 22 to 99 are not assigned
     * in this class.
     */
    public static final int MENU_COPY_FILE = 0;
    public static final int MENU_MOVE_FILE = 1;
    public static final int MENU_RENAME_FILE = 2;
    public static final int MENU_DELETE_FILE = 3;
    public static final int MENU_FILE_DETAILS = 4;
    public static final int MENU_OPEN_FILE = 5;
    public static final int MENU_SET_AS = 6;
    public static final int MENU_SET_WALLPAPER = 7;
    public static final int MENU_SHARE_FILE = 8;
    public static final int MENU_UPLOAD = 9;
    public static final int MENU_DOWNLOAD = 10;
    public static final int MENU_MUSIC_PLAY = 15;
    public static final int MENU_COMPRESS = 16;
    public static final int MENU_UNCOMPRESS = 17;
    public static final int MENU_ADD_PLAYLIST = 18;
    public static final int MENU_ADD_SHORTCUT = 19;
    public static final int MENU_STORAGE_STATUS = 20;
    public static final int MENU_SHARE_LINK = 21;
    public static final int MENU_NFC_SHARE_FILE = 103;

    /**
     * The log tag is the simple class name, "MenuHelper", and both LogTool and Log calls use it.
     */
    private static final String TAG = MenuHelper.class.getSimpleName();

    // Ringtone Alarm Contact
    public static final int MENU_SETRINGTONE = 100;
    /**
     * These continue the 100 series that MENU_SETRINGTONE starts, and MENU_NFC_SHARE_FILE takes
     * 103. A new code in this range must not repeat any of them.
     */
    public static final int MENU_SETALARM = 101;
    public static final int MENU_SETCONTRACT = 102;

    /**
     * These are per-instance selection lists. The static mode methods below take their selections
     * as parameters and cannot read these fields.
     */
    private ArrayList<String> mCheckItemPathList;
    private ArrayList<FihFile> mCheckItemFihFileList;

    /**
     * Creates both lists empty, so after construction neither field is null.
     */
    public MenuHelper() {
        mCheckItemPathList = new ArrayList<String>();
        mCheckItemFihFileList = new ArrayList<FihFile>();
    }
	
	/**
	 * Reports whether a shortcut item may be offered. The result is true below API 26 without
	 * asking the system. From API 26 on, the result is whatever
	 * ShortcutManager.isRequestPinShortcutSupported returns, since the launcher may refuse pinned
	 * shortcuts.
	 */
	private static boolean isSupportShortcut(Context context){
        boolean isSupportStatue = true;
        // Build.VERSION_CODES.O is API level 26, which matches the "sdk < 26" log in the else
        // branch. Only from that level on does the ShortcutManager lookup by class run.
        if (CDAUtils.getAndroidSDKVerdion() >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutMgr = context.getSystemService(ShortcutManager.class);
            Log.d(TAG, "isSupportShortcut isRequestPinShortcutSupported "
                    + shortcutMgr.isRequestPinShortcutSupported());
            // The support query is made twice, once for the log and once for the result. Both
            // calls read the same system service.
            isSupportStatue = shortcutMgr.isRequestPinShortcutSupported();
        } else {
            Log.d(TAG, "isSupportShortcut sdk < 26");
        }
        return isSupportStatue;
	
	}

    /**
     * Builds the app-bar menu for the main page when nothing is selected. The menu is cleared
     * first, and then only show_hide, about and refresh are made visible.
     */
    public static void NoSelectMode_Main_Page_AppBar(Context context, Menu menu) {
        LogTool.d(TAG,"NoSelectMode_Main_Page_AppBar");
        setMenuInvisible(menu);
        MenuItem menu_item_about;
        MenuItem menu_item_refresh;
            // Makes show_hide visible and sets its title from the stored hidden-files preference.
            // It must run after setMenuInvisible, because that call hides show_hide.
            updateShowHideMenuItem(context, menu);
            menu_item_about = menu.findItem(R.id.about);
            if (menu_item_about != null) {
                menu_item_about.setVisible(true);
            }
            menu_item_refresh = menu.findItem(R.id.refresh);
            if (menu_item_refresh != null) {
                menu_item_refresh.setVisible(true);
            }
            menu.findItem(R.id.list_grid);
            if (menu_item_refresh != null) {
                menu_item_refresh.setVisible(true);
            }

    }

    /**
     * Builds the main-page menu when nothing is selected. After setMenuInvisible, only search,
     * refresh, show_hide and about can become visible.
     */
    public static void NoSelectMode_Main_Page(Context context, Menu menu) {
        LogTool.d(TAG,"NoSelectMode_Main_Page");
        setMenuInvisible(menu);
        MenuItem menu_item_search = menu.findItem(R.id.search);
        if (menu_item_search != null) {
            menu_item_search.setVisible(true);
        }
        MenuItem menu_item_refresh = menu.findItem(R.id.refresh);
        if (menu_item_refresh != null) {
            menu_item_refresh.setVisible(true);
        }
        updateShowHideMenuItem(context, menu);

        MenuItem menu_item_about = menu.findItem(R.id.about);
        if (menu_item_about != null) {
            menu_item_about.setVisible(true);
        }
    }

    /**
     * Builds the menu for the local "all files" view when nothing is selected. This method does
     * not call setMenuInvisible, so any item it does not set keeps the visibility it had before.
     * That is why new_folder, select_item and memory_status are hidden here explicitly.
     */
    public static void NoSelectMode_Local_All(Context context, Menu menu, ListGridSwitchFragment.ListGridEnum mListGridEnum) {
        LogTool.d(TAG,"NoSelectMode_Local_All");
        MenuItem menu_item_list_grid_switcher = menu.findItem(R.id.list_grid_switcher);
        if (menu_item_list_grid_switcher != null) {
            menu_item_list_grid_switcher.setVisible(true);
        }

        // The icon follows the enum. LIST gets the list icon, and any other value, including null,
        // gets the grid icon. For example, GRID sets ic_menu_mode_grid.
        if (menu_item_list_grid_switcher != null && mListGridEnum == ListGridSwitchFragment.ListGridEnum.LIST) {

            menu_item_list_grid_switcher.setIcon(R.drawable.ic_menu_mode_list);

        } else if (menu_item_list_grid_switcher != null) {
            menu_item_list_grid_switcher.setIcon(R.drawable.ic_menu_mode_grid);

        }

        // New folder and item selection are hidden in this view even though no clearing step ran
        // before.
        MenuItem menu_item_new_folder = menu.findItem(R.id.new_folder);
        if (menu_item_new_folder != null) {
            menu_item_new_folder.setVisible(false);
        }

        MenuItem menu_item_select = menu.findItem(R.id.select_item);
        if (menu_item_select != null) {
            menu_item_select.setVisible(false);
        }

        MenuItem menu_item_sort = menu.findItem(R.id.sort);
        if (menu_item_sort != null) {
            menu_item_sort.setVisible(true);
        }

        MenuItem menu_item_search = menu.findItem(R.id.search);
        if (menu_item_search != null) {
            menu_item_search.setVisible(true);
        }

        MenuItem menu_item_refresh = menu.findItem(R.id.refresh);
        if (menu_item_refresh != null) {
            menu_item_refresh.setVisible(true);
        }
        updateShowHideMenuItem(context, menu);

        // Memory status is hidden here, after show_hide was updated, so this view never shows it.
        MenuItem menu_item_memory_status = menu.findItem(R.id.memory_status);
        if (menu_item_memory_status != null) {
            menu_item_memory_status.setVisible(false);
        }

        MenuItem menu_item_about = menu.findItem(R.id.about);
        if (menu_item_about != null) {
            menu_item_about.setVisible(true);
        }
    }

    /**
     * Same result as the local "all" view, but it starts from a cleared menu and takes the view
     * mode as an int. Zero selects the list icon. Any other int, for example 1, selects the grid
     * icon.
     */
    public static void NoSelectMode_Local_Others(Context context, Menu menu, int mViewMode) {
        LogTool.d(TAG,"NoSelectMode_Local_Others");
        setMenuInvisible(menu);
        MenuItem menu_item_list_grid_switcher = menu.findItem(R.id.list_grid_switcher);
        if (menu_item_list_grid_switcher != null) {
            menu_item_list_grid_switcher.setVisible(true);
        }
        if(menu_item_list_grid_switcher != null && mViewMode == 0){
            menu_item_list_grid_switcher.setIcon(R.drawable.ic_menu_mode_list);
        }else if(menu_item_list_grid_switcher != null){
            menu_item_list_grid_switcher.setIcon(R.drawable.ic_menu_mode_grid);
        }

        MenuItem menu_item_new_folder = menu.findItem(R.id.new_folder);
        if (menu_item_new_folder != null) {
            menu_item_new_folder.setVisible(false);
        }

        MenuItem menu_item_select = menu.findItem(R.id.select_item);
        if (menu_item_select != null) {
            menu_item_select.setVisible(false);
        }

        MenuItem menu_item_sort = menu.findItem(R.id.sort);
        if (menu_item_sort != null) {
            menu_item_sort.setVisible(true);
        }

        MenuItem menu_item_search = menu.findItem(R.id.search);
        if (menu_item_search != null) {
            menu_item_search.setVisible(true);
        }

        MenuItem menu_item_refresh = menu.findItem(R.id.refresh);
        if (menu_item_refresh != null) {
            menu_item_refresh.setVisible(true);
        }

        // Show_hide is set from the preference after the other items. It ends up visible with a
        // title that matches the current setting.
        updateShowHideMenuItem(context, menu);

        MenuItem menu_item_memory_status = menu.findItem(R.id.memory_status);
        if (menu_item_memory_status != null) {
            menu_item_memory_status.setVisible(false);
        }

        MenuItem menu_item_about = menu.findItem(R.id.about);
        if (menu_item_about != null) {
            menu_item_about.setVisible(true);
        }
    }

    /**
     * Builds the favorites-list menu when nothing is selected. After clearing, it shows sort,
     * search, refresh, show_hide and about. The list/grid switcher and selection stay hidden.
     */
    public static void NoSelectMode_MyFavorite_All(Context context, Menu menu) {
        LogTool.d(TAG,"NoSelectMode_MyFavorite_All");
        setMenuInvisible(menu);
        MenuItem menu_item_list_grid_switcher = menu.findItem(R.id.list_grid_switcher);
        if (menu_item_list_grid_switcher != null) {
            menu_item_list_grid_switcher.setVisible(false);
        }
        MenuItem menu_item_select = menu.findItem(R.id.select_item);
        if (menu_item_select != null) {
            menu_item_select.setVisible(false);
        }
        MenuItem menu_item_sort = menu.findItem(R.id.sort);
        if (menu_item_sort != null) {
            menu_item_sort.setVisible(true);
        }

        MenuItem menu_item_search = menu.findItem(R.id.search);
        if (menu_item_search != null) {
            menu_item_search.setVisible(true);
        }

        MenuItem menu_item_refresh = menu.findItem(R.id.refresh);
        if (menu_item_refresh != null) {
            menu_item_refresh.setVisible(true);
        }
        updateShowHideMenuItem(context, menu);

        MenuItem menu_item_about = menu.findItem(R.id.about);
        if (menu_item_about != null) {
            menu_item_about.setVisible(true);
        }
    }

    /**
     * Builds the context menu when files are selected in a local storage view. Copy, delete, move
     * and share are shown. Share is disabled if any path is a folder. The favorite toggle follows
     * the data-source type, and add-playlist depends on MediaStore audio checks. Compress and
     * uncompress depend on whether the current storage is USB and on the OTG permission mode.
     * Rename, detail, shortcut, set-audio and set-wallpaper appear only for a single item.
     */
    public static void SelectMode_Local_All(Context context, Menu menu, String currFolder, boolean isSelectAll, ArrayList<String> items, ArrayList<FihFile> mCheckItemFihFileList, StorageType mDataSourceType) {
        LogTool.d(TAG,"SelectMode_Local_All");
        setMenuInvisible(menu);
        // Decides add_playlist visibility further down. It stays false unless isAudioItem finds a
        // MediaStore audio entry.
        boolean mAddPlaylist = false;
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.copy);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
        // The app object is needed only for its isHDC() check, which can suppress set_audio.
        FileManagerApp app = FileManagerApp.getApp();
        // When everything is selected, the whole current folder is tested. isAudioItem then uses
        // its folder pattern query, so a single audio file anywhere that the pattern matches shows
        // add_playlist.
        if (isSelectAll) {
            if (currFolder != null) {
                mAddPlaylist = isAudioItem(context, currFolder);
            }
        } else {
            if (items != null) {
                // MediaStore is queried only for selections of at most 10 paths, and the loop
                // stops at the first audio hit. For example, 11 selected songs cause no query, so
                // add_playlist stays hidden. With 3 paths where the second is audio, only two
                // queries run.
                if (items.size() <= 10) {
                    for (int i = 0; i < items.size(); i++) {
                        String strPath = items.get(i);
                        mAddPlaylist = isAudioItem(context, strPath);
                        if (mAddPlaylist) {
                            break;
                        }
                    }
                }
            }
        }

        menuItem = menu.findItem(R.id.delete);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
        menuItem = menu.findItem(R.id.move);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
        // Share starts enabled and is turned off by the first selected path that is an existing
        // directory. A path that no longer exists is not a directory, so it does not disable
        // share.
        boolean mNeedShowShareMenu = true;
        if (null != items && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                File file = new File(items.get(i));
                if (file.isDirectory()) {
                    mNeedShowShareMenu = false;
                    break;
                }
            }

        }
        // Share stays visible even when disabled, so the icon alpha shows the state. 255 is fully
        // opaque, and 102 is 40 percent of 255.
        menuItem = menu.findItem(R.id.share);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
        if (mNeedShowShareMenu) {
            if (menuItem != null) {
                menuItem.setEnabled(true);
                menuItem.getIcon().setAlpha(255);
            }
        } else {
            if (menuItem != null) {
                menuItem.setEnabled(false);
                menuItem.getIcon().setAlpha(102);
            }
        }

        MenuItem addtomyfavoriteItem = menu.findItem(R.id.add_to_my_favorite);
        MenuItem removefrommyfavoriteItem = menu.findItem(R.id.remove_from_my_favorite);
        // Inside favorites the item offers removal, and everywhere else it offers addition.
        // Exactly one of the two is made visible. setMenuInvisible does not touch either one, so
        // both are set here.
        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
            if (addtomyfavoriteItem != null) {
                addtomyfavoriteItem.setVisible(false);
            }
            if (removefrommyfavoriteItem != null) {
                removefrommyfavoriteItem.setVisible(true);
            }
        } else {
            if (addtomyfavoriteItem != null) {
                addtomyfavoriteItem.setVisible(true);
            }
            if (removefrommyfavoriteItem != null) {
                removefrommyfavoriteItem.setVisible(false);
            }
        }
        MenuItem playlist = menu.findItem(R.id.add_playlist);
        if (playlist != null) {
            if (mAddPlaylist) {
                playlist.setVisible(true);
            } else {
                playlist.setVisible(false);
            }
        }
        MenuItem compress = menu.findItem(R.id.compress);
        MenuItem uncompress = menu.findItem(R.id.uncompress);
        // New folder is shown in this selection mode even though setMenuInvisible hid it.
        menuItem = menu.findItem(R.id.new_folder);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
        // The current storage entry is dereferenced without a null check, so SpinnerList must
        // already hold a current item when this runs.
        SpinnerListItem currentSpinnerListItem = SpinnerList.getCurrentSpinnerItem();
        // The storage counts as USB if its description contains "usb" in any case, or contains
        // FileManagerApp.mFrameworkOTGstr, or if its root path contains "usb" in any case.
        // Everything else is treated as internal storage, where compress is shown.
        if ((currentSpinnerListItem.description != null && (currentSpinnerListItem.description.toLowerCase().contains("usb") || (currentSpinnerListItem.description.contains(FileManagerApp.mFrameworkOTGstr)))) || (currentSpinnerListItem.root != null && currentSpinnerListItem.root.toLowerCase().contains("usb"))) {
            // On USB, DOCUMENTFILE access hides both items and FILE access shows compress only.
            // Any other permission value leaves both hidden as setMenuInvisible set them.
            if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
               if (compress != null)
                    compress.setVisible(false);
                if (uncompress != null)
                    uncompress.setVisible(false);

            } else if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                if (compress != null)
                    compress.setVisible(true);
                if (uncompress != null)
                    uncompress.setVisible(false);
            }
        } else {
            if (compress != null)
                compress.setVisible(true);
            if (uncompress != null)
                uncompress.setVisible(false);
        }
        // A null selection skips every single-item option. The final select-all toggle still runs.
        if (items != null) {
            MenuItem shortcutItem = menu.findItem(R.id.shortcut);
            if (shortcutItem != null && isSupportShortcut(context)){
                if (items.size() == 1) {
                    shortcutItem.setVisible(true);
                }
			}
            if (items.size() == 1) {
                // When exactly one path is selected, this reads index 0 of the FihFile list. The
                // caller must pass a list with at least one element, whose first entry matches
                // items.get(0).
                FihFile file = mCheckItemFihFileList.get(0);
                // For any media type other than 1 or 2, set_audio and set_wallpaper stay hidden.
                // The audio branch also does nothing when app.isHDC() returns true, which leaves
                // both hidden.
                if (file != null) {
                    // media type 2 is audio, 1 is image
                    if (file.mCustFileColumns.mMediaType == 2 && !app.isHDC()) {
                        menuItem = menu.findItem(R.id.set_audio);
                        if (menuItem != null) {
                            menuItem.setVisible(true);
                        }
                        menuItem = menu.findItem(R.id.set_wallpaper);
                        if (menuItem != null) {
                            menuItem.setVisible(false);
                        }

                    } else if (file.mCustFileColumns.mMediaType == 1) {
                        menuItem = menu.findItem(R.id.set_audio);
                        if (menuItem != null) {
                            menuItem.setVisible(false);
                        }
                        menuItem = menu.findItem(R.id.set_wallpaper);
                        if (menuItem != null) {
                            menuItem.setVisible(true);
                        }

                    }
                }
                menuItem = menu.findItem(R.id.rename);
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }
                menuItem = menu.findItem(R.id.detail);
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }
                // The extension is taken from the last dot in the full path to the end of it. For
                // example, "/sdcard/a/b.ZIP" gives ".ZIP", which matches ".zip" ignoring case. A
                // path with no dot gives -1 and skips this check.
                int index = items.get(0).lastIndexOf('.');
                String file_tail;
                int renameLength = items.get(0).length();
                if (index != -1) {
                    file_tail = items.get(0).substring(index, renameLength);
                    if (".zip".equalsIgnoreCase(file_tail) || ".rar".equalsIgnoreCase(file_tail)) {
                        // On USB, the archive swap happens only under FILE permission. Under
                        // DOCUMENTFILE both items stay hidden even for a zip or rar file.
                        if ((currentSpinnerListItem.description != null && (currentSpinnerListItem.description.toLowerCase().contains("usb") || (currentSpinnerListItem.description.contains(FileManagerApp.mFrameworkOTGstr)))) || (currentSpinnerListItem.root != null && currentSpinnerListItem.root.toLowerCase().contains("usb"))) {
                            if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                                // Both items must exist for the swap, so a menu missing either one
                                // keeps the visibility it got from the storage check above.
                                if (compress != null && uncompress != null) {
                                    compress.setVisible(false);
                                    uncompress.setVisible(true);
                                }
                            }
                        } else {
                            if (compress != null && uncompress != null) {
                                compress.setVisible(false);
                                uncompress.setVisible(true);
                            }
                        }
                    }
                }
            }
        }
        // This runs last so that the select-all and unselect-all pair reflects isSelectAll
        // whatever the branches above did.
        SetSelectAllVisible(menu, isSelectAll);
    }

    /**
     * Builds the context menu for a selection in the photo category. The selection is a list of
     * long ids, and only its nullity and size are used. Delete, move, share, copy and
     * add-to-favorite are shown for any selection. Set_wallpaper, rename and detail are added for
     * exactly one item.
     */
    public static void SelectMode_Local_Photo(Context context, Menu menu, boolean isSelectAll, List<Long> items, ArrayList<CustomFragment.ViewHolder> mCheckItemViewHolderList) {
        LogTool.d(TAG,"SelectMode_Local_Photo");
        setMenuInvisible(menu);
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.delete);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.move);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        // Share is re-enabled and made fully opaque without conditions. setMenuInvisible changes
        // only visibility, so a disabled state left by SelectMode_Local_All on the same menu would
        // otherwise remain.
        menuItem = menu.findItem(R.id.share);
        if (menuItem != null) {
            menuItem.setVisible(true);
            menuItem.setEnabled(true);
            menuItem.getIcon().setAlpha(255);
        }
        FileManagerApp.getApp();

        menuItem = menu.findItem(R.id.copy);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        // Only add_to_my_favorite is set here. Remove_from_my_favorite is not reset by
        // setMenuInvisible, so it keeps any earlier visibility.
        menuItem = menu.findItem(R.id.add_to_my_favorite);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
        if (items != null) {
            MenuItem shortcutItem = menu.findItem(R.id.shortcut);
            // A shortcut is offered only for a single selected item, and only when
            // isSupportShortcut allows pinning.
            if (shortcutItem != null && isSupportShortcut(context)){
                if (items.size() == 1) {
                    shortcutItem.setVisible(true);
                }
			}
            // A single selected photo can be set as wallpaper, renamed or inspected. Larger
            // selections get none of these.
            if (items.size() == 1) {
                menuItem = menu.findItem(R.id.set_wallpaper);
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }

                menuItem = menu.findItem(R.id.rename);
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }

                menuItem = menu.findItem(R.id.detail);
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }
            }

        }
        SetSelectAllVisible(menu, isSelectAll);
    }

    /**
     * Builds the context menu for a selection in the video category. It matches the photo mode
     * except that no wallpaper option is shown.
     */
    public static void SelectMode_Local_Video(Context context, Menu menu, boolean isSelectAll, List<Long> items, ArrayList<CustomFragment.ViewHolder> mCheckItemViewHolderList) {
        LogTool.d(TAG,"SelectMode_Local_Video");
        setMenuInvisible(menu);
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.delete);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.move);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.share);
        if (menuItem != null) {
            menuItem.setVisible(true);
            menuItem.setEnabled(true);
            menuItem.getIcon().setAlpha(255);
        }

        menuItem = menu.findItem(R.id.copy);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.add_to_my_favorite);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        if (items != null) {
            MenuItem shortcutItem = menu.findItem(R.id.shortcut);
            if (shortcutItem != null && isSupportShortcut(context)){
                if (items.size() == 1) {
                    shortcutItem.setVisible(true);
                }
			}
        }
        // Rename and detail need exactly one selected id. A null or empty list hides them.
        if (items != null && items.size() == 1) {
            menuItem = menu.findItem(R.id.rename);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }

            menuItem = menu.findItem(R.id.detail);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }
        SetSelectAllVisible(menu, isSelectAll);
    }

    /**
     * Builds the context menu for a selection in the APK category. It shows the same items as the
     * video mode.
     */
    public static void SelectMode_Local_Apk(Context context, Menu menu, boolean isSelectAll, List<Long> items, ArrayList<CustomFragment.ViewHolder> mCheckItemViewHolderList) {
        LogTool.d(TAG,"SelectMode_Local_Apk");
        setMenuInvisible(menu);
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.delete);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.move);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        // Share is force-enabled at full opacity here as well, for the reason given in the photo
        // mode.
        menuItem = menu.findItem(R.id.share);
        if (menuItem != null) {
            menuItem.setVisible(true);
            menuItem.setEnabled(true);
            menuItem.getIcon().setAlpha(255);
        }

        menuItem = menu.findItem(R.id.copy);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.add_to_my_favorite);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        if (items != null) {
            MenuItem shortcutItem = menu.findItem(R.id.shortcut);
            if (shortcutItem != null && isSupportShortcut(context)){
                if (items.size() == 1) {
                    shortcutItem.setVisible(true);
                }
			}
        }
        if (items != null && items.size() == 1) {
            menuItem = menu.findItem(R.id.rename);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }

            menuItem = menu.findItem(R.id.detail);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }
        SetSelectAllVisible(menu, isSelectAll);
    }

    /**
     * Builds the context menu for a selection in the audio category. add_playlist is shown for any
     * selection without a MediaStore check. A single item also gets set_audio, with no isHDC()
     * test here, unlike the local-all mode.
     */
    public static void SelectMode_Local_Audio(Context context, Menu menu, boolean isSelectAll, List<Long> items, ArrayList<CustomFragment.ViewHolder> mCheckItemViewHolderList) {
        LogTool.d(TAG,"SelectMode_Local_Audio");
        setMenuInvisible(menu);
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.delete);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.move);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.share);
        if (menuItem != null) {
            menuItem.setVisible(true);
            menuItem.setEnabled(true);
            menuItem.getIcon().setAlpha(255);
        }

        menuItem = menu.findItem(R.id.copy);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.add_to_my_favorite);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.add_playlist);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        if (items != null) {
            MenuItem shortcutItem = menu.findItem(R.id.shortcut);
            if (shortcutItem != null && isSupportShortcut(context)){
                if (items.size() == 1) {
                    shortcutItem.setVisible(true);
                }
			}
        }
        // Set_audio, rename and detail are offered only when exactly one id is selected.
        if (items != null && items.size() == 1) {
            menuItem = menu.findItem(R.id.set_audio);
            if(menuItem != null){
                menuItem.setVisible(true);
            }
            menuItem = menu.findItem(R.id.rename);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }

            menuItem = menu.findItem(R.id.detail);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }
        SetSelectAllVisible(menu, isSelectAll);
    }

    /**
     * Builds the context menu for a selection in the document category. Like the video mode, it
     * offers no media-specific items.
     */
    public static void SelectMode_Local_Document(Context context, Menu menu, boolean isSelectAll, List<Long> items, ArrayList<CustomFragment.ViewHolder> mCheckItemViewHolderList) {
        LogTool.d(TAG,"SelectMode_Local_Document");
        setMenuInvisible(menu);
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.delete);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.move);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.share);
        if (menuItem != null) {
            menuItem.setVisible(true);
            menuItem.setEnabled(true);
            menuItem.getIcon().setAlpha(255);
        }

        menuItem = menu.findItem(R.id.copy);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.add_to_my_favorite);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        if (items != null) {
            MenuItem shortcutItem = menu.findItem(R.id.shortcut);
            if (shortcutItem != null && isSupportShortcut(context)){
                if (items.size() == 1) {
                    shortcutItem.setVisible(true);
                }
			}
        }
        if (items != null && items.size() == 1) {
            menuItem = menu.findItem(R.id.rename);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }

            menuItem = menu.findItem(R.id.detail);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }
        SetSelectAllVisible(menu, isSelectAll);
    }

	/**
	 * Builds the context menu for a selection in the archive category. Compress is never shown
	 * here. Uncompress appears only when exactly one archive is selected, together with rename and
	 * detail.
	 */
	public static void SelectMode_Local_zip(Context context, Menu menu, boolean isSelectAll, List<Long> items, ArrayList<CustomFragment.ViewHolder> mCheckItemViewHolderList) {
        LogTool.d(TAG,"SelectMode_Local_zip");
        setMenuInvisible(menu);
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.delete);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.move);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.share);
        if (menuItem != null) {
            menuItem.setVisible(true);
            menuItem.setEnabled(true);
            menuItem.getIcon().setAlpha(255);
        }

        menuItem = menu.findItem(R.id.copy);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.add_to_my_favorite);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        if (items != null) {
            MenuItem shortcutItem = menu.findItem(R.id.shortcut);
            if (shortcutItem != null && isSupportShortcut(context)){
                if (items.size() == 1) {
                    shortcutItem.setVisible(true);
                }
			}
        }
        // Uncompress joins rename and detail for a single selection. For two or more archives, all
        // three stay hidden.
        if (items != null && items.size() == 1) {
            menuItem = menu.findItem(R.id.uncompress);
			if (null != menuItem) {
				menuItem.setVisible(true);
			}
            menuItem = menu.findItem(R.id.rename);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }

            menuItem = menu.findItem(R.id.detail);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }
        SetSelectAllVisible(menu, isSelectAll);
	}

    /**
     * A reduced selection menu with only delete, move and share. No context is taken, so no
     * shortcut or MediaStore checks happen. Share is made visible, but its enabled state and alpha
     * are left as they were.
     */
    public static void SelectMode_Favorite(Menu menu, boolean isSelectAll) {
        LogTool.d(TAG,"SelectMode_Favorite");
        setMenuInvisible(menu);
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.delete);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        menuItem = menu.findItem(R.id.move);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
        menuItem = menu.findItem(R.id.share);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
        SetSelectAllVisible(menu, isSelectAll);
    }

    /**
     * Builds the context menu when entries are selected in the favorites list. Entries may point
     * at different storage volumes or no longer exist. Share, delete and move are enabled only
     * when all entries are on one volume and exist. Everything else depends on the storage entry
     * resolved from the first favorite and on whether one or several entries are selected.
     */
    public static void SelectMode_MyFavorite_All(Context context, Menu menu, boolean isSelectAll, ArrayList<String> items, ArrayList<FihFile> mCheckItemFihFileList) {
        LogTool.d(TAG,"SelectMode_MyFavorite_All");
        setMenuInvisible(menu);
        FileManagerApp app = FileManagerApp.getApp();
        //set delete and move visible & enabled
        boolean isSameVolumeAndExists = isSameVolumeAndExists(context, mCheckItemFihFileList);
        // The same directory test as in the local mode. Share also needs every selected favorite
        // to exist on one volume.
        boolean mNeedShowShareMenu = true;
        if (null != items && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                File file = new File(items.get(i));
                if (file.isDirectory()) {
                    mNeedShowShareMenu = false;
                    break;
                }
            }

        }
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.share);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
        if (mNeedShowShareMenu && isSameVolumeAndExists) {
            if (menuItem != null) {
                menuItem.setEnabled(true);
                menuItem.getIcon().setAlpha(255);
            }
        } else {
            if (menuItem != null) {
                menuItem.setEnabled(false);
                menuItem.getIcon().setAlpha(102);
            }
        }
        // Delete and move stay visible but become disabled and dimmed to alpha 102 when the
        // entries span volumes or any entry is missing.
        MenuItem mDeleteMenuItem = menu.findItem(R.id.delete);
        if (mDeleteMenuItem != null) {
            mDeleteMenuItem.setVisible(true);
        }
        MenuItem mMoveMenuItem = menu.findItem(R.id.move);
        if (mMoveMenuItem != null) {
            mMoveMenuItem.setVisible(true);
        }
        if (isSameVolumeAndExists) {
            if (mDeleteMenuItem != null) {
                mDeleteMenuItem.setEnabled(true);
                mDeleteMenuItem.getIcon().setAlpha(255);
            }
            if (mMoveMenuItem != null) {
                mMoveMenuItem.setEnabled(true);
                mMoveMenuItem.getIcon().setAlpha(255);
            }
        } else {
            if (mDeleteMenuItem != null) {
                mDeleteMenuItem.setEnabled(false);
                mDeleteMenuItem.getIcon().setAlpha(102);
            }
            if (mMoveMenuItem != null) {
                mMoveMenuItem.setEnabled(false);
                mMoveMenuItem.getIcon().setAlpha(102);
            }
        }

        // With an empty or null favorite list, only the select-all toggle at the end is set, apart
        // from share, delete and move above.
        if (mCheckItemFihFileList != null && mCheckItemFihFileList.size() > 0) {
            MenuItem menuItem_remove_from_my_favorite = menu.findItem(R.id.remove_from_my_favorite);
            if (menuItem_remove_from_my_favorite != null) {
                menuItem_remove_from_my_favorite.setVisible(true);
            }
            FihFile file = mCheckItemFihFileList.get(0);
            // The storage entry is resolved from the first favorite's type and name. If
            // Utils.getCurrentItem returns null, none of the copy, playlist, rename, compress or
            // shortcut logic below runs.
            SpinnerListItem item = Utils.getCurrentItem(file.mCustFileColumns.mFavoriteType, file.mCustFileColumns.mFavoriteName);
            if (item != null) {
                if (mCheckItemFihFileList.size() == 1) {
                    MenuItem menu_detail = menu.findItem(R.id.detail);
                    LogTool.d(TAG,"file.mCustFileColumns.mIsExists=" + file.mCustFileColumns.mIsExists);
                    if (menu_detail != null) {
                        // Detail needs the single favorite to exist, as flagged by mIsExists == 1.
                        // Any other value hides it.
                        if (file.mCustFileColumns.mIsExists == 1) {
                            menu_detail.setVisible(true);
                        } else {
                            menu_detail.setVisible(false);
                        }
                    }
                    // The volume check runs again on the same list. Copy and the options that
                    // follow need it to pass.
                    isSameVolumeAndExists = isSameVolumeAndExists(context, mCheckItemFihFileList);
                    if (isSameVolumeAndExists) {
                        MenuItem menuItem_copy = menu.findItem(R.id.copy);
                        if (menuItem_copy != null) {
                            menuItem_copy.setVisible(true);
                        }
                        boolean addPlaylist = true;
                        boolean isAllFolder = true;
                        boolean isAllFile = true;

                        // After this loop, isAllFolder is true only if every entry is a folder,
                        // and isAllFile only if none is. For example, a folder followed by a file
                        // leaves both false, so the playlist block is skipped and add_playlist
                        // stays hidden.
                        for (int i = 0; i < mCheckItemFihFileList.size(); i++) {

                            if (isAllFolder && mCheckItemFihFileList.get(i).mIsFolder) {
                                isAllFolder = true;
                            } else {
                                isAllFolder = false;
                            }
                            if (isAllFile && !mCheckItemFihFileList.get(i).mIsFolder) {
                                isAllFile = true;
                            } else {
                                isAllFile = false;
                            }
                        }
                        if (isAllFolder || isAllFile) {
                            if (item.type == StorageType.TYPE_LOCAL) {
                                // On local storage, addPlaylist becomes the AND of isAudioItem
                                // over every selected path. Once one path fails, the && keeps it
                                // false. For example, for ["a.mp3", "b.txt"] with only a.mp3 in
                                // MediaStore, the result is false. On any other storage type the
                                // flag stays true.
                                for (int i = 0; i < items.size(); i++) {
                                    if (addPlaylist && isAudioItem(context, items.get(i))) {
                                        addPlaylist = true;
                                    } else {
                                        addPlaylist = false;
                                    }
                                }
                            }
                            if (addPlaylist) {
                                MenuItem menuItem_playlist = menu.findItem(R.id.add_playlist);
                                if (menuItem_playlist != null) {
                                    menuItem_playlist.setVisible(true);
                                }
                            } else {
                                MenuItem menuItem_playlist = menu.findItem(R.id.add_playlist);
                                if (menuItem_playlist != null) {
                                    menuItem_playlist.setVisible(false);
                                }
                            }
                        }

                        // Item was already checked as non-null above, so this block runs whenever
                        // the volume check passes for a single favorite.
                        if (item != null) {
                            if (file != null) {
                                // media type 2 is audio, 1 is image
                                if (file.mCustFileColumns.mMediaType == 2 && !app.isHDC()) {
                                    MenuItem menuItem_set_audio = menu.findItem(R.id.set_audio);
                                    if (menuItem_set_audio != null) {
                                        menuItem_set_audio.setVisible(true);
                                    }
                                    MenuItem menuItem_set_wallpaper = menu.findItem(R.id.set_wallpaper);
                                    if (menuItem_set_wallpaper != null) {
                                        menuItem_set_wallpaper.setVisible(false);
                                    }

                                } else if (file.mCustFileColumns.mMediaType == 1) {
                                    MenuItem menuItem_set_audio = menu.findItem(R.id.set_audio);
                                    if (menuItem_set_audio != null) {
                                        menuItem_set_audio.setVisible(false);
                                    }
                                    MenuItem menuItem_set_wallpaper = menu.findItem(R.id.set_wallpaper);
                                    if (menuItem_set_wallpaper != null) {
                                        menuItem_set_wallpaper.setVisible(true);
                                    }

                                }
                            }
                            // The shortcut is tied to the path list's size, not to the FihFile
                            // list's size, and also needs pinning support.
                            MenuItem shortcutItem = menu.findItem(R.id.shortcut);
                            if (shortcutItem != null && isSupportShortcut(context)){
                                if (items.size() == 1) {
                                    shortcutItem.setVisible(true);
                                }
							}
                            // Only a file can be renamed from favorites. A folder keeps rename
                            // hidden.
                            if (!file.mIsFolder) {
                                MenuItem menu_rename = menu.findItem(R.id.rename);
                                if (menu_rename != null) {
                                    menu_rename.setVisible(true);
                                }
                            }

                            // Local favorites get compress and uncompress handling, and cloud
                            // favorites get share-link instead.
                            if (!file.mIsCloudFile) {
                                MenuItem compress = menu.findItem(R.id.compress);
                                MenuItem uncompress = menu.findItem(R.id.uncompress);
                                if ((item.description != null && (item.description.toLowerCase().contains("usb") || (item.description.contains(FileManagerApp.mFrameworkOTGstr)))) || (item.root != null && item.root.toLowerCase().contains("usb"))) {
                                    // On USB this mode also asks FileOperator.getOTGPermission for
                                    // the storage root. When that returns false, compress and
                                    // uncompress both stay hidden whatever mOTGPermission is.
                                    boolean OtgPer = FileOperator.getOTGPermission(context, item.root);
                                    if (OtgPer) {
                                        if (Constants.mOTGPermission == Constants.OTGPermissionType.DOCUMENTFILE) {
                                            if (compress != null)
                                                compress.setVisible(false);
                                            if (uncompress != null)
                                                uncompress.setVisible(false);
                                        } else if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                                            if (compress != null)
                                                compress.setVisible(true);
                                            if (uncompress != null)
                                                uncompress.setVisible(false);
                                        }
                                    }
                                } else {
                                    if (compress != null)
                                        compress.setVisible(true);
                                    if (uncompress != null)
                                        uncompress.setVisible(false);
                                }
                                // The extension check is the same as in the local mode. On USB, a
                                // .zip or .rar favorite swaps to uncompress only under FILE
                                // permission.
                                int index = items.get(0).lastIndexOf('.');
                                String file_tail;
                                int renameLength = items.get(0).length();
                                if (index != -1) {
                                    file_tail = items.get(0).substring(index, renameLength);
                                    if (".zip".equalsIgnoreCase(file_tail) || ".rar".equalsIgnoreCase(file_tail)) {
                                        if ((item.description != null && (item.description.toLowerCase().contains("usb") || (item.description.contains(FileManagerApp.mFrameworkOTGstr)))) || (item.root != null && item.root.toLowerCase().contains("usb"))) {
                                            if (Constants.mOTGPermission == Constants.OTGPermissionType.FILE) {
                                                if (compress != null && uncompress != null) {
                                                    compress.setVisible(false);
                                                    uncompress.setVisible(true);
                                                }
                                            }
                                        } else {
                                            if (compress != null && uncompress != null) {
                                                compress.setVisible(false);
                                                uncompress.setVisible(true);
                                            }
                                        }
                                    }
                                }

                            } else {
                                // Cloud favorites offer share-link. No compress or uncompress item
                                // is shown for them.
                                MenuItem sharelink = menu.findItem(R.id.sharelink);
                                if (sharelink != null) {
                                    sharelink.setVisible(true);
                                }
                            }
                        }
                    }

                } else if (mCheckItemFihFileList.size() > 1) {
                    // For several favorites, the shortcut still depends on the path list holding
                    // exactly one entry, so the two lists can disagree.
                    MenuItem shortcutItem = menu.findItem(R.id.shortcut);
                    if (shortcutItem != null && isSupportShortcut(context)){
                        if (items.size() == 1) {
                            shortcutItem.setVisible(true);
                        }
					}
                    // For several favorites, the only additions are copy and add-playlist, under
                    // the same volume and all-folders-or-all-files rules as for a single favorite.
                    isSameVolumeAndExists = isSameVolumeAndExists(context, mCheckItemFihFileList);
                    if (isSameVolumeAndExists) {
                        MenuItem menuItem_copy = menu.findItem(R.id.copy);
                        if (menuItem_copy != null) {
                            menuItem_copy.setVisible(true);
                        }
                        boolean addPlaylist = true;
                        boolean isAllFolder = true;
                        boolean isAllFile = true;

                        for (int i = 0; i < mCheckItemFihFileList.size(); i++) {

                            if (isAllFolder && mCheckItemFihFileList.get(i).mIsFolder) {
                                isAllFolder = true;
                            } else {
                                isAllFolder = false;
                            }
                            if (isAllFile && !mCheckItemFihFileList.get(i).mIsFolder) {
                                isAllFile = true;
                            } else {
                                isAllFile = false;
                            }
                        }
                        if (isAllFolder || isAllFile) {
                            if (item.type == StorageType.TYPE_LOCAL) {
                                for (int i = 0; i < items.size(); i++) {
                                    if (addPlaylist && isAudioItem(context, items.get(i))) {
                                        addPlaylist = true;
                                    } else {
                                        addPlaylist = false;
                                    }
                                }
                            }
                            if (addPlaylist) {
                                MenuItem menuItem_playlist = menu.findItem(R.id.add_playlist);
                                if (menuItem_playlist != null) {
                                    menuItem_playlist.setVisible(true);
                                }
                            } else {
                                MenuItem menuItem_playlist = menu.findItem(R.id.add_playlist);
                                if (menuItem_playlist != null) {
                                    menuItem_playlist.setVisible(false);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The select-all toggle is applied on every path through this method, including the early
        // exits of the checks above.
        SetSelectAllVisible(menu, isSelectAll);
    }

    /**
     * Resets the visibility of a fixed set of items to hidden. Enabled state and icon alpha are
     * left as they are, and add_to_my_favorite, remove_from_my_favorite and unselect_all are not
     * touched. Mode methods call this first and then reveal only what they need.
     */
    public static void setMenuInvisible(Menu menu) {
        LogTool.d(TAG,"setMenuInvisible");
        MenuItem mMenuItem;
        mMenuItem = menu.findItem(R.id.select_all);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.sort_img);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
		mMenuItem = menu.findItem(R.id.new_folder);
		if (mMenuItem != null) {
			mMenuItem.setVisible(false);
		}
        mMenuItem = menu.findItem(R.id.list_grid_switcher);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.select_item);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.sort);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.search);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.refresh);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.show_hide);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.memory_status);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.about);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }

        // Action items such as cancel, delete, copy and the single-item options are hidden as
        // well, so a no-selection menu cannot inherit them from an earlier selection mode.
        mMenuItem = menu.findItem(R.id.menu_cancel);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.delete);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.copy);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.add_playlist);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.set_audio);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.set_wallpaper);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.shortcut);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.move);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.share);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.sharelink);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.compress);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.uncompress);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.rename);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }
        mMenuItem = menu.findItem(R.id.detail);
        if (mMenuItem != null) {
            mMenuItem.setVisible(false);
        }

    }

    /**
     * Returns true when MediaStore's external audio table has at least one row for the path. It
     * returns false when the query throws, returns a null cursor or has no rows. The query reads
     * only the DATA column.
     */
    private static boolean isAudioItem(Context context, String filePath) {
        boolean mAddPlaylist = false;
        Cursor c = null;
        String where;
        File file = new File(filePath);
        // A directory is matched with the pattern built by Utils.getDBStringWithLike, and a file
        // with an equality test against Utils.getDBString of the path. A path that does not exist
        // is treated as a file.
        if (file.isDirectory()) {
            where = MediaStore.Audio.Media.DATA + Utils.getDBStringWithLike(filePath);
        } else {
            where = MediaStore.Audio.Media.DATA + " = " + Utils.getDBString(filePath);
        }

        // Any exception from the content resolver is swallowed and reported as "not audio", so a
        // failed query hides add_playlist.
        try {
            c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DATA}, where, null,
                    null);
        } catch (Exception e) {
            return mAddPlaylist;
        }
        if (c != null) {

            // Only the row count is used, and the cursor is closed before returning on this path.
            if (c.getCount() > 0) {
                mAddPlaylist = true;
            }
            c.close();
        }

        return mAddPlaylist;
    }
    /**
     * Returns true only when the list is non-empty, every entry has mIsExists other than 0, and
     * every entry's favorite type and name equal those of the first entry. Each entry's type and
     * name must be non-null, because equals is called on them. For example, two existing entries
     * with matching type and name give true, and if the second has mIsExists 0 the result is
     * false.
     */
    public static boolean isSameVolumeAndExists(Context context, ArrayList<FihFile> mCheckItemFihFileList) {
        if(mCheckItemFihFileList != null &&!mCheckItemFihFileList.isEmpty()) {
            FihFile first = mCheckItemFihFileList.get(0);
            String firstType = first.mCustFileColumns.mFavoriteType;
            String firstName = first.mCustFileColumns.mFavoriteName;
            // The loop starts at index 0, so the first entry is also checked for existence, though
            // it trivially matches its own type and name.
            for (int i = 0, size = mCheckItemFihFileList.size(); i < size; i++) {
                FihFile selectItem = mCheckItemFihFileList.get(i);
                String nextType = selectItem.mCustFileColumns.mFavoriteType;
                String nextRoot = selectItem.mCustFileColumns.mFavoriteName;
                int mIsExists = selectItem.mCustFileColumns.mIsExists;
                // Existence is checked before the type and name comparisons, so a missing entry
                // fails immediately.
                if (mIsExists == 0) {
                    return false;
                }
                if (!nextType.equals(firstType)) {
                    return false;

                }

                if (!nextRoot.equals(firstName)) {
                    return false;
                }

            }
            return true;
        }else{
            // A null or empty selection counts as not on one volume, which disables share, delete
            // and move in the favorites mode.
            Log.d(TAG,"isSameVolumeAndExists() mCheckItemFihFileList is null or empty");
            return false;
        }
    }
    /**
     * Makes show_hide visible and sets its title to the action it would perform next.
     */
    private static void updateShowHideMenuItem(Context context, Menu menu) {
        MenuItem menuItem;
        // The "pref_show_hide" key defaults to false when unset. In that case the title offers to
        // show hidden files, and once the preference is true it offers to hide them.
        boolean mShowHide = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_hide", false);
        menuItem = menu.findItem(R.id.show_hide);
        if (menuItem != null) {
            menuItem.setVisible(true);
            if (mShowHide) {
                menuItem.setTitle(R.string.hide_hidden_files);
            } else {
                menuItem.setTitle(R.string.show_hidden_files);
            }
        }
    }

    /**
     * Clears the shared items and shows only the select-all or unselect-all pair, for states where
     * no other action applies.
     */
    public static void onlySelectUnselectALL(Menu menu, boolean isSelectAll) {
        setMenuInvisible(menu);
        SetSelectAllVisible(menu, isSelectAll);
    }
    /**
     * Exactly one of the pair becomes visible. When isSelectAll is true, unselect_all is shown and
     * select_all hidden, and when it is false the reverse. Each item is null-checked on its own,
     * so a menu with only one of them still works.
     */
    private static void SetSelectAllVisible(Menu menu, boolean isSelectAll) {
        MenuItem SelectNone = menu.findItem(R.id.unselect_all);
        MenuItem selectAll = menu.findItem(R.id.select_all);
        if (isSelectAll) {
            if (SelectNone != null) {
                SelectNone.setVisible(true);
            }
            if (selectAll != null) {
                selectAll.setVisible(false);
            }
        } else {
            if (selectAll != null) {
                selectAll.setVisible(true);
            }
            if (SelectNone != null) {
                SelectNone.setVisible(false);
            }
        }
    }
}
