/*
 * Lets the user choose one audio file, given as the launching intent's data uri, as the alert
 * sound for one or more existing alarms. onCreate reads the alarms through a cursor, shows them in
 * a checkbox list and starts in selection mode. Row taps, long presses, row checkboxes and the
 * menu all edit one shared set of alarm ids, mIDset. Pressing OK resolves the uri to a file path,
 * finds that path in the external audio media table, flags the track as an alarm sound, writes its
 * media uri into each checked alarm and finishes. Back and the back arrow clear a non-empty
 * selection before they leave.
 */
package com.melrolia.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class AlarmClockListActivity extends Activity implements View.OnClickListener{

    private static final String TAG = "AlarmClockListActivity";

    static final boolean DEBUG = false;

    static final int MAX_ALARM_COUNT = 12;

    static final String PREFERENCES = "AlarmClock";
    static final String PREF_CLOCK_FACE = "face";
    static final String PREF_SHOW_CLOCK = "show_clock";
    static final int SET_ALARM = 1;

    private ListView mAlarmsList;
	private LayoutInflater mFactory;
	AlarmTimeAdapter alarmAdapter;
    /**
     * Chooses which menu resource onCreateOptionsMenu inflates and whether each row shows its
     * checkbox.
     */
    private OptionMenuState mOptionMenuState = OptionMenuState.SELECTION;
    /**
     * Ids of the checked alarms, taken from the cursor's _id column; OK applies the chosen sound
     * to each of them.
     */
    private HashSet<Integer> mIDset;
    /**
     * Alarm rows that back the list; deactivated in onDestroy.
     */
    private Cursor mCursor;
    /**
     * Last known isSelectedAll() result; each toggle compares against it so the menu is rebuilt
     * only when the result flips.
     */
    private boolean isSelectAll = false;
    private ImageView mHomeBack;
    private TextView mTitleText;
    private Button mOk;
    private Button mCancel;

    /**
     * NORMAL hides the row checkboxes and uses the normal menu; SELECTION shows them and uses the
     * select or select-all menu, depending on whether every row is checked.
     */
    private static enum OptionMenuState {
        NORMAL,
        SELECTION
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        /*
         *   Without a content resolver the alarms can't be read, so exit
         */
        if (getContentResolver() == null) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.dberror))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                return;
                            }
                        }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                        return;
                                    }
                                }).setIcon(
                                        android.R.drawable.ic_dialog_alert).create().show();
        } else {

        	 // The file to use as the alarm sound; read once here and captured by the OK listener
        	 // below.
        	 final Uri uri = getIntent().getData();
        	
             ActionBar ab = getActionBar();
             ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
             ab.setCustomView(R.layout.alarm_clock_ab);
             
             // The back arrow lives in the action-bar custom view; its clicks go to this
             // activity's onClick.
             mHomeBack = (ImageView) findViewById(R.id.homeback);
             mHomeBack.setOnClickListener(this);
             mTitleText = (TextView) findViewById(R.id.alarm_clock_title);
             
            setContentView(R.layout.alarm_clock); 
            mFactory = LayoutInflater.from(this);
            
            try{
				// Any exception from here to the end of setup, such as a failed query, is caught
				// below, shows a generic error toast and closes the screen.
				mCursor = Alarms.getAlarmsCursor(getContentResolver());
				// With no alarms there is nothing to attach the sound to, so the user is told and
				// the activity finishes.
				if(mCursor == null || mCursor.getCount() == 0){
					showToast(getString(R.string.fih_file_browser_no_alarms_txt));
					finish();
				}
				// get ListView
                mAlarmsList = (ListView) findViewById(R.id.alarms_list);

            	// Binding reads mIDset and mOptionMenuState, so any change to either must be
            	// followed by notifyDataSetChanged.
            	alarmAdapter = new AlarmTimeAdapter(this, mCursor);
                mAlarmsList.setAdapter(alarmAdapter);
                mAlarmsList.setVerticalScrollBarEnabled(true);
                mAlarmsList.setItemsCanFocus(true);
                mAlarmsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onListItemClick(view, position, id);
					}
                });
                // Returning true consumes the long press so no ordinary item click follows it.
                mAlarmsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						onListItemLongClick(view, position, id);
						return true;
					}
                });
                
                mIDset = new HashSet<Integer>();
                
                mOk = (Button) findViewById(R.id.alarm_okbtn);
                mCancel = (Button) findViewById(R.id.alarm_cancelbtn);
                
                // Lollipop and newer get the material background; older releases use the selector
                // drawable.
                if (Build.VERSION_CODES.LOLLIPOP <= CDAUtils.getAndroidSDKVerdion()) {
                    mOk.setBackgroundResource(R.drawable.item_background_material);
                    mCancel.setBackgroundResource(R.drawable.item_background_material);
                } else {
                	mOk.setBackgroundResource(R.drawable.btn_background_selector);
                	mCancel.setBackgroundResource(R.drawable.btn_background_selector);
                }
                
                mOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With no data uri OK does nothing; with external storage not mounted the
						// screen just closes.
						if(null != uri){
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
								
								// A content uri is first resolved to a file path for the DATA
								// lookup, and a file uri gives its path. Any other uri string is
								// used as the path unchanged.
								if(uri.toString().startsWith("content://")){
				        			String mPath = FileOperator.getPathFromUri(AlarmClockListActivity.this, uri);
	    			    			if(!TextUtils.isEmpty(mPath)){
	    			    				addAlarm(mPath);
	    			    			}else{
	    		                        ToastUtil.showToast(AlarmClockListActivity.this, R.string.fih_file_browser_error_gen_operation);
	    			    			}
				        		}else{
									addAlarm("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
				        		}
							}else
								AlarmClockListActivity.this.finish();
						}
					}
				});
                
                mCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                		AlarmClockListActivity.this.finish();
					}
				});
                
                // Start in selection mode so the row checkboxes are visible from the first draw.
                inToSelectMode();
            }catch(Exception e){
            	Log.d(TAG, "Exception " + e.toString());
                ToastUtil.showToast(this, R.string.fih_file_browser_error_gen_operation);
                finish();
            }
        }
    }
    
    /**
     * Finds the audio row whose DATA column equals path, flags it as an alarm sound and hands its
     * content uri to setAlarm. At least one alarm must be checked; with none it only shows a toast
     * and the screen stays open. If no audio row matches the path, the file is rejected and the
     * activity finishes.
     */
    protected void addAlarm(String path){
        ContentResolver resolver = getContentResolver();
        String where = MediaStore.Audio.Media.DATA + " = " + Utils.getDBString(path);
        Cursor ringCursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                FileOperator.mColumns, 
                where , 
                null, 
                null);
        ringCursor.moveToFirst();
                
    	if (ringCursor.getCount() != 0) {
    		if (mIDset.size() != 0){
    			// Only the first matching row is used when several rows share the path.
    			int i = ringCursor.getInt(ringCursor.getColumnIndex(MediaStore.Audio.Media._ID));
    			String ringName = ringCursor.getString(ringCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
    			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i);
			
    			ContentValues values = new ContentValues(1);
    			// IS_ALARM set to 1 marks the track in the media provider as usable as an alarm
    			// sound.
    			values.put(MediaStore.Audio.Media.IS_ALARM, "1");
    			resolver.update(uri, values, null, null);

    			setAlarm(uri, resolver, ringName);
    		}else{
    			showToast(getString(R.string.fih_file_browser_no_alarms_seleted_txt));
    		}

    	} else {
    		showToast(getString(R.string.fih_file_browser_file_cannot_be_used_txt));
    		finish();
    	}
    	ringCursor.close();
    }
    
    /**
     * For every checked id, writes the sound's content uri into that alarm's ALERT column, then
     * calls Alarms.updateInstance with the same uri and id. Afterwards it shows one toast quoting
     * ringName and finishes. Example: with ids {3, 7} checked, alarm rows 3 and 7 are each updated
     * once.
     */
    private void setAlarm(Uri uri, ContentResolver resolver, String ringName){
    	int size = mIDset.size();
    	Iterator<Integer> iterId = mIDset.iterator();
    	// The size is read before the loop, so the iterator is advanced exactly that many times.
    	for(int i = 0; i < size; i++){
    		int id = iterId.next();
    		Uri alert = ContentUris.withAppendedId(Alarms.AlarmColumns.CONTENT_URI, id);
    		ContentValues values = new ContentValues(1);
			values.put(Alarms.AlarmColumns.ALERT, uri.toString());
			resolver.update(alert, values, null, null);
			
			Alarms.updateInstance(uri, resolver,id);
    	}
		String alarm_set_toast = "\"" + ringName + "\" " + getResources().getString(R.string.fih_file_browser_alarm_set_txt);
		showToast(alarm_set_toast);
		finish();
    }
    
    private void showToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_SHORT ).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so if the read permission is missing or was revoked while
        // paused, the screen closes.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE")) {
            Log.d(TAG, "finish self because no READ_EXTERNAL_STORAGE permission");
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // mCursor stays null when the query returned null or threw, hence the check.
        if (mCursor != null) {
            mCursor.deactivate();
        }
    }

	/**
	 * Handles the action-bar back arrow like the Back key: a non-empty selection in SELECTION mode
	 * is cleared first, otherwise the default back action runs.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.homeback:
				if(mOptionMenuState == OptionMenuState.SELECTION&&getCheckItemIDListSize() != 0){
					doCancelforDeselect();
				}else{
					super.onBackPressed();
				}
				break;
			default:break;
		}
	}

    /**
     * Outside SELECTION mode row taps do nothing. In SELECTION a tap toggles the row's id in
     * mIDset, rebuilds the menu only when the select-all result flips, and redraws the rows so
     * checkboxes follow the set. Example: with 3 alarms and 2 checked, checking the third makes
     * isSelectedAll() true, so the select-all menu is inflated.
     */
    protected void onListItemClick(View view,int position, long id) {
    	if(mOptionMenuState == OptionMenuState.SELECTION){
    		// The adapter passes the row's _id; it is narrowed to int to match the ids stored in
    		// mIDset.
    		if(containIDinCheckIDList((int)id)){
    			removeItemFromCheckList((int)id);
    		}else{
    			addItemToCheckItemIDList((int)id);
    		}

    		if(isSelectAll != isSelectedAll()) {
    			isSelectAll = isSelectedAll();
    			invalidateOptionsMenu();
    		}
    		alarmAdapter.notifyDataSetChanged();
    	}
    }

    /**
     * A long press adds the id without toggling, so an already checked row stays checked, and
     * switches to SELECTION mode.
     */
    protected void onListItemLongClick(View view,int position, long id) {
    	mIDset.add((int)id);
        if(mIDset.size() > 0){
        	setOptionMenuState(OptionMenuState.SELECTION);
            alarmAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * invalidateOptionsMenu runs even when the state is unchanged, so this also refreshes the menu
     * after the selection changes.
     */
    private void setOptionMenuState(OptionMenuState optionMenuState) {
        if (mOptionMenuState != optionMenuState) {
            mOptionMenuState = optionMenuState;
        }
        invalidateOptionsMenu();
    }
    
    @Override
    public void onBackPressed() {
        if(mOptionMenuState == OptionMenuState.SELECTION&&getCheckItemIDListSize() != 0){
        	doCancelforDeselect();
        }else{
            super.onBackPressed();
        }
    }
    
    /**
     * Unchecks every alarm but stays in SELECTION mode, so the checkboxes remain visible.
     */
    private void doCancelforDeselect() {
        clearCheckedList();
        setOptionMenuState(OptionMenuState.SELECTION);
        alarmAdapter.notifyDataSetChanged();
    }
    
    /**
     * Unchecks every alarm and returns to NORMAL mode, which hides the row checkboxes.
     */
    private void doCancel() {
        clearCheckedList();
        setOptionMenuState(OptionMenuState.NORMAL);
        alarmAdapter.notifyDataSetChanged();
    }
    
    /**
     * These helpers lock on mIDset itself for each read or change of the selection.
     */
    private boolean containIDinCheckIDList(int id) {
        synchronized (mIDset) {
            return mIDset.contains(id);
        }
    }
    
    private void addItemToCheckItemIDList(int id) {
        synchronized (mIDset) {
            mIDset.add(id);
        }
    }
    
    private void removeItemFromCheckList(int id) {
        synchronized (mIDset) {
            mIDset.remove(id);
        }
    }
    
    private void clearCheckedList() {
        synchronized (mIDset) {
        	mIDset.clear();
        }
    }
    
    private int getCheckItemIDListSize() {
        synchronized (mIDset) {
            return mIDset.size();
        }
    }
    
    private boolean isSelectedFileListEmpty() {
        synchronized (mIDset) {
            return mIDset.isEmpty();
        }
    }
    
    /**
     * Replaces the whole selection with list; a null list just empties it.
     */
    private void addList2CheckedList(ArrayList<Integer> list) {
        synchronized (mIDset) {
        	mIDset.clear();
            if (list != null)
                mIDset.addAll(list);
        }
    }

    /**
     * Toggles id in the selection and returns its new state: true when it was just checked, false
     * when it was just unchecked.
     */
    public boolean onCheckItem(int id) {
        boolean bchecked = false;
        if(containIDinCheckIDList(id)){
            removeItemFromCheckList(id);
            bchecked = false;
        } else {
            addItemToCheckItemIDList(id);
            bchecked = true;
        }
        return bchecked;
    }
    
    /**
     * SELECTION mode uses the select-all menu once every row is checked and the plain select menu
     * otherwise. The invalidateOptionsMenu calls in this class make it run again with the current
     * state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        switch (mOptionMenuState) {
        case NORMAL:
            getMenuInflater().inflate(R.menu.alarm_normal_option_menu, menu);
            break;
        case SELECTION:
            if (isSelectedAll()) {
                getMenuInflater().inflate(R.menu.alarm_select_all_option_menu, menu);
            } else {
                getMenuInflater().inflate(R.menu.alarm_select_option_menu, menu);
            }
            break;
        default:
            LogTool.e(TAG, "invalid option menu state");
            break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Makes no per-state changes; the menu is fully chosen in onCreateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        switch (mOptionMenuState) {
        case NORMAL:
            break;
        case SELECTION:
            break;
        default:
            LogTool.e(TAG, "invalid option menu state");
            break;
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // alarm_normal enters SELECTION mode, alarm_deselect clears the selection,
        // alarm_select_all checks every row; false is returned for every item.
        switch (item.getItemId()) {
	        case R.id.alarm_normal:
				inToSelectMode(); 	
				break;
			case R.id.alarm_deselect:
	        	doCancelforDeselect();
	            break;
			case R.id.alarm_select_all:
				doSelectAll();
				break;
	        default:
	            break;
		}
        return false;
    }

    /**
     * Zero until the adapter has been created.
     */
    public int getItemCount(){
		return (null == alarmAdapter ? 0 : alarmAdapter.getCount());
    }
    
    /**
     * An empty list never counts as all selected. Otherwise only the counts are compared: with 4
     * rows and 4 checked ids the result is true.
     */
    public boolean isSelectedAll() {
        return (getItemCount() == 0) ? false : (getCheckItemIDListSize() == getItemCount());
    }
    
    public void selectAll() {
        ArrayList<Integer> strFiles = getAllFiles();
        addList2CheckedList(strFiles);
    }
    
    /**
     * Collects the _id of every alarm row by walking the adapter's cursor from its first row;
     * returns an empty list when the cursor is null or has no rows. The cursor is left past its
     * last row.
     */
    public ArrayList<Integer> getAllFiles(){
        ArrayList<Integer> files = new ArrayList<Integer>();
        Cursor cursor = alarmAdapter.getCursor();
        if (null != cursor && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()){
            	files.add(cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                cursor.moveToNext();
            }
        }
        
        return files;
    }
    
    /**
     * Checks every alarm; the mode, menu and rows are refreshed only when at least one id was
     * added, so an empty list leaves the screen as it is.
     */
    private void doSelectAll() {
    	selectAll();
    	isSelectAll = true;
        if (getCheckItemIDListSize() > 0) {
            setOptionMenuState(OptionMenuState.SELECTION);
            invalidateOptionsMenu();
	    	alarmAdapter.notifyDataSetChanged();
        }
    }
    
    private void inToSelectMode() {
        setOptionMenuState(OptionMenuState.SELECTION);
    	alarmAdapter.notifyDataSetChanged();
	}


    /**
     * Binds each alarm row: time, repeat days, label and a checkbox whose visibility follows the
     * mode and whose state follows mIDset.
     */
    private class AlarmTimeAdapter extends CursorAdapter {


        public AlarmTimeAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }
        

		@Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without attaching, since the ListView adds the row view itself.
            View ret = mFactory.inflate(R.layout.alarm_time, parent, false);
            return ret;
        }
        
		@Override
        public Cursor getCursor() {
            
            return super.getCursor();
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

        	  // id is final so the checkbox listener below can capture it for this row.
        	  final int id = cursor.getInt(cursor.getColumnIndex("_id"));
              int hour = cursor.getInt(cursor.getColumnIndex("hour"));
              int minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
              Alarms.DaysOfWeek daysOfWeek = new Alarms.DaysOfWeek(cursor.getInt(cursor.getColumnIndex("daysofweek")));

              String label = cursor.getString(cursor.getColumnIndex(Alarms.AlarmColumns.LABEL));
              
              CheckBox onButton = (CheckBox) view.findViewById(R.id.alarmButton);
              if (mOptionMenuState == OptionMenuState.SELECTION) {
                  onButton.setVisibility(View.VISIBLE);
              } else {
                  onButton.setVisibility(View.GONE);
              }

              // Set on every bind because row views are reused and may still show another alarm's
              // checked state.
              if (mIDset.contains(id)) {
                  onButton.setChecked(true);
              } else {
                  onButton.setChecked(false);
              }
              // A new listener on each bind, so a reused view always toggles the alarm it
              // currently shows.
              onButton.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                      // Going through onCheckItem keeps the set and the checkbox in step; checking
                      // a box also forces SELECTION mode.
                      if (onCheckItem(id)) {
                          ((CheckBox)v).setChecked(true);
                          setOptionMenuState(OptionMenuState.SELECTION);
                      } else {
                          ((CheckBox)v).setChecked(false);
                      }
                      notifyDataSetChanged();
                  	if(isSelectAll != isSelectedAll()) {
              			isSelectAll = isSelectedAll();
              			invalidateOptionsMenu();
              		}
                  }
              });


              DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);
              
              // Only hour and minute come from the alarm; the other calendar fields keep the
              // current date and time.
              final Calendar c = Calendar.getInstance();
              c.set(Calendar.HOUR_OF_DAY, hour);
              c.set(Calendar.MINUTE, minutes);
              digitalClock.updateTime(c);

              // Set the repeat text or leave it blank if it does not repeat.
              TextView daysOfWeekView = (TextView) digitalClock.findViewById(R.id.daysOfWeek);
              final String daysOfWeekStr =
                  daysOfWeek.toString(AlarmClockListActivity.this, false);
              // A null or empty repeat string hides the days view instead of leaving an empty
              // line.
              if (daysOfWeekStr != null && daysOfWeekStr.length() != 0) {
                  daysOfWeekView.setText(daysOfWeekStr);
                  daysOfWeekView.setVisibility(View.VISIBLE);
              } else {
                  daysOfWeekView.setVisibility(View.GONE);
              }

              // Set the label text.
              TextView labelView = (TextView) digitalClock.findViewById(R.id.label);
              // A null or empty label falls back to the default_label string.
              if (label != null && label.length() != 0) {
                  labelView.setText(label);
              } else {
                  labelView.setText(R.string.default_label);
              }
        }
        
        
    }
    
}
