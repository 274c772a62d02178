/*
 * Browses the entries of a ZIP or RAR archive opened through an intent as a folder list with a
 * path bar, and lets the user select entries to extract, preview or delete from the archive.
 * parseIntent turns the intent's URI into a local file path. Content from email, email attachment
 * or Bluetooth providers is first copied into a hidden cache folder. openZipFileUri then starts
 * InitFileListTsk, which picks the format, reads the archive and fills the adapter. Navigation
 * changes mCurrentPath, a separator-joined path inside the archive with "" as the root, and reruns
 * LocalRefreshTask over the ZipVfs or the stored RAR headers. Selection is a list of adapter
 * positions, so it only has meaning for the listing on screen; extraction and preview pass through
 * IsEmptyTask and doMultiUnzip to FileOperator, while deletion builds a path list on a worker
 * thread before DeleteTask rewrites the archive.
 */
package com.melrolia.zip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.melrolia.filemanager.CommonDlgFragment;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.MenuHelper;
import com.melrolia.filemanager.Permissions;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.UpdateItem;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.mimetype.MimeUtils;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.widget.BottomMenuAnimator;
import com.melrolia.filemanager.widget.CustomDialog;
import com.melrolia.log.MyLog;
import com.melrolia.netstorage.Utils;
import com.nbc.filemanager.R;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * The activity keeps three groups of state: the listing (mCurrentPath and the adapter), the
 * selection (mCheckItemPathList, mOptionMenuState and mIsSelectAll), and the archive handles
 * (mZipVfs, mFileHeaderList and mZipFile). Main-thread handlers and AsyncTask callbacks change all
 * three. It is its own click listener for the path-bar tabs and the bottom menu buttons.
 */
@SuppressLint("Registered")
public class ZipActivity extends Activity implements  View.OnClickListener {

	private static final String TAG = "ZipActivity";
	private String mZipTitle = "";
	private static final int BUFF_SIZE = 16 * 1024;
	ZipAdpater mZipAdapter;
	/**
	 * Entry index used for ZIP listings; listZip and reGetFileList replace it, and IsEmptyTask
	 * uses it to parse the archive again.
	 */
	ZipVfs mZipVfs;
	private ListView mListView;
	protected HorizontalScrollView mNavigationBar = null;
	protected TabManager mTabManager = null;
	/**
	 * Path inside the archive of the folder being listed, with segments joined by File.separator
	 * and "" for the root. It is saved across recreation and passed to each refresh task.
	 */
	private String mCurrentPath = "";
	/**
	 * Together with mOldFile, records the last file entry opened and when, so that onListItemClick
	 * can drop another open of the same entry within 500 ms.
	 */
	private long mOldTime = 0;
	private String	mOldFile = null;
	/**
	 * Set from ZipVfs.isEncrypted when a ZIP is listed and kept in the saved state; doMultiUnzip
	 * reads it to decide whether a password is needed. RAR listings leave it unchanged.
	 */
	private boolean mIsEncrypted = false;
	private TextView mSelectCount;
	private Button mSelectAll;
	private Button mSelectCancel;
	private Button mUnSelectAll;

	/**
	 * Static, so every instance of this activity shares it. InitFileListTsk sets it on a
	 * background thread from the file extension, and LocalRefreshTask reads it to choose between
	 * the ZIP and the RAR listing.
	 */
	private static ZIP_VIEW_TYPE mCompressType = ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_ZIP;

    /**
     * Local file path of the opened archive. For a provider copy it is set only once copyFileAsync
     * has finished. reGetFileList reopens the archive from it.
     */
    private String mPath = null;
    private String mPreviewType;

    /**
     * Result of the last IsEmptyTask: true when no file entry lies under the selected paths.
     * doMultiUnzip reads it straight after it is set.
     */
    private Boolean mIsFolderEmpty = false;

    /**
     * Archive path of the file entry last tapped; the preview messages of
     * mUpdateZipFileListHandler use it to find the extracted file and to try the preview again.
     */
    private String mCurrentFilePath;

    private static final boolean DEBUG = true;

    private boolean isResume = false;

    private FileOperator mFileOperator;

	/**
	 * Builds the path bar as one clickable TextView per path segment, each followed by a separator
	 * view. A tab's id is its index in mTabNameList and not its child index, because the
	 * separators double the child count.
	 */
	protected class TabManager {
        private final List<String> mTabNameList = new ArrayList<String>( );
		protected LinearLayout mTabsHolder = null;
		private String mCurFilePath = null;

		public TabManager(ViewGroup parent) {
			mTabsHolder = (LinearLayout) parent.findViewById(R.id.unzip_file_tabs_holder);
		}

        /**
         * The separator is a 24dp square with 16dp horizontal padding; the sizes pass through
         * dip2px before use.
         */
        private void addSeparatorSign() {
            View v = new View(ZipActivity.this);
            v.setBackgroundResource(R.drawable.more);
            v.setPadding(com.melrolia.filemanager.util.Utils.dip2px(ZipActivity.this, 16.0f), 0,
                    com.melrolia.filemanager.util.Utils.dip2px(ZipActivity.this, 16.0f), 0);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    new ViewGroup.MarginLayoutParams(
                            com.melrolia.filemanager.util.Utils.dip2px(ZipActivity.this, 24.0f),
                            com.melrolia.filemanager.util.Utils.dip2px(ZipActivity.this, 24.0f)));
            v.setLayoutParams(mlp);
            mTabsHolder.addView(v);
        }

		/**
		 * Rebuilds all tabs from scratch. The string is the archive name followed by the inner
		 * path, so "a.zip/x/y" gives tabs a.zip, x and y with ids 0, 1 and 2. A root listing
		 * passes "a.zip/", and split drops the trailing empty piece, which leaves a single tab.
		 */
		public void refreshTab(String initFileInfo) {
			int count = mTabsHolder.getChildCount();
			mTabsHolder.removeViews(0, count);
			mTabNameList.clear();
			mCurFilePath = initFileInfo;
			if (mCurFilePath != null) {
				String path = mCurFilePath;
				String[] result = path.split(File.separator);
	            for(String string : result) {
	                addTab(string);
                }
            }
		}

