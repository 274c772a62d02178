/*
 * Lets the user type search keywords and narrow the search by a date range and a size range, then
 * hands these back to the caller as an ACTION_SEARCH result intent. A two-row list (date, size)
 * shows the current choice for each filter. Tapping a row opens a RadioButtonDialog of presets,
 * and the last preset opens a custom dialog with either date fields or size fields plus unit
 * spinners. Presets are turned into bounds by computingDefaultDate and computingDefaultSize, while
 * custom input is checked and converted in the custom dialog's OK handler. Both paths write the
 * shared startTime/endTime (epoch milliseconds as strings) and startSize/endSize (bytes, -1 for an
 * open bound), along with the row text in SubTitleList. Submitting a non-empty keyword from the
 * action-bar field packs the keyword and these fields into the result and finishes the activity.
 */
package com.melrolia.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.LogTool;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The instance fields below are shared by the list, both dialogs, the date pickers and the
 * search-field listener; the filter values are only read when a keyword is submitted.
 */
public class FileSearchFilter extends Activity implements View.OnClickListener {
    private static final String TAG = FileSearchFilter.class.getSimpleName();
    /**
     * SubTitleList runs parallel to TitleList: index 0 holds the date summary and index 1 the size
     * summary, and searchAdapter shows them as title/subtitle pairs.
     */
    private List<String> SubTitleList;
    private List<String> TitleList;
    /**
     * Units offered by both spinners, read from R.array.search_size_unit; computingSize only
     * converts the strings "KB", "MB" and "GB".
     */
    private List<String> SizeUnitList;
    private ListView mListView;
    private searchAdapter mAdapter;
    Activity mActivity;
    private Dialog mChoiceDialog;
    private EditText starttime_TextView;
    private EditText endtime_TextView;
    private Calendar calendar;
    private EditText startsize_EditText;
    private EditText endsize_EditText;
    private StorageType searchType;
    private boolean isCLoud;
    String keywords = null;
    private String startUnit;
    private String endUnit;
    /**
     * Bounds in epoch milliseconds as decimal strings; "" after the ALL preset and null until any
     * date choice is made.
     */
    private String startTime;
    private String endTime;
    /**
     * Text restored into the custom size fields each time the custom dialog is reopened; it is
     * updated only when OK is pressed on the size dialog with at least one field filled.
     */
    private String startSizeString = "0";
    private String endSizeString = "0";
    /**
     * Byte bounds sent with the search; -1 means that side has no limit, as produced by
     * computingSize for empty input.
     */
    private long startSize = -1;
    private long endSize = -1;
    private int selectPosition = 0;
    /**
     * Index pre-checked when the preset dialog reopens; a confirmed custom choice stores the index
     * of the last (custom) entry.
     */
    private int selectDatePosition = 0;
    private int selectSizePosition = 0;
    /**
     * Spinner indexes remembered from the last custom size dialog so the chosen units come back
     * when it is reopened.
     */
    private int startUnitPosition;
    private int endUnitPosition;
    private Dialog mCustomerDialog = null;

    /**
     * Indexes into R.array.search_date, in the order computingDefaultDate switches on them.
     */
    private static final int ALL = 0;
    private static final int RECENT_ONE_WEEK = 1;
    private static final int RECENT_TWO_WEEKS = 2;
    private static final int RECENT_ONE_MONTH = 3;
    private static final int RECENT_THREE_MONTHS = 4;
    /**
     * Indexes into R.array.search_size; index 0 means no size limit and reuses ALL.
     */
    private static final int SIZE_100KB = 2;
    private static final int SIZE_10KB = 1;
    private static final int SIZE_1MB = 3;
    private static final int SIZE_5MB = 4;
    private static final int SIZE_BIGGER = 5;

