/*
 * Static helpers for the file manager. They build and cache media thumbnails, compose folder
 * covers, and scale or rotate bitmaps. They also escape strings into SQL literals and LIKE
 * patterns for MediaStore queries, validate and shorten file names, manage music playlists, and
 * read the storage spinner list, preferences and package data. Image thumbnails depend on
 * initThumnailSize, which stores the target pixel size and resolves a reflected ThumbnailUtils
 * method; before that call myCreateImageThumbnal returns null. Thumbnail lookups go from the
 * MediaStore row to its path, then to the application LRU cache, and otherwise to a newly built
 * bitmap that is then cached. Several bitmap helpers recycle the bitmaps passed in, and the
 * spinner helpers read and change the selection held by SpinnerList.
 */
package com.melrolia.filemanager.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.melrolia.filemanager.ApkUsageStats;
import com.melrolia.filemanager.FileListFragment;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FileManagerMain;
import com.melrolia.filemanager.PermissionExit;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.LocalType;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Utils {
    private static final String TAG = "Utils";

    private Utils() {
    }
	
    public static final String UNKNOWN_TYPE = "*/*";
    
    /**
     * Binary size units of 1024, 1024 squared and 1024 cubed bytes.
     */
    public static final int KB_SIZE = 1024;
    public static final int MB_SIZE = 1048576;
    public static final int GB_SIZE = 1073741824;
    
    public static final int IMAGE_W_DIP = 210; //tab grid view image width in dip now
    public static final int IMAGE_H_DIP = 210;
    
    private enum ImageType {TYPE_LIST, TYPE_GRID, TYPE_SHORTCUT};
    /**
     * Fraction of the cover size given to each picture in a two-picture folder cover; 200 px
     * becomes (int)(200 × 0.896) = 179 px.
     */
    public static final float N = 0.896f;
    
    /**
     * Codes returned by getNetworkType; 0 means no active network or an unclassified one.
     */
    public static final int NETTYPE_WIFI = 0x01;
    public static final int NETTYPE_CMWAP = 0x02;
    public static final int NETTYPE_CMNET = 0x03;
    
    /**
     * Result codes of addToPlaylist; FIAL_EXIST is returned when the first id is already a member
     * of the playlist.
     */
    public static final int SAVE_2_PLAY_LIST_STATUS_SCUESS = 1; 
    public static final int SAVE_2_PLAY_LIST_STATUS_FIAL = 2; 
    public static final int SAVE_2_PLAY_LIST_STATUS_FIAL_EXIST = 3; 
    public static final int SAVE_2_PLAY_LIST_STATUS_DEFAULT = 0; 
    /**
     * Target thumbnail size in pixels, set by initThumnailSize; while either value is 0 the
     * fitting step in myCreateImageThumbnal and myCreateVideoThumbnial is skipped.
     */
    public static int mNeedHeightPX = 0;
    public static int mNeedWidthPX = 0;
    /**
     * OTG URI string loaded by getOTGUriPreferences; null until that runs or when nothing is
     * stored under OTG_URI_KEY.
     */
    public static String OTG_URI = null;
    /**
     * Reflected ThumbnailUtils.createImageThumbnail(String, int), resolved by initReflectValues;
     * while it is null myCreateImageThumbnal produces no image.
     */
    private static Method createImageThumbMethod = null;
    private static int mThumbnailSize = 0;
    /**
     * External storage root with a trailing slash, computed once when the class loads; getApkMaps
     * appends folder names to it.
     */
    private static String rootPath = Environment.getExternalStorageDirectory() + "/";

    /**
     * Must run before image thumbnails are requested: it stores the target size and resolves the
     * reflected thumbnail method, and without it myCreateImageThumbnal returns null.
     */
    public static void initThumnailSize(int height, int width){
    	mNeedHeightPX = height;
        mNeedWidthPX = width;
        initReflectValues();
    } 
    
    public static boolean isLowstorage(String path){
    	return false;
    }
    
    /**
     * Returns null when src1 is null, and src1 cropped to the full size when src2 is null.
     * Otherwise it builds a two-picture cover with each image cropped to 0.896 of the size. Both
     * inputs are consumed: centerCrop recycles what it is given, and src2's crop is recycled after
     * drawing. Example: width 200 and height 160 crop each picture to 179 × 143.
     */
    public static Bitmap makeFolderCover(int width, int height,
			Bitmap src1, Bitmap src2) {
		Bitmap ret = null;
		if (src1 == null) {
			//if src1 is null, can't make up a good bitmap
			//just return null;
			ret = null;
		} else if (src2 == null) {
			ret = centerCrop(width, height, src1);
		} else {
			int w = (int) (width * N);
			int h = (int) (height * N);
			src1 = centerCrop(w, h, src1);
			src2 = centerCrop(w, h, src2);
			ret = createFolderIcon(width, height, src1, src2);
			//src1 just use by this function
			src2.recycle();
		}
		return ret;
	}
    
    /**
     * Draws src1 rotated 5 degrees about its bottom-left corner and shifted right by a random 0 to
     * 5 pixels. It then draws src2 unrotated at the top-left on top of it, on a new ARGB_8888
     * bitmap of the requested size; neither input is recycled here.
     */
    public static Bitmap createFolderIcon(int width, int height, Bitmap src1, Bitmap src2) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setAntiAlias(true);
		Canvas c = new Canvas(b);
		int dx = new Random().nextInt(6);
		Matrix matrix = new Matrix();
		matrix.setRotate(5.0F, 0.0F, src1.getHeight());
		matrix.postTranslate(dx, 0.0F);
		c.drawBitmap(src1, matrix, p);
		c.drawBitmap(src2, 0.0F, 0.0F, p);
		return b;
	}

	/**
	 * Crops the middle of src to the target aspect ratio, then scales it to exactly width ×
	 * height; the comparison uses integer arithmetic. Example: for a 400 × 300 source and a 100 ×
	 * 100 target, 400·100/300 = 133 > 100, so the width is cut to 300·100/100 = 300 starting at x
	 * = 50, and that 300 × 300 crop is scaled down. A source already at the ratio skips cropping.
	 */
	public static Bitmap centerCrop(int width, int height, Bitmap src) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		if (w * height / h > width) {
			int to_w = h * width / height;
			src = Bitmap.createBitmap(src, (w - to_w) / 2, 0, to_w, h);
		} else if (w * height / h < width) {
			int to_h = w * height / width;
			src = Bitmap.createBitmap(src, 0, (h - to_h) / 2, w, to_h);
		}
		Bitmap ret = Bitmap.createScaledBitmap(src, width, height, false);
		// Recycles the cropped intermediate, or src itself when no crop was needed, unless scaling
		// returned that same object. Callers must not reuse a bitmap they passed in.
		if (ret != src)
			src.recycle();
		return ret;
	}
	/**
	 * Rotates src by degrees with filtering and recycles src, returning the new bitmap. With null
	 * or 0 degrees src itself comes back untouched, so only in that case does the caller still own
	 * the original.
	 */
	public static Bitmap rotateBipmap(Bitmap src,Integer degrees){
		if(src == null)
			return null;
		
        if (degrees != null && degrees != 0) {
			Bitmap ret = null;
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees);
			ret =  Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			src.recycle();
			return ret;
		} else
			return src;
			
	}

	/**
	 * The media scanner URI exposes one row naming the volume being scanned. The result is true
	 * only when exactly one row exists and it names the external volume; no cursor or any other
	 * count gives false.
	 */
	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean result = false;
		final String VOLUME_EXTERNAL="external";
		Cursor cursor = query(cr, MediaStore.getMediaScannerUri(),
				new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = VOLUME_EXTERNAL .equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}
	
    /**
     * Wraps ContentResolver.query so that a null resolver and a provider throwing
     * UnsupportedOperationException both yield a null cursor; callers must check for null and
     * close what they receive.
     */
    private static Cursor query(ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        if (null != resolver) {
            try {
                cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            } catch (UnsupportedOperationException e) {
            }
        } 
        return cursor;
    }

    /**
	 * Get the mini thumbnail of the item
	 */
	public static Bitmap getPhotoMiniThumbnailByUri(ContentResolver cr, Uri uri) {
		Long id = Long.parseLong(uri.getLastPathSegment());
		return getMiniThumbnail(cr, id);
	}

	/**
	 * Get the mini thumbnail of the item
	 */
	public static Bitmap getMiniThumbnail(ContentResolver cr, long id) {
		return getImageThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND);
	}
	
	/**
	 * Get the micro thumbnail of the item
	 */
	public static Bitmap getMicroThumbnail(ContentResolver cr, long id) {
		return getImageThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND);
	}
	
	/**
	 * Get the thumbnail of the image
	 */
	public static Bitmap getImageThumbnail(ContentResolver cr, long id, int type) {
		// Finds the Files row by id to get its path, then returns the application cache's bitmap
		// for that path, last-modified time and length when present. Otherwise it builds a
		// thumbnail, rotates it by the row's orientation value and stores it in the cache. Because
		// the key includes time and length, an edited file misses the cache. Any exception is
		// logged and leaves the result null.
		Bitmap bitmap = null;
		String[] projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
				"orientation" };
		Uri contentUri = MediaStore.Files.getContentUri("external");
		Cursor c = null;
		String where = MediaStore.Files.FileColumns._ID + " = '" + id + "'";
		try {
			c = cr.query(contentUri, projection, where, null, null);
			if ((c != null) && (c.moveToFirst())) {
				String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
				FileManagerApp mAP = FileManagerMain.getFileManagerAP();
				if (mAP != null){
					bitmap = mAP.getBitmapFromCache(path, new File(path).lastModified(), new File(path).length());//get it from lru cache firstly
					if (bitmap != null){
						// The cursor is closed and cleared before the early return so the finally
						// block does not close it a second time.
						c.close();
						c = null;
						return bitmap;//find it from cache, return
					}
				}
				if (path != null) {
					Bitmap tmpBitmap = null;
					// Null until initThumnailSize has run; the bitmap returned here is handed to
					// rotateBipmap, which recycles it whenever a rotation is applied.
					tmpBitmap = myCreateImageThumbnal(path);
					if (tmpBitmap != null) {
						if(tmpBitmap != null){
							Integer degrees = c.getInt(c.getColumnIndex("orientation"));
							bitmap = rotateBipmap(tmpBitmap, degrees);
							if ((bitmap != null) && (mAP != null)){
								mAP.AddBitmap2Cache(path, bitmap, new File(path).lastModified(), new File(path).length());//add bitmap to lru cache
							}
						}
					}
				}
			}
		} catch (Exception e) {
			MyLog.custException(TAG, "", e);
		} finally {
			if (c != null)
				c.close();
		}
		return bitmap;
	}

	/**
	 * Get the micro thumbnail of the video
	 */
	public static Bitmap getVideoMicroThumbnail(ContentResolver cr, long id) {
		return getVideoThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND);
	}
	
	/**
	 * Get the mini thumbnail of the video
	 */
	public static Bitmap getVideoMiniThumbnail(ContentResolver cr, long id) {
		return getVideoThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND);
	}
	
	/**
	 * Get the thumbnail of the video
	 */
	public static Bitmap getVideoThumbnail(ContentResolver cr, long id, int type) {
		// Same path, cache, generate and cache flow as getImageThumbnail, without the orientation
		// step; the frame comes from myCreateVideoThumbnial.
		Bitmap bitmap = null;
		FileManagerApp mAP = FileManagerMain.getFileManagerAP();
		String[] projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA };
		Uri contentUri = MediaStore.Files.getContentUri("external");
		Cursor c = null;
		String where = MediaStore.Files.FileColumns._ID + " = '" + id + "'";
		try {
			c = cr.query(contentUri, projection, where, null, null);
			if ((c != null) && (c.moveToFirst())) {
				String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
				if (mAP != null){
					bitmap = mAP.getBitmapFromCache(path, new File(path).lastModified(), new File(path).length());//get it from lru cache firstly
					if (bitmap != null){
						c.close();
						c = null;
						return bitmap;//find it from cache, return
					}
				}
				if (path != null) {
					bitmap = myCreateVideoThumbnial(path);
					if ((bitmap != null) && (mAP != null)){
						mAP.AddBitmap2Cache(path, bitmap, new File(path).lastModified(), new File(path).length());//add bitmap to lru cache
					}
				}
			}
		} catch (Exception e) {
			MyLog.custException(TAG, "", e);
		} finally {
			if (c != null)
				c.close();
		}
		return bitmap;
	}
	
	/**
	 * Reads album_id from the audio row of the given song id. The result is 0 when the row is
	 * missing or the query fails, and getArtwork treats 0 like any real album id because only
	 * negative ids take the per-song path.
	 */
	public static long getMusicAlbumID(ContentResolver cr, long id) {
		// get album ID of the song from the media database
		Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri albumUri = Uri.withAppendedPath(audioUri, Long.toString(id));
        String[] proj = { "_id", "album_id"};
        long album_id = 0;
        Cursor c = null;
        try {
			c = cr.query(albumUri, proj, null, null, null);
	        if ((c != null) && (c.moveToFirst())) {
	        	album_id = c.getLong(c.getColumnIndex("album_id"));
	        }
		} catch (Exception e) {
			Log.d(TAG, "getMusicAlbumID: e=" + e.getMessage());
		} finally {
			if (c != null) c.close();
		}
		return album_id;
	}
	
	/**
	 * Get the mini thumbnail of the music
	 */
	public static Bitmap getMusicMiniThumbnail(ContentResolver cr, long id) {
		long album_id = getMusicAlbumID(cr, id);
		// get thumbnail bitmap from the album art
		return getArtwork(cr, id, album_id, true);
	}
	
	/**
     * Get album art for an audio file.
     * @param cr The content resolver
     * @param song_id Song id
     * @param album_id Album id
     * @return Bitmap with the album art, or null if not found
     */
    public static Bitmap getArtwork(ContentResolver cr, long song_id, long album_id,
            boolean allowdefault) {

        // With a negative album id the art is read through the song's own albumart entry.
        // Otherwise the album art URI is decoded as a stream, and when that stream reports the
        // file missing, the same album URI is read again through a file descriptor. Other
        // exceptions are swallowed and leave null.
        if (cr == null) {
            return null;
        }
        
        Bitmap bm = null;
        
        if (album_id < 0) {
            // This is something that is not in the database, so get the album art directly
            // from the file.
            if (song_id >= 0) {
                bm = getArtworkFromFile(cr, song_id, -1);
                if (bm != null) {
                    return bm;
                }
            }
            return null;
        }
        
        ContentResolver res = cr;
        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
        if (uri != null) {
        	InputStream in = null;
            try {
                in = res.openInputStream(uri);
                return BitmapFactory.decodeStream(in, null, sBitmapOptions);
            } catch (FileNotFoundException ex) {
                // The album art thumbnail does not actually exist. Maybe the user deleted it, or
                // maybe it never existed to begin with.
                bm = getArtworkFromFile(cr, song_id, album_id);
                if (bm != null) {
                    // A decoded bitmap whose config is unknown is copied into an immutable RGB_565
                    // bitmap.
                    if (bm.getConfig() == null) {
                        bm = bm.copy(Bitmap.Config.RGB_565, false);
                    }
                } 
            }catch(Exception e){
            }finally {
                try {
                	if (in != null) {
                		in.close();
                	}
                } catch (IOException ex) {
                }
            }
        }
        
        return bm;
    }
    
    private static Bitmap getArtworkFromFile(ContentResolver cr, long songid, long albumid) {
        Bitmap bm = null;
        // Needs at least one non-negative id. A negative album id reads the song's albumart entry,
        // otherwise the album art entry for albumid; both are decoded from a read-only file
        // descriptor. Missing files and illegal-state errors give null silently, and other errors
        // are logged.
        if (albumid < 0 && songid < 0) {
            return null;
        }
        try {
            if (albumid < 0) {
                Uri uri = Uri.parse("content://media/external/audio/media/" + songid + "/albumart");
                ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bm = BitmapFactory.decodeFileDescriptor(fd);
                    pfd.close();
                }
            } else {
                Uri uri = ContentUris.withAppendedId(sArtworkUri, albumid);
                ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bm = BitmapFactory.decodeFileDescriptor(fd);
                    pfd.close();
                }
            }
		} catch (IllegalStateException e) {
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
            MyLog.custException(TAG, "", e);
		}
        return bm;
    }
    
    private static Bitmap getDefaultArtwork(Context context) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.albumart_mp_unknown, null);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
    
    
    /**
     * Default decode options and base album art URI shared by every getArtwork call; the album id
     * is appended as the last segment.
     */
    private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Shared by every makeTimeString call: the builder is emptied at the start of each call before
     * the formatter appends into it, and TIME_ARGS is overwritten each time.
     */
    private static StringBuilder mFormatBuilder = new StringBuilder();
    private static Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    private static final Object[] TIME_ARGS = new Object[5];
    
    /**
     * Returns the time formatted as string with the duration format resource.
     * @param secs the time in seconds
     * @return the formatted time string
     */
    public static String makeTimeString(Context context, long secs) {
        // The short format is chosen below one hour and the long one from 3600 seconds up. The
        // five arguments are hours, total minutes, minutes within the hour, total seconds and
        // seconds within the minute. For 3725 seconds they are 1, 62, 2, 3725 and 5, and the
        // resource format decides which of them appear.
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort :
                    R.string.durationformatlong);
        
        /* Provide multiple arguments so the format can be changed easily
         * by modifying the xml.
         */
        mFormatBuilder.setLength(0);
        
        final Object[] timeArgs = TIME_ARGS;
        timeArgs[0] = secs / 3600; // hour
        timeArgs[1] = secs / 60; 
        timeArgs[2] = (secs / 60) % 60; // minute
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60; // second

        return mFormatter.format(durationformat, timeArgs).toString();
    }

    /**
     * Returns storePath + name when no such file exists; otherwise it inserts (1), (2) and so on
     * before the last dot until a free name is found. storePath must end with a separator because
     * it is joined directly. Example: with a.txt and a(1).txt taken the result is a(2).txt; notes
     * becomes notes(1), and .nomedia becomes (1).nomedia.
     */
    public static File getFileToSaveAs(String name,String storePath) {
        File file = new File(storePath + name);
        int count = 1;
        while (file.exists()) {
            int lastDot = name.lastIndexOf(".");
            String nameWithoutType;
            String type;
            if (lastDot == -1) {
                nameWithoutType = name;
                type = "";
            } else {
                nameWithoutType = name.substring(0, lastDot);
                type = name.substring(lastDot);
            }
            StringBuilder sb = new StringBuilder(storePath);
            sb.append(nameWithoutType).append('(').append(count).append(')').append(type);
            file = new File(sb.toString());
            count++;
        }
        return file;
    }
    
    /**
     * Rounds to the nearest value by adding 0.5 before truncating: 45 px at density 2.0 gives 22.5
     * + 0.5, which is 23 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    
    /**
     * Same rounding as px2dip: 11 dp at density 1.5 gives 16.5 + 0.5, which is 17 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    /** Use listview column gap instead of static dimensions */
    public static int getGridViewColumnGap(Context context, int numcolumns) {
        // Items are 70 dp wide, except with three columns where they are 110 dp, and the remaining
        // screen width is split evenly into numcolumns + 1 gaps. Example: 1080 px at density 3
        // with 3 columns gives (1080 − 330·3) / 4 = 22 px. The result goes negative when the items
        // do not fit.
        int itemWidth = 70; //dp size
        
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        switch(numcolumns) {
        case 3:
        	itemWidth = 110;
        	break;
        }
        int columnGap = (screenWidth - dip2px(context, itemWidth) * numcolumns) / (numcolumns + 1);
        return columnGap;
    }
    
    /** get mime type from sqlite database */
    public static String getFileMimeTypeFromDB(Context context, String fileFullname) {
    	// Matches the Files row whose _data equals the full path exactly, quoted by getDBString,
    	// and returns its mime_type. The result is null when an argument is null, no row matches
    	// or the query fails.
    	String strMimeType = null;
    	if ((context != null) && (fileFullname != null)) {
			ContentResolver cr = context.getContentResolver();
			String where = "_data = " + getDBString(fileFullname);
			String[] projection = new String[] { "mime_type" };
			Uri contentUri = MediaStore.Files.getContentUri("external");
			Cursor c = null;

			try {
				c = cr.query(contentUri, projection, where, null, null);

				if ((c != null) && (c.moveToFirst())) {
					strMimeType = c.getString(c.getColumnIndex("mime_type"));
				}
			} catch (Exception e) {
				MyLog.custException(TAG, "", e);
			} finally {
				if (c != null)
					c.close();
			}
		}
    	return strMimeType;
    }
    
    /** DB query (file fullname)
     *  return: full file path, or null if not found */
    public static String getFilePathFromDB(Context context, Uri fileUri) {
    	// Reads the _data column of the row the URI points at; null when an argument is null, no
    	// row is found or the query fails.
    	String strData = null;
		if ((context != null) && (fileUri != null)) {
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] { "_data" };
			
			Cursor c = null;
			try {
				c = cr.query(fileUri, projection, null, null, null);
				if ((c != null) && (c.moveToFirst())) {
					strData  = c.getString(c.getColumnIndex("_data"));
				}
			} catch (Exception e) {
				MyLog.custException(TAG, "", e);
			} finally {
				if (c != null)
					c.close();
			}
		}
    	return strData;
    }
    
	/**
	 * The fast path copies str unchanged when it has none of ' \ % _; otherwise quotes are
	 * doubled, and \, % and _ get the backslash declared as ESCAPE. Appending separator, %,
	 * separator, % excludes entries two or more levels below the path. Example: a_b gives NOT LIKE
	 * 'a\_b/%/%' ESCAPE '\'.
	 */
	public static String getDBStringWithNotLike(String str) {
		StringBuilder escaper = new StringBuilder();
		
		escaper.append(" NOT LIKE ");
		
		escaper.append('\'');
		if (str.indexOf('\'') == -1 && str.indexOf('\\') == -1
				&& str.indexOf('%') == -1 && str.indexOf('_') == -1) {
			// Fast path: the string doesn't contain ', \, % or _.
			escaper.append(str);
		}else {
			// Slow path: use a for loop.
			int length = str.length();

			// might as effectively double the length of the string if all
			// characters
			// need escaping
			for (int i = 0; i < length; i++) {
				char c = str.charAt(i);
				if (c == '\'') {
					// Double ' to ''
					escaper.append('\'');
				} else if (c == '\\' || c == '%' || c == '_') {
					// Escape \ to \\
					// Escape % to \%
					// Escape _ to \_
					escaper.append('\\');
				}
				escaper.append(c);
			}
		}
		escaper.append(File.separator + "%"+File.separator+"%");
		escaper.append('\'');
		escaper.append(" ESCAPE ");
		escaper.append('\'');
		escaper.append('\\');
		escaper.append('\'');
		return escaper.toString();
    }
    
    /**
     * Suffix match with the same escaping as getDBStringWithNotLike: .mp3 gives LIKE '%.mp3'
     * ESCAPE '\', matching any value that ends in .mp3.
     */
    public static String getDBStringWithLikeBefore(String str) {
        StringBuilder escaper = new StringBuilder(); 
        
        escaper.append(" LIKE ");
        
        escaper.append('\'');
        escaper.append("%");
        if (str.indexOf('\'') == -1 && str.indexOf('\\') == -1
                && str.indexOf('%') == -1 && str.indexOf('_') == -1) {
            escaper.append(str);
        } else {
            // Slow path: use a for loop.
            int length = str.length();

            // might as effectively double the length of the string if all
            // characters
            // need escaping
            for (int i = 0; i < length; i++) {
                char c = str.charAt(i);
                if (c == '\'') {
                    // Double ' to ''
                    escaper.append('\'');
                } else if (c == '\\' || c == '%' || c == '_') {
                    // Escape \ to \\
                    // Escape % to \%
                    // Escape _ to \_
                    escaper.append('\\');
                }
                escaper.append(c);
            }
            
        }
        escaper.append('\'');
        escaper.append(" ESCAPE ");
        escaper.append('\'');
        escaper.append('\\');
        escaper.append('\'');
        return escaper.toString();
    }
    
    /**
     * Prefix match with no separator added, so /sdcard/Mus matches /sdcard/Music and
     * /sdcard/Musical alike.
     */
    public static String getDBStringWithLikeNoSeparator(String str) {
    	StringBuilder escaper = new StringBuilder();
		escaper.append(" LIKE ");

		escaper.append('\'');
		if (str.indexOf('\'') == -1 && str.indexOf('\\') == -1
				&& str.indexOf('%') == -1 && str.indexOf('_') == -1) {
			escaper.append(str);
		} else {
			// Slow path: use a for loop.
			int length = str.length();

			// might as effectively double the length of the string if all
			// characters
			// need escaping
			for (int i = 0; i < length; i++) {
				char c = str.charAt(i);
				if (c == '\'') {
					// Double ' to ''
					escaper.append('\'');
				} else if (c == '\\' || c == '%' || c == '_') {
					// Escape \ to \\
					// Escape % to \%
					// Escape _ to \_
					escaper.append('\\');
				}
				escaper.append(c);
			}

		}
		escaper.append("%");
		escaper.append('\'');
		escaper.append(" ESCAPE ");
		escaper.append('\'');
		escaper.append('\\');
		escaper.append('\'');
		return escaper.toString();
    }
    
    /**
     * Directory match: str, then the separator, then %, so /sdcard/Music matches every entry
     * beneath that folder at any depth but not /sdcard/Musical.
     */
    public static String getDBStringWithLike(String str) {
        StringBuilder escaper = new StringBuilder();
        escaper.append(" LIKE ");
        
        escaper.append('\'');
        if (str.indexOf('\'') == -1 && str.indexOf('\\') == -1
                && str.indexOf('%') == -1 && str.indexOf('_') == -1) {
            escaper.append(str);
        } else {
            // Slow path: use a for loop.
            int length = str.length();

            // might as effectively double the length of the string if all
            // characters
            // need escaping
            for (int i = 0; i < length; i++) {
                char c = str.charAt(i);
                if (c == '\'') {
                    // Double ' to ''
                    escaper.append('\'');
                } else if (c == '\\' || c == '%' || c == '_') {
                    // Escape \ to \\
                    // Escape % to \%
                    // Escape _ to \_
                    escaper.append('\\');
                }
                escaper.append(c);
            }
            
        }
        escaper.append(File.separator + "%");
        escaper.append('\'');
        escaper.append(" ESCAPE ");
        escaper.append('\'');
        escaper.append('\\');
        escaper.append('\'');
        return escaper.toString();
    }
    
    /**
     * Pairs a LIKE and a NOT LIKE on column to select only the direct children of directory str.
     * For /sdcard/Music the clause is column LIKE '/sdcard/Music/%' AND column NOT LIKE
     * '/sdcard/Music/%/%', each with ESCAPE '\'. So /sdcard/Music/a.mp3 matches while
     * /sdcard/Music/x/a.mp3 does not. A str that already ends in the separator gets no second one.
     */
    public static String getSubItemsWithLikeBySQL(String column, String str) {
    	StringBuilder escaper = new StringBuilder();
        escaper.append(column + " LIKE ");
        
        escaper.append('\'');
        if (str.indexOf('\'') == -1 && str.indexOf('\\') == -1
				&& str.indexOf('%') == -1 && str.indexOf('_') == -1) {
			escaper.append(str);
		} else {
			// Slow path: use a for loop.
			int length = str.length();

			// might as effectively double the length of the string if all
			// characters
			// need escaping
			for (int i = 0; i < length; i++) {
				char c = str.charAt(i);
				if (c == '\'') {
					// Double ' to ''
					escaper.append('\'');
				} else if (c == '\\' || c == '%' || c == '_') {
					// Escape \ to \\
					// Escape % to \%
					// Escape _ to \_
					escaper.append('\\');
				}
				escaper.append(c);
			}

		}
        if (str.endsWith(File.separator)) {
        	escaper.append("%");
        }else {
        	escaper.append(File.separator + "%");
        }
        escaper.append('\'');
        escaper.append(" ESCAPE ");
        escaper.append('\'');
        escaper.append('\\');
        escaper.append('\'');
        escaper.append(" AND ");
        
        escaper.append(column + " NOT LIKE ");
        escaper.append('\'');
        if (str.indexOf('\'') == -1 && str.indexOf('\\') == -1
				&& str.indexOf('%') == -1 && str.indexOf('_') == -1) {
			escaper.append(str);
		} else {
			// Slow path: use a for loop.
			int length = str.length();

			// might as effectively double the length of the string if all
			// characters
			// need escaping
			for (int i = 0; i < length; i++) {
				char c = str.charAt(i);
				if (c == '\'') {
					// Double ' to ''
					escaper.append('\'');
				} else if (c == '\\' || c == '%' || c == '_') {
					// Escape \ to \\
					// Escape % to \%
					// Escape _ to \_
					escaper.append('\\');
				}
				escaper.append(c);
			}

		}
        if (str.endsWith(File.separator)) {
        	escaper.append("%"+File.separator+"%");
        }else {
        	escaper.append(File.separator + "%"+File.separator+"%");
        }
        escaper.append('\'');
        escaper.append(" ESCAPE ");
        escaper.append('\'');
        escaper.append('\\');
        escaper.append('\'');
        return escaper.toString();
		
	}
    
    /* get sql string with single quotation marks */
    public static String getDBString(String str) {
        // Wraps str in single quotes as a SQL literal and doubles any quote inside, so it's
        // becomes 'it''s'. Only quotes are escaped and LIKE wildcards pass through, which makes
        // the result fit = comparisons.
        StringBuilder escaper = new StringBuilder();
        
        escaper.append('\'');
        if (str.indexOf('\'') != -1) {
            // Slow path: use a for loop.
            int length = str.length();
            
            // might as effectively double the length of the string if all characters
            // need escaping
            for (int i = 0; i < length; i ++) {
                char c = str.charAt(i);
                if (c == '\'') {
                    // Double ' to ''
                    escaper.append('\'');
                }
                escaper.append(c);
            }
        } else {
            escaper.append(str);
        }
        escaper.append('\'');
        return escaper.toString(); 
    }
    
    public static void DismissMyDialog(ProgressDialog prgDialog) {
    	// Acts only on a dialog that is still showing; an exception thrown by dismiss is logged
    	// rather than propagated.
    	if ((prgDialog != null) && prgDialog.isShowing()) {
			try {
				prgDialog.dismiss();
			} catch (Exception e) {
                MyLog.custException(TAG, "", e);
			}
		}
    }
    
	public static int getPlaylistCount(Context context, File path) {
		// A file is counted by exact path. A directory counts every audio row whose path starts
		// with the directory plus a separator, at any depth. Values are bound as arguments, so no
		// quoting is needed, and the result is 0 when the query gives no cursor.
		Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] musicProjection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA };
	
		String Seletion = MediaStore.Audio.Media.DATA + " = ?";
		String SelectArg = path.getAbsolutePath();
		if (path.isDirectory()) {
			Seletion = MediaStore.Audio.Media.DATA + " LIKE ?";
			SelectArg = path.getAbsolutePath() + File.separator + "%";
		}
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(musicUri, musicProjection, Seletion, new String[] { SelectArg }, null);
			
			if (c == null){
				return 0;
			}else{
				return c.getCount();
			}
		} finally {
			if(c!=null){
				c.close();
				c = null;
			}
		}

	}
	
	/**
	 * Returns the audio ids whose path lies under folderPath, in cursor order. Returns null when
	 * there are none.
	 */
	private static long[] getSongsId(Context context, String folderPath) {
		long[] list = null;
		Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] musicProjection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA };
		String selectionString = MediaStore.Audio.Media.DATA + " like ?";
		// The pattern folder/% also takes songs from subfolders, matching the directory count of
		// getPlaylistCount.
		String[] selectionArgs = new String[] { folderPath + File.separator + "%" };

		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(musicUri, musicProjection, selectionString, selectionArgs, null);
			if ((c != null) && (c.getCount() > 0)) {
				final int len = c.getCount();
				list = new long[len];
				c.moveToFirst();
				final int colidx = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
				for (int i = 0; i < len; i++) {
					long id = c.getLong(colidx);
					list[i] = id;
					c.moveToNext();
				}
			}
		} finally {
			if(c!=null){
				c.close();
				c = null;
			}
		}
		return list;
	}
	
	public static boolean saveToPlaylist(Context context, File musicFolder) {
		boolean fIsSuccess = false;
		if ((context != null) && (musicFolder != null)) {
			// Creates a playlist named after the folder, takes its id from the last segment of the
			// returned URI, and adds every song under the folder to it.
			String PlayName = musicFolder.getName();
			// default value in playlist
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues(1);
			values.put(MediaStore.Audio.Playlists.NAME, PlayName);
			Uri uri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				// Integer.valueOf parses the id, so a non-numeric last segment throws
				// NumberFormatException.
				long playlistid = Integer.valueOf(uri.getLastPathSegment());
				long[] mlong = getSongsId(context, musicFolder.getAbsolutePath());
				addToPlaylist(context, mlong, playlistid);
				fIsSuccess = true;
			}
		}
		return fIsSuccess;
	}

	/**
	 * add music songs to a playlist
	 * @param context
	 * @param ids
	 * @param playlistid
	 */
	public static int addToPlaylist(Context context, long[] ids, long playlistid) {
		// New members get play_order values that continue after the playlist's current maximum:
		// with a maximum of 4 and three ids they get 5, 6 and 7. Only the first id is checked
		// against existing members, and if it is present nothing is inserted. Success requires
		// bulkInsert to report one row per id; null ids give FIAL.
		int numinserted = 0;
		if (ids == null) {
			LogTool.e("MusicBase", "ListSelection null");
		} else {
			int size = ids.length;
			ContentResolver resolver = context.getContentResolver();

			// need to determine the current highest play order in the playlist,
			// so the play_order field can be maintained.
			String[] cols = new String[] { "max(play_order)" };
			Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
					"external", playlistid);
			// The max(play_order) projection yields a single row whose first column is read as the
			// current highest order.
			Cursor cur = resolver.query(uri, cols, null, null, null);
			cur.moveToFirst();
			final int base = cur.getInt(0);
			int start = base + 1;
			cur.close();
			ContentValues values[] = new ContentValues[size];

			String AUDIO_ID = "audio_id";
			String PLAY_ORDER = "play_order";
			// determine whether the first song is already in the playlist
			if (MusicUtils.isSongExist(context.getApplicationContext(),
					playlistid, ids[0])) {
				return SAVE_2_PLAY_LIST_STATUS_FIAL_EXIST;
			}

			// i runs over play_order values, while i − start indexes both ids and values.
			for (int i = start; i < size + start; i++) {
				values[i - start] = new ContentValues(1);
				values[i - start].put(PLAY_ORDER, Integer.valueOf(i));
				values[i - start].put(AUDIO_ID, Long.valueOf(ids[i - start]));
			}
			numinserted += resolver.bulkInsert(uri, values);
		}
		return (ids != null && numinserted==ids.length)? SAVE_2_PLAY_LIST_STATUS_SCUESS:SAVE_2_PLAY_LIST_STATUS_FIAL;
	}
	
    /**
     * Returns the byte length in the platform default charset minus 255, so a positive result is
     * the number of bytes over the limit: abc gives −252 and a 300-byte name gives 45. Null gives
     * −1.
     */
    public static int isMaxFileName(String strName) {
		if(strName == null) return -1;

		int iBytes = 255;
        return strName.getBytes().length - iBytes;
    }
    
	public static boolean isCurrentInteralSdCard() {
		// Decides by the folder FileListFragment is currently showing, not by any path handed to
		// the callers.
		final String strCurPath = FileListFragment.getCurrentPath();
        return StorageVolumeUtil.isCurStorageEmulated(strCurPath);
    }

    public static boolean checkFilenameValid(String input) {
        // Null input is invalid. After trimming, a name in a folder on emulated storage is
        // rejected only for /, while on other volumes any of \ / : * ? " < > | makes it invalid.
        boolean result = false;
        if (input != null) {
            String temp = input;
            
            temp = input.trim();
            
			boolean bInternalStorage = isCurrentInteralSdCard();
            
            if (bInternalStorage){
                result = !temp.contains("/");
            }else{
            	result = !temp.contains("\\") && !temp.contains("/") && !temp.contains(":")
                        && !temp.contains("*") && !temp.contains("?") && !temp.contains("\"")
                        && !temp.contains("<") && !temp.contains(">") && !temp.contains("|");
            }
        }
        return result;
    }

	/** check whether a given path includes illegal filename or not */
	public static boolean isPathIncludIllegalName(String strPath) {
		// Checks only the last path component, with the same character sets as checkFilenameValid,
		// but chooses the set by the volume of strPath itself instead of the current folder. Empty
		// paths and empty names give false.
		boolean fResult = false;
		if (!TextUtils.isEmpty(strPath)) {
			File file = new File(strPath);
			String temp = file.getName();
			if (!TextUtils.isEmpty(temp)) {
				boolean bInternalStorage = StorageVolumeUtil.isCurStorageEmulated(strPath);
				
				if (bInternalStorage){
	                fResult = temp.contains("/");
	            }else{
	            	fResult = temp.contains("\\") || temp.contains("/") || temp.contains(":")
	                        || temp.contains("*") || temp.contains("?") || temp.contains("\"")
	                        || temp.contains("<") || temp.contains(">") || temp.contains("|");
	            }
			}
		}
		return fResult;
	}

    public static boolean checkCloudNameValid(String input) {
        // Always applies the full character set whatever the volume; null or empty input is
        // invalid.
        boolean result = false;
        if (!TextUtils.isEmpty(input)) {
            String temp = input.trim();
            
        	result = !temp.contains("\\") && !temp.contains("/") && !temp.contains(":")
                    && !temp.contains("*") && !temp.contains("?") && !temp.contains("\"")
                    && !temp.contains("<") && !temp.contains(">") && !temp.contains("|");
        }
        return result;
    }

    public static String getCloudIllegalString(){
    	// Space-separated list of the characters checkCloudNameValid rejects, meant for display: /
    	// \ : * ? " < > |.
    	return File.separator +" "+"\\"+" " + ":"+" " + 
    			"*" +" "+ "?" +" " + "\"" +" "+  "<" +" "+ ">"+" " +
    			"|";
    }
    
    private static String getCorrectString(String input,boolean isFile) {
        // Strips the characters checkFilenameValid would reject, plus the NUL character, then
        // trims and shortens the name to at most 255 bytes; only null input returns null.
        if (input == null) {
            return null;
        }
        
        String newStrDest = input.trim();
        String strTemp = newStrDest;
        
        boolean bInternalStorage = isCurrentInteralSdCard();
        
        if (bInternalStorage){
            // Walks backwards so each removal only shifts characters already examined; contntIdx,
            // taken from the unchanged strTemp, therefore stays a valid index into newStrDest.
            for (int contntIdx = strTemp.length() - 1; contntIdx >= 0; contntIdx--) {
                switch (strTemp.charAt(contntIdx)) {
                    case 0:
                    case '/':
                        if (contntIdx > 0) {
                        	newStrDest = newStrDest.substring(0, contntIdx)
                        			+ newStrDest.substring(contntIdx + 1, newStrDest.length());
                        }else {
                        	newStrDest = newStrDest.substring(contntIdx + 1,
                        			newStrDest.length());
						}
                        break;
                }
            }
    	}else{
            for (int contntIdx = strTemp.length() - 1; contntIdx >= 0; contntIdx--) {
                switch (strTemp.charAt(contntIdx)) {
                    case 0:
                    case '\\':
                    case '/':
                    case ':':
                    case '*':
                    case '?':
                    case '"':
                    case '<':
                    case '>':
                    case '|':
                        if (contntIdx > 0) {
                        	newStrDest = newStrDest.substring(0, contntIdx)
                        			+ newStrDest.substring(contntIdx + 1, newStrDest.length());
                        }else {
                        	newStrDest = newStrDest.substring(contntIdx + 1,
                        			newStrDest.length());
						}
                        break;
                }
            }
        }
        // Trimming again removes spaces exposed by the removals: / name loses its slash to become
        // " name" and then name.
        strTemp = newStrDest.trim();

        // When a file's extension fits on its own, the character just before the dot is dropped
        // repeatedly until the whole name fits, so the extension survives. If the base shrinks to
        // one character or fewer, the result is the extension alone. Folders, names without a dot
        // and over-long extensions are cut from the end instead.
        int nMaxFileName = isMaxFileName(strTemp);
        if (nMaxFileName > 0) {
        	int iDot = strTemp.lastIndexOf('.');
        	if (iDot >= 0 && isFile) {
	        	String strRight = strTemp.substring(iDot, strTemp.length());
	        	if (isMaxFileName(strRight)<=0) {
					while (isMaxFileName(strTemp) > 0) {
						if (iDot <= 1) {
							strTemp = strRight;
							break;
						}
						strTemp = strTemp.substring(0, iDot - 1) + strRight;
						iDot--;
					}
	        	}else {
	        		while (isMaxFileName(strTemp)>0) {
	            		strTemp = strTemp.substring(0,strTemp.length() - 1);
	        		}
				}
        	}else {
        		while (isMaxFileName(strTemp)>0) {
            		strTemp = strTemp.substring(0,strTemp.length() - 1);
        		}
			}
        }
        return strTemp;
    }

    public static void correctFileName(Editable input,boolean isFile) {
        // Replaces the editable's text only when the corrected name differs from the trimmed
        // input, so input that merely has surrounding spaces stays as typed.
        if (input != null) {
        	String newString = getCorrectString(input.toString(),isFile);

            if (newString != null && !input.toString().trim().equals(newString)) {
                input.replace(0, input.toString().length(), newString, 0, newString.length());
            }
        }
    }
    
    public static void sendScanBroadCastMounted(Context context) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                + Environment.getExternalStorageDirectory()));
        scanIntent.putExtra("MOUNTED_FROM_WHERE",
                context.getApplicationInfo().packageName);
        context.sendBroadcast(scanIntent);
    }
    
    //fidID changed!! use with caution
    public static long getFileIDFromPath(ContentResolver cr,String path){
		// Returns the _id of the Files row whose _data equals path exactly, or 0 when an argument
		// is null, nothing matches or the query fails.
		long fidID = 0;
    	if ((cr != null) && (path != null)) {
			
			String where = "_data = " + getDBString(path);
			String[] projection = new String[] { "_id" };
			Uri contentUri = MediaStore.Files.getContentUri("external");
			Cursor c = null;

			try {
				c = cr.query(contentUri, projection, where, null, null);

				if ((c != null) && (c.moveToFirst())) {
					fidID  = c.getLong(c.getColumnIndex("_id"));
				}
			} catch (Exception e) {
				MyLog.custException(TAG, "", e);
			} finally {
				if (c != null)
					c.close();
			}
		}
        return fidID;
    }

	public static Bitmap getApkBitmap(Context context, String path) {
		// Parses an APK file with the package manager and draws its icon at intrinsic size, using
		// ARGB_8888 unless the drawable reports itself opaque. Null arguments, an unparsable
		// archive or an icon without a positive size give null.
		Bitmap bitmap = null;
		if ((context != null) && (path != null)) {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				// Pointing both source directories at the archive lets loadIcon read resources
				// from that file instead of from an installed package.
				if (Build.VERSION.SDK_INT >= 8) {
					appInfo.sourceDir = path;
					appInfo.publicSourceDir = path;
				}
				Drawable drawable = appInfo.loadIcon(pm);
				if (drawable != null) {
					int w = drawable.getIntrinsicWidth();
					int h = drawable.getIntrinsicHeight();
					Bitmap.Config config = (drawable.getOpacity() != PixelFormat.OPAQUE) 
								? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
					if ((w > 0) && (h > 0)) {
						bitmap = Bitmap.createBitmap(w, h, config);
						Canvas canvas = new Canvas(bitmap);
						drawable.setBounds(0, 0, w, h);
						drawable.draw(canvas);
					}
				}
			}
		}
		return bitmap;
	}

	public static String formatSize(long size, Context context) {
        return android.text.format.Formatter.formatFileSize(context, size);
	}
	
    private static int getExifOrientation(String filepath) {  
        // Maps the EXIF orientation tag to 90, 180 or 270 degrees; a missing tag, an unreadable
        // file and every other orientation value give 0.
        int degree = 0;  
        ExifInterface exif = null;  
      
       try {  
           exif = new ExifInterface(filepath);  
       } catch (IOException e) {  
           e.printStackTrace();  
       }
       try {
           if (exif != null) {  
               int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);  
               if (orientation != -1) {  
                   switch (orientation) {  
                   case ExifInterface.ORIENTATION_ROTATE_90:  
                       degree = 90;  
                       break;  
                       
                   case ExifInterface.ORIENTATION_ROTATE_180:  
                       degree = 180;  
                       break;  
                       
                   case ExifInterface.ORIENTATION_ROTATE_270:  
                       degree = 270;  
                       break;  
                   }  
               }  
           }
       }catch(NullPointerException e){
    	   e.printStackTrace();
       }
        
       return degree;  
    }  
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotation,boolean free){
		// Same rotation as rotateBipmap with an int angle, except that free decides whether the
		// source is recycled; at 0 degrees the source comes back untouched.
		if(bitmap == null)
			return null;
		
        if (rotation != 0) {  
            int w = bitmap.getWidth();  
            int h = bitmap.getHeight();  
      
            Matrix mtx = new Matrix();  
            mtx.postRotate(rotation);  
		 
            Bitmap  mbitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true); 
 			if(free)
 		          bitmap.recycle(); 
 		        bitmap = mbitmap; 
			return bitmap; 
			
		} else
			return bitmap;
			
	}

	public static Bitmap myCreateImageThumbnal(String path){
		// Builds a MINI_KIND thumbnail through the reflected method, rotates it by the file's EXIF
		// angle and recycles the unrotated one, then fits it to the size set by initThumnailSize.
		// Reflection, access and out-of-memory errors are logged and leave null.
		Bitmap bitmap = null;
		if (createImageThumbMethod != null) {
			try {
				// The reflected method is static, so the receiver passed to invoke is ignored.
				bitmap = (Bitmap) createImageThumbMethod.invoke(ThumbnailUtils.class, path,
						android.provider.MediaStore.Images.Thumbnails.MINI_KIND);
				int degrees = getExifOrientation(path);
				Log.d(TAG, "Orientation = "+degrees+ " Path = " + path);
				bitmap=rotateBitmap(bitmap,degrees,true);
			} catch (IllegalArgumentException e) {
				MyLog.custException(TAG, "", e);
			} catch (IllegalAccessException e) {
				MyLog.custException(TAG, "", e);
			} catch (InvocationTargetException e) {
				MyLog.custException(TAG, "", e);
			} catch (OutOfMemoryError e) {
				//OutofMemory 
				MyLog.custException(TAG, "", e);
			}
		}

		Bitmap tmpBitmap;
		int iBmpH = 0;
		int iBmpW = 0;
		int iActualNeededHeight = 0;
		int iActualNeededWidth = 0;
		
		// Each target side is capped at the bitmap's own side, so thumbnails are never enlarged.
		// With a 210 × 210 target, a 512 × 384 image is cropped and scaled to 210 × 210, while a
		// 100 × 150 image is passed through at 100 × 150.
		if (bitmap != null && mNeedHeightPX != 0 && mNeedWidthPX != 0) {
			iBmpH = bitmap.getHeight();
			iBmpW = bitmap.getWidth();
			tmpBitmap = null;

			//use the more suitable height and width
			if(mNeedHeightPX > iBmpH){
				iActualNeededHeight = iBmpH;
			}else{
				iActualNeededHeight = mNeedHeightPX;
			}

			if(mNeedWidthPX > iBmpW){
				iActualNeededWidth = iBmpW;
			}else{
				iActualNeededWidth = mNeedWidthPX;
			}
			
			if(iActualNeededHeight >= 1 && iActualNeededWidth >= 1){//protect it
				try{
					tmpBitmap = ThumbnailUtils.extractThumbnail(bitmap, iActualNeededWidth, iActualNeededHeight);
				}catch(OutOfMemoryError e){
		            Log.e("jdoe","OutOfMemoryError when decode thumbnails");
				}
				
				// check Bitmap 
				if(tmpBitmap != null){
					if(tmpBitmap != bitmap){
						bitmap = tmpBitmap;
					}
				}else{
					// A failed extraction frees the source and reports null rather than returning
					// an unfitted bitmap.
					bitmap.recycle();
					bitmap = null;
				}
			}else{
				MyLog.w(TAG, "myCreateImageThumbnal NHPX:" + mNeedHeightPX + " NWPX:" + mNeedWidthPX 
						+ " BMPH:" + iBmpH + " BMPW:" + iBmpW);
				bitmap.recycle();
				bitmap = null;
			}
		}
		return bitmap;
	}

	public static Bitmap myCreateVideoThumbnial(String path){
		// Grabs a MINI_KIND frame from the video. Once a target size is set, the frame goes
		// through extractThumbnail at its own dimensions; if that runs out of memory the frame is
		// recycled and null is returned.
		Bitmap bitmap = null;
		try {
			bitmap = ThumbnailUtils.createVideoThumbnail(path,
					android.provider.MediaStore.Images.Thumbnails.MINI_KIND);
		}catch (OutOfMemoryError e) {
			Log.d(TAG,"myCreateVideoThumbnial OutOfMemoryError:"+e.getMessage());
		}

		Bitmap tmpBitmap;
		if (bitmap != null && mNeedHeightPX != 0 && mNeedWidthPX != 0) {
			try{
				tmpBitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight());
			}catch (OutOfMemoryError e) {
				Log.d(TAG,"tmpBitmap OutOfMemoryError:"+e.getMessage());
				tmpBitmap = null;
			}
			
			if (tmpBitmap != null) {
				bitmap = tmpBitmap;
			} else {
				bitmap.recycle();
				bitmap = null;
			}
		}
		return bitmap;
	}
	
	private static void initReflectValues() {
		// Resolves createImageThumbnail and the TARGET_SIZE_MICRO_THUMBNAIL value by reflection.
		// Failures are logged, and while the method is still null, each later initThumnailSize
		// call tries again.
		if (createImageThumbMethod == null) {
			try {
				createImageThumbMethod = ThumbnailUtils.class.getMethod("createImageThumbnail",
						new Class[] { String.class, int.class });
				Field value = ThumbnailUtils.class
						.getDeclaredField("TARGET_SIZE_MICRO_THUMBNAIL");
				mThumbnailSize = value.getInt(ThumbnailUtils.class);
			} catch (NoSuchMethodException e) {
				MyLog.custException(TAG, "", e);
			} catch (IllegalArgumentException e) {
				MyLog.custException(TAG, "", e);
			} catch (NoSuchFieldException e) {
				MyLog.custException(TAG, "", e);
			} catch (IllegalAccessException e) {
				MyLog.custException(TAG, "", e);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static String getFilesResolution(Context context, String fileFullname) {
		// Null only for null arguments. MediaStore width and height are used when both are
		// positive; otherwise the file header is decoded with inJustDecodeBounds, which fills
		// outWidth and outHeight without allocating pixels. A typical result is 1920 x 1080, and
		// an unreadable file gives 0 x 0.
		String strResult = null;
		if ((context != null) && (fileFullname != null)) {
			strResult = "";

			String where = "_data = " + getDBString(fileFullname);
			String[] projection = new String[] { "width", "height" };
			Uri contentUri = MediaStore.Files.getContentUri("external");
			Cursor c = null;

			try {
				c = context.getContentResolver().query(contentUri, projection, where, null, null);

				if ((c != null) && (c.moveToFirst())) {
					int nWidth = c.getInt(c.getColumnIndex("width"));
					int nHeight = c.getInt(c.getColumnIndex("height"));
					if (nWidth > 0 && nHeight > 0) strResult = nWidth + " x " + nHeight;
				}
			} catch (Exception e) {
				MyLog.custException(TAG, "", e);
			} finally {
				if (c != null)
					c.close();
			}

			if (strResult.isEmpty()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true; // to be true, no need to alloc space
				Bitmap bitmap = BitmapFactory.decodeFile(fileFullname, options);
				if (options.outWidth > 0 && options.outHeight > 0) {
					strResult = options.outWidth + " x " + options.outHeight;
				} else {
					strResult =  "0 x 0";
				}
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		return strResult;
	}

	public static String getSystemPropertiesValueOfString(String key, String defaultValue) {
		// Calls the platform's SystemProperties.get(key, default) through reflection; any lookup
		// or invocation failure is logged and defaultValue is returned.
		String retValue = defaultValue;
		Class<?> MySystemProperty;
		try {
			MySystemProperty = Class.forName("android.os.SystemProperties");
			Class<?> pramClass[] = { Class.forName("java.lang.String"), Class.forName("java.lang.String") };
			Method MyMethod;
			try {
				MyMethod = MySystemProperty.getDeclaredMethod("get", pramClass);
				try {
					retValue = (String) MyMethod.invoke(MySystemProperty, key, defaultValue);
				} catch (IllegalArgumentException e) {
					MyLog.custException(TAG, "", e);
				} catch (IllegalAccessException e) {
					MyLog.custException(TAG, "", e);
				} catch (InvocationTargetException e) {
					MyLog.custException(TAG, "", e);
				}
			} catch (NoSuchMethodException e) {
				MyLog.custException(TAG, "", e);
			}
		} catch (ClassNotFoundException e) {
			MyLog.custException(TAG, "", e);
		}
		return retValue;
	}

	public static boolean isPackageExists(Context context, String packageName) {
		// True when the package manager knows packageName; only NameNotFoundException is taken as
		// absence.
		final PackageManager packageManager = context.getPackageManager();
		boolean isExists = false;
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			isExists = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return isExists;
	}

	/**
	 * Cached name of the FileColumns FORMAT column; stays empty until a reflective lookup
	 * succeeds.
	 */
	private static String Files_FILE_FORMAT = "";

	private static void initFileFormatValue() {
		if (TextUtils.isEmpty(Files_FILE_FORMAT)) {
			// the FORMAT column name is looked up by reflection
			try {
				Field filed = MediaStore.Files.FileColumns.class.getDeclaredField("FORMAT");
				Files_FILE_FORMAT = (String) filed.get(MediaStore.Files.FileColumns.class);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getFilesFileFormatColumn() {
		// Returns the cached name and retries the lookup whenever the cache is empty, so the
		// result stays an empty string while the field cannot be read.
		if (!TextUtils.isEmpty(Files_FILE_FORMAT)) {
			return Files_FILE_FORMAT;
		} else {
			initFileFormatValue();
			return Files_FILE_FORMAT;
		}
	}

	public static Uri getCloudUriFromAppid(String appid) {
		// Returns the file URI of the first spinner entry that has cloud account info and an appid
		// equal to the argument, or null.
		Uri fileUri = null;
		
		List<SpinnerListItem> items = SpinnerList.getSpinnerListItems();
		for (SpinnerListItem item : items) {
			if (item.getCloudAccountInfo() != null) {
				if (item.appid.equals(appid)) {
					fileUri = item.cloudAccountInfo.getFileUri();
					return fileUri;
				}
			}
		}
		
		return fileUri;
	}

	public static boolean isNetworkConnected(Context context) {
		// True while the active network is connected or connecting; a null context or no active
		// network gives false.
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnectedOrConnecting()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取当前网络类型
	 * 
	 * @param context
	 * @return 0：没有网络   1：WIFI网络   2：WAP网络    3：NET网络
	 */
	public int getNetworkType(Context context) {
		// A mobile network with empty extra info stays 0. Mobile extra info equal to cmnet in any
		// case gives NETTYPE_CMNET, and any other extra info gives NETTYPE_CMWAP; types other than
		// mobile and Wi-Fi give 0.
		int netType = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = networkInfo.getExtraInfo();
			if (!TextUtils.isEmpty(extraInfo)) {
				if (extraInfo.toLowerCase().equals("cmnet")) {
					netType = NETTYPE_CMNET;
				} else {
					netType = NETTYPE_CMWAP;
				}
			}
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = NETTYPE_WIFI;
		}
		return netType;
	}
	
	/**we use the font scale to tune the grid view's layout
	 * and make it beautiful
	 */
    public static float getFontScale(Context context) {
        // Falls back to 1.0 when the system font scale setting is absent.
        float fontscale = 1.0f;
    
        try{
            fontscale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
            }catch(Settings.SettingNotFoundException e){
            Log.e(TAG, "SettingNotFoundException:"+e);
        }
        
    	return fontscale;
	}
    
    /**
     * Preference key for the OTG URI string: getOTGUriPreferences reads it into OTG_URI and
     * setOTGUriPreferences writes it.
     */
    public static String OTG_URI_KEY = "OTGURI";
	//get OTG uri from preferences in case of OTG be pulled out after pops up the requestPermission dialog
	public static void getOTGUriPreferences(Context context) {
		SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (defPrefs != null) {
            OTG_URI = defPrefs.getString(OTG_URI_KEY, null);
		}
	}
	
	public static void setOTGUriPreferences(Context context, String path) {
		LogTool.d(TAG, "setOTGUriPreferences: path=" + path);
		SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (defPrefs != null) {
			SharedPreferences.Editor editor = defPrefs.edit();
			editor.putString(OTG_URI_KEY, path);
			// commit writes synchronously, so the value is stored before this method returns.
			editor.commit();
		}
	}
	
	public static List<ResolveInfo> getShareApps(Context context) {
		// Lists activities in the default category that accept ACTION_SEND with text/plain.
		List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		PackageManager pManager = context.getPackageManager();
		mApps = pManager.queryIntentActivities(intent, 0);
		return mApps;
	}
	
	public static List<AppInfo> getShareAppList(Context context) {
		// The first entry is a copy-link item with an icon and a name but no package or launcher
		// class. Installed share targets follow in the order the package manager returns them, and
		// a null query result makes the whole list null.
		List<AppInfo> shareAppInfos = new ArrayList<AppInfo>();
		
		AppInfo app = new AppInfo();
		app.setAppIcon(context.getResources().getDrawable(R.drawable.ic_link));
		app.setAppName(context.getResources().getString(R.string.copy_link));
		shareAppInfos.add(app);
		
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfos = getShareApps(context);
		if (resolveInfos == null) {
			shareAppInfos = null;
		} else {
			for (ResolveInfo resolveInfo : resolveInfos) {
				AppInfo appInfo = new AppInfo();
				appInfo.setAppPkgName(resolveInfo.activityInfo.packageName);
				appInfo.setAppLauncherClassName(resolveInfo.activityInfo.name);
				appInfo.setAppName(resolveInfo.loadLabel(packageManager).toString());
				appInfo.setAppIcon(resolveInfo.loadIcon(packageManager));
				shareAppInfos.add(appInfo);
			}
		}
		return shareAppInfos;
	}
	
    public static Bitmap getDocsThumbnial(Context context, String filepath, 
    		String strMimeType, int nMediaType) {
    	// Draws the type icon chosen from MIME type, extension and media type into a bitmap at the
    	// drawable's intrinsic size, deriving a null MIME type from the path first. A null context
    	// or path, or an icon without positive size, gives null.
    	Bitmap bitmap = null;
    	if ((context != null) && (filepath != null)) {
    		if (strMimeType == null)
    			strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromPath(filepath);
    		String extName = FileUtils.getExtFromFilename(filepath);

    		int resource_id = MimeTypeResource.getResourceId(strMimeType, extName, nMediaType);

    		Drawable drawable = context.getResources().getDrawable(resource_id);
    		if (drawable != null) {
    			int w = drawable.getIntrinsicWidth();
    			int h = drawable.getIntrinsicHeight();
    			Bitmap.Config config = (drawable.getOpacity() != PixelFormat.OPAQUE) 
    						? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
	    		if ((w > 0) && (h > 0)) {
	    			bitmap = Bitmap.createBitmap(w, h, config);
	    			Canvas canvas = new Canvas(bitmap);
	    			drawable.setBounds(0, 0, w, h);
	    			drawable.draw(canvas);
	    		}
    		}
    		
    	}
    	return bitmap;
    }

	public static boolean getSharedPreferenceValueCustom(Context context, String key,
            boolean defValue) {
	    // Unlike getSharedPreferenceValue, a null context returns false instead of defValue.
	    if (null != context)
	    {
			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
			if (mPref != null) {
				return mPref.getBoolean(key, defValue);
			}
	    }
		return false;
	}
	
	/** get shared preference */
	public static SharedPreferences getSharedPreferences(Context context) {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (mPref == null) {
			mPref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPref;
	}
	
	/**
	 * Both setters commit synchronously to the default preferences file that the getters below
	 * read.
	 */
	public static void setSharedPreferenceValue(Context context, String key, boolean v) {
		SharedPreferences mPref = getSharedPreferences(context);
		mPref.edit().putBoolean(key, v).commit();
	}
	
	public static boolean getSharedPreferenceValue(Context context, String key, boolean defValue) {
		SharedPreferences mPref = getSharedPreferences(context);
		return mPref.getBoolean(key, defValue);
	}
	
	public static void setSharedPreferenceValue(Context context, String key, int v) {
		SharedPreferences mPref = getSharedPreferences(context);
		mPref.edit().putInt(key, v).commit();
	}
	
	public static int getSharedPreferenceValue(Context context, String key, int defValue) {
		SharedPreferences mPref = getSharedPreferences(context);
		return mPref.getInt(key, defValue);
	}
	
	public static boolean isInitialPageShow(Context context) {
		return false;
	}
	
	public static String getAPVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}
	
	public static int getAPVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}
	
	private static PackageInfo getPackageInfo(Context context) {
		// Null when the package lookup fails; getAPVersionName and getAPVersionCode read fields
		// from it directly.
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}
	
	public static int getScreenPxWidth(Context context) {
		// Width in pixels from the current display metrics, so it follows the current orientation.
		int nScreenW =  context.getResources().getDisplayMetrics().widthPixels;
		return nScreenW;
	}

	public static String getNameFromPath(String filePath) {
		// Returns the text after the last separator: /a/b.txt gives b.txt, a path ending in a
		// separator gives an empty string, and a bare name comes back whole.
		String fName = "";
		fName = filePath.substring(filePath.lastIndexOf(File.separator)+1);
		return fName;
	}
	
	public static SpinnerListItem getCurrentItem(String fType, String fName) {
		// Returns the cloud entry whose type and account name match; otherwise, if the list has a
		// local entry, the local entry whose root is a prefix of fName read as a path. Unlike
		// setCurrentItemTo it leaves the spinner selection unchanged, and null or empty arguments
		// give null.
		if (TextUtils.isEmpty(fType) || TextUtils.isEmpty(fName)) {
			return null;
		}
		final List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
		SpinnerListItem curItem = null;
		String curCloudType;
		String curCloudName;
		StorageType curVolumeType;
		for (int i = 0; i < spinnerListItems.size(); i++) {
			curVolumeType = spinnerListItems.get(i).type;
			if (curVolumeType == StorageType.TYPE_LOCAL) {
				curItem = setSpinnerItem2(fName);
			}
			if (curVolumeType == StorageType.TYPE_CLOUD) {
				curCloudType = spinnerListItems.get(i).cloudAccountInfo.cloudType;
				curCloudName = spinnerListItems.get(i).cloudAccountInfo.accountName;
				if (curCloudType.equals(fType) ) {
					if (curCloudName.equals(fName)) {
						return spinnerListItems.get(i);
					}
				}
			}
		}
		return curItem;
	}
	
	/**
	 * 
	 * @param fType
	 * @param fName
	 * @return
	 */
	public static SpinnerListItem setCurrentItemTo(String fType, String fName) {
		// Walks the spinner list in order. At each local entry it tries setSpinnerItem(fName),
		// which selects and returns the local storage containing that path. A cloud entry with
		// matching type and account name is selected by index and returned; null means nothing
		// matched.
		SpinnerListItem curItem = null;
		
		final List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
		String curCloudType;
		String curCloudName;
		StorageType curVolumeType;
		for (int i = 0; i < spinnerListItems.size(); i++) {
			curVolumeType = spinnerListItems.get(i).type;
	
			if (curVolumeType == StorageType.TYPE_LOCAL) {
				curItem = setSpinnerItem(fName);
				if (curItem != null) {
					return curItem;
				}
			}
			if (curVolumeType == StorageType.TYPE_CLOUD) {
				curCloudType = spinnerListItems.get(i).cloudAccountInfo.cloudType;
				curCloudName = spinnerListItems.get(i).cloudAccountInfo.accountName;
				if (curCloudType.equals(fType) ) {
					if (curCloudName.equals(fName)) {
						curItem = spinnerListItems.get(i);
						SpinnerList.setCurrentSelection(i);
						return curItem;
					}
				}
			}
			
		}
		return curItem;
	}
	
	public static SpinnerListItem getCloudItem(String appid) {
		// Returns the first cloud entry whose appid equals the argument, or null.
		final List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
		SpinnerListItem curItem = null;
		StorageType curVolumeType;
		for (int i = 0; i < spinnerListItems.size(); i++) {
			curVolumeType = spinnerListItems.get(i).type;
			if (curVolumeType == StorageType.TYPE_CLOUD) {
				curItem = spinnerListItems.get(i);
				if (curItem.appid.equals(appid)) {
					return curItem;
				}
			}
			
		}
		return null;
	}
	
	/** set the spinner selection to the local storage item whose root contains the given path */
	public static SpinnerListItem setSpinnerItem(String toPath) {
		if (toPath != null) {
			// Compares roots by prefix in list order and skips entries with empty roots, so
			// /storage/emulated/0/DCIM selects the entry rooted at /storage/emulated/0.
			List<SpinnerListItem> spinnerItemList = SpinnerList.getSpinnerListItems();
			
			SpinnerListItem item;
			for (int i = 0; i < spinnerItemList.size(); i++) {
				item = spinnerItemList.get(i);
				if (!TextUtils.isEmpty(item.root)) {
					if (item.type == StorageType.TYPE_LOCAL) {
						if (toPath.startsWith(item.root)) {
							SpinnerList.setCurrentSelection(i);
							return item;
						}
					}
				}
			}
			return null;
		}
		return null;
	}
	
	public static SpinnerListItem setSpinnerItem2(String toPath) {
		// Same prefix match as setSpinnerItem without changing the selection; toPath must not be
		// null.
		List<SpinnerListItem> spinnerItemList = SpinnerList.getSpinnerListItems();
		
		SpinnerListItem item;
		for (int i = 0; i < spinnerItemList.size(); i++) {
			item = spinnerItemList.get(i);
			if (!TextUtils.isEmpty(item.root)) {
				if (item.type == StorageType.TYPE_LOCAL) {
					if (toPath.startsWith(item.root)) {
						return item;
					}
				}
			}
		}
		return null;
	}
	
	public static SpinnerListItem setSpinnerFavoriteItem() {
		// Selects the first favorite entry in the spinner; the returned value is always null, so
		// callers read the outcome from SpinnerList.
		SpinnerListItem curItem = null;
		
		final List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
		StorageType curVolumeType;
		for (int i = 0; i < spinnerListItems.size(); i++) {
			curVolumeType = spinnerListItems.get(i).type;
			if (curVolumeType == StorageType.TYPE_FAVORITE) {
				SpinnerList.setCurrentSelection(i);
				break;
			}
		}
		return curItem;
	}
	
	public static SpinnerListItem setSpinnerRecentItem() {
		// Selects the first recent entry the same way and also always returns null.
		SpinnerListItem curItem = null;
		
		final List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
		StorageType curVolumeType;
		for (int i = 0; i < spinnerListItems.size(); i++) {
			curVolumeType = spinnerListItems.get(i).type;
			if (curVolumeType == StorageType.TYPE_RECENT) {
				SpinnerList.setCurrentSelection(i);
				break;
			}
		}
		return curItem;
	}
	
	public static String getFavoriteType(SpinnerListItem item) {
		// Removable local roots containing usb in any case map to TYPE_LOCAL_USB, so
		// /storage/USBdisk gives USB. Other removable roots map to TYPE_LOCAL_SD_CARD, and
		// remaining local entries map to internal. Cloud entries use their cloud type string, and
		// other item types keep the internal default.
		String favoriteType = LocalType.TYPE_LOCAL_INTERNAL.toString();
		if (item.type == StorageType.TYPE_LOCAL) {
			if (item.isRemovable) {
				if (item.root != null) {
					if (item.root.toLowerCase().contains("usb")) {
						favoriteType = LocalType.TYPE_LOCAL_USB.toString();
					} else {
						favoriteType = LocalType.TYPE_LOCAL_SD_CARD.toString();
					}
				} else {
					favoriteType = LocalType.TYPE_LOCAL_INTERNAL.toString();
				}
			} else {
				favoriteType = LocalType.TYPE_LOCAL_INTERNAL.toString();
			}
		} else if (item.type == StorageType.TYPE_CLOUD) {
			favoriteType = item.cloudAccountInfo.cloudType;
		}
		return favoriteType;
	}

	public static String getFavoriteName(SpinnerListItem item) {
		// Local entries are named by their root path and cloud entries by account name, the values
		// getCurrentItem and setCurrentItemTo compare; other types give an empty string.
		String favoriteName = "";
		if (item.type == StorageType.TYPE_LOCAL) {
			favoriteName = item.root;
		} else if (item.type == StorageType.TYPE_CLOUD) {
			favoriteName = item.cloudAccountInfo.accountName;
		}
		return favoriteName;
	}
	
	public static String getRecentType(SpinnerListItem item) {
		// Same mapping as getFavoriteType, applied to recent entries.
		String recentType = LocalType.TYPE_LOCAL_INTERNAL.toString();
		if (item.type == StorageType.TYPE_LOCAL) {
			if (item.isRemovable) {
				if (item.root != null) {
					if (item.root.toLowerCase().contains("usb")) {
						recentType = LocalType.TYPE_LOCAL_USB.toString();
					} else {
						recentType = LocalType.TYPE_LOCAL_SD_CARD.toString();
					}
				} else {
					recentType = LocalType.TYPE_LOCAL_INTERNAL.toString();
				}
			} else {
				recentType = LocalType.TYPE_LOCAL_INTERNAL.toString();
			}
		} else if (item.type == StorageType.TYPE_CLOUD) {
			recentType = item.cloudAccountInfo.cloudType;
		}
		return recentType;
	}
	
	public static String getRecentName(SpinnerListItem item) {
		// Same naming as getFavoriteName, applied to recent entries.
		String recentName = "";
		if (item.type == StorageType.TYPE_LOCAL) {
			recentName = item.root;
		} else if (item.type == StorageType.TYPE_CLOUD) {
			recentName = item.cloudAccountInfo.accountName;
		}
		return recentName;
	}
	
	/** get Android Version whether from Marshmallow */
	public static boolean getIsSDKVersionAboveMarshmallow() {
		// API level 23 is Android 6.0, and the comparison includes it.
		return CDAUtils.getAndroidSDKVerdion() >= 23;
	}
	
	public static String getSdCardRootPath(Context context) {
		// Returns the path of the first removable volume that reports a UUID, or null.
		StorageManager storage = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE); 
		StorageVolume volumeList[] = storage.getVolumeList();
		if(volumeList != null) {
			int num = volumeList.length;
			for(int i = 0; i < num; i++) {
				if(volumeList[i].isRemovable() && volumeList[i].getUuid() != null) {
					return volumeList[i].getPath();
				}
			}
		}
		return null;
	}
	
	/** 
	 * 查询参数中的"%" 、"_" 、"!" 前加反斜杠转义, 单引号双写
	 * @param strQuery 
	 * @return 
	 */
	public static String strQueryFilter(String strQuery) {
		// Example: 50%_off! it's becomes 50\%\_off\! it''s. No surrounding quotes are added,
		// unlike getDBString.
		StringBuilder convertQuery = new StringBuilder();
		char filter;
		for(int i = 0; i < strQuery.length(); i++) {   
			filter = strQuery.charAt(i);
			if (filter == '%') {
				convertQuery = convertQuery.append("\\"+filter);
			} else if (filter == '_') {
				convertQuery = convertQuery.append("\\"+filter);
			} else if (filter == '!') {
				convertQuery = convertQuery.append("\\"+filter);
			} else if (filter == '\'') {
				convertQuery = convertQuery.append("'"+filter);
			} else {
				convertQuery = convertQuery.append(filter);
			}
			
		}
		return convertQuery.toString();
    }
	
	/** get file's mime type or media_type and get its file icon */
	public static int getIconResourceId(String path) {
		// Folders get the folder icon, and files are mapped by the MIME type of their extension.
		// For video/3gpp, the type recorded in the file's own metadata replaces it when readable,
		// so the icon can follow the actual content; the retriever is released even when reading
		// fails.
		int iconId;
		FihFile fihfile = new FihFile(new File(path));
		if (fihfile.mIsFolder) {
			iconId = R.drawable.ic_type_folder_l;
		} else {
			String extension = FileUtils.getExtFromFilename(path);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (!TextUtils.isEmpty(mimeType) && mimeType.equals("video/3gpp")) {
				MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
				try {
					metaRetriever.setDataSource(path);
					String actualMimeType = metaRetriever .extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
					if (actualMimeType != null) mimeType = actualMimeType;
				} catch (Exception e) {
	               MyLog.custException(TAG, "", e);
				} finally {
					try {
						metaRetriever.release();
					} catch (Exception e) {
						MyLog.custException(TAG, "", e);
					}
				}
			}
			iconId = MimeTypeResource.getResourceId(mimeType, extension, 0);
		}
		return iconId;
	}
	
	public static String getReplacePath(String sdCardRootPath, String shortcut_url) throws Exception {
		// Rewrites a shortcut path onto the given SD card root unless that root is null or starts
		// with /storage/sdcard. Everything after the first segment beginning with sdcard is
		// appended to the root, so root /mnt/ext and /sdcard/Pictures/a.jpg give
		// /mnt/ext/Pictures/a.jpg. With no such segment, the last one never being checked, the
		// result is the root alone.
		if (sdCardRootPath != null && !sdCardRootPath.startsWith("/storage/sdcard")) {
            String[] tmpStr = shortcut_url.split(File.separator);
            String uri = "";
            for (int i = 0; i < tmpStr.length - 1; i++) {
                if (tmpStr[i].startsWith("sdcard")) {
                    for (int j = i + 1; j < tmpStr.length; j++) {
                         uri += File.separator + tmpStr[j];
                    }
                    break;
                }
            }
            shortcut_url = sdCardRootPath + uri;
        }
		return shortcut_url;
	}
	
	/**
	 * according to maxSize zoom a Bitmap.
	 *  zoom the bitmap exactly a new Bitmap is returned  or else bitmap is returned
	 * @param bitMap
	 * @param maxSize
	 * @return
	 */
	public static Bitmap getZoomImage2(Bitmap bitMap, double maxSize) {
		// Measures the bitmap by compressing it to JPEG at quality 100, and integer division gives
		// whole kilobytes. Above maxSize, each side is divided by the square root of the ratio so
		// the pixel area shrinks by that ratio: 800 KB with maxSize 200 gives ratio 4 and halves
		// both sides. Otherwise the input is returned unchanged, and it is never recycled.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();
		double mid = b.length / 1024; // Get the original file size
		if (mid > maxSize) {
			double i = mid / maxSize;// Get the original and before the zoom ratio
			// Use this ratio and then magnify or reduce the size of the bitmap
			bitMap = zoomImage(bitMap, bitMap.getWidth() / (Math.sqrt(i)),
					bitMap.getHeight() / (Math.sqrt(i)));
		}
		return bitMap;
	}
	
	public static Bitmap getZoomImage(Bitmap bitmap) {
		// Scales down when the allocation exceeds 500000 bytes, adding 10 percent to the ratio. A
		// 1000 × 1000 ARGB_8888 bitmap uses 4,000,000 bytes, giving 8 × 1.1 = 8.8, so each side is
		// divided by about 2.97 to roughly 337 px. Smaller bitmaps are returned as is.
		int allocationByte = bitmap.getAllocationByteCount();
		double maxSize = (double) allocationByte / 500000;
		if (maxSize > 1) {
			maxSize *= 1.1;
			bitmap = zoomImage(bitmap,bitmap.getWidth() / Math.sqrt(maxSize),
					bitmap.getHeight() / Math.sqrt(maxSize));
		}
		return bitmap;
	}
	
	/**
	 * Scale the bitmap to the given size
	 * 
	 * @param bitmap
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
		// Get the image width and height
		float width = bitmap.getWidth();
		// The matrix scales the whole source so the filtered result comes out at about newWidth ×
		// newHeight; the source bitmap stays with the caller.
		float height = bitmap.getHeight();
		// Set the picture scale
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) newWidth / width);
		float scaleHeight = ((float) newHeight / height);
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width,
				(int) height, matrix, true);
		// Return to the image after the completion of the zoom
		return resizedBitmap;
	}
	
	/** quit the app: below API 16 through PermissionExit, otherwise with finishAffinity */
	public static void exitFileManagerApp(Activity activity) {
		// finishAffinity exists only from API 16. Below that, PermissionExit is started as the
		// root of a fresh task, which clears the old task, and this activity finishes.
		if (Build.VERSION.SDK_INT <16) {  
            Intent intent = new Intent();  
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);  
            intent.setClass(activity, PermissionExit.class);  
            activity.startActivity(intent);  
            activity.finish();  
        } else {  
            activity.finishAffinity();  
        }  
	}
	
	/** where clause for document types in local querying */
	public static String documentQueryWhere() {
		// Paths are matched by extension only when mime_type is NULL, and SQLite LIKE ignores
		// ASCII case, so .PDF matches too. The clause ends with one more closing parenthesis than
		// it opens, so it must follow an opening parenthesis supplied by the caller. The trailing
		// space allows further text to be appended directly.
		return 
				"mime_type = 'text/plain' OR " +
				"mime_type = 'application/pdf' OR " +
				"mime_type = 'application/msword' OR " +
				"mime_type = 'application/mspowerpoint' OR " +
				"mime_type = 'application/vnd.ms-excel' OR " +
				"mime_type LIKE 'application/vnd.openxmlformats-officedocument%' OR " +
				"( mime_type IS NULL AND ( " +
				"_data LIKE '%.doc' OR " +
                "_data LIKE '%.docx' OR " +
                "_data LIKE '%.ppt' OR " +
                "_data LIKE '%.pptx' OR " +
				"_data LIKE '%.xls' OR " +
                "_data LIKE '%.xlsx' OR " +
                "_data LIKE '%.txt' OR " +
                "_data LIKE '%.pdf')))" +
                " ";
	}

    /* where clause for zip types in local querying */
	public static String zipQueryWhere() {
		// Same shape as documentQueryWhere: MIME matches first, extension matches only for rows
		// without a MIME type, and one extra closing parenthesis for the caller's opening one.
		return 
				"mime_type = 'application/zip' OR " +
				"mime_type = 'application/rar' OR " +
				"mime_type = 'application/x-lzh' OR " +
				"mime_type = 'application/x-7z-compressed' OR " + //7z
				"mime_type = 'application/x-tar' OR " +
				"mime_type = 'application/x-iso9660-image' OR " +
				"( mime_type IS NULL AND ( " +
				"_data LIKE '%.zip' OR " +
                "_data LIKE '%.rar' OR " +
                "_data LIKE '%.lzh' OR " +
                "_data LIKE '%.7z' OR " +
                "_data LIKE '%.tar' OR " +
                "_data LIKE '%.iso' OR " +
                "_data LIKE '%.cab' OR " +
                "_data LIKE '%.ace' OR " +
				"_data LIKE '%.7-zip' OR " +
                "_data LIKE '%.gzip' OR " +
                "_data LIKE '%.uue' OR " +
				"_data LIKE '%.bz2' OR " +
                "_data LIKE '%.z' OR " +
                "_data LIKE '%.arj')))" + " ";
	}

	/**
	 * get 24 hour mode
	 * @param context
	 * @return
	 */
	private static boolean get24HourMode(final Context context) {
		return DateFormat.is24HourFormat(context);
	}
	
	public static String getFileModifyTime(Context context, String path) {
		// Shows only the time for a file modified today and the date with time otherwise, in
		// 24-hour or am/pm form as the system setting says. isToday parses the leading yyyy-MM-dd
		// of the formatted text, so both patterns must keep that prefix. A missing file has
		// lastModified 0, which shows the epoch date.
		File file = new File(path);
		SimpleDateFormat todayFormat;
		if (get24HourMode(context)) {
			todayFormat = new SimpleDateFormat("HH:mm");
		} else {
			todayFormat = new SimpleDateFormat("aa hh:mm");
		}

		SimpleDateFormat format;
		if (get24HourMode(context)) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		} else {
			format = new SimpleDateFormat("yyyy-MM-dd aa hh:mm");
		}

		long time = file.lastModified();
		Date date = new Date(time);
		String modifyTime=format.format(date);
		if (isToday(modifyTime, "yyyy-MM-dd")) {
			modifyTime = "" + todayFormat.format(date); 
		} else {
			modifyTime = "" + format.format(date);
		}
		return modifyTime;
	}

	/**
	 * judge the date is today
	 * @param str
	 * @param formatStr
	 * @return
	 */
	public static boolean isToday(String str, String formatStr) {
		// SimpleDateFormat.parse reads only the part the pattern describes, so time text after the
		// date is ignored. Year, month and day are then compared in the default calendar and time
		// zone.
		SimpleDateFormat format = new SimpleDateFormat(formatStr);

		Date date = null;
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			Log.d(TAG, "date format error, " + e.getMessage());
		}
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date);
		int year1 = c1.get(Calendar.YEAR);
		int month1 = c1.get(Calendar.MONTH) + 1;
		int day1 = c1.get(Calendar.DAY_OF_MONTH);

		Calendar c2 = Calendar.getInstance();
		c2.setTime(new Date());
		int year2 = c2.get(Calendar.YEAR);
		int month2 = c2.get(Calendar.MONTH) + 1;
		int day2 = c2.get(Calendar.DAY_OF_MONTH);

		if (year1 == year2 && month1 == month2 && day1 == day2) {
			return true;
		}
		return false;
	}

    public static void doFragmentFun(Fragment f, String fName, Object[] args) {
        // Calls the no-parameter method named fName declared directly on the fragment's runtime
        // class, so inherited methods are not found and args must be null or empty. A method this
        // class cannot access fails with IllegalAccessException. Lookup, access and invocation
        // failures are only printed.
        Class<? extends Fragment> objClass = f.getClass();
        try {
            Method method = objClass.getDeclaredMethod(fName, (Class[]) null);
            method.invoke(f, args);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /** get app list which contain the package name and launchCount*/
    public static List<ApkUsageStats> getApkUsageStats(Activity mActivity) {
        // Sorts the last day's usage entries by the mLaunchCount field, read by reflection,
        // highest first. It keeps entries launched more than five times whose package is a key of
        // getApkMaps, pairing each with its app name and mapped folder. Any exception ends
        // processing and returns what was collected so far.
        List<ApkUsageStats> apkUsageStatsList = new ArrayList<ApkUsageStats>();
		Map<String, String> apkMaps = getApkMaps();
        try {
	        /* SDK >= 21 Android 5.0*/
	        List<UsageStats> queryUsageStats = getUsageStats(mActivity);
	        if (null != queryUsageStats && queryUsageStats.size() > 0) {
	            Collections.sort(queryUsageStats, new Comparator<UsageStats>() {  
		               public int compare(UsageStats lhs, UsageStats rhs) {
						// The field is looked up again on every comparison, and a lookup failure
						// makes the two entries compare as equal.
						try {
							Field mLastTimeUsed = null;
							mLastTimeUsed = Class.forName("android.app.usage.UsageStats").getDeclaredField("mLaunchCount");
							return mLastTimeUsed.getInt(lhs) > mLastTimeUsed.getInt(rhs)
									? -1
									: mLastTimeUsed.getInt(lhs) < mLastTimeUsed.getInt(rhs)
									? 1 :0;
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
                           return 0;  
					}
		        });  
	        }
	            
	        Field mLastTimeUsed = null;
	        int launchCount = 0;
	        String appName = "";
	        if (null != queryUsageStats) {
		        for (UsageStats usageStats : queryUsageStats) {
		            mLastTimeUsed = Class.forName("android.app.usage.UsageStats").getDeclaredField("mLaunchCount");
		            launchCount = mLastTimeUsed.getInt(usageStats);
		            appName = getAppName(mActivity, usageStats.getPackageName());
		            if ((launchCount > 5) && apkMaps.containsKey(usageStats.getPackageName())) {
                        apkUsageStatsList.add(new ApkUsageStats(usageStats, launchCount , appName, apkMaps.get(usageStats.getPackageName())));
		            }
		        }
	        }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkUsageStatsList;
    }

    /** query the usage stats of the last day */
	public static List<UsageStats> getUsageStats(Activity act) {
		List<UsageStats> queryUsageStats = null;
		// Queries daily buckets covering the 24 hours before now; an empty result, which the
		// manager also returns without usage access, becomes null.
		final long ts = System.currentTimeMillis();
		final UsageStatsManager usageStatsManager = (UsageStatsManager) act.getApplicationContext().getSystemService("usagestats"); 
		queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, ts - 1000 * 60 * 60 * 24, ts);
		if (null == queryUsageStats ||  queryUsageStats.isEmpty()) {
            queryUsageStats = null;
        }
        return queryUsageStats;
    }
	
	/**
	 * get app name
	 * @param mContext
	 * @param packageName
	 * @return
	 */
	public static String getAppName(Context mContext, String packageName) {
		// Returns the installed app's label, or an empty string when the package is not installed.
		String appName = "";
		PackageManager pm = mContext.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
			appName = packageInfo.applicationInfo.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}

	/**
	 * get app icon according to package name
	 * @param mContext
	 * @param packageName
	 * @return
	 */
	public static Bitmap getApksBitmap(Context mContext, String packageName) {
		// Draws the installed package's icon at intrinsic size; null when the package is missing
		// or the icon lacks a positive size.
		Bitmap bitmap = null;
		PackageManager pm = mContext.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
			Drawable drawable = packageInfo.applicationInfo.loadIcon(pm);
			if (drawable != null) {
				final int w = drawable.getIntrinsicWidth();
				final int h = drawable.getIntrinsicHeight();
				Bitmap.Config config = (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565;
				if ((w > 0) && (h > 0)) {
					bitmap = Bitmap.createBitmap(w, h, config);
					Canvas canvas = new Canvas(bitmap);
					drawable.setBounds(0, 0, w, h);
					drawable.draw(canvas);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * key: app package name value : rootpath + file directory name
	 * @return
	 */
	private static Map<String, String> getApkMaps() {
		// Keys are package names and values are folders under rootPath; getApkUsageStats reports
		// only packages listed here.
		Map<String, String> apkMaps = new HashMap<String, String>();
		apkMaps.put("com.siui.android.filemanager", rootPath + "Music");
		apkMaps.put("com.melrolia.gallery", rootPath+"DCIM");
		apkMaps.put("com.android.settings", rootPath+"Download");
		apkMaps.put("com.tencent.mm", rootPath+"tencent");
		apkMaps.put("com.tencent.mobileqq", rootPath+"tencent");
		return apkMaps;
	}
	
	/**
	 * get local category name
	 * @param context
	 * @param categoryType
	 * @return
	 */
	public static String getCategoryName(Context context, int categoryType) {

		// Codes follow the inline comments; any other code, or a null context, gives null.
		String strTime = null;
		if (context != null) {
			if (categoryType == 1) {//image
				strTime = context.getString(R.string.tabs_title_photos);
			} else if(categoryType == 4) {//doc
				strTime = context.getString(R.string.tabs_title_docs);
			}  else if(categoryType == 2) {//video
				strTime = context.getString(R.string.tabs_title_videos);
			}  else if(categoryType == 3) {//audio
				strTime = context.getString(R.string.tabs_title_audios);
			}  else if(categoryType == 6) {//apk
				strTime = context.getString(R.string.tabs_title_apks);
			}  else if(categoryType == 5) {//zip
				strTime = context.getString(R.string.tabs_title_zips);
			}
		}
		return strTime;
	}
	
	/**
	 * get file modify time , to be same as App Info
	 * @param context 
	 * @param fihFile
	 * @return
	 */
	public static String getFileModifyTime(Context context, FihFile fihFile)  {
		String strDateTime = null;
		// Formats the stored modification time of fihFile with the context's system date and time
		// formats joined by a space, without reading the file again.
		long modified = fihFile.mModified;
		Date d = new Date(modified);
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
		strDateTime = dateFormat.format(d) + " "
				+ DateFormat.getTimeFormat(context).format(d);
		return strDateTime;
	}
	
	/**
	 * get filename's extension
	 * @param filename
	 * @return
	 */
	 public static String getFileNameExtension(String filename) {
	    // Returns the text after the last dot, or the whole name when there is none: a.tar.gz
	    // gives gz, README gives README, and a trailing dot gives an empty string.
	    int startIndex = filename.lastIndexOf('.') + 1;
	    int endIndex = filename.length();
	    return filename.substring(startIndex, endIndex);
	  }
}
