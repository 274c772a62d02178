/*
 * Gathers the app's shared constants in one static holder: intent actions and extras, preference
 * and bundle key strings, MIME strings, storage paths, and integer codes for messages, activity
 * requests and permission requests. Components that exchange these rely on the exact string or
 * number, so changing a value stops it matching anything already stored or sent under the old one.
 * Path fields built from Environment are computed once, when the class is first loaded. A few
 * fields are mutable statics typed with the two nested enums, so they hold process-wide state that
 * any caller can overwrite and that lasts until the process ends.
 */
package com.melrolia.filemanager.util;

import android.os.Environment;

import java.io.File;

/**
 * Every member is static, so callers read Constants.X without creating an instance.
 */
public class Constants {
    // used for shortcut
    public static final String SOURCE_APP_PATH = "PATH";
    public static final String SOURCE_APP_NAME = "AppName";

    /**
     * A value saved under one of these keys is only found again while the key text stays the same,
     * so editing the text leaves earlier saved values unreachable.
     */
    public static final String SHOW_HIDE_FILES = "pref_show_hide";
    public static final String KEY_NEVER_SHOW_AGAIN = "FILEMANAGER_PREFS_NOT_SHOW_NETWORK_INDICATOR";
    public static final String FILE_MIMETYPE_UNKNOWN = "*/*";
    /**
     * application/octet-stream is the standard MIME type for arbitrary binary data.
     */
    public static final String CLOUD_DEFAULT_MIMETYPE = "application/octet-stream";
    /**
     * The leading dot makes the directory hidden in most file listings. The storage root is read
     * once at class load, so a storage change after that is not reflected here.
     */
    public static final String FILEMANAGER_HIDEN_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".com.nbc.filemanager";
    /**
     * An absolute path spelled out in full rather than obtained from a Context.
     */
    public static final String FILEMANAGER_DATABASE_PATH = "/data/data/com.melrolia.filemanager/databases";

    /**
     * Each of these key strings equals its own field name, so keys for the different fragment
     * types are all distinct.
     */
    public static final String FRAGMENT_FILE_OPERATION_TYPE_KEY = "FRAGMENT_FILE_OPERATION_TYPE_KEY";
    public static final String FRAGMENT_INDEX_KEY = "FRAGMENT_INDEX_KEY";
    public static final String FRAGMENT_SOURCE_KEY = "FRAGMENT_SOURCE_KEY";
    public static final String FRAGMENT_TYPE_KEY = "FRAGMENT_TYPE_KEY";
    public static final String FRAGMENT_ZIP_VIEWMODE_KEY = "FRAGMENT_ZIP_VIEWMODE_KEY";
    public static final String FRAGMENT_ZIP_SORT_PREFS_KEY = "FRAGMENT_ZIP_SORT_PREFS_KEY";
    public static final String FRAGMENT_IMAGE_VIEWMODE_KEY = "FRAGMENT_IMAGE_VIEWMODE_KEY";
    public static final String FRAGMENT_IMAGE_SORT_PREFS_KEY = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
    public static final String FRAGMENT_AUDIO_VIEWMODE_KEY = "FRAGMENT_AUDIO_VIEWMODE_KEY";
    public static final String FRAGMENT_AUDIO_SORT_PREFS_KEY = "FRAGMENT_AUDIO_SORT_PREFS_KEY";
    public static final String FRAGMENT_DOC_VIEWMODE_KEY = "FRAGMENT_DOC_VIEWMODE_KEY";
    public static final String FRAGMENT_DOC_SORT_PREFS_KEY = "FRAGMENT_DOC_SORT_PREFS_KEY";
    public static final String FRAGMENT_VIDEO_VIEWMODE_KEY = "FRAGMENT_VIDEO_VIEWMODE_KEY";
    public static final String FRAGMENT_VIDEO_SORT_PREFS_KEY = "FRAGMENT_VIDEO_SORT_PREFS_KEY";
    public static final String FRAGMENT_APK_VIEWMODE_KEY = "FRAGMENT_APK_VIEWMODE_KEY";
    public static final String FRAGMENT_APK_SORT_PREFS_KEY = "FRAGMENT_APK_SORT_PREFS_KEY";
    public static final String FRAGMENT_FILE_VIEWMODE_KEY = "FRAGMENT_FILE_VIEWMODE_KEY";
    public static final String FRAGMENT_FILES_SORT_PREFS_KEY = "FRAGMENT_FILES_SORT_PREFS_KEY";

