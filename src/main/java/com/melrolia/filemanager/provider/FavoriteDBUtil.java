/*
 * Wraps the myfavorite content provider table: it builds the table's URIs and column names and
 * offers static helpers that insert, query, update and delete favorite rows through a
 * ContentResolver. Before a local file is added, getRefreshFileInfo fills its media-store columns
 * (id, format, title, media type, MIME type) from MediaStore's external files table and falls back
 * to a MIME type guessed from the path. Rows are found either by a row id appended to CONTENT_URI
 * or by the triple of favorite type, favorite name and _data path. isExitsInFavorite writes that
 * type and name onto the FihFile, and RemoveFromFavorite later reads them from it. The add and
 * remove helpers call notifyChange on CONTENT_URI so that observers reload.
 */
package com.melrolia.filemanager.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.CustomFragment;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.myfavorite.Favorite;
import com.melrolia.filemanager.myfavorite.FavoriteItem;
import com.melrolia.filemanager.myfavorite.FavoriteService;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members: the media-store lookup helpers and the MyFavorite contract with its
 * database helpers.
 */
public class FavoriteDBUtil {

	public static final String AUTHORITY = "com.melrolia.filemanager.myfavorite";
	
	
	private static final String TAG = "favorite";

	private static final String SCHEME = "content://";
	
