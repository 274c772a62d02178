/*
 * Forwards screen and menu-action reports to up to two analytics back ends: DataCollect, which
 * takes the numbers of AppInfoConst, and Baidu StatService, which takes the strings of
 * AppInfoConstStr. The static flags mIsFIHStatistics and mIsBaiduOrGoogle gate each back end and
 * both start false; the static isConnectBaidu further gates Baidu and is set by the constructor
 * through isBaiduStat. After an instance has run that check, pageStatistics and pageEnd bracket a
 * screen, and eventStatistics turns a menu ID into an event through getStatEventID.
 */
package com.melrolia.statistics;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.melrolia.DataCollect.DataCollect;
import com.melrolia.DataCollect.DataConfig;
import com.melrolia.DataCollect.DataConst;
import com.melrolia.filemanager.ListGridSwitchFragment;
import com.melrolia.filemanager.util.CDAUtils;
import com.nbc.filemanager.R;

import java.util.Locale;

public class Statistics {
    public static final String TAG = "Statistics";
    /**
     * Compared with CDAUtils.getMCC in isBaiduStat; a match enables Baidu before the locale is
     * looked at.
     */
    public static final String CHINA_MCC = "460";

    private static boolean mIsFIHStatistics = false;
    private static boolean mIsBaiduOrGoogle = false;
    /**
     * Starts true, so until an instance runs isBaiduStat the static report methods treat Baidu as
     * reachable whenever mIsBaiduOrGoogle is set.
     */
    private static boolean isConnectBaidu = true;

    /**
     * Parallel to customType: index i pairs a DataCollect page number with its Baidu page name,
     * e.g. index 5 holds 1312 and file_list_doc_view. Both arrays hold 11 entries, so add or
     * remove at the same index in each; every value fits a short, the largest being 1312.
     */
    public static short[] fihPageType = {144, 131, 132, 135, 136, 1312, 140, 137, 147, 145, 146};
    public static String[] customType = {"file_list_mainpage_view", "file_list_all_view", "file_list_photo_view",
                                        "file_list_video_view", "file_list_audio_view", "file_list_doc_view",
                                        "file_list_zip_view", "file_list_apk_view", "file_list_favorite_view",
                                        "file_list_bluetooth_view", "file_list_download_view"};

    /**
     * Checked only by the constructor; when false, building a Statistics does no setup at all.
     */
    private boolean SwitchStat = true;
    String EventID = null;
    public Statistics(Context ctx) {
        if (SwitchStat) {

            if (mIsFIHStatistics)
            {//FIH self data statistics
                DataConfig.setSendStrategy(DataConst.SendStrategy.PERIOD, 24);
            }

            if (mIsBaiduOrGoogle)
            {//Baidu or Google
                if (ctx != null) {
                    // From API 24 the flag comes from CDAUtils.isBaiduStat; below that the local
                    // check runs only for its side effect on isConnectBaidu.
                    if (CDAUtils.getAndroidSDKVerdion() >= 24)
                    {
                        isConnectBaidu = CDAUtils.isBaiduStat(ctx);
                    }
                    else
                    {
                        isBaiduStat(ctx);
                    }

                    // isBaiduStat assigns isConnectBaidu again, so whatever the branch above
                    // stored is replaced by this call's result before the settings are applied.
                    if (isBaiduStat(ctx)) {//judge whether Baidu statistics needs
                        BaiduStatisticsSetting(ctx);
                    }
                }
            }
        }
    }

    private boolean isBaiduStat(Context context) {
        // First match wins: a FIH phone follows CDAUtils.isNeedCheckNetwork, otherwise an MCC of
        // 460 enables Baidu, otherwise only language zh with country cn does.
        if (CDAUtils.isFihPhone())
        {
            if (CDAUtils.isNeedCheckNetwork())
            {
                isConnectBaidu = true;
            }
            else
            {
                isConnectBaidu = false;
            }
        }

        else if (CDAUtils.getMCC(context) != null && CHINA_MCC.equals(CDAUtils.getMCC(context))) {
            isConnectBaidu = true;
        }
        else {
            // no China MCC: fall back to the default locale
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            // Country is lowercased before the compare, so a default locale of zh_CN gives zh and
            // cn and enables Baidu, while zh_TW gives tw and disables it.
            String countryCode = locale.getCountry().toLowerCase();
            if (language != null && countryCode != null) {
                if ("zh".equals(language) && "cn".equals(countryCode)) {
                    isConnectBaidu = true;
                } else {
                    isConnectBaidu = false;
                }
            } else {
                isConnectBaidu = false;
            }
        }
        
        Log.d("baidu", "isConnectBaidu=" + isConnectBaidu);
        return isConnectBaidu;
    }