    /**
     * These saved-state keys are shorter than their field names, and FRAGMENT_SAVED_CHECKLIST maps
     * to SAVED_CHECK_LIST, with an extra underscore. Search for the string, not the field name,
     * when tracing stored data.
     */
    public static final String FRAGMENT_SAVED_CUR_ROOT = "SAVED_CUR_ROOT";
    public static final String FRAGMENT_SAVED_OPTION_STATE = "SAVED_OPTION_STATE";
    public static final String FRAGMENT_SAVED_QUERY = "SAVED_QUERY";
    public static final String FRAGMENT_SAVED_ITEM_COUNT = "SAVED_ITEM_COUNT";
    public static final String FRAGMENT_SAVED_ORDER = "SAVED_ORDER";
    public static final String FRAGMENT_SAVED_CHECKLIST = "SAVED_CHECK_LIST";
    public static final int NO_PERMISSION_OTG = 5;

    /**
     * Item type codes run from 0 to 10 with no gaps or repeats. Add new types after 10 rather than
     * renumbering, because values already passed or stored keep their old numbers.
     */
    public static final int FRAGMENT_ITEM_TYPE_ALL = 0;
    public static final int FRAGMENT_ITEM_TYPE_IMAGE = 1;
    public static final int FRAGMENT_ITEM_TYPE_VIDEO = 2;
    public static final int FRAGMENT_ITEM_TYPE_AUDIO = 3;
    public static final int FRAGMENT_ITEM_TYPE_DOC = 4;
    public static final int FRAGMENT_ITEM_TYPE_APK = 5;
    public static final int FRAGMENT_ITEM_TYPE_ZIP = 6;
    public static final int FRAGMENT_ITEM_TYPE_FAVORITE = 7;
    public static final int FRAGMENT_ITEM_TYPE_BLUETOOTH = 8;
    public static final int FRAGMENT_ITEM_TYPE_DOWNLOAD = 9;
    public static final int FRAGMENT_ITEM_TYPE_STORAGE = 10;
    /**
     * Option states 0 to 3 reuse the same numbers as the item types and sort types, so an int by
     * itself does not show which group it belongs to.
     */
    public static final int FRAGMENT_OPTION_STATE_INIT = 0;
    public static final int FRAGMENT_OPTION_STATE_SELECT = 1;
    public static final int FRAGMENT_OPTION_STATE_SEARCH = 2;
    public static final int FRAGMENT_OPTION_STATE_SOURCE = 3;
    /**
     * Sort types 0 to 3; each group of codes is distinct only within itself.
     */
    public static final int FRAGMENT_SORT_TYPE_NAME = 0;
    public static final int FRAGMENT_SORT_TYPE_SIZE = 1;
    public static final int FRAGMENT_SORT_TYPE_DATE = 2;
    public static final int FRAGMENT_SORT_TYPE_TYPE = 3;
    /**
     * View modes are 0 for list and 1 for grid; any other int matches neither constant.
     */
    public static final int FRAGMENT_VIEWMODE_LIST = 0;
    public static final int FRAGMENT_VIEWMODE_GRID = 1;