		protected void addTab(String text) {
			Activity holder = ZipActivity.this;
			TextView pathtext = new TextView(holder);
			pathtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) holder
					.getResources().getDimension(R.dimen.addressbar_text_size));
			pathtext.setTransformationMethod(null);
			pathtext.setText(text);
			pathtext.setGravity(Gravity.CENTER);
            pathtext.setTextColor(getResources().getColor(R.color.fih_select_path_btn_color));
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
					new ViewGroup.MarginLayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pathtext.setLayoutParams(mlp);
			pathtext.setOnClickListener(ZipActivity.this);
            // The index set here as id comes back in updateNavigationBar when onClick forwards the
            // clicked view's id.
            pathtext.setId(mTabNameList.size());
		    mTabsHolder.addView(pathtext);
            addSeparatorSign();
			mTabNameList.add(text);
            // The scroll is posted with a short delay instead of being run inside this call, and
            // it brings the newest, deepest tab into view.
            mNavigationBar.postDelayed(new Runnable() {
                public void run() {
                    mNavigationBar.fullScroll(View.FOCUS_RIGHT);
                }
            }, NAV_BAR_AUTO_SCROLL_DELAY);
		}
		/**
		 * Moves the listing up to the folder of tab id. The last tab is the current folder and is
		 * ignored, and a click at the root does nothing. Tab 0 is the archive name, so segments
		 * 1..id form the new path: with tabs a.zip, x, y, id 1 gives "x" and id 0 gives "" (the
		 * root).
		 */
		protected void updateNavigationBar(int id) {
			if (id < mTabNameList.size() - 1) {
                // The selection holds adapter positions of the current listing, so it is cleared
                // before the listing changes.
                if (mOptionMenuState == OptionMenuState.SELECTION) {
                    doCancel();
                }
                if (!TextUtils.isEmpty(mCurrentPath)) {
                    // mCurFilePath is the string last passed to refreshTab, so its segments line
                    // up with the tab ids.
                    String[] result = mCurFilePath.split(File.separator);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= id; i++) {
                        if (i == 0) {
                            continue;
                        }
                        else {
                            sb.append(result[i]);
                            if (i != id) {
                                sb.append(File.separator);
                            }
                        }
                    }
                    mCurFilePath = sb.toString();
                    mCurrentPath = mCurFilePath;
                    beginRefreshTask();
                }
			}
		}
    }

	/**
	 * Folders come first: the XOR is true only when exactly one of the two is a folder. Otherwise
	 * names compare ignoring case, so folder "Z" comes before file "a", and files "a" and "B"
	 * order as a, B.
	 */
	private final static Comparator<ZipTag> sortZipFileByName = new Comparator<ZipTag>() {

		@Override
		public int compare(ZipTag object1, ZipTag object2) {
			if (object1.isDir() ^ object2.isDir()) {
				return object1.isDir() ? -1 : 1;
			}
			return object1.getName().compareToIgnoreCase(object2.getName());
		}
	};


    /**
     * List adapter over the ZipTag entries of the current folder. The positions it reports are the
     * keys stored in the selection list.
     */
    class ZipAdpater extends BaseAdapter {
        private List<ZipTag> list = new ArrayList<ZipTag>( );

		/**
		 * Keeps the given list object itself, so a later clear() empties that same list.
		 */
		public void setList(List<ZipTag> list) {
			this.list = list;
		}

		public void clear() {
		    list.clear();
		}

        public ZipAdpater() {
        }

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ZipTag getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		class ViewHolder {
            ImageView icon;
            TextView name;
            CheckBox check;
        }
		/**
		 * Shared between calls; each getView points it at the row being built, so it is only
		 * meaningful within one call.
		 */
		private ViewHolder holder;

		@Override
		public View getView(final int position, View view, ViewGroup viewgroup) {
			if (view == null) {
				view = LayoutInflater.from(ZipActivity.this).inflate(R.layout.zip_viewer_listitem,
						viewgroup, false);

				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.check = (CheckBox) view.findViewById(R.id.unzip_file_check_icon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
            final ZipTag tag = list.get(position);

            // Check boxes appear only in selection mode. Their checked state depends on whether
            // this position is in the selection list.
            if (mOptionMenuState == OptionMenuState.SELECTION) {
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.GONE);
            }

            if (getCheckItemIDListSize() > 0 && containIDinCheckIDList(position)) {
                holder.check.setChecked(true);
            } else {
                holder.check.setChecked(false);
            }
            holder.check.setTag(tag);
            final int itemPosition = position;
            // Toggles this position through onCheckItem and keeps mIsSelectAll in step by
            // comparing the selection size with the row count. Unchecking the last selected row
            // returns to normal mode and hides the bottom menu.
            holder.check.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                      if (mOptionMenuState == OptionMenuState.SELECTION) {
                          CheckBox check = (CheckBox)v;
                          assert check != null && check.getTag() != null;
                          if (onCheckItem(itemPosition)) {
                              check.setChecked(true);
                              if (mZipAdapter.getCount() == mCheckItemPathList.size()) {
                                  mIsSelectAll = true;
                              }
                              setOptionMenuState(OptionMenuState.SELECTION);
                              showBottomMenu();
                              ToolBarSelect(getCheckItemIDListSize(), mIsSelectAll);
                          } else {
                              check.setChecked(false);
                              if (mZipAdapter.getCount() != mCheckItemPathList.size()) {
                                  mIsSelectAll = false;
                              }
                              if (getCheckItemIDListSize() == 0) {
                                  setOptionMenuState(OptionMenuState.NORMAL);
                                  ZipAdpater.this.notifyDataSetChanged();
                                  hideBottomMenu();
                              } else {
                                  showBottomMenu();
                                  ToolBarSelect(getCheckItemIDListSize(), mIsSelectAll);
                              }
                          }

                          ZipAdpater.this.notifyDataSetChanged();
                      }
				}

			});

			// File icons are chosen from the MIME type for the entry's extension, looked up
			// through MimeTypeMap and MimeTypeResource.
			if (tag.isDir()) {
				holder.icon.setImageResource(R.drawable.ic_type_folder_l);
			} else {
                String extension = FileUtils.getExtFromFilename(tag.getPath());
                String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                int resource_id = MimeTypeResource.getResourceId(mime_type, extension, 0);
                holder.icon.setImageResource(resource_id);
			}
			holder.name.setText(tag.getName());
			return view;
		}
	}

	/**
	 * Lists one folder of the archive off the main thread, with the folder path given as
	 * params[0]; a null array or a null path gives an empty list. On finishing, the result
	 * replaces the adapter contents. The path bar is rebuilt from mZipTitle plus mCurrentPath as
	 * they stand at that moment.
	 */
	class LocalRefreshTask extends
			AsyncTask<String, Void, List<ZipTag>> {
		private static final String TAG = "LocalRefreshTask";

		@Override
		protected void onPreExecute() {
            LogTool.d(TAG, "onPreExecute");
		}

		@Override
		protected List<ZipTag> doInBackground(String... params) {
			List<ZipTag> zipFiles = new ArrayList<ZipTag>( );
            if (params == null) {
                LogTool.e(TAG, "params == null");
            } else {
    		    String currentPath = params[0];
    		    if (currentPath == null) {
                    LogTool.e(TAG, "currentPath == null");
    		    } else {
                    LogTool.d(TAG,"currentPath = "+currentPath);
                    // If neither type matches, the empty list is returned.
                    if (mCompressType == ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_ZIP) {
                        zipFiles = getZipList(currentPath);
                    } else if (mCompressType == ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_RAR) {
                        zipFiles = getRarList(currentPath);
                    }
                }
            }
			return zipFiles;
		}

		@Override
		protected void onPostExecute(List<ZipTag> result) {
            LogTool.d(TAG, "onPreExecute");
			setPath(mZipTitle + File.separator + mCurrentPath);
            updateAdapter(result);
		}

	}

    /**
     * The root ("") comes from listRoot and any other folder from list(path). Both results are
     * sorted in place, folders first.
     */
    private List<ZipTag> getZipList(String path) {
        List<ZipTag> list;
        if ("".equals(path)) {
            list = mZipVfs.listRoot();
        } else {
            list = mZipVfs.list(path);
        }
        Collections.sort(list, sortZipFileByName);
        return list;
    }

     /**
      * Headers used by getRarList. listRar fills it with RAR headers and DeleteTask with the ZIP
      * headers left after deletion. RAR refreshes filter this list and do not reopen the archive.
      */
     List mFileHeaderList = null;

    /**
     * Returns the direct children of path among the stored headers. The path gets a trailing
     * separator and is split into segments; an entry qualifies when it has exactly one more
     * segment and the same leading ones. With path "a", entry "a/b.txt" splits to [a, b.txt] and
     * is kept, while "a/c/d" has three segments and is not. At the root only single-segment names
     * qualify.
     */
    private List<ZipTag> getRarList(String path) {
        List<ZipTag> list = new ArrayList<ZipTag>( );
        String preFix = "";

        if (!(TextUtils.isEmpty(path))) {

            if (path.endsWith(File.separator))
                preFix = path;
            else
                preFix = path + File.separator;
        }

        String[] parentArray = getParentArray(preFix);

        for (int i=0; i<mFileHeaderList.size(); i++) {
            FileHeader fileHeader = (FileHeader)mFileHeaderList.get(i);
            // Uses the Unicode name, or the plain one when that is empty. Backslashes in RAR names
            // become the platform separator so that splitting works.
            String filePath = fileHeader.getFileNameW();
            if (TextUtils.isEmpty(filePath))
                filePath = fileHeader.getFileNameString();
            filePath = filePath.replaceAll("\\\\", File.separator);
            if (isSubFiles(parentArray, filePath) == true) {
                ZipTag tag = new ZipTag(parseRarName(filePath), filePath, fileHeader.isDirectory());
                list.add(tag);
            }
        }
        Collections.sort(list, sortZipFileByName);
        return list;
    }

    /**
     * Back first leaves selection mode, then climbs one folder, and only closes the activity at
     * the root. A trailing separator is dropped first, so "a/b/" and "a/b" both go to "a", and "a"
     * goes to "".
     */
    @Override
    public void onBackPressed() {
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            doCancel();
        } else {
            if (TextUtils.isEmpty(mCurrentPath)) {
                super.onBackPressed();
            } else {
                if (mCurrentPath.endsWith(File.separator)) {
                    mCurrentPath = mCurrentPath.substring(0,
                            mCurrentPath.length() - 1);
                }
                if (TextUtils.isEmpty(mCurrentPath)) {
                    super.onBackPressed();
                } else {
                    int lastSeperator = mCurrentPath.lastIndexOf(File.separator);
                    if (lastSeperator != -1) {
                        mCurrentPath = mCurrentPath.substring(0, lastSeperator);
                    } else {
                        mCurrentPath = "";
                    }
                    beginRefreshTask();
                }
            }
        }
    }

	/**
	 * initView must run before parseIntent, because opening the archive rebuilds the path bar
	 * through mTabManager. The saved path and selection are restored before parseIntent, so the
	 * first listing opens at the saved folder.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initView();
        initMenuAnim();
		RequestStoragePermission();
        mCurrentPath = "";
        mIsEncrypted = false;

        if (savedInstanceState != null) {
            ArrayList<Integer> savedFilesList = savedInstanceState.getIntegerArrayList(
                    SAVED_CHECKID_KEY);
            addList2CheckedList(savedFilesList);
            mCurrentPath = savedInstanceState.getString(SAVED_CUR_PATH_KEY);
            mIsEncrypted = savedInstanceState.getBoolean(SAVED_ENCRYPTED_KEY);
            // The menu state is saved as its ordinal. A restored selection state with no saved
            // positions falls back to normal mode.
            int optindex = savedInstanceState.getInt("SAVED_OPTION_STATE");
            if(optindex == OptionMenuState.NORMAL.ordinal()){
                mOptionMenuState = OptionMenuState.NORMAL;
            }else  if(optindex == OptionMenuState.SELECTION.ordinal()){
                mOptionMenuState = OptionMenuState.SELECTION;
                if(isSelectedFileListEmpty()){
                    mOptionMenuState = OptionMenuState.NORMAL;
                }
            }
        }
		parseIntent();
        mFileOperator = new FileOperator(this);
        mFileOperator.setUpdateHandler(mUpdateZipFileListHandler);

    }

	@Override
	protected void onStart() {
	    super.onStart();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	}

	@Override
	protected void onPause() {
	    super.onPause();
        isResume = true;
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

    private static void showToast(Context ctx, int resid) {
        Toast toast = Toast.makeText(ctx, resid, Toast.LENGTH_LONG);
        toast.show();
    }

	@Override
	protected void onDestroy() {
        cancelMenuAnim();
	    super.onDestroy();
	}

    /**
     * Reopens the archive from mPath into a new ZipVfs and lists path. Because it replaces
     * mZipVfs, later refreshes see the rewritten archive. Any exception gives null, which
     * updateAdapter shows as an empty list.
     */
    private List<ZipTag> reGetFileList(String path) {
        List<ZipTag> list = null;
        try {
            ZipVfs zipVfs = new ZipVfs(new File(mPath));
            mZipVfs = zipVfs;
            list = mZipVfs.list(path);
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
            LogTool.e(TAG, "Exception-listzip_error: " + e.getMessage());
	        list = null;
        }
    	return list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only selection mode inflates a menu of its own.
        switch (mOptionMenuState) {
            case NORMAL:
                break;
            case SELECTION:
                getMenuInflater().inflate(R.menu.zip_select_option_menu, menu);
                break;
            default:
                LogTool.e(TAG, "invalid option menu state");
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (mOptionMenuState) {
            case SELECTION:
                // When the activity was started with FILEMANAGER_TO_ZIP_FLAG set to true, the
                // unzip item is hidden. The delete item is made visible for ZIP archives.
                if (getIntent().hasExtra("FILEMANAGER_TO_ZIP_FLAG")
                        && getIntent().getBooleanExtra("FILEMANAGER_TO_ZIP_FLAG", false)) {
                    MenuItem item = menu.findItem(R.id.unzip_select);
                    if (item != null) {
                        item.setVisible(false);
                    }
                }
                if (mCompressType == ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_ZIP) {
                    MenuItem item = menu.findItem(R.id.unzip_delete);
                    if (item != null) {
                        item.setVisible(true);
                    }
                }
                break;
            default:
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only a real change of state touches the toolbar: entering selection shows the count, and
     * leaving it restores the normal title.
     */
    private void setOptionMenuState(OptionMenuState state) {
        if (mOptionMenuState != state) {
            mOptionMenuState = state;
            if (mOptionMenuState == OptionMenuState.SELECTION) {
                ToolBarSelect(getCheckItemIDListSize(), mIsSelectAll);
            } else {
                ToolBarInit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes straight to the default back behaviour and skips the folder climb in
        // onBackPressed.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.unzip_select:
                showMultiUnzipDlg();
                break;
            case R.id.unzip_delete:
                showDeleteConfirmDialog();
                break;
            case R.id.select_all_zip:
                doSelectAll();
                break;
            case R.id.exit_zip:
                finish();
                break;
            case R.id.zip_cancel:
                doCancel();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Replaces the selection with every row position. With an empty listing the menu state stays
     * as it was, though mIsSelectAll is still set.
     */
    private void doSelectAll() {
        selectAll();
        mIsSelectAll = true;
        if (getCheckItemIDListSize() > 0) {
            setOptionMenuState(OptionMenuState.SELECTION);
            mZipAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * Message codes handled by mUpdateZipFileListHandler, next to the codes 3 and 6 it also
	 * handles.
	 */
	public static final int FILELIST_MSG_PREVIEW_ZIP_FINISH = 10;
	public static final int FILELIST_MSG_PREVIEW_UNCOMPRESS_AGAIN = 11;
    PopupMenu popup;
    public static final int SAVE_EMAIL_FILE = 12;
    public boolean mIsSelectAll = false;
    private enum ZIP_VIEW_TYPE {
        ZIP_VIEW_TYPE_ZIP, ZIP_VIEW_TYPE_RAR
    };


	private enum OptionMenuState {
		NORMAL,
		SELECTION
	}

	private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;

	/**
	 * Holds adapter positions, not paths. The accessors below lock on the list itself;
	 * getCheckedList, onSaveInstanceState and the delete code read the list directly.
	 */
	private ArrayList<Integer> mCheckItemPathList = new ArrayList<Integer>();

	private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";
	private final String SAVED_CUR_PATH_KEY = "SAVED_CUR_PATH";
	private final String SAVED_ENCRYPTED_KEY = "SAVED_ENCRYPTED";

    private static final long NAV_BAR_AUTO_SCROLL_DELAY = 100;

	/**
	 * Handler given to FileOperator and its unzip calls. Message 3 ends selection mode, message 6
	 * runs a multiple uncompress from the whole archive, and the preview codes open the extracted
	 * file or start the preview again.
	 */
	private Handler mUpdateZipFileListHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case 3:
			    if (mOptionMenuState == OptionMenuState.SELECTION) {
                    doCancel();
                }
			    break;
			case 6:
			    checkCompressDest(new File(mAbsRootPath), null
	                    , ZipHelper.UnCompressType.MULTIPLE);
			    break;
			case FILELIST_MSG_PREVIEW_ZIP_FINISH:
                // msg.obj carries the folder the entry was extracted into, and only the last
                // segment of the entry path is appended. For example, entry "x/y/a.txt" extracted
                // to "/cache/p" opens "/cache/p/a.txt".
                if (msg.obj != null) {
                    String fileName = mCurrentFilePath;
                    if (fileName.lastIndexOf(File.separator) >= 0) {
                        fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                    }

                    File file = new File((String)msg.obj, fileName);
                    mFileOperator.openFile(file, 0, mPreviewType);
                }
				break;
			case FILELIST_MSG_PREVIEW_UNCOMPRESS_AGAIN:
				openPreivewZipFile(mCurrentFilePath);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Previews one entry by extracting it, and keeps the MIME type guessed here in mPreviewType
	 * for opening the result. An entry with no viewer, or a nested entry whose extension is
	 * exactly "zip" or "rar", only shows a toast.
	 */
	private void openPreivewZipFile(String path) {
        String extension = FileUtils.getExtFromFilename(path);
        mPreviewType = MimeUtils.guessMimeTypeFromExtension(extension);
        if (!Utils.canViewFile(this, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))) {
            showToast(this, R.string.fih_file_browser_application_not_available_txt);
        } else if (extension.equals("zip") || extension.equals("rar")) {
            showToast(this, R.string.fih_file_browser_error_open_nested_zip);
        } else {
            checkCompressDest(new File(mAbsRootPath), path
                    , ZipHelper.UnCompressType.PREVIEW);
        }
	}

    /**
     * Builds all views and listeners. The adapter, tab manager and loader dialog made here must
     * exist before parseIntent runs.
     */
    private void initView() {
        setContentView(R.layout.zip_viewer);
        initLayout();
        initToolBar();

        mMenu_more = (ImageView) findViewById(R.id.more);
        mMenu_delete = (ImageView) findViewById(R.id.delete);
        mMenu_move = (ImageView) findViewById(R.id.move);
        mMenu_share = (ImageView) findViewById(R.id.share);
        mMenu_more.setOnClickListener(this);
        mMenu_delete.setOnClickListener(this);
        mMenu_move.setOnClickListener(this);
        mMenu_share.setOnClickListener(this);

        // One popup anchored to the more button is reused. Its menu is cleared on dismiss and
        // inflated again on each click in onClick.
        popup = new PopupMenu( this, mMenu_more );
        popup.setGravity(Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                popup.dismiss();
                switch (item.getItemId()) {
                    case R.id.select_all: {
                        doSelectAll();
                        ToolBarSelect(getCheckItemIDListSize(),mIsSelectAll);
                        showBottomMenu();
                        break;
                    }
                    // Unselect-all clears the positions and hides the bottom menu but leaves
                    // mOptionMenuState unchanged.
                    case R.id.unselect_all: {
                        mIsSelectAll = false;
                        clearSelection();
                        mZipAdapter.notifyDataSetChanged();
                        ToolBarSelect(getCheckItemIDListSize(),mIsSelectAll);
                        hideBottomMenu();
                        break;
                    }
                }
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                popup.getMenu().clear();
            }
        });

		// The tab manager is created only when the layout contains the navigation bar.
		mNavigationBar = (HorizontalScrollView) findViewById(R.id.unzip_file_navigation_bar);
		if (mNavigationBar != null) {
			mNavigationBar.setVerticalScrollBarEnabled(false);
			mNavigationBar.setHorizontalScrollBarEnabled(false);
			mTabManager = new TabManager(mNavigationBar);
		}

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        onListItemClick(view, position, id);
		    }
		});
		// Returning true marks the long press as handled, so the click listener does not fire for
		// it as well.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
		    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemLongClick(view, position, id);
                return true;
		    }
		});
		mZipAdapter = new ZipAdpater();
		mListView.setAdapter(mZipAdapter);
		initLoaderProgressDialog();
    }

	private void initLayout() {
	    mBottom_layout = (LinearLayout) findViewById(R.id.bottom_menu_zip);
    	mUnzip_layout = (LinearLayout) findViewById(R.id.unzip_layout);
    	mDelete_layout = (LinearLayout) findViewById(R.id.delete_layout);
    	mUnzip_layout.setOnClickListener(this);
    	mDelete_layout.setOnClickListener(this);
    }

    /**
     * In selection mode a tap toggles the row, and leaving no rows selected returns to normal
     * mode. In normal mode a folder opens and a file is previewed.
     */
    protected void onListItemClick(View view, int position, long id) {
        ZipTag tag = mZipAdapter.getItem(position);
        if (tag != null) {
            if (mOptionMenuState == OptionMenuState.SELECTION) {
                //selection state
                if (containIDinCheckIDList(position)) {
                    removeItemFromCheckList(position);
                    if (mZipAdapter.getCount() != mCheckItemPathList.size()) {
                        mIsSelectAll = false;
                    }
                } else {
                    addItemToCheckItemIDList(position);
                    if (mZipAdapter.getCount() == mCheckItemPathList.size()) {
                        mIsSelectAll = true;
                    }
                }

                if (isSelectedFileListEmpty()) {
                    setOptionMenuState(OptionMenuState.NORMAL);
                    mZipAdapter.notifyDataSetChanged();
                    hideBottomMenu();
                } else {
                    ToolBarSelect(getCheckItemIDListSize(), mIsSelectAll);
                    showBottomMenu();
                    mZipAdapter.notifyDataSetChanged();
                }
            } else {
                //normal state
                if (tag.isDir()) {
                    mCurrentPath = tag.getPath();
                    beginRefreshTask();
                } else {
                    mCurrentFilePath = tag.getPath();
                    long currenttime = System.currentTimeMillis();
                    // ignore a repeated click on the same file within 500 ms
                    if ((mOldFile != null)
                            && (mOldFile.equals(mCurrentFilePath))
                            && ((currenttime - mOldTime) < 500)) {
                        // Both branches record the tap, so taps less than 500 ms apart keep being
                        // ignored. Taps at 0, 300 and 700 ms open the file once, and a tap at 1300
                        // ms opens it again.
                        mOldFile = mCurrentFilePath;
                        mOldTime = currenttime;
                    } else {
                        mOldFile = mCurrentFilePath;
                        mOldTime = currenttime;
                        openPreivewZipFile(mCurrentFilePath);
                    }
                }
            }
        }
    }

    /**
     * Adds the pressed row, enters selection mode and shows the bottom menu, whatever mode was
     * active before.
     */
    protected void onListItemLongClick(View view, int position, long id) {
        addItemToCheckItemIDList(position);
        if (getCheckItemIDListSize() > 0) {
            setOptionMenuState(OptionMenuState.SELECTION);
            if (mZipAdapter.getCount() == mCheckItemPathList.size()) {
                mIsSelectAll = true;
            }
            showBottomMenu();
            ToolBarSelect(getCheckItemIDListSize(), mIsSelectAll);
            mZipAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * Turns the intent data into a local archive path. A file URI uses its path, and document URIs
	 * and other content URIs go through FileOperator lookups. Email, email attachment and
	 * Bluetooth URIs are copied into a named folder under the hidden path, and an earlier copy
	 * with the same name is reused. A missing URI or any other scheme shows a toast and finishes.
	 */
	private void parseIntent() {
		Uri uri = getIntent().getData();
        String type = getIntent().getType();
		if (uri == null) {
            LogTool.e(TAG, "No zip file entity");
			showToast(ZipActivity.this, R.string.app_name);
			ZipActivity.this.finish();
		} else {
            LogTool.d(TAG,"Uri: "+uri.toString());
			String path = null;
			String scheme = uri.getScheme();
			if (scheme.equalsIgnoreCase("file")) {
			    path = uri.getPath();
                mPath = path;
                openZipFileUri(path, type);
			} else if (scheme.equalsIgnoreCase("content")) {
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && DocumentsContract.isDocumentUri(this, uri)) {
			        path = FileOperator.getPathFromDocumentUri(this, uri);
                    openZipFileUri(path, type);
			    } else if (FileOperator.isEmailProvider(uri)) {
                    String name = getFileName(FileOperator.getNameFromUri(this, uri));
                    // mkdir creates one level only, so the hidden root is created before the cache
                    // folder inside it.
                    File f = new File(Constants.FILEMANAGER_HIDEN_PATH);
                    if (!f.exists()) {
                        f.mkdir();
                    }
                    File folder = new File(Constants.FILEMANAGER_HIDEN_PATH + File.separator + "Email cache");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    File file = new File(Constants.FILEMANAGER_HIDEN_PATH + File.separator
                                           + "Email cache" + File.separator + name);
                    if (file != null) {
                        if (file.exists()) {
                            path = file.getAbsolutePath();
                            openZipFileUri(path, type);
                        } else {
                            new copyFileAsync(uri, name, "Email cache").executeOnExecutor(
                                        AsyncTask.SERIAL_EXECUTOR);
			            }
                    }
                } else if (FileOperator.isEmailAttachmentProvider(uri)) {
                    String name = getFileName(FileOperator.getNameFromUri(this, uri));
                    File f = new File(Constants.FILEMANAGER_HIDEN_PATH);
                    if (!f.exists()) {
                        f.mkdir();
                    }
                    File folder = new File(Constants.FILEMANAGER_HIDEN_PATH + File.separator + "Email attachment");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    File file = new File(Constants.FILEMANAGER_HIDEN_PATH + File.separator
                            + "Email attachment"+ File.separator + name);
                    if (file != null) {
                        if (file.exists()) {
                            path = file.getAbsolutePath();
                            openZipFileUri(path, type);
                        } else {
                            new copyFileAsync(uri, name, "Email attachment").executeOnExecutor(
                                    AsyncTask.SERIAL_EXECUTOR);
			            }
                    }
                } else if (FileOperator.isBluetoothOPPProvider(uri)) {
                    String name = getFileName(FileOperator.getNameFromUri(this, uri));
                    File f = new File(Constants.FILEMANAGER_HIDEN_PATH);
                    if (!f.exists()) {
                        f.mkdir();
                    }
                    File folder = new File(Constants.FILEMANAGER_HIDEN_PATH + File.separator + "Bluetooth cache");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    File file = new File(Constants.FILEMANAGER_HIDEN_PATH + File.separator
                            + "Bluetooth cache" + File.separator + name);
                    if (file != null) {
                        if (file.exists()) {
                            path = file.getAbsolutePath();
                            openZipFileUri(path, type);
                        } else {
                            new copyFileAsync(uri, name, "Bluetooth cache").executeOnExecutor(
                                        AsyncTask.SERIAL_EXECUTOR);
			            }
                    }
                }
			    else {
			        path = FileOperator.getPathFromUri(this, uri);
                    openZipFileUri(path, type);
			    }
                // While a provider copy is still running, path is null here; copyFileAsync sets
                // mPath when it finishes.
                mPath = path;
			} else {
                LogTool.e(TAG, "unknown scheme");
				showToast(ZipActivity.this, R.string.app_name);
				ZipActivity.this.finish();
			}
		}
	}

    /**
     * Keeps only the last path component of the provider's display name, so the cache file lands
     * directly in its folder. "x/../b.zip" gives "b.zip", and a bare "." or ".." gives "".
     */
    private static String getFileName(String name) {
        if (name == null) {
            return null;
        }
        String fileName = new File(name).getName();
        if (".".equals(fileName) || "..".equals(fileName)) {
            return "";
        }
        return fileName;
    }

    /**
     * Returns the last segment of an entry path; "a/c/d.txt" gives "d.txt".
     */
    private static String parseRarName(String name) {
        String result = "";
        String[] array = name.split(File.separator);
        if(array != null) {
            result = array[array.length - 1];
        }
        return result;
    }

    /**
     * Returns null for an empty parent, which isSubFiles treats as the root.
     */
    private String[] getParentArray(String parent) {
        String[] parentArray = null;
        if (!TextUtils.isEmpty(parent)) {
            parentArray = parent.split(File.separator);
        }
        return parentArray;
    }

    /**
     * split drops a trailing empty piece, so a folder entry "a/c/" counts as two segments, the
     * same as "a/c", and appears as a child of "a".
     */
    private boolean isSubFiles(String[] parentArray, String sub) {
        boolean result = true;
        String[] subArray = sub.split(File.separator);
        if(subArray != null) {
            if(parentArray == null) {
                result = (subArray.length == 1);
            } else {
                result = (subArray.length == (parentArray.length + 1));
                for(int i = 0; result && (i < parentArray.length); i++) {
                    result = subArray[i].equals(parentArray[i]);
                }
            }
        } else {
            result = false;
        }
        return result;
    }

	/**
	 * Returns the text after the last separator, or "" when there is none; "/sdcard/a.zip" gives
	 * "a.zip".
	 */
	private static String getRootPath(String path) {
		String result = "";
		int sepPosition = path.lastIndexOf(File.separator);
		if(sepPosition != -1) {
			result =  path.substring(sepPosition + 1, path.length());
		}
		return result;
	}

	

	/**
	 * Copies a content URI into the hidden cache folder behind the loader dialog. An I/O error is
	 * logged and the partial copy deleted, and the archive is opened afterwards only if the file
	 * exists.
	 */
	class copyFileAsync extends AsyncTask<String, String, String> {
		Uri uri;
        String name;
        String  pathName;

		 public copyFileAsync(Uri uri,String name,String pathName) {
		      super();
		      this.uri = uri;
              this.name = name;
              this.pathName = pathName;
		   }

		 protected void onPreExecute() {
			 super.onPreExecute();
			 showLoaderProgressDialog();
		 }

		@Override
		protected String doInBackground(String... arg0) {
            LogTool.d(TAG, "copyFileAsync for " + name );
			try {
                // The copy reads and writes one byte per call through buffered streams. The output
                // is opened in append mode, but parseIntent starts a copy only when the target
                // file does not exist, so it starts out empty.
                byte[] data = new byte[1];
                InputStream in = getContentResolver().openInputStream(uri);
                FileOutputStream fos = new FileOutputStream(Constants.FILEMANAGER_HIDEN_PATH + File.separator
                                    + pathName + File.separator + name, true);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos);

                while(bufferedInputStream.read(data) != -1)
                {
                    bufferedOutputStream.write(data);
                }
                bufferedOutputStream.flush();
                bufferedInputStream.close();
                bufferedOutputStream.close();
                in.close();
                fos.close();
            } catch (MalformedURLException e) {
                  e.printStackTrace();
            } catch (IOException e) {
                  e.printStackTrace();
                  new File(Constants.FILEMANAGER_HIDEN_PATH + File.separator
                                    + pathName + File.separator + name).delete();
            }

		   return null;
		}//end doInBackground

		@Override
		protected void onPostExecute(String unused) {
			dismissLoaderProgressDialog();
			String type = getIntent().getType();
		    File file = new File(Constants.FILEMANAGER_HIDEN_PATH + File.separator
		                          + pathName + File.separator + name);
		    if (file != null && file.exists()) {
			    mPath = file.getAbsolutePath();
			    openZipFileUri(file.getAbsolutePath(), type);
		    }
		}
	}

    private boolean containIDinCheckIDList(int id) {
        synchronized(mCheckItemPathList) {
            return mCheckItemPathList.contains(id);
        }
    }

    private void addItemToCheckItemIDList(int id) {
        synchronized(mCheckItemPathList) {
            mCheckItemPathList.add(Integer.valueOf(id));
        }
    }

    /**
     * The position is boxed with Integer.valueOf so that remove(Object) removes that value and not
     * the element at that index.
     */
    private void removeItemFromCheckList(int id) {
        synchronized(mCheckItemPathList) {
            mCheckItemPathList.remove(Integer.valueOf(id));
        }
    }

    private void clearCheckedList() {
        synchronized(mCheckItemPathList) {
            mCheckItemPathList.clear();
        }
    }

    private int getCheckItemIDListSize() {
        synchronized(mCheckItemPathList) {
            return mCheckItemPathList.size();
        }
    }

    /**
     * Returns the live list, not a copy; the lock covers only the read of the reference.
     */
    private ArrayList<Integer> getCheckedList() {
        synchronized(mCheckItemPathList) {
            return mCheckItemPathList;
        }
    }

    /**
     * Replaces the whole selection; a null list leaves it empty.
     */
    private void addList2CheckedList(ArrayList<Integer> list) {
        synchronized(mCheckItemPathList) {
            mCheckItemPathList.clear();
            if(list != null){
                mCheckItemPathList.addAll(list);
            }
        }
    }

    private boolean isSelectedFileListEmpty() {
        synchronized(mCheckItemPathList) {
            return mCheckItemPathList.isEmpty();
        }
    }

    /**
     * Maps each selected position to its entry path through the adapter, so the positions must
     * belong to the current listing.
     */
    private ArrayList<String> getSelectedFilePathList() {
        ArrayList<String> urls = new ArrayList<String>();
        synchronized(mCheckItemPathList) {
            for(int i:mCheckItemPathList) {
                urls.add(mZipAdapter.getItem(i).getPath());
            }
        }
        return urls;
    }

	public void selectAll() {
		ArrayList<Integer> strFiles = getAllFiles();
		addList2CheckedList(strFiles);
	}

    /**
     * Returns positions 0 to count-1 of the adapter; three rows give [0, 1, 2].
     */
    public ArrayList<Integer> getAllFiles() {
        ArrayList<Integer> files = new ArrayList<Integer>();
        for (int i = 0; i < mZipAdapter.getCount(); i++)
        {
            files.add(Integer.valueOf(i));
        }
        return files;
    }

    public void clearSelection() {
        clearCheckedList();
    }

    private ProgressDialog mZipLoaderPrgDialog;

    private void showLoaderProgressDialog() {
        if (mZipLoaderPrgDialog != null) {
            mZipLoaderPrgDialog.show();
        }
    }

    private void dismissLoaderProgressDialog() {
        com.melrolia.filemanager.util.Utils.DismissMyDialog(mZipLoaderPrgDialog);
    }

    /**
     * A wait dialog that cannot be cancelled, shared by loading, copying and building the delete
     * list. Calls to show it do nothing until it has been created here.
     */
    private void initLoaderProgressDialog() {
        mZipLoaderPrgDialog = new ProgressDialog(this, R.style.CustomProgressDialogTheme);
        mZipLoaderPrgDialog.setMessage(getString(R.string.fih_file_browser_waiting_txt));
        mZipLoaderPrgDialog.setCancelable(false);
        mZipLoaderPrgDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Empties the current list first. A null or empty result is not set, so the adapter keeps the
     * now empty previous list and the empty view shows.
     */
    private void updateAdapter(List<ZipTag> list) {
	    mZipAdapter.clear();
        if (list != null && !list.isEmpty()) {
            mZipAdapter.setList(list);
        }
        mZipAdapter.notifyDataSetChanged();
    }

    /**
     * Lists mCurrentPath as it is at call time on the thread pool. The path bar and the adapter
     * change only when the task finishes.
     */
    private void beginRefreshTask() {
        LocalRefreshTask refreshTask = new LocalRefreshTask();
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurrentPath);
    }

    /**
     * File of the opened archive, set by openZipFileUri. Deletion rewrites it and removes it once
     * no entries remain.
     */
    File mZipFile;

    private void doDelete() {
        showDeleteConfirmDialog();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(mZipFile);
        } catch (ZipException e) {
            e.printStackTrace();
        }
        ArrayList<Integer> list = new ArrayList<Integer>(mCheckItemPathList);
        ArrayList<String> files = new ArrayList<String>();
        for (int pos : list) {
            ZipTag tag = mZipAdapter.getItem(pos);
            if (tag.isDir()) {
                files.addAll(getAllSubItems(tag.getPath()));
            } else {
                files.add(tag.getPath());
            }
        }

        for (String file : files) {
            try {
                zipFile.removeFile(file);
            } catch (ZipException e) {
                e.printStackTrace();
            }
        }
        clearSelection();
        setOptionMenuState(OptionMenuState.NORMAL);

        try {
            mFileHeaderList = zipFile.getFileHeaders();
            if (mFileHeaderList == null || mFileHeaderList.isEmpty()) {
                mZipFile.delete();
                finish();
                return;
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }

        beginRefreshTask();
    }

    /**
     * Depth-first walk using an explicit stack. Each folder comes as "path/" before its entries
     * (DeleteTask skips those the zip holds no entry for). It reads through getZipList, so it
     * applies to ZIP archives.
     */
    private List<String> getAllSubItems(String path) {
        List<String> items = new ArrayList<String>();
        Stack<String> folders = new Stack<String>();
        folders.push(path);
        while (!folders.isEmpty()) {
            String folder = folders.pop();
            items.add(folder + File.separator);
            // Subfolders found here are pushed while files are added at once. For a folder holding
            // a file and a subfolder, the result has the folder entry, then the file, then the
            // subfolder entry and its contents.
            List<ZipTag> zips = getZipList(folder);
            for (ZipTag zip : zips) {
                if (zip.isDir()) {
                    folders.push(zip.getPath());
                } else {
                    items.add(zip.getPath());
                }
            }
        }
        return items;
    }


	/**
	 * Entry paths to remove. startCalDeleteList builds it on a worker thread and DeleteTask walks
	 * it backwards.
	 */
	private List<String> mDeleteList = new ArrayList<String>();
	/**
	 * Set when the delete progress dialog is cancelled, read by the delete loop before each entry,
	 * and reset in onPostExecute.
	 */
	private boolean mIsCancelDelete = false;
	private final int MSG_DELETE_START = 0x0001;
	private final int MSG_DELETE_EMPTY_ZIP_FILE = 0x0002;
	private final int MSG_DELETE_CANCEL = 0x0003;
	private final int MSG_SHOW_TOAST = 0x0004;



	/**
	 * Runs the delete steps on the main thread. MSG_DELETE_START starts DeleteTask once the list
	 * is built, MSG_DELETE_EMPTY_ZIP_FILE removes an archive left with no entries, and
	 * MSG_SHOW_TOAST shows a toast with arg1 as the string resource and arg2 as the duration.
	 */
	private Handler mHandler = new Handler(){
	@Override
	public void handleMessage(final Message msg) {
		
		switch(msg.what) {
			case MSG_DELETE_START:
				startDetele();
				break;
			case MSG_DELETE_EMPTY_ZIP_FILE:
				deleteEmptyZipFile();
				break;
			case Constants.MSG_COMMONDLG_CANCEL:
				// the delete progress dialog was cancelled
				mIsCancelDelete = true;
				this.sendEmptyMessage(MSG_DELETE_CANCEL);
				break;
			case MSG_DELETE_CANCEL:
				showLoaderProgressDialog();
				break;
			case MSG_SHOW_TOAST:
				Toast.makeText(getApplicationContext(), msg.arg1, msg.arg2).show();
				
				break;
		}//end switch

	}
};//end mHandler


    /**
     * Removes each path in mDeleteList from the archive through zip4j, then reads the remaining
     * headers into mFileHeaderList for the result step. The constructor runs on the main thread
     * and opens a progress dialog sized to the list, with one step per entry.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {

    
        DeleteTask(Activity activity) {
        	CommonDlgFragment.showCustPrgDlg(activity, R.string.file_deleting, mDeleteList.size(), mHandler);
			CommonDlgFragment.setPrgType(1);
			
        }

        @Override
        protected Void doInBackground(Void... params) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(mZipFile);

                // Walks the list backwards because getAllSubItems puts a folder's entry before its
                // contents, so the contents are removed before the folder entry.
                for (int i = mDeleteList.size() - 1; i >= 0; i--) {
                    String file = mDeleteList.get(i);
                    if(mIsCancelDelete) {
                    	break;
                    }
                    try {
						LogTool.e(TAG,"Remove:"+file);
                        // Paths with no header, such as folders without an entry of their own, are
                        // skipped and add no progress step.
                        if (zipFile.getFileHeader(file) == null) continue;
                        zipFile.removeFile(file);
                    } 
                    catch (ZipException e) {
                    	// A zip4j failure posts a toast and stops the loop; entries already
                    	// removed stay removed.
                    	Message msg = new Message(); 
						msg.what = MSG_SHOW_TOAST;
						msg.arg1 = R.string.fih_file_browser_error_gen_operation;
						msg.arg2 = Toast.LENGTH_SHORT;
						mHandler.sendMessage(msg);  
                        e.printStackTrace();
                        break;
                    }
                    catch (NullPointerException e) {
                        Log.e(TAG, "file not exist!");
                        Message msg = new Message();
                        msg.what = MSG_SHOW_TOAST;
                        msg.arg1 = R.string.fih_file_browser_error_file_not_exists_txt;
                        msg.arg2 = Toast.LENGTH_SHORT;
                        mHandler.sendMessage(msg);
                        mIsCancelDelete = true;
                        break;
                    }
					CommonDlgFragment.updateProgress(1L);
            
                }
            } catch (ZipException e) {
            	Message msg = new Message(); 
				msg.what = MSG_SHOW_TOAST;
				msg.arg1 = R.string.fih_file_browser_error_gen_operation;
				msg.arg2 = Toast.LENGTH_SHORT;
				mHandler.sendMessage(msg);
                e.printStackTrace();
            }

            try {
                mFileHeaderList = zipFile.getFileHeaders();
            } catch (ZipException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * An archive with no entries left is deleted through MSG_DELETE_EMPTY_ZIP_FILE. Otherwise
         * the selection is cleared, since its positions no longer match, and reGetFileList reopens
         * the archive so that mZipVfs reflects the removals before the refresh task lists it
         * again.
         */
        @Override
        protected void onPostExecute(Void result) {
            if(mIsCancelDelete) {
            	mIsCancelDelete = false;
            	dismissLoaderProgressDialog();
            }
			CommonDlgFragment.dismissDlgFragment();
			
            if (mFileHeaderList == null || mFileHeaderList.isEmpty()) {
                mHandler.sendEmptyMessage(MSG_DELETE_EMPTY_ZIP_FILE);
            } else {
                doCancel();
                updateAdapter(reGetFileList(mCurrentPath));
                beginRefreshTask();
            }
        }

    }

    /**
     * Builds mDeleteList off the main thread from a copy of the selection, expanding folders
     * through getAllSubItems. It then posts MSG_DELETE_START so that DeleteTask is created on the
     * main thread.
     */
    private void startCalDeleteList() {

        showLoaderProgressDialog();
        mDeleteList.clear();
        new Thread() {
        	
            public void run() {
                ArrayList<Integer> list = new ArrayList<Integer>(mCheckItemPathList);
                for (int pos : list) {
                    ZipTag tag = mZipAdapter.getItem(pos);
                    if (tag.isDir()) {
                        mDeleteList.addAll(getAllSubItems(tag.getPath()));
                    } else {
                        mDeleteList.add(tag.getPath());
                    }
                }

                dismissLoaderProgressDialog();
                mHandler.sendEmptyMessage(MSG_DELETE_START);
            }

        }.start();

    }
    
	/**
	 * OK builds the delete list and starts deleting; Cancel leaves selection mode.
	 */
	private void showDeleteConfirmDialog() {
		Context ctx = new ContextThemeWrapper(ZipActivity.this, R.style.Theme_DeviceDefault_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(getString(R.string.fih_file_browser_delete_txt));

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        startCalDeleteList();
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doCancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
	}

	private void startDetele() {
		new DeleteTask(ZipActivity.this).execute(null, null, null);
	}

    /**
     * Deletes the archive file and, if that succeeds, queues a delete for its path in FileDataBase
     * and starts a rescan. The activity closes in either case.
     */
    private void deleteEmptyZipFile() {
        if (mZipFile != null) {
            if (mZipFile.delete()) {
                FileDataBase.addItem2Queue(mZipFile.getAbsolutePath(),
                                            UpdateItem.DbOpType.DELETE, false);
                FileDataBase.startFileScan();
            }
        }
        finish();
    }

    private LinearLayout mBottom_layout;
    private ImageView mMenu_move;
    private ImageView mMenu_share;
    private ImageView mMenu_delete;
    private ImageView mMenu_more;
    private LinearLayout mUnzip_layout;
    private LinearLayout mDelete_layout;

	/**
	 * The show animation runs only when the bar is not already shown, while hiding is requested
	 * every time.
	 */
	private void showBottomMenu() {
		if(!mBottom_layout.isShown()){
			startMenuAnim(mBottom_layout, null);
		}
	}

	public void hideBottomMenu() {
	    startMenuAnim(null, mBottom_layout);
	}

	/**
	 * Local path of the archive, used as the source for each uncompress and preview.
	 */
	private String mAbsRootPath;
    private String mTabPath;

    /**
     * Checks the local path and starts the first listing. The extension is taken with its dot, and
     * ".zip" or ".rar" is accepted in any letter case. A missing file shows a toast and finishes.
     */
    private void openZipFileUri(String path, String type) {
        String extension = null;

        if (!TextUtils.isEmpty(path)) {
            int dotIndex = path.lastIndexOf('.');
            if (dotIndex >= 0) {
                extension = path.substring(dotIndex, path.length());
            }

            if(!new File(path).exists()) {
                showToast(ZipActivity.this, R.string.fih_file_browser_error_file_not_exists_txt);
                finish();
                return;
            }

            if(!(".zip".equalsIgnoreCase(extension) || ".rar".equalsIgnoreCase(extension))) {
                Toast.makeText(ZipActivity.this, R.string.fih_file_browser_filetype_not_support,
                                   Toast.LENGTH_SHORT).show();
                ZipActivity.this.finish();
            }
        } else {
            showToast(ZipActivity.this, R.string.fih_file_browser_error_file_not_exists_txt);
            finish();
        }

        if (path == null) {
            LogTool.e(TAG, "invalid zip file path");
            showToast(ZipActivity.this, R.string.app_name);
            ZipActivity.this.finish();
        } else {
            // mTabPath is just the file name. It becomes the start path only when mCurrentPath is
            // null, which after the "" set in onCreate happens only if a restored bundle held no
            // path.
            mAbsRootPath = path;
            mTabPath = getRootPath(path);
            if(mCurrentPath == null)
            {
                mCurrentPath = mTabPath;
            }
            mZipFile = new File(path);
            setPath(mZipFile.getName());

            LogTool.d(TAG, "Tabpath: "+getRootPath(path));
            // Reads the archive on a background thread; the result fills the adapter and closes
            // the loader dialog.
            new InitFileListTsk(ZipActivity.this, path, type).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Starts extraction of selectfiles from file, chosen by extension. RAR goes straight to
     * FileOperator.unzip without a password, and ZIP asks for one only when the archive is
     * encrypted and the selection holds a file entry. Other extensions are only logged.
     */
    private void doMultiUnzip(File file, ArrayList<String> selectfiles, ZipHelper.UnCompressType type) {
        final ZipHelper.UnCompressType unCompressType = type;
        final ArrayList<String> selectFiles = selectfiles;

        if (file.isFile()) {
            String path = file.getAbsolutePath();
            int dotIndex = path.lastIndexOf('.');

            if (dotIndex >= 0) {
                String extension = path.substring(dotIndex, path.length());
                if(".rar".equalsIgnoreCase(extension)) {
                	mFileOperator.unzip(file, null, mUpdateZipFileListHandler, selectFiles, unCompressType);
                }
                else if(".zip".equalsIgnoreCase(extension)) {
                    try{
                        if (mIsEncrypted == true && mIsFolderEmpty == false) {
                            // The password dialog uses the light device theme, and its soft input
                            // mode brings up the keyboard with it. Button -1 is
                            // DialogInterface.BUTTON_POSITIVE, which stays disabled until text is
                            // typed.
                            setTheme(android.R.style.Theme_DeviceDefault_Light);
                            View view = View.inflate(this, R.layout.unzip_dialog, null);
                            final EditText pw = (EditText) view.findViewById(R.id.uncompass_pw);
                            final File Unzipfile = file;
                            final Dialog unzip_pw = new AlertDialog.Builder(this)
                            .setTitle(R.string.fih_file_browser_uncompress_title)
                            .setView(view)
                            .setPositiveButton(R.string.fih_file_browser_uncompressbtn_txt, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Hides the keyboard, then unzips with the entered password.
                                    InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                                    String password = pw.getText().toString();
                                    mFileOperator.unzip(Unzipfile, password, mUpdateZipFileListHandler, selectFiles, unCompressType);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    doCancel();
                                }
                            }).create();
                            unzip_pw.setCanceledOnTouchOutside(false);
                            unzip_pw.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                            unzip_pw.show();
                            ((AlertDialog) unzip_pw).getButton(-1).setEnabled(false);
                            pw.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Keeps blanks out of the password. An empty field disables
                                    // OK, and a field holding only whitespace loses its first
                                    // character. Otherwise OK is enabled, and when trimming would
                                    // change the length the last character is deleted, so typing
                                    // "ab " ends as "ab". Each delete fires this listener again.
                                    if (s.length() == 0) {
                                        ((AlertDialog) unzip_pw).getButton(-1).setEnabled(false);
                                        pw.setHint(null);
                                    } else if (s.toString().trim().length() == 0) {
                                        s.delete(0, 1);
                                        ((AlertDialog) unzip_pw).getButton(-1).setEnabled(false);
                                        pw.setHint(null);
                                    } else {
                                        ((AlertDialog) unzip_pw).getButton(-1).setEnabled(true);
                                        if (s.toString().trim().length() != s.length()) {
                                            int pos = s.length() - 1;
                                            s.delete(pos, pos + 1);
                                        }
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                                }
                            });
                        }
                        else if (mIsEncrypted == true && mIsFolderEmpty == true) {
                            mFileOperator.unzip(file, "alex", mUpdateZipFileListHandler, selectFiles, unCompressType);
                        }
                        else if (mIsEncrypted == false) {
                            mFileOperator.unzip(file, null, mUpdateZipFileListHandler, selectFiles, unCompressType);
                        }
                    } catch (Exception e) {
                        MyLog.custException(TAG, "", e);
		                LogTool.e(TAG, "Exception-unzip_error: "+e.getMessage());
                        Toast.makeText(ZipActivity.this, R.string.fih_file_browser_error_gen_operation, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    LogTool.e(TAG,"Unsupport file format");
                }
            }
        }
    }

    /**
     * Leaves selection mode fully: clears the positions and select-all, redraws the rows without
     * check boxes, restores the toolbar and hides the bottom menu.
     */
    private void doCancel() {
        mIsSelectAll = false;
        clearSelection();
        setOptionMenuState(OptionMenuState.NORMAL);
        mZipAdapter.notifyDataSetChanged();
        ToolBarInit();
        hideBottomMenu();
    }

    /**
     * Toggles the position and returns true when it is now selected.
     */
    public boolean onCheckItem(int position) {
        boolean bret = false;
        if (containIDinCheckIDList(position)) {
            removeItemFromCheckList(position);
            bret = false;
        } else {
            addItemToCheckItemIDList(position);
            bret = true;
        }
        return bret;
    }

	/**
	 * First listing of the archive. The constructor runs on the caller's thread: it clears stored
	 * RAR headers, takes the last path segment as mZipTitle for the path bar and shows the loader
	 * dialog. The background step picks ZIP or RAR by extension, or ZIP when the intent type is
	 * application/zip; a path without a dot gives an empty list.
	 */
	private class InitFileListTsk extends AsyncTask<Void, Void, List<ZipTag>> {

        Context mContext;
        String mPath;
        String mType;

        public InitFileListTsk(Context context, String path, String mimetype) {
            mContext = context;
            mPath = path;
            mType = mimetype;

            if (mFileHeaderList != null) {
                mFileHeaderList.clear();
            }

            String[] result = mPath.split(File.separator);
            mZipTitle = result[result.length-1];

            showLoaderProgressDialog();
        }

		@Override
		protected List<ZipTag> doInBackground(Void... params) {
			String extension = null;
			List<ZipTag> zipFiles = new ArrayList<ZipTag>();
            int dotIndex = mPath.lastIndexOf('.');

            if (dotIndex >= 0) {
                extension = mPath.substring(dotIndex, mPath.length());
                LogTool.d(TAG, "extension=" + extension);
                if (".zip".equalsIgnoreCase(extension)) {
                    mCompressType = ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_ZIP;
                    zipFiles = listZip();
                } else if (".rar".equalsIgnoreCase(extension)) {
                    mCompressType = ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_RAR;
                    zipFiles = listRar();
                } else if ("application/zip".equalsIgnoreCase(mType)) {
                    mCompressType = ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_ZIP;
                    zipFiles = listZip();
                } else {
                    LogTool.e(TAG, "Unsupport file format");
                }
            }
            return zipFiles;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(List<ZipTag> result) {
			mListView.setVisibility(View.VISIBLE);
			// The list and its empty view are attached here, after the first listing, and not in
			// initView.
			mListView.setEmptyView(findViewById(R.id.zip_empty_filelist));
			setPath(mZipTitle + File.separator + mCurrentPath);
			updateAdapter(result);
            dismissLoaderProgressDialog();
		}

        /**
         * Opens the archive as a ZipVfs, records whether it is encrypted and lists mCurrentPath.
         * Any exception returns null and leaves mZipVfs as it was.
         */
        private List<ZipTag> listZip() {
            List<ZipTag> list = null;
            try {
				ZipVfs zipVfs = new ZipVfs(new File(mPath));
                 mIsEncrypted = zipVfs.isEncrypted();
				mZipVfs = zipVfs;
	            list = getZipList(mCurrentPath);
            } catch (Exception e) {
            	MyLog.custException(TAG, "", e);
                LogTool.e(TAG, "Exception-listzip_error: "+e.getMessage());
            }

            return list;
        }

        /**
         * Reads all headers once and closes the archive. Later RAR listings filter mFileHeaderList
         * without reopening the file.
         */
        private List<ZipTag> listRar() {
            List<ZipTag> list = null;
            try {
                Archive rar = new Archive(new File(mPath));
                List<FileHeader> fileHeaderList = rar.getFileHeaders();
                mFileHeaderList = fileHeaderList;
                rar.close();
                list = getRarList(mCurrentPath);
            } catch (RarException e) {
                MyLog.custException(TAG, "", e);
                LogTool.e(TAG, "RarException-listRarError: "+e.getMessage());
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
                LogTool.e(TAG, "IOException-listRarError: "+e.getMessage());
            } catch (Exception e) {
            	MyLog.custException(TAG, "", e);
		        LogTool.e(TAG, "Exception-listRarError: "+e.getMessage());
            }
            return list;
        }
    }

	/**
	 * Rebuilds the path bar. The path is the archive name, optionally followed by the inner path,
	 * as refreshTab expects.
	 */
	public void setPath(String path) {
		LogTool.d(TAG, "tabmanager setPath >>>"+path);
		 mTabManager.refreshTab(path);
	}

	public static final int PERMISSIONS_REQUEST_STORAGE_CODE = 0;

	/**
	 * Without write permission, it requests it. When the system says a rationale is due, it shows
	 * an explanation dialog first, whose OK asks again under a second request code.
	 */
	private void RequestStoragePermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRequest = ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRequest) {
				showNoPermissionTip(this);
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	CustomDialog mNoPermissionTip = null;

	private void showNoPermissionTip(final Context c) {
		View.inflate(c, R.layout.dialog_no_permission_tip, null);
		mNoPermissionTip = new CustomDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.m_permission_additional_tip1))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ActivityCompat
										.requestPermissions(
												ZipActivity.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN);
							}
						}).create();
		mNoPermissionTip.setCancelable(false);
		Activity activity = (Activity) c;
		if (activity != null && !activity.isFinishing()) {
			if (mNoPermissionTip != null && !mNoPermissionTip.isShowing()) {
				mNoPermissionTip.show();
			}
		} else {
			Log.d(TAG, "Activity Exception stop!");
		}
	}

	/**
	 * Only the second request is handled here. A denial opens the Permissions activity with the
	 * needed permission, and onActivityResult closes this activity if the permission is still not
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG,
						"request success: " + Manifest.permission.READ_PHONE_STATE);
			} else {
				Intent goPermission = new Intent();
				goPermission.setClass(this, Permissions.class);
				goPermission.putExtra("m_permission_req_list",
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				startActivityForResult(goPermission, PERMISSIONS_REQUEST_STORAGE_CODE);
			}
			break;
		}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_STORAGE_CODE: {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				finish();
			} 
			break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private Toolbar mToolBar;
	private RelativeLayout mInitAppBar;
	private TextView mTitle;
	private ImageView mSearchMenu;
	private ImageView mMenuOption;

	private void initToolBar(){
		mToolBar = (Toolbar)findViewById(R.id.toolbar);
		if (getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mInitAppBar = (RelativeLayout)findViewById(R.id.app_bar_init);
		mTitle = (TextView)findViewById(R.id.appbar_title);
		mSearchMenu = (ImageView)findViewById(R.id.appbar_search);
		mMenuOption = (ImageView)findViewById(R.id.appbar_option_menu);
		mSelectCount = (TextView)findViewById(R.id.select_count);
		ToolBarInit();

		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ZipActivity.this.finish();
			}
		});
	}

	public void ToolBarInit(){
		if (getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.app_name);
		}
	}

	/**
	 * Switches the bar to selection mode: hides the normal app bar and the move, share and delete
	 * icons, and shows the count both in the count view and as the action bar title.
	 */
	public void ToolBarSelect(int selectCount,boolean isSelectAll){
		mInitAppBar.setVisibility(View.GONE);
		mSelectCount.setText(String.valueOf(selectCount));
		getActionBar().setTitle(String.valueOf(selectCount));
		mMenu_delete.setVisibility(View.GONE);
		mMenu_move.setVisibility(View.GONE);
		mMenu_share.setVisibility(View.GONE);
		if (getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	private BottomMenuAnimator mMenuAnimator;
	/**
	 * The animator is created once and reused; onDestroy cancels any animation that is running.
	 */
	public void initMenuAnim() {
		if (mMenuAnimator == null) {
			mMenuAnimator = new BottomMenuAnimator();
		}
	}
	public void startMenuAnim(View showView,View hideView){
		if (mMenuAnimator != null) {
			mMenuAnimator.startSwitchAnim(showView, hideView);
		}
	}
	public void cancelMenuAnim() {
		if (mMenuAnimator != null) {
			mMenuAnimator.cancelAnim();
		}
	}

	public static final int DATABASE_HEAD_QUERY_LEVEL = 1;
	/**
	 * Each click is first passed to the path bar: tab views carry their index as id, and
	 * updateNavigationBar acts only on ids below the last tab index. The id then picks the
	 * bottom-menu action, or opens the more popup, whose select and unselect items depend on
	 * mIsSelectAll.
	 */
	@Override
	public void onClick(View v) {
		LogTool.e(TAG, "onClick");
 		final int id = v.getId();
        mTabManager.updateNavigationBar(id);
 		switch (v.getId()) {
        case R.id.unzip_layout:
			showMultiUnzipDlg();
            break;
        case R.id.delete_layout:
        	showDeleteConfirmDialog();
            break;
        case R.id.more:
            popup.getMenu().clear();
            Menu menu = popup.getMenu();
            popup.getMenuInflater().inflate(R.menu.selection_option_menu,menu);
            MenuHelper.onlySelectUnselectALL(menu,mIsSelectAll);
            popup.show();
            break;
        }
	}

	/**
	 * Derives a destination by dropping the extension from the archive path and stops if nothing
	 * is left; the destination is only logged. The work is done by IsEmptyTask, which checks
	 * whether the selection holds files and then calls doMultiUnzip.
	 */
	private void checkCompressDest(final File file, String previewpath,
			ZipHelper.UnCompressType type) {
		if (file == null) {
			LogTool.e(TAG, "null file to compress");
			return;
		}

		final String source = file.getAbsolutePath();
		String destPath = source;
		final ZipHelper.UnCompressType unCompressType = type;
		// get dest path
		int dotIndex = source.lastIndexOf('.');
		if (dotIndex >= 0) {
			destPath = source.substring(0, dotIndex);
		}
		if ("".equals(destPath)) {
			LogTool.e(TAG, "error dest path");
			return;
		}

		LogTool.d(TAG, "dest: " + destPath);
		
        new IsEmptyTask(previewpath, unCompressType, file).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        return;
    }

     /**
      * The constructor runs on the main thread, so the selected paths are read from the adapter
      * before any background work. A preview uses just its one entry path.
      */
     class IsEmptyTask extends AsyncTask<Void, Void, Boolean> {

        final File targetFile;
        final ZipHelper.UnCompressType unCompressType;
        final ArrayList<String> selectFiles;

        public IsEmptyTask(String previewPath, ZipHelper.UnCompressType type, File file) {
            this.targetFile = file;
            this.unCompressType = type;

            if (unCompressType.equals(ZipHelper.UnCompressType.PREVIEW) && previewPath != null) {
                ArrayList<String> preview  = new ArrayList<String>();
                preview.add(previewPath);
                this.selectFiles = preview;
            } else {
                this.selectFiles  = getSelectedFilePathList();
            }
        }

       @Override
       protected Boolean doInBackground(Void... params) {
           List<ZipTag> zipTagList = new LinkedList<ZipTag>();
           Uri uri = getIntent().getData();
           ZipFile zipFile;
           try{
               String ZipPath;
               // The archive is parsed again, for a content URI from the local file it was opened
               // from or copied to. Any failure leaves the entry list empty, and the selection
               // then counts as empty.
               if (uri.toString().startsWith("content://")) {
                   ZipPath = mAbsRootPath;
               } else {
                   ZipPath = uri.getPath();
               }
               if (!TextUtils.isEmpty(ZipPath)) {
                   zipFile = new ZipFile(new File(ZipPath));
                   zipTagList = mZipVfs.parse(zipFile);
               }
           } catch (ZipException e) {
               e.printStackTrace();
           } catch(NullPointerException e) {
               Log.e(TAG, e.toString());
           }

           // the selection is not empty if it contains at least one file
           for (ZipTag i : zipTagList) {
               for (int j = 0; j <= selectFiles.size() -1; j++) {
                   // A prefix match covers every entry under a selected folder: with "x" selected,
                   // a file "x/a.txt" makes the result false, while folder entries alone leave it
                   // true.
                   if (i.getPath().startsWith(selectFiles.get(j))) {
                      if (!i.isDir()) {
                          return false;
                      }
                   }
               }
           }
           return true;
       }

        @Override
        protected void onPostExecute(Boolean result) {
            // mIsFolderEmpty must be set before doMultiUnzip, which reads it to decide whether to
            // prompt for a password.
            mIsFolderEmpty = result;
            doMultiUnzip(targetFile, selectFiles, unCompressType);
            super.onPostExecute(result);
        }


    }


	private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.topbar_back:
                ZipActivity.this.finish();
                break;
            case R.id.topbar_back_button:
                doCancel();
                break;
            case R.id.unzip_select:
				showMultiUnzipDlg();
				break;
			case R.id.unzip_delete:
				showDeleteConfirmDialog();
				break;
			}
        }
    };


	/**
	 * Asks for confirmation before extracting the selected entries from the archive at
	 * mAbsRootPath; Cancel leaves selection mode.
	 */
	private void showMultiUnzipDlg(){
		Context ctx = new ContextThemeWrapper(ZipActivity.this, R.style.Theme_DeviceDefault_Light);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(R.string.uncompress_menu);
        builder.setMessage(R.string.fih_file_browser_multi_uncompress_txt);

        builder.setPositiveButton(getString(android.R.string.ok),
                                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	LogTool.d(TAG, "mAbsRootPath: " + mAbsRootPath);
                        checkCompressDest(new File(mAbsRootPath), null, ZipHelper.UnCompressType.MULTIPLE);
                    }
                });

        builder.setNegativeButton(getString(android.R.string.cancel),
                                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doCancel();
                    }
                });

        final AlertDialog alert = builder.create();

        alert.show();
	}


	/**
	 * Saves what onCreate restores: the selected positions, the menu state ordinal, the inner path
	 * and the encryption flag.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList(SAVED_CHECKID_KEY,mCheckItemPathList);
		outState.putInt("SAVED_OPTION_STATE", mOptionMenuState.ordinal());
		outState.putString(SAVED_CUR_PATH_KEY, mCurrentPath);
		outState.putBoolean(SAVED_ENCRYPTED_KEY, mIsEncrypted);
	}
}