    /**
     * Registers the channel name with StatService and sets its send policy; the constructor
     * reaches this only with a non-null context.
     */
    private void BaiduStatisticsSetting(Context ctx) {
        StatService.setAppChannel(ctx, "FileManager", true);
        StatService.setSendLogStrategy(ctx, SendStrategyEnum.ONCE_A_DAY, 1, false);//BaiDu data will be sent once a day
    }

    /**
     * Opens a page in each enabled back end: DataCollect.onResume with the number and, while
     * isConnectBaidu holds, StatService.onPageStart with the string. A null context or empty
     * pageID skips only the Baidu call and logs an error; the DataCollect call still runs.
     */
    public static void pageStatistics(Context ctx, String pageID, int fihpageID) {
        if (mIsFIHStatistics) {//FIH self data statistics
            DataCollect.onResume(ctx, fihpageID);
        }

        if (mIsBaiduOrGoogle) {
            if (isConnectBaidu) {
                if (ctx != null && !TextUtils.isEmpty(pageID)) {
                    // A NullPointerException from onPageStart is caught and logged at debug level
                    // rather than reaching the caller; pageEnd has no such guard around onPageEnd.
                    try {
                        StatService.onPageStart(ctx, pageID);
                    } catch (NullPointerException e) {
                        Log.d(TAG, e.getMessage());
                    }
                } else {
                    Log.e("Data collection", "pageStatistics context=" + ctx + "pageID=" + pageID);
                }
            }
        }
    }


    /**
     * Closes what pageStatistics opened, through DataCollect.onPause and StatService.onPageEnd,
     * under the same flags and the same null-context and empty-ID checks.
     */
    public static void pageEnd(Context ctx, String pageID, int fihpageID) {
        if (mIsFIHStatistics) {//FIH self data statistics
            DataCollect.onPause(ctx, fihpageID);
        }
        
        if (mIsBaiduOrGoogle) {
            if (isConnectBaidu) {
                if (ctx != null && !TextUtils.isEmpty(pageID)) {
                    StatService.onPageEnd(ctx, pageID);
                } else {
                    Log.e("Data collection", "pageEnd context=" + ctx + "pageID=" + pageID);
                }
            }
        }
    }


    /**
     * Sends an event whose IDs the caller already holds, bypassing getStatEventID; DataCollect
     * gets an empty extra, and Baidu gets EventID as both event ID and label with a count of 1.
     */
    public static void eventStatistics2(Context ctx, String EventID, int fihpageID, int fiheventID) {
        if (mIsFIHStatistics) {//FIH self data statistics
            DataCollect.sendEvent(ctx, fihpageID, fiheventID, "");
        }
        
        if (mIsBaiduOrGoogle) {
            if (isConnectBaidu) {
                if (ctx != null && !TextUtils.isEmpty(EventID)) {
                    StatService.onEvent(ctx, EventID, EventID, 1);
                } else {
                    Log.e("Data collection", "eventStatistics context=" + ctx + "EventID=" + EventID);
                }
            }
        }

    }

    /**
     * Resolves menuID and extra to an event pair first; when getStatEventID returns null, neither
     * back end receives anything and only a debug line is logged.
     */
    public static void eventStatistics(Context ctx, int menuID,int fihpageID, int extra) {
        EventIndex eventIndex = getStatEventID(menuID, extra);
        if (null != eventIndex) {
            if (mIsFIHStatistics) {//FIH self data statistics
                DataCollect.sendEvent(ctx, fihpageID, eventIndex.fiheventID, "");
            }
            
            if (mIsBaiduOrGoogle) {
                if (isConnectBaidu) {
                    if (ctx != null && !TextUtils.isEmpty(eventIndex.eventID)) {
                        StatService.onEvent(ctx, eventIndex.eventID, eventIndex.eventID, 1);
                    } else {
                        Log.e("Data collection", "eventStatistics context=" + ctx + "EventID=" + eventIndex.eventID);
                    }
                }
            }
        }else {
           Log.d(TAG,"invalid event id!");
       }
    }

    /**
     * Reaches DataCollect alone, carrying the caller's extra text; no Baidu call is made here
     * whatever isConnectBaidu holds.
     */
    public static void contentEventStat(Context ctx, String EventID, int fihpageID, int fiheventID, String extra) {
        if (mIsFIHStatistics) {//FIH self data statistics
            DataCollect.sendEvent(ctx, fihpageID, fiheventID, extra);
        }
    }

