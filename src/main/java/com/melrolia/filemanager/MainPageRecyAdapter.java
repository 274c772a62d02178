/*
 * Shows the main page as one RecyclerView list of mixed rows, built from a list of
 * MainPageCategoryItem. Each row's categoryType is its view type. onCreateViewHolder inflates a
 * matching layout and holder for it, and onBindViewHolder fills the holder and, when a listener
 * has been set, forwards clicks with the row's position and type. Storage cards read free and
 * total space each time they are bound. The adapter keeps the caller's list, so items are changed
 * in place; refresh writes a new file count into one item and redraws only that row.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.SysUtil;
import com.melrolia.filemanager.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class MainPageRecyAdapter extends RecyclerView.Adapter {
    private String TAG = getClass().getSimpleName();

    private LayoutInflater inflater;

    private ArrayList<MainPageCategoryItem> mCategoryItems;

    private OnItemClickLitener mOnItemClickLitener;

    private Context context;

    private StorageManager storageManager;

    /**
     * Slot values compared with getApkUsagePosition to choose the padding of the three source
     * entries.
     */
    private int FIRST_APKUSAGE_POSITION = 0;
    private int SECOND_APKUSAGE_POSITION = 1;
    private int LAST_APKUSAGE_POSITION = 2;


    /**
     * Set this before rows are bound: binding attaches click handlers only when a listener is
     * present, so rows bound earlier get none until they are bound again.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public MainPageRecyAdapter(ArrayList<MainPageCategoryItem> mCategoryItems, Context mContext) {

        this.mCategoryItems = mCategoryItems;
        this.inflater = LayoutInflater.from(mContext);
        this.context = mContext;
        // Used to read the primary storage size for cards whose root lies under the external
        // storage directory.
        this.storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder mViewHolder;
        // Any view type other than 0, 5, 1 or 2 falls to the last branch, so both header types (3
        // and 4) share the title layout.
        if (viewType == MainPageCategoryItem.Grid_Type) {
            View view = inflater.inflate(
                    R.layout.main_page_item_icon_3x, parent,
                    false);
            mViewHolder = new gViewHolder(view);
        } else if (viewType == MainPageCategoryItem.Grid_Space_Type) {
            View view = inflater.inflate(
                    R.layout.recy_grid_space_item, parent,
                    false);
            mViewHolder = new gsViewHolder(view);
        } else if (viewType == MainPageCategoryItem.Storage_Type) {
            View view = inflater.inflate(R.layout.from_file_path_listview_item, parent, false);

            mViewHolder = new lViewHolder(view);
        } else if (viewType == MainPageCategoryItem.Source_Type){
            View view = inflater.inflate(R.layout.mainpage_source_item, parent, false);
            mViewHolder = new SourceViewHolder(view);
        } else{
            View view = inflater.inflate(R.layout.recy_titleitem, parent, false);
            mViewHolder = new tViewHolder(view);
        }
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cases must agree with onCreateViewHolder, because each one casts the holder.
        // Grid_Space_Type has no case, so spacer rows stay as inflated.
        switch (getItemViewType(position)) {
            case MainPageCategoryItem.Grid_Type:
                final gViewHolder gHolder = (gViewHolder) holder;
                gHolder.icon.setImageResource(mCategoryItems.get(position).getIcon());
                gHolder.name.setText(mCategoryItems.get(position).getCategoryName());

                // The plural string is used only above one: counts 0 and 1 use tabs_title_count, 2
                // uses tabs_title_counts, and the count is filled into the string.
                int count = mCategoryItems.get(position).getCount();
                int id = R.string.tabs_title_count;
                if (count > 1) {
                    id = R.string.tabs_title_counts;
                }

                gHolder.count.setText(context.getString(id, count));

                if (mOnItemClickLitener != null) {
                    gHolder.photo_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mOnItemClickLitener.OnItemClick(gHolder.itemView, position, MainPageCategoryItem.Grid_Type);
                        }
                    });
                }
                break;
            case MainPageCategoryItem.Storage_Type:
                final lViewHolder lHolder = (lViewHolder) holder;
                SpinnerListItem item = mCategoryItems.get(position).getSpinnerListItem();
                // A removable volume counts as OTG when its root contains usb in any case, or its
                // description contains the framework OTG label or usb. Every other removable
                // volume is shown as an SD card.
                if (item.isRemovable) {
                    // removable: OTG or SD card
                    if ((item.root != null && item.root.toLowerCase().contains("usb")) || (item.description != null && (item.description.contains(FileManagerApp.mFrameworkOTGstr) || item.description.toLowerCase().contains("usb")))) {
                        lHolder.title.setText(context.getResources().getString(R.string.mainpage_OTG_storage));
                        lHolder.icon.setImageResource(R.drawable.storage_type_otg);
                    } else {
                        lHolder.title.setText(context.getResources().getString(R.string.mainpage_sdcard_storage));
                        lHolder.icon.setImageResource(R.drawable.storage_type_sd);
                    }
                } else {
                    // Int Storage
                    lHolder.title.setText(context.getResources().getString(R.string.mainpage_phone_storage));
                    lHolder.icon.setImageResource(R.drawable.storage_type_phone);
                }
                //set style
                lHolder.title.setTextColor(0xFF363636);
                lHolder.icon.clearColorFilter();
                lHolder.storage_state.setVisibility(View.VISIBLE);

                // A dummy card is disabled and dimmed: grey text, a white multiply filter at alpha
                // 55 on the icon, and an empty bar at 0.21 opacity.
                if (mCategoryItems.get(position).isDummyStorage()) {
                    lHolder.title_relativeLayout.setEnabled(false);
                    lHolder.title.setTextColor(0x37363636);
                    lHolder.icon.setColorFilter(Color.argb(55, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
                    lHolder.storage_state.setVisibility(View.GONE);
                    lHolder.mProgressBar.setProgress(0);
                    lHolder.mProgressBar.setAlpha(0.21f);
                } else {
                    // Only local volumes show usage; other types get an empty text and an empty
                    // bar.
                    if (item.type == StorageType.TYPE_LOCAL) {
                        // "used" holds the free space, "total" the capacity
                        Long used = 0L;
                        Long total = 0L;

                        // If reading the sizes fails, for example when a null root makes new File
                        // throw, the error is logged and both values stay 0.
                        try {
                                File file = new File(item.root);
                                // Volumes under the external storage directory take their numbers
                                // from SysUtil helpers instead of from the File of the root.
                                if(item.root.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
                                    used = SysUtil.getInternalStorageFreeSpace(context);
                                    total = SysUtil.getPrimaryStorageSize(storageManager);
                                }else{
                                    used = file.getFreeSpace();
                                    total = file.getTotalSpace();
                                }
                        } catch (Exception e) {
                            Log.d(TAG, "StatFs:" + e.getMessage());
                        }
                        // Shows used space, as total minus free, over the total; with 16 GB free
                        // of 64 GB it prints sizes of 48 GB and 64 GB.
                        String storage_state = (Formatter.formatFileSize(context, total - used) + " / " + Formatter.formatFileSize(context, total));

                        //set UI
                        lHolder.storage_state.setText(storage_state);
                        // Percentage used, computed as a long before the int cast: 64 GB total
                        // with 16 GB free gives 100*48/64 = 75. The zero check avoids dividing by
                        // zero when the sizes could not be read.
                        if (total != 0) {
                            lHolder.mProgressBar.setProgress((int) (100 * (total - used) / total));
                        } else {
                            lHolder.mProgressBar.setProgress(0);
                        }
                        lHolder.mProgressBar.setAlpha(1.0f);
                    } else {
                        lHolder.storage_state.setText("");
                        lHolder.mProgressBar.setProgress(0);
                        lHolder.mProgressBar.setAlpha(1.0f);
                    }
                    // Re-enables the card, because a holder last bound as dummy left it disabled.
                    if (mOnItemClickLitener != null) {
                        lHolder.title_relativeLayout.setEnabled(true);
                        lHolder.title_relativeLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mOnItemClickLitener.OnItemClick(lHolder.itemView, position, MainPageCategoryItem.Storage_Type);
                            }
                        });
                    }
                }

                break;
            case MainPageCategoryItem.Source_Type:
                final SourceViewHolder sourceViewHolder = (SourceViewHolder) holder;

                // Clears any transformation the layout sets on the text, so the app name shows as
                // stored.
                sourceViewHolder.source_tv.setTransformationMethod(null);
                sourceViewHolder.source_tv.setText(mCategoryItems.get(position).getApkUsageStats().getmAppName());

                // The first slot gets 16 dp left padding, the middle one none, and the last 16 dp
                // right padding with no divider line. Any other value leaves the recycled holder's
                // padding and line unchanged.
                if(mCategoryItems.get(position).getApkUsagePosition() == FIRST_APKUSAGE_POSITION){
                    sourceViewHolder.cutoff_line.setVisibility(View.VISIBLE);
                    sourceViewHolder.source_item_RelativeLayout.setPadding(Utils.dip2px(context,16),0,0,0);
                }else if(mCategoryItems.get(position).getApkUsagePosition() == SECOND_APKUSAGE_POSITION){
                    sourceViewHolder.cutoff_line.setVisibility(View.VISIBLE);
                    sourceViewHolder.source_item_RelativeLayout.setPadding(0,0,0,0);
                }else if(mCategoryItems.get(position).getApkUsagePosition() == LAST_APKUSAGE_POSITION){
                    sourceViewHolder.cutoff_line.setVisibility(View.INVISIBLE);
                    sourceViewHolder.source_item_RelativeLayout.setPadding(0,0,Utils.dip2px(context,16),0);
                }

                if (mOnItemClickLitener != null) {
                    sourceViewHolder.source_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Uses the five-argument callback so the listener also gets the app's
                            // path and name from its usage stats, read at click time.
                            mOnItemClickLitener.OnItemClick(sourceViewHolder.itemView, position, MainPageCategoryItem.Source_Type,
                                    mCategoryItems.get(position).getApkUsageStats().getmPath(),mCategoryItems.get(position).getApkUsageStats().getmAppName());
                        }
                    });
                }
                break;
            case MainPageCategoryItem.Storage_Title_Type:
                final tViewHolder tHolder = (tViewHolder) holder;

                tHolder.txt_title.setText(mCategoryItems.get(position).getTitle());
                // The storage header hides its more link and takes clicks on the whole title row.
                tHolder.more_linearlayout.setVisibility(View.INVISIBLE);
                if (mOnItemClickLitener != null) {
                    tHolder.title_relativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mOnItemClickLitener.OnItemClick(tHolder.itemView, position, MainPageCategoryItem.Storage_Title_Type);
                        }
                    });
                }
                break;
            case MainPageCategoryItem.Source_Title_Type:
                final tViewHolder Holder = (tViewHolder) holder;
                Holder.txt_title.setText(mCategoryItems.get(position).getTitle());
                // The source header shows the more link, and only that link forwards the click.
                Holder.more_linearlayout.setVisibility(View.VISIBLE);
                if (mOnItemClickLitener != null) {
                    Holder.more_linearlayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mOnItemClickLitener.OnItemClick(Holder.itemView, position, MainPageCategoryItem.Source_Title_Type);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row's categoryType is its view type, so it must be one of the layout constants in
        // MainPageCategoryItem.
        return mCategoryItems.get(position).getCategoryType();
    }

    @Override
    public int getItemCount() {
        return mCategoryItems.size();
    }

    /**
     * Holder for a category grid cell; clicks are taken on photo_layout rather than on the whole
     * item.
     */
    class gViewHolder extends RecyclerView.ViewHolder {
        LinearLayout photo_layout;
        ImageView icon;
        TextView name;
        TextView count;


        public gViewHolder(View view) {
            super(view);
            photo_layout = (LinearLayout) view
                    .findViewById(R.id.photo_layout);
            icon = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            count = (TextView) view.findViewById(R.id.count);
        }
    }

    /**
     * Spacer holder with no child views to bind.
     */
    class gsViewHolder extends RecyclerView.ViewHolder {
        public gsViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for a storage card: its name, type icon, used/total text and usage bar.
     */
    class lViewHolder extends RecyclerView.ViewHolder {
        CardView title_relativeLayout;
        TextView title;
        TextView storage_state;
        ImageView icon;
        ProgressBar mProgressBar;


        public lViewHolder(View view) {
            super(view);
            title_relativeLayout = (CardView) view.findViewById(R.id.title_relativeLayout);
            icon = (ImageView) view.findViewById(R.id.storage_type_icon);
            title = (TextView) view.findViewById(R.id.storge_title_textview);
            storage_state = (TextView) view.findViewById(R.id.storage_state);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    class SourceViewHolder extends RecyclerView.ViewHolder{
        TextView source_tv;
        RelativeLayout source_item_RelativeLayout;
        View cutoff_line;
        public SourceViewHolder(View view){
            super(view);
            source_tv = (TextView) view.findViewById(R.id.source_textview);
            source_item_RelativeLayout =  (RelativeLayout) view.findViewById(R.id.source_item_RelativeLayout);
            cutoff_line = (View)view.findViewById(R.id.cutoff_line);
        }
    }

    /**
     * Holder shared by both header types; more_linearlayout is shown or hidden depending on the
     * type.
     */
    class tViewHolder extends RecyclerView.ViewHolder {
        LinearLayout more_linearlayout;
        TextView txt_title;
        RelativeLayout title_relativeLayout;

        public tViewHolder(View view) {
            super(view);
            more_linearlayout = (LinearLayout) view
                    .findViewById(R.id.more_linearlayout);
            title_relativeLayout = (RelativeLayout) view.findViewById(R.id.title_relativeLayout);
            txt_title = (TextView) view.findViewById(R.id.txt_title);
        }
    }

    /**
     * Callbacks for row clicks. type is the categoryType of the clicked row, and source entries
     * use the five-argument form.
     */
    public interface OnItemClickLitener {
        void OnItemClick(View view, int position, int type);
        public void OnItemClick(View view, int position, int type,String source,String appName);
        void OnItemLongClick(View view, int position);
    }

    /**
     * Sets the row's count to the cursor's row count, closes the cursor and redraws that row, so
     * the caller must not use the cursor afterwards. A null cursor changes nothing.
     */
    public void refresh(int position, Cursor cursor) {

        if (cursor != null) {
            LogTool.d(TAG, "refresh position " + position + " cursorCount " + cursor.getCount());
            MainPageCategoryItem mainPageCategoryItem = mCategoryItems.get(position);
            mainPageCategoryItem.setCount(cursor.getCount());
            cursor.close();
            notifyItemChanged(position);
        }

    }

    /**
     * Same as the cursor form, for callers that already have a count. position must be a valid
     * index into the list, or get throws.
     */
    public void refresh(int position, int itemCount) {

        LogTool.d(TAG, "refresh position " + position + " itemCount " + itemCount);
        MainPageCategoryItem mainPageCategoryItem = mCategoryItems.get(position);
        mainPageCategoryItem.setCount(itemCount);
        notifyItemChanged(position);

    }


}