	/**
	 * Fills in the media store columns and the MIME type of a file.
	 * 
	 * @param context
	 * @param mIndexFiHfile fih file object
	 * @return fih file object
	 */
	public static FihFile getRefreshFileInfo(final Context context, FihFile mIndexFiHfile) {
		
		String mMIMEType = mIndexFiHfile.mCustFileColumns.mMIMEType;
        // look up files that are not yet known in the media store
		if (!mIndexFiHfile.mIsFolder) {
			// A file id of 0 means the file has not been matched to a media-store row yet, so the
			// MediaStore query runs only then. Folders never run it.
			if (mIndexFiHfile.mCustFileColumns.mFileID == 0) {
				ContentResolver resolver = context.getContentResolver();
				// Selects the media-store row whose DATA column equals this file's path, formatted
				// as SQL text by Utils.getDBString.
				final String where = MediaStore.MediaColumns.DATA + " = "
						+ Utils.getDBString(mIndexFiHfile.mPath);
				final String[] projection = {MediaStore.Files.FileColumns._ID, "format",
						MediaStore.MediaColumns.TITLE, MediaStore.Files.FileColumns.MEDIA_TYPE,
						MediaStore.MediaColumns.MIME_TYPE};
				Cursor cursor = null;
				try {
					// Queries the external volume's files table. Only the first matching row is
					// read, and its values overwrite the five cached columns.
					cursor = resolver.query(MediaStore.Files.getContentUri("external"), projection, where, null, null);
					if (null != cursor && cursor.moveToFirst()) {
						mIndexFiHfile.mCustFileColumns.mFileID = cursor.getInt(cursor
								.getColumnIndex(MediaStore.Files.FileColumns._ID));
						mIndexFiHfile.mCustFileColumns.mFormat = cursor.getInt(cursor
								.getColumnIndex("format"));
						mIndexFiHfile.mCustFileColumns.mTitle = cursor.getString(cursor
								.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
						mIndexFiHfile.mCustFileColumns.mMediaType = cursor.getInt(cursor
								.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
						mIndexFiHfile.mCustFileColumns.mMIMEType = cursor.getString(cursor
								.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
					}
				} catch (Exception e) {
				} finally {
					if (null != cursor) {
						cursor.close();
					}
				}
			}
		}
		
		if (mIndexFiHfile.mCustFileColumns.mMIMEType == null) {
			String contentName = MimeTypeMap.getSingleton().getMimeTypeFromPath(mIndexFiHfile.mPath);
			if (contentName != null) {
				mIndexFiHfile.mCustFileColumns.mMIMEType = contentName;
			} else {
				mIndexFiHfile.mCustFileColumns.mMIMEType = "*/*";
			}
		}
		
		return mIndexFiHfile;
	}
	
	/**
	 * Builds refreshed FihFiles from the paths held by the view holders. A null item, or any
	 * storage type other than TYPE_LOCAL, returns an empty list.
	 */
	public static ArrayList<FihFile> getFihfileCus(Activity activity, SpinnerListItem item, ArrayList<CustomFragment.ViewHolder> viewholder) {
		
		ArrayList<FihFile> fihfilelist = new ArrayList<FihFile>();
		
		if (item == null) {
			return fihfilelist;
		}
		
		if (item.type == StorageType.TYPE_LOCAL) {
			for (CustomFragment.ViewHolder vh : viewholder) {
				File ftem = new File(vh.strPath);
				FihFile fihfile = new FihFile(ftem);
				FihFile fihfilenew = FavoriteDBUtil.getRefreshFileInfo(activity, fihfile);
				fihfilelist.add(fihfilenew);
			}
		}
		
		return fihfilelist;

	}
	
	/**
	 * Column names for the favorite name and favorite type. The fields are public static but not
	 * final, and MyFavorite copies their values into its own constants when the class loads.
	 */
	public static final class FavoriteInfo {
    	
        public static String favoriteType = "favoriteType";
        public static String favoriteName = "favoriteName";
    }

	/**
	 * Contract for the myfavorite table plus the helpers that read and write it. Row URIs are
	 * CONTENT_URI with the row _id appended through ContentUris.withAppendedId.
	 */
	public static final class MyFavorite implements
			BaseColumns {

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/myfavorite");

		/**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * favorites.
         */
        public static final String CONTENT_TYPE = 
        		"vnd.android.cursor.dir/vnd.google.myfavorite";

        /**
         * The MIME type of a single favorite.
         */
        public static final String CONTENT_ITEM_TYPE =
        		"vnd.android.cursor.item/vnd.google.myfavorites";

		private static final String PATH_MYFAVORITE = "/myfavorite";
		private static final String PATH_MYFAVORITE_ID = "/myfavorite/";
		/**
		 * The content:// style URL for a single row in the myfavorite table.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY
				+ PATH_MYFAVORITE_ID);

	    /**
		 * The content URI for a single myfavorite. Appending the row ID to this
		 * URI retrieves a single myfavorite.
		 */
		public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY
				+ PATH_MYFAVORITE_ID + "/#");

		/**
		 * Column holding the favorite name.
		 */
		public static final String FAVORITE_NAME = FavoriteInfo.favoriteName;

		/**
		 * Column holding the favorite type.
		 */
		public static final String FAVORITE_TYPE = FavoriteInfo.favoriteType;


        public static final int FAVORITE_ADDED_NONE = 0;

        public static final int FAVORITE_ADDED_SOME = 1;

        public static final int FAVORITE_ADDED_ALL = 2;

        public static final String TABLE_NAME = "myfavorite";
		/**
		 * For local favorites this holds the MediaStore _id found by getRefreshFileInfo (0 if
		 * none). getFileListCheckID also uses it as the key for cloud favorites.
		 */
		public static final String FILE_ID = "file_id";

		public static final String FAVORITE_ID = BaseColumns._ID;// "_id"

		public static final String DATA =  MediaStore.MediaColumns.DATA;// "_data";
		
		/**
		 * The add helpers here always write 0 into this column.
		 */
		public static final String PARENT = "parent";
		
		/**
		 * Written as 1 on insert and updated by updateFavoriteInfo.
		 * getFilePathArrayByIDFromFavorite returns only rows where it equals 1.
		 */
		public static final String ISEXISTS =  "is_exists";
		
		public static final String SIZE =  MediaStore.MediaColumns.SIZE;// "_size";
		
		public static final String FORMAT = "format";
		
		public static final String MIME_TYPE = MediaStore.MediaColumns.MIME_TYPE;
		
		public static final String DISPLAY_NAME =  MediaStore.MediaColumns.DISPLAY_NAME;
		
		public static final String DATE_MODIFIED = MediaStore.MediaColumns.DATE_MODIFIED;
			
		public static final String MEDIA_TYPE =  MediaStore.Files.FileColumns.MEDIA_TYPE;
		
		public static final String TITLE_TYPE = MediaStore.MediaColumns.TITLE;
		
		/**
		 * In a path such as myfavorite/<id>, segment 0 is the table name and segment 1 is the row
		 * id.
		 */
		public static final int EVENTTYPE_ID_PATH_POSITION = 1;

		/**
		 * An empty list shows a toast and returns. Only TYPE_LOCAL items are inserted; other types
		 * return silently without a toast. Each file is refreshed first, so its file id and MIME
		 * columns are filled before the row is written.
		 */
		public static void addToFavorite(final Context context,
			final SpinnerListItem item, final ArrayList<FihFile> files) {

			if (0 == files.size()) {
				Toast.makeText(context, R.string.fih_file_browser_error_gen_operation, 0)
						.show();
				return;
			}
			
			final Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
						
			ContentValues values = new ContentValues();
			String ftype = Utils.getFavoriteType(item);
			String fname = Utils.getFavoriteName(item);

			
			// One ContentValues object is reused for every file. Every key is put again on each
			// pass, so no value from the previous file is carried over.
			if (item.type == StorageType.TYPE_LOCAL) {
				for (FihFile fileinfo : files) {
					fileinfo = FavoriteDBUtil.getRefreshFileInfo(context, fileinfo);
					
					values.put(MyFavorite.FAVORITE_NAME, fname);
					values.put(MyFavorite.FAVORITE_TYPE, ftype);
					values.put(MyFavorite.FILE_ID, fileinfo.mCustFileColumns.mFileID);
					values.put(MyFavorite.DATA, fileinfo.mPath);
					values.put(MyFavorite.PARENT, 0);
					values.put(MyFavorite.SIZE, fileinfo.mSize);
					values.put(MyFavorite.FORMAT, fileinfo.mCustFileColumns.mFormat);
					values.put(MyFavorite.MIME_TYPE, fileinfo.mCustFileColumns.mMIMEType);
					values.put(MyFavorite.DISPLAY_NAME, fileinfo.mName);
					values.put(MyFavorite.DATE_MODIFIED, fileinfo.mModified);
					values.put(MyFavorite.MEDIA_TYPE, fileinfo.mCustFileColumns.mMediaType);
					values.put(MyFavorite.TITLE_TYPE, fileinfo.mCustFileColumns.mTitle);
					values.put(ISEXISTS, 1);
					
					// A constraint violation raised by the insert is logged and the loop goes on
					// with the next file, so one rejected row does not stop the rest.
					try {
						context.getContentResolver().insert(uri, values);
					} catch (SQLiteConstraintException e) {
						Log.d(TAG, "e: " + e.getMessage().toString());
					}
					// Runs inside the loop, so observers get one change notification per file.
					context.getContentResolver().notifyChange(uri, null);
				}
			}
		}
		/**
		 * Same insert flow as addToFavorite, but each file is first checked against the table. The
		 * check comes before the insert, so it sees the table as it was before this file's row was
		 * added.
		 */
		public static void addToFavoriteMenu(final Context context,
				final SpinnerListItem item, final ArrayList<FihFile> files) {

				if (0 == files.size()) {
					Toast.makeText(context, R.string.fih_file_browser_error_gen_operation, 0)
							.show();
					return;
				}
				
				final Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
					
				
				ContentValues values = new ContentValues();
				String ftype = Utils.getFavoriteType(item);
				String fname = Utils.getFavoriteName(item);

				int existsNumber = 0;
				if (item.type == StorageType.TYPE_LOCAL) {
					for (FihFile fileinfo : files) {
						fileinfo = FavoriteDBUtil.getRefreshFileInfo(context, fileinfo);
						// Besides the lookup, this call writes the item's favorite type and name
						// into the file's mCustFileColumns.
						if (isExitsInFavorite(context, item, fileinfo)) {
							existsNumber++;
						}
						values.put(MyFavorite.FAVORITE_NAME, fname);
						values.put(MyFavorite.FAVORITE_TYPE, ftype);
						values.put(MyFavorite.FILE_ID, fileinfo.mCustFileColumns.mFileID);
						values.put(MyFavorite.DATA, fileinfo.mPath);
						values.put(MyFavorite.PARENT, 0);
						values.put(MyFavorite.SIZE, fileinfo.mSize);
						values.put(MyFavorite.FORMAT, fileinfo.mCustFileColumns.mFormat);
						values.put(MyFavorite.MIME_TYPE, fileinfo.mCustFileColumns.mMIMEType);
						values.put(MyFavorite.DISPLAY_NAME, fileinfo.mName);
						values.put(MyFavorite.DATE_MODIFIED, fileinfo.mModified);
						values.put(MyFavorite.MEDIA_TYPE, fileinfo.mCustFileColumns.mMediaType);
						values.put(MyFavorite.TITLE_TYPE, fileinfo.mCustFileColumns.mTitle);
						values.put(ISEXISTS, 1);
						
						try {
							context.getContentResolver().insert(uri, values);
						} catch (SQLiteConstraintException e) {
							Log.d(TAG, "e: " + e.getMessage().toString());
						}
						context.getContentResolver().notifyChange(uri, null);
					}
				}
			}
		
		/**
		 * Picks the toast text from the selection size and the two counts. The first file's name
		 * is always the format argument. For example, 3 selected files with addWaitNum 2 and
		 * delItemNum 1 reach the last branch and show add_one_tip_exists_more with that name and
		 * 1.
		 */
		public static void showMenuFavoriteAddTip(Context context, ArrayList<FihFile> selectedlist, int delItemNum, int addWaitNum) {
			
			if (0 == selectedlist.size()) {
				String tipString = context.getResources()
						.getString(R.string.fih_file_browser_error_gen_operation);
				ToastUtil.showToast(context, tipString);
			} else if (1 == selectedlist.size()) {
				if (addWaitNum == 1) {
					String tipString = context.getResources()
							.getString(R.string.fih_favorite_select_add_tip_exists_one, selectedlist.get(0).mName);
					ToastUtil.showToast(context, tipString);
				}else{
					String tipString = context.getResources()
							.getString(R.string.fih_favorite_menu_add_tip_added_one, selectedlist.get(0).mName);
					ToastUtil.showToast(context, tipString);
				}
			} else if (1 < selectedlist.size()) {
				// With several files, addWaitNum 0 reports an add with delItemNum as the count.
				// Otherwise delItemNum chooses between the plural and singular "exists" messages.
				if (addWaitNum == 0) {
					String tipString = context.getResources()
							.getString(R.string.fih_favorite_menu_add_tip_added_more, selectedlist.get(0).mName, delItemNum);
					ToastUtil.showToast(context, tipString);
				} else {
					if (delItemNum > 1){
						String tipString = context.getResources()
								.getString(R.string.fih_favorite_menu_add_tip_exists_more, selectedlist.get(0).mName, delItemNum);
						ToastUtil.showToast(context, tipString);
					}else{
						String tipString = context.getResources()
								.getString(R.string.fih_favorite_menu_add_one_tip_exists_more, selectedlist.get(0).mName, delItemNum);
						ToastUtil.showToast(context, tipString);
					}
				}
			}
			
		}

		/**
		 * Deletes one row per file, matched on name, type and path. The name and type are read
		 * from the file's mCustFileColumns, so they must already have been filled in, for example
		 * by isExitsInFavorite. Observers get a single notification after the whole loop.
		 */
		public static void RemoveFromFavorite(final Context context, final Handler h, final SpinnerListItem item, final ArrayList<FihFile> delist) {
			
			final Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			// The placeholders are bound in the order name, type, path. This order must match
			// selectionArgs below.
			String where = FavoriteInfo.favoriteName + " = ? and " + FavoriteInfo.favoriteType + " = ? and _data = ? ";
			
			for (FihFile curDelItem : delist) {
				
				String[] selectionArgs = new String[] {curDelItem.mCustFileColumns.mFavoriteName, curDelItem.mCustFileColumns.mFavoriteType, curDelItem.mPath};
				
				if (uri != null) {
					int isSuccess = context.getContentResolver().delete(uri, where, selectionArgs);
					Log.d(TAG, "delete: isSuccess" + isSuccess);
				}
			}
			context.getContentResolver().notifyChange(uri, null);
		}

		/**
		 * Same delete flow as RemoveFromFavorite, but name, type and path come from each view
		 * holder's fName, fType and strPath fields.
		 */
		public static void RemoveFromFavoriteCus(final Activity activity, final SpinnerListItem item, final ArrayList<CustomFragment.ViewHolder> viewholder) {
			
			final Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			String where = FavoriteInfo.favoriteName + " = ? and " + FavoriteInfo.favoriteType + " = ? and _data = ? ";
			
			for (CustomFragment.ViewHolder vh : viewholder) {
				String[] selectionArgs = new String[] {vh.fName, vh.fType, vh.strPath};
				
				if (uri != null) {
					int isSuccess = activity.getContentResolver().delete(uri, where, selectionArgs);
					Log.d(TAG, "delete: isSuccess" + isSuccess);
				}
			}
			activity.getContentResolver().notifyChange(uri, null);
		}

		/**
		 * Returns true only when exactly one row matches type, name and path. Zero rows, more than
		 * one row, or a failed query all give false.
		 */
		public static boolean isExitsInFavorite(final Context context, final SpinnerListItem item, FihFile delFile) {

			final Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			String where = FavoriteInfo.favoriteType + " = ? and " + FavoriteInfo.favoriteName + " = ? and _data = ? ";			

			// These assignments stay on the caller's FihFile after the call returns, and
			// RemoveFromFavorite later reads them from it.
			delFile.mCustFileColumns.mFavoriteType = Utils.getFavoriteType(item);
			delFile.mCustFileColumns.mFavoriteName = Utils.getFavoriteName(item);
			// Bound in the order type, name, path, matching this method's where clause. The remove
			// helpers use the order name, type, path instead.
			String[] selectionArgs = new String[] { delFile.mCustFileColumns.mFavoriteType, delFile.mCustFileColumns.mFavoriteName, delFile.mPath};
			
			Cursor c = null;
			int isSuccess = 0;
			try {
				if (uri != null) {
					c = context.getContentResolver().query(uri, null, where, selectionArgs, null);
				}
			} catch (Exception e) {
				Log.d(TAG, "util: db is not exists...");
			}
			
			if (c != null) {
				isSuccess = c.getCount();
				c.close();
			}
			return (isSuccess == 1);
			
		}
		
		/**
		 * Changes only DISPLAY_NAME of the row whose _id is the file's mFavoriteID. The stored
		 * path is left as it is. Returns true only if exactly one row was updated.
		 */
		public static boolean doFavoriteRename(final Context context, FihFile newFile, String newName) {
			Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			
			long id = newFile.mCustFileColumns.mFavoriteID;
			
			Uri url = ContentUris.withAppendedId(uri , id);
			
			ContentValues values = new ContentValues();
			values.put(FavoriteDBUtil.MyFavorite.DISPLAY_NAME, newName);
			
			int issuccess = context.getContentResolver().update(url, values, null, null);
				
			return (issuccess == 1);
			
		}
		
		/**
		 * Always writes the is_exists flag. Only when it is 1 does it also refresh file id, size
		 * and modification date. Returns the number of rows updated.
		 */
		public static int updateFavoriteInfo(final Context context,final FavoriteService.CheckItem item, int dbID) {
			
			Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			Uri url = ContentUris.withAppendedId(uri, dbID);
			
			ContentValues values = new ContentValues();
			values.put(FavoriteDBUtil.MyFavorite.ISEXISTS, item.itemExist);
			if (item.itemExist==1){
				values.put(FavoriteDBUtil.MyFavorite.FILE_ID, Long.valueOf(item.itemId));
				values.put(FavoriteDBUtil.MyFavorite.SIZE, Long.valueOf(item.itemSize));
				values.put(FavoriteDBUtil.MyFavorite.DATE_MODIFIED, Long.valueOf(item.itemDateModified));			
			}			
			int issuccess = context.getContentResolver().update(url, values, null, null);
			
			return issuccess;			
		}
		
		/**
		 * Moves the row with _id dbID to a new path and stores sdCardRootPath in the favorite-name
		 * column, so later lookups by name must use that root path.
		 */
		public static int updateFavoritePath(final Context context,final String path, String sdCardRootPath, int dbID) {
			
			Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			Uri url = ContentUris.withAppendedId(uri, dbID);
			
			ContentValues values = new ContentValues();
			values.put(FavoriteDBUtil.MyFavorite.DATA, path);
			values.put(FavoriteDBUtil.MyFavorite.FAVORITE_NAME, sdCardRootPath);			
			int issuccess = context.getContentResolver().update(url, values, null, null);
			return issuccess;
		}
		
		
		/**
		 * Matches rows by type, name and _data equal to mFID, and writes mFID back as DATA, so
		 * only DISPLAY_NAME really changes, to the last path segment. For example, mFID
		 * "/sdcard/a/b.txt" gives "b.txt".
		 */
		public static int remaneUpdateFavoriteInfo(final Context context,FavoriteItem newItem) {
			
			Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			String where = FavoriteInfo.favoriteType + " = ? and " + FavoriteInfo.favoriteName + " = ? and _data = ? ";
			String[] selectionArgs = new String[] {newItem.mFType, newItem.mFName, newItem.mFID};		
			ContentValues values = new ContentValues();
			values.put(FavoriteDBUtil.MyFavorite.DATA, newItem.mFID);
			values.put(FavoriteDBUtil.MyFavorite.DISPLAY_NAME, new File(newItem.mFID).getName());			
			int issuccess = context.getContentResolver().update(uri, values,where , selectionArgs);			
			return issuccess;
		}
		
		/**
		 * Using in cloud rename.
		 * @param context
		 * @param dbID
		 * @param parent
		 * @param newName
		 * @return
		 */
		public static int renameFavoriteInfo(final Context context,long dbID, String parent, String newName) {
			
			Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			Uri url = ContentUris.withAppendedId(uri, dbID);
			ContentValues values = new ContentValues();
			values.put(FavoriteDBUtil.MyFavorite.DATA, parent);
			values.put(FavoriteDBUtil.MyFavorite.DISPLAY_NAME, newName);			
			int issuccess = context.getContentResolver().update(url, values,null , null);
			
			Log.d("Cloudename", "issuccess: " + issuccess);
			
			return issuccess;
		}
		
		public static FavoriteItem getFileListCheckID(final Context context, String id) {
			Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			// Long.valueOf runs outside the try, so an id that is not a decimal number throws
			// NumberFormatException to the caller.
			Uri url = ContentUris.withAppendedId(uri, Long.valueOf(id));
			ContentResolver cr = context.getContentResolver();
			String fName = "";
			String fType = "";
			long fileid=0;
			FavoriteItem item = null;
			Cursor ca = null;
			try {
				ca = cr.query(url, null, null, null, null);
				if (ca != null && ca.moveToFirst()) {
					// The loop overwrites item on each row, so the last row wins. A type that
					// matches neither prefix leaves item null, and a null type throws inside the
					// try, which is caught and logged.
					while (!ca.isAfterLast()) {
						fileid = ca.getLong(ca.getColumnIndex(FavoriteDBUtil.MyFavorite.FILE_ID));
						String path = ca.getString(ca.getColumnIndex(FavoriteDBUtil.MyFavorite.DATA));
						fType = ca.getString(ca.getColumnIndex(FavoriteInfo.favoriteType));
						fName = ca.getString(ca.getColumnIndex(FavoriteInfo.favoriteName));
						
						// local favorites are keyed by path, cloud favorites by file id
						if (fType.startsWith(Favorite.FAVORITE_TYPE_LOCAL)) {
							item = new FavoriteItem(fName, fType, String.valueOf(path));
						}else if (fType.startsWith("com.melrolia.cloudagent2")) {
							item = new FavoriteItem(fName, fType, String.valueOf(fileid));
						}
						if (!ca.moveToNext()) {
							break;
						}
						
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "cursor: " + e);
			} finally {
				if (ca != null) {
					ca.close();
				}
			}
			return item;

		}
		
		/**
		 * Like getFileListCheckID, but the item is always keyed by the file id, whatever the
		 * favorite type. Any exception is swallowed and leaves item null.
		 */
		public static FavoriteItem getCustomCheckID(final Context context, long ID) {
			Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			Uri url = ContentUris.withAppendedId(uri, ID);
			ContentResolver cr = context.getContentResolver();
			String fName = "";
			String fType = "";
			long fileid=0;
			FavoriteItem item = null;
			Cursor ca = null;
			try {
				ca = cr.query(url, null, null, null, null);
				if (ca != null && ca.moveToFirst()) {
					while (!ca.isAfterLast()) {
						fileid = ca.getLong(ca.getColumnIndex(FavoriteDBUtil.MyFavorite.FILE_ID));
						fType = ca.getString(ca.getColumnIndex(FavoriteInfo.favoriteType));
						fName = ca.getString(ca.getColumnIndex(FavoriteInfo.favoriteName));
						
						item = new FavoriteItem(fName, fType, String.valueOf(fileid));
						if (!ca.moveToNext()) {
							break;
						}
						
					}
				}
			} catch (Exception e) {
			} finally {
				if (ca != null) {
					ca.close();
				}
			}
			return item;

		}
		
		/**
		 * Deletes every row with this type and name, whatever its path, and logs the number of
		 * rows deleted.
		 */
		public static int deleteFavoriteInfo(final Context context, String fType, String fName) {
			Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			ContentResolver cr = context.getContentResolver();

			String where = FavoriteDBUtil.MyFavorite.FAVORITE_TYPE + " = ? and " + FavoriteDBUtil.MyFavorite.FAVORITE_NAME + " = ? ";
			String[] selectionArgs = new String[] { fType, fName};
			int j = cr.delete(uri, where, selectionArgs);
			Log.d("FavoriteDelete", "Favorite delete count is:" + j);
			return 0;
		}
		

		/**
		 * Returns the _id of the row whose file_id equals id. When several rows match, the last
		 * one read wins. It returns 0 when nothing matches or the query fails.
		 */
		public static long getFavoriteColumnID(final Context context, long id) {
			Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			
			final String where = FavoriteDBUtil.MyFavorite.FILE_ID + " = ? ";
			String[] selectionArgs = new String[] { String.valueOf(id)};
			Cursor cursor = null;
			long favoriteid = 0;
			try {
			    cursor = context.getContentResolver().query(uri, null, where, selectionArgs, null);
			    if (null != cursor && cursor.moveToFirst()) {
			        while (!cursor.isAfterLast()) {
			        	favoriteid = cursor.getLong(cursor.getColumnIndex(FavoriteDBUtil.MyFavorite.FAVORITE_ID));
			            if (!cursor.moveToNext()) {
			                break;
			            }
			        }
			    }
			} catch (Exception e) {
			    Log.d(TAG, "e:" + e);
			} finally {
			    if (null != cursor) {
			        cursor.close();
			    }
			}
			return favoriteid;
		}

		
		/**
		 * Transform id to path in favorite table and return it. 
		 * 
		 * @param context
		 * @param apkIdList : file ids
		 * @return String : path list of existing favorites
		 */
		public static ArrayList<String>  getFilePathArrayByIDFromFavorite(final Context context,
				final List<Long> apkIdList) {
			ArrayList<String> pathList = new ArrayList<String>();
			final Uri uri = FavoriteDBUtil.MyFavorite.CONTENT_URI;
			if ((null == context) || (null == apkIdList) || (0 == apkIdList.size())) {
				return pathList;
			}
			
			// Builds a quoted, comma-separated list, so ids 5 and 9 give "'5', '9'". The == test
			// compares references and holds only while idsString is still the initial literal,
			// which is the first pass only.
			String idsString = "";
			for (long id : apkIdList) {
				if (idsString == "") {
					idsString += "'" + id + "'";
					continue;
				}
				idsString += ", " + "'" + id + "'";
			}
			// Favorites whose is_exists flag is not 1 are left out of the returned paths.
			String whereClause = FavoriteDBUtil.MyFavorite.FILE_ID + " In (" + idsString + ") " 
								+ " AND "+FavoriteDBUtil.MyFavorite.ISEXISTS + " = 1 ";
			final String[] projection = { MyFavorite.DATA };

			Cursor c = null;
			try {
				c = context.getContentResolver().query(uri, projection, whereClause, null, null);
				if (null != c && c.moveToFirst()) {
					while (!c.isAfterLast()) {
						String path = c.getString(c.getColumnIndex(MyFavorite.DATA));
						pathList.add(path);
						if (!c.moveToNext()) {
							break;
						}
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "e:" + e);
			} finally {
				if (null != c) {
					c.close();
				}
			}

			return pathList;
			
		}		
		
		
		/**
		 * Maps APK paths to the _id values in the provider behind ApksProvider.getContentUri().
		 * Null context, null list or empty list return an empty list.
		 */
		public static ArrayList<Long> getAPKIDListByIDFromPath(final Context context,
				final ArrayList<String> apkPathList) {
			ArrayList<Long> idList = new ArrayList<Long>();
			if ((null == context) || (null == apkPathList) || (0 == apkPathList.size())) {
				return idList;
			}
			
			String pathsString = "";
			for(String path : apkPathList) {
				if (pathsString == "") {
					// sqlEscapeString wraps each path in single quotes and doubles any quote
					// inside it. For example, ["/a/x.apk", "/b/y.apk"] becomes path In
					// ('/a/x.apk', '/b/y.apk').
					pathsString += DatabaseUtils.sqlEscapeString(String.valueOf(path));
					continue;
				}
				pathsString += ", " + DatabaseUtils.sqlEscapeString(String.valueOf(path));
			}
			
			String whereClause = "path In (" + pathsString + ")";
			
			final String[] projection = { android.provider.BaseColumns._ID };
			Uri uri = ApksProvider.getContentUri();

			Cursor c = null;
			try {
				c = context.getContentResolver().query(uri, projection, whereClause, null, null);
				if (null != c && c.moveToFirst()) {
					while (!c.isAfterLast()) {
						long id = c.getLong(c.getColumnIndex(android.provider.BaseColumns._ID));
						idList.add(id);
						if (!c.moveToNext()) {
							break;
						}
					}
				}
			} catch (Exception e) {
				// A failed query is logged and the ids gathered so far, possibly none, are
				// returned.
				MyLog.custException(TAG,"",e);
			} finally {
				if (null != c) {
					c.close();
				}
			}
			
			return idList;
		}		
	}

}