    /**
     * Maps a menu resource ID, refined by extra for the sort and view-switch controls, to a Baidu
     * name and a DataCollect number; extra -1 means the control itself rather than one of its
     * options. eventID stays empty for unmapped IDs and unmatched extras, and that is what makes
     * the method return null, so the -1 start value of fiheventID is never handed out.
     */
    public static EventIndex getStatEventID(int menuID, int extra) {
        String eventID = "";
        int fiheventID = -1;
        switch (menuID) {
            case R.id.sort:
            case R.id.sort_img:
                if (-1 != extra) {
                    // Example: sort with extra 2 gives sorting_date_button and 1016; extra 7
                    // matches no case and the method returns null.
                    switch (extra) {
                        case 0:
                            eventID = AppInfoConstStr.FUNC_SORTING_TITLE_BUTTON;
                            fiheventID = AppInfoConst.FUNC_SORTING_TITLE_BUTTON;
                            break;
                        case 1:
                            eventID = AppInfoConstStr.FUNC_SORTING_SIZE_BUTTON;
                            fiheventID = AppInfoConst.FUNC_SORTING_SIZE_BUTTON;
                            break;
                        case 2:
                            eventID = AppInfoConstStr.FUNC_SORTING_DATE_BUTTON;
                            fiheventID = AppInfoConst.FUNC_SORTING_DATE_BUTTON;
                            break;
                        case 3:
                            eventID = AppInfoConstStr.FUNC_SORTING_TYPE_BUTTON;
                            fiheventID = AppInfoConst.FUNC_SORTING_TYPE_BUTTON;
                            break;
                    }
                } else {
                    eventID = AppInfoConstStr.FUNC_SORTING_SWITCH_BUTTON;
                    fiheventID = AppInfoConst.FUNC_SORTING_SWITCH_BUTTON;
                }
                break;
            case R.id.list_grid_switcher:
            case R.id.viewmode_switch:
                if (-1 != extra) {
                    // An extra equal to the LIST ordinal is reported as the grid-view button, any
                    // other value except -1 as the list-view button.
                    if (extra == ListGridSwitchFragment.ListGridEnum.LIST.ordinal()) {
                        eventID = AppInfoConstStr.FUNC_GRID_VIEW_BUTTON;
                        fiheventID = AppInfoConst.FUNC_GRID_VIEW_BUTTON;
                    } else {
                        eventID = AppInfoConstStr.FUNC_LIST_VIEW_BUTTON;
                        fiheventID = AppInfoConst.FUNC_LIST_VIEW_BUTTON;
                    }
                } else {
                    eventID = AppInfoConstStr.FUNC_VIEW_SWITCH_BUTTON;
                    fiheventID = AppInfoConst.FUNC_VIEW_SWITCH_BUTTON;
                }
                break;
            case R.id.about:
                eventID = AppInfoConstStr.FUNC_ABOUT_BUTTON;
                fiheventID = AppInfoConst.FUNC_ABOUT_BUTTON;
                break;
            case R.id.select_all:
                eventID = AppInfoConstStr.FUNC_SELECT_BUTTON;
                fiheventID = AppInfoConst.FUNC_SELECT_BUTTON;
                break;
            case R.id.new_folder:
                eventID = AppInfoConstStr.FUNC_NEW_FOLDER_BUTTON;
                fiheventID = AppInfoConst.FUNC_NEW_FOLDER_BUTTON;
                break;
            case R.id.refresh:
                eventID = AppInfoConstStr.FUNC_REFRESH_BUTTON;
                fiheventID = AppInfoConst.FUNC_REFRESH_BUTTON;
                break;
            case R.id.search:
                eventID = AppInfoConstStr.FUNC_SEARCH_BUTTON;
                fiheventID = AppInfoConst.FUNC_SEARCH_BUTTON;
                break;
            case R.id.show_hide:
                eventID = AppInfoConstStr.FUNC_SHOW_HIDDEN_FILES_BUTTON;
                fiheventID = AppInfoConst.FUNC_SHOW_HIDDEN_FILES_BUTTON;
                break;
            case R.id.memory_status:
                eventID = AppInfoConstStr.FUNC_MEMORY_STATUS_BUTTON;
                fiheventID = AppInfoConst.FUNC_MEMORY_STATUS_BUTTON;
                break;
            case R.id.detail:
                eventID = AppInfoConstStr.FUNC_FILE_DETAILS_BUTTON;
                fiheventID = AppInfoConst.FUNC_FILE_DETAILS_BUTTON;
                break;
            case R.id.copy:
                eventID = AppInfoConstStr.FUNC_MULTI_FILES_COPY_BUTTON;
                fiheventID = AppInfoConst.FUNC_MULTI_FILES_COPY_BUTTON;
                break;
            case R.id.compress:
                eventID = AppInfoConstStr.FUNC_MULTI_FILES_COMPRESS_BUTTON;
                fiheventID = AppInfoConst.FUNC_MULTI_FILES_COMPRESS_BUTTON;
                break;
            case R.id.delete:
                eventID = AppInfoConstStr.FUNC_MULTI_FILES_DELETE_BUTTON;
                fiheventID = AppInfoConst.FUNC_MULTI_FILES_DELETE_BUTTON;
                break;
            case R.id.move:
                eventID = AppInfoConstStr.FUNC_MULTI_FILES_MOVE_BUTTON;
                fiheventID = AppInfoConst.FUNC_MULTI_FILES_MOVE_BUTTON;
                break;
            case R.id.share:
                eventID = AppInfoConstStr.FUNC_MULTI_FILES_SHARE_BUTTON;
                fiheventID = AppInfoConst.FUNC_MULTI_FILES_SHARE_BUTTON;
                break;
            case R.id.add_playlist:
                eventID = AppInfoConstStr.FUNC_FILE_PLAYLIST_BUTTON;
                fiheventID = AppInfoConst.FUNC_FILE_PLAYLIST_BUTTON;
                break;

            // All five set_* items share FUNC_FILE_SET_AS_BUTTON, so reports cannot tell ringtone,
            // alarm, contact, wallpaper and audio apart.
            case R.id.set_ringtone:
                eventID = AppInfoConstStr.FUNC_FILE_SET_AS_BUTTON;
                fiheventID = AppInfoConst.FUNC_FILE_SET_AS_BUTTON;
                break;
            case R.id.set_alarm:
                eventID = AppInfoConstStr.FUNC_FILE_SET_AS_BUTTON;
                fiheventID = AppInfoConst.FUNC_FILE_SET_AS_BUTTON;
                break;
            case R.id.set_contact:
                eventID = AppInfoConstStr.FUNC_FILE_SET_AS_BUTTON;
                fiheventID = AppInfoConst.FUNC_FILE_SET_AS_BUTTON;
                break;
            case R.id.set_wallpaper:
            case R.id.set_audio:
                eventID = AppInfoConstStr.FUNC_FILE_SET_AS_BUTTON;
                fiheventID = AppInfoConst.FUNC_FILE_SET_AS_BUTTON;
                break;
            case R.id.rename:
                eventID = AppInfoConstStr.FUNC_FILE_RENAME_BUTTON;
                fiheventID = AppInfoConst.FUNC_FILE_RENAME_BUTTON;
                break;            
            case R.id.shortcut:
                eventID = AppInfoConstStr.FUNC_FILE_SHORTCUT_BUTTON;
                fiheventID = AppInfoConst.FUNC_FILE_SHORTCUT_BUTTON;
                break;
            default:
                break;
        }
        return TextUtils.isEmpty(eventID) ? null : new EventIndex(eventID, fiheventID);
    }

    /**
     * Holds the two IDs for one event; eventStatistics reads its package-private fields directly.
     */
    static class EventIndex {
        String eventID = null;
        int fiheventID = 0;
        public EventIndex(String eventID, int fiheventID) {
            this.eventID = eventID;
            this.fiheventID = fiheventID;
        }
    }

    /**
     * True when PackageManager reports the DataCollect system feature name on this device.
     */
    private boolean hasSystemFeature(Context mContext)
    {
        PackageManager pm = mContext.getPackageManager();
        boolean result = pm.hasSystemFeature("com.melrolia.DataCollect");

      return result;


    }
    /**
     * Walks every feature PackageManager lists, skipping null entries, and logs a debug line when
     * the DataCollect feature name appears; it returns nothing, so that line is its only outcome.
     */
    private void getSystemAvailableFeatures(Context mContext)
    {
        PackageManager pm = mContext.getPackageManager();

        FeatureInfo[] featuresList = pm.getSystemAvailableFeatures();
        for (FeatureInfo f : featuresList)
        {
            if (null != f)
            {

                if ("com.melrolia.DataCollect".equals(f.name))
                {

                    Log.d(TAG, "hasSystemFeature: com.melrolia.DataCollect");
                }
            }

        }

    }

}