    /**
     * Intents are matched on the exact action string, so the string text, not the field name, is
     * what has to agree.
     */
    public final static String ACTION_APP_SHORTCUT_DOWNLOAD = "com.melrolia.action.APP_SHORTCUT_DOWNLOAD";
    public final static String ACTION_FIH_BROWSER_DOWNLOAD_LOCATION = "com.melrolia.filemanager.DOWNLOAD_LOCATION";
    public final static String ACTION_FIH_FILEMANAGER_MYFAVORITE_SELECT = "com.melrolia.action.MYFAVORITE_SELECT";
    public final static String ACTION_FIH_FILEMANAGER_SHORTCUT_OPEN = "com.melrolia.action.SHORTCUT_VIEW";
    public final static String ACTION_FIH_FILEMANAGER_VIEW_PATH = "com.melrolia.action.SEARCH_RESULT_VIEW";
    public final static String EXTRA_FIH_FILEMANAGER_MYFAVORITE_ALLOW_MULTIPLE = "com.melrolia.extra.MYFAVORITE_ALLOW_MULTIPLE";
    public final static String EXTRA_FIH_FILEMANAGER_MYFAVORITE_VOLUME_ID = "com.melrolia.extra.MYFAVORITE_VOLUME_ID";
    public final static String LABEL_APP_SHORTCUT_DOWNLOAD = "DownloadFolder";
    /**
     * The leading space lets the value be appended straight to a column name: "title" + ORDER_ASC
     * gives "title ASC".
     */
    public final static String ORDER_ASC  = " ASC";
    public final static String ORDER_DESC = " DESC";
    /**
     * The standard MIME type for Android package files.
     */
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    public static final String EMAIL_CACHE = "Email cache";
    public static final String BT_CACHE = "Bluetooth cache";
    public static final String EMAIL_ATTACHMENT = "Email attachment";
    public final static String FILEMANAGER_PREFS_HDC_KEY = "FILEMANAGER_PREFS_HDC";
    public final static String FILEMANAGER_PREFS_VERSION = "FILEMANAGER_PREFS_VERSION";
    public final static String FILEMANAGER_PREFS_THUMB_W_PX = "FILEMANAGER_PREFS_THUMB_W_PX";
    public final static String FILEMANAGER_PREFS_THUMB_H_PX = "FILEMANAGER_PREFS_THUMB_H_PX";
    public final static String FILEMANAGER_PREFS_SHOW_SET_AS_MENU_KEY = "FILEMANAGER_PREFS_SHOW_SET_AS_MENU_KEY";
    public final static String FILEMANAGER_PREFS_SHOW_APK_LIST_KEY = "FILEMANAGER_PREFS_SHOW_APK_LIST_KEY";
    public final static String FILEMANAGER_PREFS_USE_FIHMUSIC = "FILEMANAGER_PREFS_USE_FIHMUSIC";
    public final static String FILEMANAGER_PREFS_USE_SETALARM = "FILEMANAGER_PREFS_USE_SETALARM";
    public final static String FILEMANAGER_PREFS_DB_CHANGE_KEY = "FILEMANAGER_PREFS_DB_CHANGE_KEY";
    /**
     * 8704 lies in the 87xx range that most message and request codes below use. Keep any new code
     * distinct from the others checked in the same place.
     */
    public final static int MSG_MEDIA_CONTENT_CHANGED = 8704;

	public final static String BROADCAST_INTENT_SPINNER_LIST_CHANGE = "BROADCAST_INTENT_SPINNER_LIST_CHANGE";
	public final static String DOWNLOAD_PATH_KEY = "DOWNLOAD_PATH";

	public final static String MSG_SDCARD_FILE_TYPE = "MIMEType";
	/**
	 * 2201 lies outside the 87xx range that MSG_MEDIA_CONTENT_CHANGED is in, so it cannot collide
	 * with that code.
	 */
	public final static int MSG_MEDIA_CONTENT_CHANGED_FINISH = 2201;

	public static final String APK_SCANER_PREFS = "APK_SCANER_PREFS";
	public static final String APK_SCANER_SCANED = "APK_SCANER_SCANED";
	public static final String APK_SCANER_BROADCAST_INTENT_FILTER = "com.melrolia.filemanager.apkscaner";
	public static final String APK_SCANER_BROADCAST_INTENT_START_SCAN = "APK_SCANER_BROADCAST_INTENT_START_SCAN";

	public static final String SPINNERLIST_CUR_POSITION = "SPINNERLIST_CUR_POSITION";
	public static final String SPINNERITEM_ROOT = "SPINNERITEM_ROOT";

