package com.melrolia.lanclient;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melrolia.filemanager.util.LogTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provide LAN device-class to support UI element in  Cloud module.
 *
 */
public class LanDeviceUtil {
	private static final String TAG = "LanDeviceUtil";
	
	public static final String CONTENT_AUTHORITY_SLASH = "content://" + "wirelesshd" + "/" + "0/";
	public static final String USER_MAIN_SLASH ="0/";
	public static final String AUTHORITY = "wirelesshd";
	public static Uri Device_URI = Uri.parse(CONTENT_AUTHORITY_SLASH
			+ "device");
	public static Uri User_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "userinfo");

	public static final String user_id = "_id";
	public static final String user_name = "accountname";
	public static final String user_ip = "ipAddress";
	public static final String user_mac = "macAddress";
	public static final String user_devicename = "deviceName";
	public static final String user_protocol = "protocol";
	public static final String user_deviceid= "deviceId";
	public static final String user_current = "current";
	public static final String user_domain = "domain_name";
	public static final String user_available = "available";
	public static final String file_table = "file";
	public static final String LAN_DISK_ROOT_PATH = File.separator;
	/**
	 * Shared cache of available users. refreshLanDevice clears and refills this same list, and
	 * getLanUsers returns it directly.
	 */
	private static List<MyLanUser> myLanUser =new ArrayList<MyLanUser>();
	   
	
    private static final String[] UserColumns =
        new String[] {user_id,user_name,user_ip,user_mac,user_devicename,user_protocol,user_deviceid,user_current,user_domain,user_available};

	/**
	 * Reloads the available LAN users.
	 * @param context
	 */
	public static void refreshLanDevice(Context context){
		 resetUser(context);
	}
	/**
	 * The list is cleared before the cursor is checked, so a null cursor leaves it empty. Only
	 * rows whose available column equals 1 are kept.
	 */
	private static void resetUser(Context context) {
		Cursor startCursor = null;
		startCursor = context.getContentResolver().query(User_URI,
				UserColumns, null, null, null);
		myLanUser.clear();
		if (startCursor != null) {
			if (startCursor.moveToFirst()) {

				while (!startCursor.isAfterLast()) {
					MyLanUser user =new MyLanUser();
					user.id = startCursor.getLong(startCursor
							.getColumnIndex(LanDeviceUtil.user_id));
					user.name = startCursor.getString(startCursor
							.getColumnIndex(LanDeviceUtil.user_name));
					user.ip = startCursor.getString(startCursor
							.getColumnIndex(LanDeviceUtil.user_ip));
					user.mac = startCursor.getString(startCursor
							.getColumnIndex(LanDeviceUtil.user_mac));
					user.deviceName = startCursor.getString(startCursor
							.getColumnIndex(user_devicename));
					user.protocol = startCursor.getLong(startCursor
							.getColumnIndex(user_protocol));
					user.deviceId = startCursor.getLong(startCursor
							.getColumnIndex(user_deviceid));
					user.current = startCursor.getLong(startCursor
							.getColumnIndex(user_current));
					user.domainName = startCursor.getString(startCursor
							.getColumnIndex(user_domain));	
					user.available = startCursor.getInt(startCursor
							.getColumnIndex(user_available))==1;	
					if(user.available){
						myLanUser.add(user);
					}
					startCursor.moveToNext();
				}

			}
			startCursor.close();
		}
		LogTool.d(TAG,"Get "+myLanUser.size()+" lan user");
	  }
	/**
	 * Get a reference of the DEVICES
	 * @return	the devices list of lan
	 */
	public static List<MyLanUser> getLanUsers() {
			// Returns the cached list itself, not a copy, so its contents change on the next
			// refresh.
			return myLanUser;
	}
	/**
	 * Get the app id for LAN disk
	 * @param context
	 * @param id user id
	 * @return the package name, followed by "/mac/id" if the user is known
	 */
	 public static String getAppIdFromUserId(Context context, long id){
	    	// Example: package "pkg" and cached user 5 with mac "m" give "pkg/m/5". An id of 0 or
	    	// less, or an id that is not cached, yields only the package name.
	    	String appid=context.getPackageName();
	    	if(id>0){
	    		for(MyLanUser user:LanDeviceUtil.getLanUsers()){
	    			if(user.id==id ){
	    				appid=appid+"/"+user.mac+"/"+user.id;
	    				break;
	    			}
	    		}
	    	}
	    	return appid;
	    }
	 /**
	  * Get the files uri for LAN disk
	  * @param id user id
	  * @return the uri of the LAN disk
	  */
	 public static Uri getFilesUriFromUserId(long id){
		 Uri uri = Uri.parse("content://" + LanDeviceUtil.AUTHORITY + "/"
	               		 +Long.toString(id)
	               		 +"/"
	               		 + LanDeviceUtil.file_table);
		 return uri;
	 }
	/**
	 * Get all the DEFAULT APP ID of the LAN disks.
	 * @param context Should be the user context of the application.
	 * @return All the LAN disk app ids, list<String>
	 */
	 public static List<String> getAllAppId(Context context) {
			// One entry per cached user, in cache order.
			List<String> appIds = new ArrayList<String>();
			for (MyLanUser user : getLanUsers()) {
				appIds.add(getAppIdFromUserId(context,user.id));
			}
			return appIds;
		}
	/**
	 * Get the files uri for LAN disk
	 *
	 * @param appID
	 * @return null if appID is invalid
	 */
	public static Uri getFilesUriFromAppID(String appID) {
		Uri uri = null;
		String userid;

		if (!TextUtils.isEmpty(appID)) {

			// Splits on "/", so "pkg/m/5" becomes ["pkg","m","5"] and index 2 is the user id.
			// Fewer than three segments gives null. The segment is used as it is, with no numeric
			// check.
			String[] result = appID.split(LAN_DISK_ROOT_PATH);
			if (result != null) {
				if (result.length >= 3) {
					userid = result[2];
					uri = Uri.parse("content://" + LanDeviceUtil.AUTHORITY + "/"
							+ userid + "/" + LanDeviceUtil.file_table);
				}
			}

		}
		return uri;
	}
	/**
	 * Get user id from given AppID, the form of App id is defined by {@link LanDeviceUtil#getAppIdFromUserId(Context, long)}
	 *
	 * @param appID
	 * @return -1 if appID is invalid
	 */
	public static long getUserIDFromAppID(String appID) {
		long userId = -1;
		String strUserID;

		if (!TextUtils.isEmpty(appID)) {

			String[] result = appID.split(LAN_DISK_ROOT_PATH);
			if (result != null) {
				if (result.length >= 3) {
					strUserID = result[2];

					// A non-numeric third segment makes Long.parseLong throw
					// NumberFormatException.
					userId = Long.parseLong(strUserID);
				}
			}
		}
		return userId;
	}
	/**
	 * Get the domain name of the LAN disk with the given App ID
	 *
	 * @param appID
	 * @return empty if given app id is invalid
	 */
	public static String getDomianNameFromAppID(String appID) {
		String domain = "";
		String strUserID;
		long lUserID;

		if (!TextUtils.isEmpty(appID)) {

			String[] result = appID.split(LAN_DISK_ROOT_PATH);
			if (result != null) {
				if (result.length >= 3) {
					strUserID = result[2];
					// A non-numeric segment throws here as well. The result is "" when the id is
					// not cached, otherwise the cached domain name, which is null if that column
					// was null.
					lUserID = Long.parseLong(strUserID);
					for (MyLanUser user : LanDeviceUtil.getLanUsers()) {
						if (user.id == lUserID) {
							domain = user.domainName;
							break;
						}
					}
				}
			}
		}
		return domain;
	}
	}