    /**
     * Together with isCLoud, decides whether the end date is pushed forward by one day in both the
     * preset and the custom date paths.
     */
    private boolean isFromCustomFragment;
    /**
     * Last date picker created; kept so onConfigurationChanged can dismiss it.
     */
    DatePickerDialog newDatePickerDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.d(TAG, "onCreate");
        setContentView(R.layout.search_filter);
        mActivity = this;
        // The search field lives in the custom action-bar view, so search_input can only be found
        // after setCustomView has installed it.
        final ActionBar actionbar = getActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.layout.search_edittext);// set search bar to
                                                          // action bar
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#fafafa")));
        final EditText search = (EditText) findViewById(R.id.search_input);

        // Must run before the adapter is attached, because getCount and getView read TitleList and
        // SubTitleList.
        initListData();
        // Caller-supplied extras; the two booleans switch on the one-day end-date extension, and a
        // missing extra defaults to false.
        isCLoud = getIntent().getBooleanExtra("SPINNER_CURRENT_ITEM_ISCLOUD", false);
        searchType = (StorageType) getIntent().getSerializableExtra(
                "search_spinner_current_item_from");
        isFromCustomFragment = getIntent().getBooleanExtra("IS_FROM_CUSTOMFRAGMENT", false);
        calendar = Calendar.getInstance();

        mListView = (ListView) findViewById(R.id.list_view);
        mAdapter = new searchAdapter();
        mListView.setAdapter(mAdapter);
        // Row 0 opens the date presets and row 1 the size presets; the keyboard is hidden first so
        // it does not sit over the dialog.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] items = null;
                if (0 == position) {
                    items = getResources().getStringArray(R.array.search_date);
                } else if (1 == position) {
                    items = getResources().getStringArray(R.array.search_size);
                }
                InputMethodManager imm = (InputMethodManager) mActivity
                        .getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // hide
                                                                       // soft
                                                                       // input
                                                                       // before
                                                                       // create
                                                                       // RadioButtonDialog
                createChoiceDialog(position, items);
            }
        });

        // Focuses the search field and asks for the soft keyboard so typing can start at once.
        search.requestFocus();
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search, 0);

        // Fires on any editor action. Each filter value is sent as it stands, so untouched filters
        // arrive as null dates and -1 sizes, for example startsize -1 and endsize 10240 for the
        // "up to 10 KB" preset.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                keywords = search.getText().toString().trim();
                if (!TextUtils.isEmpty(keywords)) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra("keywords", keywords);
                    Bundle bundle = new Bundle();
                    bundle.putString("startdate", startTime);
                    bundle.putString("enddate", endTime);
                    bundle.putLong("startsize", startSize);
                    bundle.putLong("endsize", endSize);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    FileSearchFilter.this.finish();
                } else {
                    // Empty or whitespace-only input just clears the field and keeps the screen
                    // open.
                    search.setText(null);
                }
                // Returning false leaves the default editor-action handling in place.
                return false;
            }
        });
    }

    /**
     * The up arrow behaves like the back key and leaves without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Both subtitles start as the "all" label, matching the default index 0 (ALL) held in
     * selectDatePosition and selectSizePosition.
     */
    private void initListData() {
        TitleList = new ArrayList<String>();
        SubTitleList = new ArrayList<String>();
        TitleList.add(getResources().getString(R.string.fih_file_search_date));
        TitleList.add(getResources().getString(R.string.fih_file_search_size));
        SubTitleList.add(getResources().getString(R.string.tabs_title_all));
        SubTitleList.add(getResources().getString(R.string.tabs_title_all));
        SizeUnitList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
                R.array.search_size_unit)));
    }

    /**
     * Builds the preset dialog for the tapped row and pre-checks the stored index so the previous
     * choice shows as selected.
     */
    private void createChoiceDialog(final int position, final String[] items) {
        RadioButtonDialog dialog = new RadioButtonDialog(mActivity);
        if (0 == position) {
            String title = getResources().getString(R.string.fih_file_search_date);
            dialog.addDialog(items, selectDatePosition, title);
        } else {
            String title = getResources().getString(R.string.fih_file_search_size);
            dialog.addDialog(items, selectSizePosition, title);
        }
        dialog.setOnRadioButtonClickListener(new RadioButtonDialog.radioButtonClickListener() {

            @Override
            public void onClickRadioButton(int which) {
                final ArrayList<String> arrItem = new ArrayList<String>(Arrays.asList(items));

                // The last entry of the array opens the custom dialog; the stored index and bounds
                // change only if that dialog's OK succeeds.
                if ((0 == position || 1 == position) && (which == items.length - 1)) {// judge
                    // if the user select "customer"
                    createCustomerDialog(position, which);
                } else {
                    // For a preset, the index is stored, the bounds are recomputed and the
                    // preset's own label becomes the row subtitle.
                    if (0 == position) {
                        selectDatePosition = which;
                    } else {
                        selectSizePosition = which;
                    }
                    if (0 == position) {
                        computingDefaultDate(which);
                    } else if (1 == position) {
                        computingDefaultSize(which);
                    }
                    SubTitleList.set(position, items[which]);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The custom view holds both a date layout and a size layout; position decides which one is
     * visible and which listeners are attached.
     */
    private void createCustomerDialog(final int position, final int oldPosition) {
        Context ctx = new ContextThemeWrapper(this, R.style.Theme_DeviceDefault_Light);
        if (ctx != null) {
            View view = View.inflate(ctx, R.layout.search_customer_list_item, null);
            LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.date_linearlayout);
            LinearLayout sizeLayout = (LinearLayout) view.findViewById(R.id.size_linearlayout);
            starttime_TextView = (EditText) view.findViewById(R.id.starttime_TextView);
            endtime_TextView = (EditText) view.findViewById(R.id.endtime_TextView);
            startsize_EditText = (EditText) view.findViewById(R.id.startsize_EditText);
            endsize_EditText = (EditText) view.findViewById(R.id.endsize_EditText);
            // Both date fields start at the day held by the activity's calendar field, which is
            // set once in onCreate.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            starttime_TextView.setText(df.format(calendar.getTime()));
            endtime_TextView.setText(df.format(calendar.getTime()));
            // The cursor is moved to the end so typing appends to the restored value.
            startsize_EditText.setText(startSizeString);
            startsize_EditText.setSelection(startsize_EditText.getText().length());
            startsize_EditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Removes one leading zero per change; setText triggers the watcher again, so
                    // "007" becomes "07" and then "7", while a lone "0" is kept.
                    if (s.toString().startsWith("0") && s.length() > 1) {
                        startsize_EditText.setText(s.subSequence(1, s.length()));
                        startsize_EditText.setSelection(startsize_EditText.getText().length());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            endsize_EditText.setText(endSizeString);
            endsize_EditText.setSelection(endsize_EditText.getText().length());
            endsize_EditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same leading-zero trimming as the start field, for the end field.
                    if (s.toString().startsWith("0") && s.length() > 1) {
                        endsize_EditText.setText(s.subSequence(1, s.length()));
                        endsize_EditText.setSelection(endsize_EditText.getText().length());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            Spinner start_spinner = (Spinner) view.findViewById(R.id.start_spinner);
            Spinner end_spinner = (Spinner) view.findViewById(R.id.end_spinner);

            if (0 == position) {
                dateLayout.setVisibility(View.VISIBLE);
                sizeLayout.setVisibility(View.GONE);

                starttime_TextView.setOnClickListener(onClickListener);
                endtime_TextView.setOnClickListener(onClickListener);
            } else if (1 == position) {
                dateLayout.setVisibility(View.GONE);
                sizeLayout.setVisibility(View.VISIBLE);
                final spinnerAdapter startSpinnerAdapter = new spinnerAdapter();
                final spinnerAdapter endSpinnerAdapter = new spinnerAdapter();

                start_spinner.setAdapter(startSpinnerAdapter);
                end_spinner.setAdapter(endSpinnerAdapter);

                // A spinner starts on index 0, so only a non-zero remembered unit needs restoring.
                if (startUnitPosition != 0) {
                    start_spinner.setSelection(startUnitPosition, true);
                }
                if (endUnitPosition != 0) {
                    end_spinner.setSelection(endUnitPosition, true);
                }
                // Writes startUnit and startUnitPosition at activity level; the OK handler reads
                // startUnit when converting and labelling the start size.
                start_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                        startUnit = (String) startSpinnerAdapter.getItem(position);
                        startUnitPosition = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Same as the start spinner, for endUnit and endUnitPosition.
                end_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                        endUnit = (String) endSpinnerAdapter.getItem(position);
                        endUnitPosition = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // The OK handler below validates the input; on invalid input it calls
            // setDialogDismiss(dialog, false) so the dialog stays open for correction.
            mCustomerDialog = new AlertDialog.Builder(ctx)
                    .setView(view)
                    .setTitle(TitleList.get(position))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String data;
                            if (0 == position) {
                                // The date branch runs if either field has text; a parse failure
                                // is printed and leaves that calendar at the current moment.
                                if (!TextUtils.isEmpty(starttime_TextView.getText())
                                        || !TextUtils.isEmpty(endtime_TextView.getText())) {
                                    data = starttime_TextView.getText() + " ~ "
                                            + endtime_TextView.getText();
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                    Calendar calendarStart = Calendar.getInstance();
                                    Calendar calendarEnd = Calendar.getInstance();
                                    try {
                                        calendarStart.setTime(df.parse(starttime_TextView.getText()
                                                .toString()));
                                        calendarEnd.setTime(df.parse(endtime_TextView.getText()
                                                .toString()));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // compareDate gives end minus start in sign, so a negative
                                    // result means the end day is before the start day; equal days
                                    // are accepted.
                                    int result = compareDate(starttime_TextView.getText()
                                            .toString(), endtime_TextView.getText().toString());
                                    if (result < 0) {
                                        ToastUtil.showToast(mActivity,
                                                R.string.fih_file_search_date_wrong);
                                        setDialogDismiss(dialog, false);
                                    } else {
                                        // Parsed dates are local midnight; with the extension the
                                        // end becomes midnight of the following day, so a start
                                        // and end on the same day D span D 00:00 to D+1 00:00.
                                        int date = 0;
                                        if (isCLoud || isFromCustomFragment) {
                                            date = 1;
                                        }
                                        calendarEnd.set(Calendar.DATE,
                                                calendarEnd.get(Calendar.DATE) + date);
                                        startTime = Long.toString(calendarStart.getTimeInMillis());
                                        endTime = Long.toString(calendarEnd.getTimeInMillis());
                                        // Storing the custom entry's index makes the preset dialog
                                        // show "custom" as checked next time.
                                        selectDatePosition = oldPosition;
                                        SubTitleList.set(position, data);
                                        mAdapter.notifyDataSetChanged();
                                        setDialogDismiss(dialog, true);
                                    }
                                }
                            } else if (1 == position) {
                                // The index is stored before validation, so it changes even when
                                // the size input is then rejected.
                                selectSizePosition = oldPosition;
                                if ((!TextUtils.isEmpty(startsize_EditText.getText()))
                                        || (!TextUtils.isEmpty(endsize_EditText.getText()))) {
                                    // Long.parseLong normalises the stored text, so the field
                                    // value is kept without leading zeros; an empty field is
                                    // stored as "".
                                    if (!TextUtils.isEmpty(startsize_EditText.getText().toString())) {
                                        startSizeString = ""
                                                + Long.parseLong(startsize_EditText.getText()
                                                        .toString());
                                    } else {
                                        startSizeString = startsize_EditText.getText().toString();
                                    }
                                    if (!TextUtils.isEmpty(endsize_EditText.getText().toString())) {
                                        endSizeString = ""
                                                + Long.parseLong(endsize_EditText.getText()
                                                        .toString());
                                    } else {
                                        endSizeString = endsize_EditText.getText().toString();
                                    }
                                    // An empty field gives -1 from computingSize, meaning that
                                    // side is open.
                                    startSize = computingSize(startsize_EditText.getText()
                                            .toString(), startUnit);
                                    endSize = computingSize(endsize_EditText.getText().toString(),
                                            endUnit);
                                    // No end bound: the label shows only the lower bound, e.g.
                                    // start "5" with unit "MB" gives " >= 5MB".
                                    if (endSize == -1) {
                                        data = " >= " + startSizeString + startUnit;
                                        SubTitleList.set(position, data);
                                        mAdapter.notifyDataSetChanged();
                                        setDialogDismiss(dialog, true);
                                    } else if (startSize <= endSize) {
                                        if (startSize == -1) {
                                            data = "0" + startUnit + " ~ " + endSizeString
                                                    + endUnit;
                                        } else {
                                            data = startSizeString + startUnit + " ~ "
                                                    + endSizeString + endUnit;
                                        }
                                        SubTitleList.set(position, data);
                                        mAdapter.notifyDataSetChanged();
                                        setDialogDismiss(dialog, true);
                                    } else {
                                        ToastUtil.showToast(mActivity,
                                                R.string.fih_file_search_size_toast);
                                        setDialogDismiss(dialog, false);
                                    }
                                } else {
                                    ToastUtil.showToast(mActivity,
                                            R.string.fih_file_search_size_toast);
                                    setDialogDismiss(dialog, false);
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setDialogDismiss(dialog, true);
                        }
                    }).create();
            // Touching outside does not close the dialog; it is shown only while the activity is
            // not finishing and the dialog is not already up.
            mCustomerDialog.setCanceledOnTouchOutside(false);
            if (!mActivity.isFinishing()) {
                if (!mCustomerDialog.isShowing()) {
                    mCustomerDialog.show();
                }
            }
        }
    }

    /**
     * Shared click handler for the two date fields; each opens a date picker that writes its pick
     * back into the field that was tapped.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // This local Calendar hides the activity field, so each picker opens on today's date
            // rather than on the field's current text.
            Calendar calendar = Calendar.getInstance();
            int theme;
            // SDK 21 and later use the app's dialog theme; older versions use the platform light
            // dialog theme.
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                theme = R.style.CustomDialogTheme;
            } else {
                theme = android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth;
            }
            switch (v.getId()) {
                case R.id.starttime_TextView:

                    // getMonth is zero-based, hence the +1; the pattern pads month and day to two
                    // digits so compareDate and the OK handler can parse the text with yyyy-MM-dd.
                    newDatePickerDialog=new DatePickerDialog(FileSearchFilter.this,theme, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                int dayOfMonth) {
                            StringBuffer start = new StringBuffer();
                            start.append(String.format("%d-%02d-%02d", view.getYear(),
                                    (view.getMonth() + 1), view.getDayOfMonth()));

                            // Only the text field changes here. The OK button computes startTime
                            // from the text field, and the field is the value that counts.
                            starttime_TextView.setText(start);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                            .get(Calendar.DATE));
                    // The date limits are applied to the picker after the dialog is shown.
                    newDatePickerDialog.show();
                    newDatePickerDialog.getDatePicker().setMaxDate(2114294400000L);
                    newDatePickerDialog.getDatePicker().setMinDate(0);// 1970-01-01

                    break;
                case R.id.endtime_TextView:

                    // Same as the start picker, but writes into the end field.
                    newDatePickerDialog = new DatePickerDialog(FileSearchFilter.this,theme, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                int dayOfMonth) {

                            StringBuffer end = new StringBuffer();
                            end.append(String.format("%d-%02d-%02d", view.getYear(),
                                    (view.getMonth() + 1), view.getDayOfMonth()));

                            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DATE));
                            endtime_TextView.setText(end);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                            .get(Calendar.DATE));

                    newDatePickerDialog.show();
                    newDatePickerDialog.getDatePicker().setMaxDate(2114294400000L);
                    newDatePickerDialog.getDatePicker().setMinDate(0);// 1970-01-01
                    break;
            }

            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                        FileSearchFilter.this, R.style.InLifeTheme);
            } else {
                FileSearchFilter.this.getActionBar().getThemedContext()
                        .setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
        }

    };

    /**
     * Backs the two-row filter list by reading TitleList and SubTitleList directly, so
     * notifyDataSetChanged after a SubTitleList.set is enough to refresh a row.
     */
    private class searchAdapter extends BaseAdapter {

        ViewHolder holder;

        public searchAdapter() {

        }

        @Override
        public int getCount() {
            return SubTitleList.size();
        }

        @Override
        public Object getItem(int position) {
            return SubTitleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no view is recycled, and keeps its TextViews in a tag so
            // recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(FileSearchFilter.this).inflate(
                        R.layout.search_file_list_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(TitleList.get(position));
            holder.subtitle.setText(SubTitleList.get(position));
            return convertView;
        }

        class ViewHolder {
            TextView title;
            TextView subtitle;
        }
    }

    /**
     * Backs both unit spinners with SizeUnitList; getItem returns the unit string that becomes
     * startUnit or endUnit.
     */
    private class spinnerAdapter extends BaseAdapter {
        ViewHolder holder;

        @Override
        public int getCount() {
            return SizeUnitList.size();
        }

        @Override
        public Object getItem(int position) {
            return SizeUnitList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(FileSearchFilter.this).inflate(
                        R.layout.search_spinner_item, parent, false);
                holder = new ViewHolder();
                holder.size_unit = (TextView) convertView.findViewById(R.id.size_unit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.size_unit.setText(SizeUnitList.get(position));
            return convertView;
        }

        class ViewHolder {
            TextView size_unit;
        }
    }

    /**
     * Dismisses any dialog still held so none stays attached to the destroyed activity window.
     */
    @Override
    protected void onDestroy() {
        LogTool.d(TAG, "onDestroy");
        if (mChoiceDialog != null) {
            mChoiceDialog.dismiss();
            mChoiceDialog = null;
        }
        if (mCustomerDialog != null) {
            mCustomerDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Parses both yyyy-MM-dd strings and returns the sign of end compared with start: positive if
     * end is later, 0 if the same day, negative if earlier; a parse failure returns 0.
     */
    private int compareDate(String start, String end) {
        int result = 0;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        try {
            startCalendar.setTime(df.parse(start));
            endCalendar.setTime(df.parse(end));
            result = endCalendar.compareTo(startCalendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Formatting now and parsing it back with yyyy-MM-dd drops the time of day, so every bound is
     * local midnight; ALL clears both bounds to "".
     */
    private void computingDefaultDate(int recentDate) {
        Calendar ca = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        int date = 0;
        if (isCLoud || isFromCustomFragment) {
            date = 1;
        }
        switch (recentDate) {
            case ALL:
                startTime = "";
                endTime = "";
                break;
            case RECENT_ONE_WEEK:
                try {
                    ca.setTime(df.parse(df.format(new Date())));
                    endCalendar.setTime(df.parse(df.format(new Date())));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                // ca and endCalendar hold the same day, so this sets the end to today plus 0 or 1
                // day; Calendar's lenient mode carries day 31 + 1 into the next month.
                endCalendar.set(Calendar.DATE, ca.get(Calendar.DATE) + date);
                endTime = Long.toString(endCalendar.getTimeInMillis());
                // Seven days before today's midnight; with the one-day extension, the range covers
                // the last seven days plus today.
                ca.set(Calendar.DATE, ca.get(Calendar.DATE) - 7);
                startTime = Long.toString(ca.getTimeInMillis());
                break;
            case RECENT_TWO_WEEKS:
                try {
                    ca.setTime(df.parse(df.format(new Date())));
                    endCalendar.setTime(df.parse(df.format(new Date())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                endCalendar.set(Calendar.DATE, ca.get(Calendar.DATE) + date);
                endTime = Long.toString(endCalendar.getTimeInMillis());
                // Same pattern with fourteen days back.
                ca.set(Calendar.DATE, ca.get(Calendar.DATE) - 14);
                startTime = Long.toString(ca.getTimeInMillis());
                break;
            case RECENT_ONE_MONTH:
                try {
                    ca.setTime(df.parse(df.format(new Date())));
                    endCalendar.setTime(df.parse(df.format(new Date())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                endCalendar.set(Calendar.DATE, ca.get(Calendar.DATE) + date);
                endTime = Long.toString(endCalendar.getTimeInMillis());
                // Calendar.add clamps to the month's length, so the 31st minus one month becomes
                // the last day of a 30-day month.
                ca.add(Calendar.MONTH, -1);
                startTime = Long.toString(ca.getTimeInMillis());
                break;
            case RECENT_THREE_MONTHS:
                try {
                    ca.setTime(df.parse(df.format(new Date())));
                    endCalendar.setTime(df.parse(df.format(new Date())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                endCalendar.set(Calendar.DATE, ca.get(Calendar.DATE) + date);
                endTime = Long.toString(endCalendar.getTimeInMillis());
                // Three months back, with the same clamping of the day.
                ca.add(Calendar.MONTH, -3);
                startTime = Long.toString(ca.getTimeInMillis());
                break;
            default:
                break;
        }
    }

    /**
     * Maps a size preset index to byte bounds; a null size yields -1 for an open side, e.g.
     * SIZE_100KB gives 10240 to 102400 bytes and SIZE_BIGGER gives 5242880 with no upper bound.
     */
    private void computingDefaultSize(int defaultSize) {
        switch (defaultSize) {
            case ALL:
                startSize = -1;
                endSize = -1;
                break;
            case SIZE_10KB:
                startSize = computingSize(null, "KB");
                endSize = computingSize("10", "KB");
                break;
            case SIZE_100KB:
                startSize = computingSize("10", "KB");
                endSize = computingSize("100", "KB");
                break;
            case SIZE_1MB:
                startSize = computingSize("100", "KB");
                endSize = computingSize("1", "MB");
                break;
            case SIZE_5MB:
                startSize = computingSize("1", "MB");
                endSize = computingSize("5", "MB");
                break;
            case SIZE_BIGGER:
                startSize = computingSize("5", "MB");
                endSize = computingSize(null, "KB");
                break;
            default:
                break;
        }
    }

    /**
     * Returns the size times 1024 per unit step, e.g. "5" with "MB" gives 5242880, or -1 when the
     * size text is empty or null or the unit is none of KB, MB and GB.
     */
    private long computingSize(String size, String unit) {
        long newsize = -1;
        if (!TextUtils.isEmpty(size)) {
            if (unit.equals("MB")) {// MB
                newsize = Long.parseLong(size) * 1024 * 1024;
            } else if (unit.equals("KB")) {// KB
                newsize = Long.parseLong(size) * 1024;
            } else if (unit.equals("GB")) {// GB
                newsize = Long.parseLong(size) * 1024 * 1024 * 1024;
            }
        }
        return newsize;
    }

    // Sets Dialog.mShowing via reflection: false keeps the dialog open after a button click,
    // true lets it close
    private void setDialogDismiss(DialogInterface dialog, boolean isShow) {
        try {
            // The field is looked up on the direct superclass of the dialog's runtime class; any
            // failure is printed and the call has no other effect.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, isShow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Dismisses an open date picker when the configuration changes; the custom dialog field keeps
     * the text already written.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newDatePickerDialog != null && newDatePickerDialog.isShowing()) {
            newDatePickerDialog.dismiss();
        }
    }

    /**
     * The home item triggers back here too, and the event is still passed on to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