	public static final String SPINNER_CURRENT_ITEM_ISREMOVABLE = "SPINNER_CURRENT_ITEM_ISREMOVABLE";
	public static final String SPINNER_CURRENT_ITEM_ISCLOUD = "SPINNER_CURRENT_ITEM_ISCLOUD";
    public static final String UPDATE_RECENT_SDCARD_PATH = "UPDATE_RECENT_SDCARD_PATH";
    public static final String UPDATE_FAVORITE_SDCARD_PATH = "UPDATE_FAVORITE_SDCARD_PATH";
	public static final String M_PERMISSION_REQ_CLASS_FROM = "m_permission_req_class_from";
	public static final String M_PERMISSION_REQ_SELECT_MIMETYPE = "m_permission_req_select_mimetype";
	public static final String M_PERMISSION_REQ_SELECT_IS_MULTI = "m_permission_req_select_is_multi";
    public static final String M_PERMISSION_REQ_SHORTCUT_URI = "m_permission_req_shortcut_uri";

	public static final String PLAYLIST_SOURCE_PATH = "PLAYLIST_SOURCE_PATH";

	public static final String PLAYLISTS_SOURCE_PATH = "PLAYLISTS_SOURCE_PATH";

    public static final String KEY_APP_FIRST_USE = "key_app_first_use";
    public static final String KEY_APP_LAST_VERSION = "key_app_last_version";

    public static final String SEARCH_SPINNER_CURRENT_ITEM_FROM = "search_spinner_current_item_from";
    public static final String SHORTCUT_INFO="SHORTCUT_INFO";
	public static final String IS_FROM_FILEMANAGER="IS_FROM_FILEMANAGER";
	public static final String IS_FROM_CUSTOMFRAGMENT="IS_FROM_CUSTOMFRAGMENT";
    public static final String PREFS_OAUTH_BAIDU_NETWORK_KEY = "PREFS_OAUTH_BAIDU_NETWORK_KEY";
    public static final String PREFS_OAUTH_SUGARSYNC_NETWORK_KEY = "PREFS_OAUTH_SUGARSYNC_NETWORK_KEY";

	public static final String FIH_BT_DOWNLOADER_CLIENT = "com.fih.downloader.client";
	/**
	 * An intent extra key matched by its exact string.
	 */
	public static final String FIH_LAN_USER_ID_KEY = "com.melrolia.wirelesshd.extra.accountId";
	public static final int MSG_SHOW_RENAME_TOAST = 8706;
	// 8709
	public static final int MSG_SHOW_COPYING_TOAST = 8709;
	// 8710
	public static final int FIH_SEARCH_RESULT_CLOUD = 8710;
	// 8711
	public static final int FIH_SEARCH_FILTER = 8711;
	// 8723
    public static final int REQ_PICK_OTG_PATH = 8723;
    /**
     * The OTG request codes are declared out of order: the values run 8720, 8721, 8722 and then
     * 8723, which is declared above.
     */
    public static final int REQ_DELETE_OTG_FILE = 8720;
    public static final int REQ_ADD_OTG_FILE = 8721;
    public static final int REQ_RENAME_OTG_FILE = 8722;
	public static final int REQ_SCORING_MECH = 8725;
	public static final int REQ_MULTI_SHARE = 8724;
	public static final int MSG_PASTE_SAME_FILE = 8728;
	/**
	 * 8724 to 8729 are each used once across these request and share codes, although they are
	 * declared out of order.
	 */
	public static final int FILEMANAGER_SHARE_LINK = 8726;
	public static final int REQ_ADD_PLAYLIST = 8729;
	public static final int FILEMANAGER_SHARE_LINK_FAIL = 8727;
	public static final int MSG_SHOW_HAVE_SAME_FILE_TOAST = 8736;
    public static final int FILEMANAGER_PERMISSION_NOTIFICATION_ID = 8737;
	public static final int FILEMANAGER_QUERY_HOLDER_LIST = 8738;
	public static final int MSG_SELECT_STORAGE_UPLOAD = 8448;
	/**
	 * Each _AGAIN code is one more than its base for storage writes (24577 then 24578) and for
	 * accounts (25345 then 25346), but not for phone state: 24833 and 25090 are 257 apart.
	 */
	public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 24577;
	public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN = 24578;
    public static final int PERMISSIONS_REQUEST_MULTIPLE_PERMISSIONS = 25601;

    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 24833;
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE_AGAIN = 25090;
    public static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 25345;
    public static final int PERMISSIONS_REQUEST_GET_ACCOUNTS_AGAIN = 25346;

