/*
 * Lets the user choose a MediaStore audio playlist, or create one, and then adds the audio files
 * whose paths came in the launching intent to it. The list is a CursorAdapter over the external
 * playlists table, requeried on every resume and after a playlist is created, and each row view
 * carries its playlist id as a tag. Tapping a row shows a non-cancelable progress dialog and
 * starts Add2PlaylistAsyncTask, which turns each path (file or folder) into audio ids, adds them
 * through Utils.addToPlaylist, folds the per-path results into one status, shows a matching toast
 * and finishes the activity. Whenever the adapter's cursor is replaced, and on destroy, the old
 * one is closed.
 */
package com.melrolia.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class PlayListChooserActivity extends Activity implements OnClickListener {

    private ListView mListView;
    private PlaylistAdapter mPlaylistAdapter;
    /**
     * Paths to add; onCreate replaces this with the "PLAYLISTS_SOURCE_PATH" list when the intent
     * has extras, and that lookup may give null, which the background task checks.
     */
    private ArrayList<String> mCheckItemPathList = new ArrayList<String> ();
    private ProgressDialog mLoaderPrgDialog;
    private TextView mTitleText;
    private ImageView mHomeBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ActionBar
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.layout.playlist_chooser_ab);
        // Activity.findViewById searches the whole window, so the back arrow inside the action
        // bar's custom view is found even before setContentView.
        mHomeBack = (ImageView) findViewById(R.id.homeback);
        mHomeBack.setOnClickListener(this);
        // Main contents
        setContentView(R.layout.playlist_view);

        mListView = (ListView) findViewById(R.id.list_view);
        // Starts without a cursor; listPlaylist, called from onResume, supplies the first one.
        mPlaylistAdapter = new PlaylistAdapter(this, null); // null at first.
        mListView.setAdapter(mPlaylistAdapter);
        mListView.setOnItemClickListener(mListener);

        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                mCheckItemPathList = b.getStringArrayList("PLAYLISTS_SOURCE_PATH");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean needsConsume = true;
        switch (item.getItemId()) {
        // The action bar home item and the custom homeback view both fall through to the default
        // back behaviour.
        case android.R.id.home:
            super.onBackPressed();
            break;
        case R.id.new_playlist:
            showAddNewPlaylist();
            break;
        default:
            needsConsume = super.onOptionsItemSelected(item);
            break;
        }
        return needsConsume;
    }

    @Override
    protected void onResume() {
        super.onResume();
        listPlaylist();
    }

    @Override
    protected void onDestroy() {
        // swapCursor hands back the old cursor without closing it, so it is closed here to release
        // the query.
        Cursor cursor = mPlaylistAdapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    /**
     * Queries every column of the external playlists table, swaps the result in and closes the
     * previous cursor. A failed query leaves cursor null, which shows an empty list instead of
     * throwing.
     */
    private void listPlaylist() {
        Cursor cursor = null;
        ContentResolver cResolver = getContentResolver();
        if (cResolver != null) {
            try {
                cursor = cResolver.query(Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Cursor oldCursor = mPlaylistAdapter.swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
        mPlaylistAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * Matches the name exactly through a bound argument, so quotes in a name need no escaping.
     * Null or empty names count as absent, and a query exception is swallowed, giving false.
     */
    private boolean isPlaylistExist(final String playlist) {
        if (TextUtils.isEmpty(playlist)) {
            return false;
        }
        String where = Audio.Playlists.NAME + " = ?";
        Cursor c = null;
        boolean isExist = false ;
        try {
            c = getContentResolver().query(Audio.Playlists.EXTERNAL_CONTENT_URI, null, where, new String[] {playlist}, null);
            if (c != null && c.moveToFirst()) {
                if (c.getCount() > 0) {
                    isExist = true;
                }
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isExist;
    }

    /**
     * Appends a rising counter until an unused name is found. Example: with "New playlist" and
     * "New playlist1" taken, it tries "New playlist", then "New playlist1", and returns "New
     * playlist2"; each try is a separate query.
     */
    private String getNewPlaylistName(final String defaultName) {
        String newPlaylistName = defaultName;
        int i = 1;
        while (isPlaylistExist(newPlaylistName)) {
            newPlaylistName = defaultName + i++;
        }
        return newPlaylistName;
    }

    /**
     * Rejects empty and already-used names with a long toast; otherwise inserts a row holding only
     * the name and relists so the new playlist shows at once.
     */
    private void addNewPlaylist(final String playlist) {
        if (TextUtils.isEmpty(playlist)) {
            Toast.makeText(this, R.string.fih_file_browser_error_empty_playlist_txt, Toast.LENGTH_LONG).show();
            return;
        }
        if (isPlaylistExist(playlist)) {
            Toast.makeText(this, R.string.playlist_already_exists, Toast.LENGTH_LONG).show();
            return;
        }
		ContentValues cv = new ContentValues(1);
        cv.put(Audio.Playlists.NAME, playlist);
        getContentResolver().insert(Audio.Playlists.EXTERNAL_CONTENT_URI, cv);
        listPlaylist();
    }

    private void showAddNewPlaylist() {
        // The theme wrapper gives the dialog and its inflated view the light device-default style
        // instead of the activity's theme.
        Context context = new ContextThemeWrapper(this, R.style.Theme_DeviceDefault_Light);
        View view = View.inflate(context, R.layout.newplaylistview, null);
        final TextView error = (TextView) view.findViewById(R.id.error_remind);
		final EditText checkBox = (EditText)view.findViewById(R.id.playlist_name);
		// Prefills a free default name and selects all of it, so typing replaces it.
		checkBox.setText(getNewPlaylistName(getString(R.string.fih_file_browser_new_playlist)));
		checkBox.setSelection(0, checkBox.getText().length());
		
		final Dialog new_playlist = new AlertDialog.Builder(context)
                .setTitle(R.string.fih_file_browser_new_playlist)
                .setView(view).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                addNewPlaylist(checkBox.getText().toString());
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .create();

        // Runs 300 ms later, after show() below has been called, to bring up the keyboard for the
        // name field.
        new Handler().postDelayed(new Runnable() {

            public void run() {
            	InputMethodManager inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    inputmanager.showSoftInput(checkBox, 0);
            }

        }, 300);

        new_playlist.show();
		// Added after the prefill, so the initial text does not fire it and OK starts enabled.
		checkBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text disables OK and shows the error; addNewPlaylist itself
                // rejects only completely empty text, so OK never passes blank-looking names.
                if (checkBox.getText().toString().trim().length() == 0) {
                    ((AlertDialog) new_playlist).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    error.setText(R.string.fih_file_browser_error_empty_playlist_txt);
                } else {
                    error.setText(null);
                    ((AlertDialog) new_playlist).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    private OnItemClickListener mListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tag is the boxed long playlist id stored by bindView.
            long playlistID = (Long) view.getTag();
            // Shown before the task starts; onPostExecute dismisses it.
            initProgressDialog();
            (new Add2PlaylistAsyncTask(playlistID, mLoaderPrgDialog, PlayListChooserActivity.this)).execute();
        }
    };

    // result codes: 0 fail, 1 success, 2 partly failed, 3 already in playlist
    private int save2Playlist(long playlistID, ArrayList<String> lists) {
        // One code per path; a path that resolves to no audio ids keeps the default 0.
        int saveRet[] = new int[lists.size()];
        for (int i = 0; i < lists.size(); i++) {
            long[] id = getSongsId(lists.get(i));
            if (id != null) {
                if (id != null && id.length > 0) {
                    saveRet[i] = Utils.addToPlaylist(this, id, playlistID);
                }
            }
        }
        // Folds the codes in order: from 0 any code is taken, from 1 a later 1, 2 or 3 replaces it
        // while a later 0 is ignored, and once 2 or 3 is reached it stays. Example: codes {1, 0,
        // 3} go 0 to 1, stay 1 on the 0, then end as 3. An empty list returns 0.
        int finalRet = 0;
        for (int i = 0; i < saveRet.length; i++) {
            switch (finalRet) {
            case 0:
                switch (saveRet[i]) {
                case 0:
                case 1:
                case 2:
                case 3:
                    finalRet = saveRet[i];
                    break;
                }
                break;
            case 1:
                switch (saveRet[i]) {
                case 1:
                case 2:
                case 3:
                    finalRet = saveRet[i];
                    break;
                }
                break;
            case 3:
                switch (finalRet) {
                case 2:
                    finalRet = saveRet[i];
                    break;
                }
                break;
            }
        }
        return finalRet;
    }

    /**
     * Returns the MediaStore _ID values for one path, or null for an empty path, no matching rows
     * or a failed moveToFirst.
     */
    private long[] getSongsId(String mFilePath) {
        long[] ls = null;
        if (TextUtils.isEmpty(mFilePath)) {
            return null;
        }
        String where;
        // isDirectory checks the live file system: a folder is matched with the clause from
        // Utils.getDBStringWithLike, anything else, including a path that no longer exists, with
        // equality on the Utils.getDBString value.
        if (new File(mFilePath).isDirectory()) {
            where = MediaStore.Audio.AudioColumns.DATA + Utils.getDBStringWithLike(mFilePath);
        } else {
            where = MediaStore.Audio.AudioColumns.DATA + " = " + Utils.getDBString(mFilePath);
        }
        Uri uri = Media.EXTERNAL_CONTENT_URI;
        String[] project = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA };
        ContentResolver cr = getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(uri, project, where, null, null);
            if (c != null && c.getCount() > 0) {
                int len = c.getCount();
                ls = new long[len];
                if (!c.moveToFirst()) {
                    ls = null;
                } else {
                    // The outer loop runs once; the inner loop copies the _ID of up to getCount
                    // rows in order and stops early if moveToNext fails, leaving any unfilled
                    // slots at 0.
                    while (!c.isAfterLast()) {
                        int colidx = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                        for (int i = 0; i < len; i++) {
                            ls[i] = c.getLong(colidx);
                            if (!c.moveToNext()) {
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ls;
    }

    private class PlaylistAdapter extends CursorAdapter {
        public PlaylistAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvName = (TextView) view.findViewById(R.id.tvPlaylistName);
            // Name and _ID are read by column index on every bind; the id becomes the row view's
            // tag for the item click handler.
            String curPlaylistName = (String) cursor.getString(cursor.getColumnIndex(Audio.PlaylistsColumns.NAME));
            long id = (long) cursor.getLong(cursor.getColumnIndex(Audio.Playlists._ID));
            tvName.setText(curPlaylistName);
            view.setTag(id);
        }
    }

    private class Add2PlaylistAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        long playlistID;
        Context mContext;
        private ProgressDialog mLoaderPrgDialog;
        /**
         * Starts at 0, so a null path list ends in the failure toast.
         */
        private int status;

        public Add2PlaylistAsyncTask(long playlistID, ProgressDialog pPrgDialog, Context context) {
            this.playlistID = playlistID;
            mContext = context;
            mLoaderPrgDialog = pPrgDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Runs off the UI thread and reads the activity's path list directly.
            if (mCheckItemPathList != null) {
                status = save2Playlist(playlistID, mCheckItemPathList);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isLoadSuccessed) {
            if (mLoaderPrgDialog != null && mLoaderPrgDialog.isShowing()) {
                mLoaderPrgDialog.dismiss();
            }

            // Codes 0 and 2 show the same failure message.
            switch (status) {
            case 0:
                Toast.makeText(mContext, R.string.add_playlist_fail, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(mContext, R.string.add_playlist_sucess, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(mContext, R.string.add_playlist_fail, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(mContext, R.string.add_playlist_fail_exist, Toast.LENGTH_SHORT).show();
                break;
            }
            // The activity finishes whatever the status was.
            PlayListChooserActivity.this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.homeback:
            super.onBackPressed();
            break;
        default:
            break;
        }
    }

    /**
     * A new dialog is created for each row tap and stored in the field. Back and outside touches
     * do not close it; onPostExecute dismisses it.
     */
    private void initProgressDialog() {
        mLoaderPrgDialog = new ProgressDialog(PlayListChooserActivity.this, R.style.CustomProgressDialogTheme);
        mLoaderPrgDialog.setMessage(PlayListChooserActivity.this.getString(R.string.fih_file_browser_waiting_txt));
        mLoaderPrgDialog.setCancelable(false);
        mLoaderPrgDialog.setCanceledOnTouchOutside(false);
        mLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mLoaderPrgDialog.dismiss();
            }
        });
        mLoaderPrgDialog.show();
    }

}