	/**
	 * Concatenation calls File.toString(), which gives the path. For a storage root of /sdcard
	 * this yields /sdcard/Download, fixed at class load.
	 */
	public static final String DOWNLOAD_DIRECTORY = Environment.getExternalStorageDirectory()
			+ File.separator + "Download";
	public static final String QQ_BROWSER_DOWNLOAD_DIRECTORY = Environment.getExternalStorageDirectory()
			+ File.separator + "QQBrowser";

	// time in Millisecond
	public static final int BAIDU_CLOUD_TIME_OUT_MS = 15000;
	/**
	 * Not final: one process-wide value that any caller can change. It starts at -1 and is reset
	 * only when the process restarts.
	 */
	public static int PASTE_MODE = -1;

    public static final String MSG_CLOUD_DISK_COPY = "MSG_CLOUD_DISK_COPY";
    public static final int MSG_SHOW_MOVE_FAIL_TOAST = 8707;
    public static final int MSG_SHOW_MOVE_SUCCESS_TOAST = 8708;
    /**
     * FRAGMENT_MSG_CLOUD_REQ_MOVE_FINISH below has this same value, 8718. A switch listing both as
     * case labels would not compile, and an equality test cannot tell them apart.
     */
    public static final int FIH_SEARCH_RESULT_FAVORITE = 8718;
    public static final int FIH_SEARCH_RESULT_RECENT = 8719;
    public static final int FRAGMENT_MSG_CLOUD_REQ_MOVE_FINISH = 8718;
    /**
     * A long with no unit in its name; the unit depends on the clock it is compared against.
     */
    public static final long CLICK_LIMIT_TIME = 500;
    public static final String BLUETOOTH_DIRECTORY = Environment.getExternalStorageDirectory()
            + File.separator + "Bluetooth";
    /**
     * An int count limit of 10.
     */
    public static final int CHECK_MAX_COUNT_FOR_START_THREAD_QUERY_AUDIO_DB = 10;
    public static final String FETCH_FILE_MULTI_MODE = "FETCH_FILE_MULTI_MODE";
    public static final String FETCH_FILE_EXTRAS_CROP = "FETCH_FILE_EXTRAS_CROP";
    public static final String FETCH_FILE_EXTRAS_IMG_PATH = "FETCH_FILE_EXTRAS_IMG_PATH";
    public static final String FETCH_FILE_EXTRAS_IMG_TYPE = "FETCH_FILE_EXTRAS_IMG_TYPE";
    public static final String FETCH_FILE_TYPE = "FETCH_FILE_TYPE";
    public static final String FETCH_FILE_MIMETYPE = "FETCH_FILE_MIMETYPE";
    public static final String FETCH_FILE_EXT_NAME = "FETCH_FILE_EXT_NAME";
    public static final String FETCH_FILE_SPECIAL_MIMETYPE = "FETCH_FILE_SPECIAL_MIMETYPE";

    /**
     * These OTG access codes and NO_PERMISSION_OTG (5) take the values 0, 3, 4 and 5, with none
     * repeated. They are plain ints, separate from the OTGPermissionType enum below.
     */
    public static final int FILE_PERMISSION = 0;
    public static final int FILE_PERMISSION_OTG = 3;
    public static final int DOCUMENTFILE_PERMISSION_OTG = 4;


    public static final String FETCH_FOLDER_TYPE = "FETCH_FOLDER_TYPE";
    public static final String FETCH_FOLDER_FROM = "FETCH_FOLDER_FROM";
    public static final String FETCH_FOLDER_APPID_KEY = "FETCH_FOLDER_APPID_KEY";
    public static final String FETCH_FOLDER_FETCH_PATH_KEY = "FETCH_FOLDER_FETCH_PATH_KEY";
    public static final String FETCH_FOLDER_FETCH_PATH_KEY2 = "FETCH_FOLDER_FETCH_PATH_KEY2";
    public static final String FETCH_FOLDER_SPINNER_POSITION = "FETCH_FOLDER_SPINNER_POSITION";

    /**
     * This delete/refresh/transfer group runs 4096 to 4105: 0x1005 is 4101 and 0x1009 is 4105, and
     * 4098 is defined further down as FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL.
     */
    public static final int FRAGMENT_MSG_DELETE_START = 4096;
    public static final int FRAGMENT_MSG_DELETE_FINISH = 4097;
    public static final int FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_OK = 4099;
    public static final int FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_CANCEL = 4100;
    public static final int FRAGMENT_MSG_CLOUD_CREATEFOLDER_FINISH = 0x1005;
    /**
     * 0x2000 is 8192, which lies outside the 4096–4105 fragment message group.
     */
    public static final int MSG_CLOUDENGIN_SIGNOUT_CONFIRM_OK = 0x2000;
    public static final int FRAGMENT_MSG_REFRESH = 0x1006;
    public static final int FRAGMENT_MSG_PASTE_FINISH = 0x1007;
    public static final int FRAGMENT_MSG_DOWNLOAD_FINISH = 0x1008;
    public static final int FRAGMENT_MSG_UPLOAD_FINISH = 0x1009;

    //for fragment
    public static final String FIHFILE_SIZE = "FIHFILE_SIZE";
    /**
     * These key strings also equal their field names, so each fragment argument key is distinct.
     */
    public static final String FIHFILE_ISFOLDER = "FIHFILE_ISFOLDER";
    public static final String FIHFILE_PATH = "FIHFILE_PATH";
    public static final String FIHFILE_APPID = "FIHFILE_APPID";
    public static final String FIHFILE_PARENTID = "FIHFILE_PARENTID";
    public static final String FIHFILE_ID = "FIHFILE_ID";
    public static final String FIHFILE_CURRENTPATHID = "FIHFILE_CURRENTPATHID";
    public static final String FIHFILE_MIMETYPE = "FIHFILE_MIMETYPE";
    public static final int FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL = 4098;
    /**
     * Written out in full, unlike the directory paths above that are built from Environment.
     */
    public static final String SDCARD_PATH = "/storage/sdcard";
    public static final String RECEIVE_MOUNTED_FROM_WHERE = "MOUNTED_FROM_WHERE";
    public static final String FILEMANAGER_TO_ZIP_FLAG = "FILEMANAGER_TO_ZIP_FLAG";
    public static final String FILEMANAGER_DEBUG_STAUTS = "FILEMANAGER_DEBUG_STAUTS";

    //for commonDialog
    public static final int MSG_COMMONDLG_CANCEL = 0x1100;

    /**
     * The key text differs from the field name, so search for the string when matching sender and
     * receiver.
     */
    public static final String FIH_CLOUD_REFRESH_COUNT_SEARCH_RESULT = "CloudAgent_Response_To_SearchActivity";
    // OTG file
    public static int PausePosition = 0;
    /**
     * Mutable statics shared by the whole process, together with PausePosition above, which starts
     * at 0. They keep the last values written until the process ends.
     */
    public static String PauseFilePath = "";
    public static String fileName = "FiLeMaNaGeR";

    /**
     * Starts as NONE and can be reassigned by any caller, so readers see whatever was set last.
     */
    public static OTGPermissionType mOTGPermission = OTGPermissionType.NONE;

    /**
     * The enum has only one constant, so this field starts as the only non-null value it can hold.
     */
    public static DocumentFileUriDialogType OTG_DOCUMENT_FILE_URI_DIALOG = DocumentFileUriDialogType.OTG_URI_DIALOG;

    /**
     * Three states: NONE, FILE and DOCUMENTFILE.
     */
    public static enum OTGPermissionType {NONE,FILE,DOCUMENTFILE}

    public static enum DocumentFileUriDialogType {OTG_URI_DIALOG}
    
    /**
     * Action strings for sending intents; they must match the target's filter exactly.
     */
    public static final String FIH_FEEDBACK_ACTION = "com.melrolia.customerfeedback.appFeedback";
    public static final String FIH_RATE_ACTION = "com.melrolia.customerfeedback.appComment";
   
}
