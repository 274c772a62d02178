/*
 * Binds ApkUsageStats entries to rows showing an app name and icon. Icons come from the
 * FileManagerApp bitmap cache, keyed by package name. On a cache miss, the row's icon is cleared
 * and a DecodeBitmapThread on the serial executor loads the icon with Utils.getApksBitmap(),
 * caches it, and sets it only if the holder still shows that package. Row clicks go to the
 * OnItemClickLitener with the row's path and app name. refreshData() does not notify, so the
 * caller must.
 */
package com.melrolia.filemanager;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.filemanager.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SourceListRecyAdapter extends RecyclerView.Adapter {

    /**
     * A task built with isNeedStop true stores its creation time here and stops once a newer such
     * task replaces it. onBindViewHolder passes false, so its tasks never stop early.
     */
    protected volatile long mGlobalTaskID = 0;
    private List<ApkUsageStats> mUsageStats;
    private LayoutInflater mInflater;
    private Context mContext;
    private FileManagerApp mAp;

    public SourceListRecyAdapter(List<ApkUsageStats> apkUsageStatsList, Context context, Application ap) {
        mContext = context;
        mUsageStats = apkUsageStatsList;
        mInflater = LayoutInflater.from(context);
        // The cast fails with a ClassCastException unless the application object is a
        // FileManagerApp.
        mAp = (FileManagerApp) ap;
    }

    public void refreshData(List<ApkUsageStats> apkUsageStats) {
        mUsageStats = apkUsageStats;
    }

    public interface OnItemClickLitener {
        void OnItemClick(View view, int positon, String mPath, String mAppName);

        void OnItemLongClick(View view, int position);
    }

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {

        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.source_list_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final ViewHolder mViewHolder = (ViewHolder) holder;
        // The holder remembers which entry it shows, so a background decode can tell whether the
        // holder was rebound to a different app in the meantime.
        mViewHolder.setApkUsageStats(mUsageStats.get(position));
        mViewHolder.title.setText(mUsageStats.get(position).mAppName);
        Bitmap cacheBmp = mAp.getBitmapFromCache(mUsageStats.get(position).getPackageName());
        if (cacheBmp != null) {
            mViewHolder.icon.setImageBitmap(cacheBmp);
        } else {
            // Clears the recycled image so that the previous app's icon is not shown while the new
            // one loads.
            mViewHolder.icon.setImageDrawable(null);
            ArrayList<ViewHolder> list = new ArrayList<>();
            list.add(mViewHolder);
            // The serial executor runs these tasks one at a time, in the order the rows were
            // bound.
            new DecodeBitmapThread(list, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        if (mOnItemClickLitener != null) {
            // The position captured here is the one from bind time; the listener only exists if it
            // was set before this row was bound.
            mViewHolder.title_relativeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mOnItemClickLitener.OnItemClick(mViewHolder.itemView, position, mUsageStats.get(position).getmPath(),
                            mUsageStats.get(position).getmAppName());
                }
            });
        }
    }

    @Override
    public int getItemCount() {

        return mUsageStats.size();
    }

    private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {
        private Bitmap[] mBitmap;
        private String[] mPackageNames;
        private ArrayList<ViewHolder> mHolderList;
        private boolean mIsNeedStop;
        private long myTaskID;

        public DecodeBitmapThread(ArrayList<ViewHolder> holders, boolean isNeedStop) {
            mHolderList = holders;
            // Both arrays run parallel to the holder list: index i holds the result for holder i.
            mBitmap = new Bitmap[mHolderList.size()];
            mPackageNames = new String[mHolderList.size()];
            mIsNeedStop = isNeedStop;
            if (mIsNeedStop) {
                myTaskID = System.currentTimeMillis();
                mGlobalTaskID = myTaskID;
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < mHolderList.size(); i++) {
                String packageName = mHolderList.get(i).getApkUsageStats().getPackageName().toString();

                if (mIsNeedStop && mGlobalTaskID != myTaskID) {
                    break;
                }

                ViewHolder holder = mHolderList.get(i);
                if (holder.apkUsageStats.getPackageName() != null) {
                    Bitmap bitmap = mAp.getBitmapFromCache(holder.apkUsageStats.getPackageName());
                    if (bitmap == null) {
                        bitmap = Utils.getApksBitmap(mContext, holder.apkUsageStats.getPackageName());
                        // Only successful decodes are cached; a null result is retried on the next
                        // bind.
                        if (bitmap != null)
                            mAp.AddBitmap2Cache(holder.apkUsageStats.getPackageName(), bitmap);
                    }

                    if (bitmap != null && packageName.equals(holder.apkUsageStats.getPackageName())) {
                        mBitmap[i] = bitmap;
                        mPackageNames[i] = packageName;
                        publishProgress(i);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread. The package is checked again because the holder may have been
            // rebound between publishProgress() and this callback.
            if ( mBitmap[values[0]] != null ) {
                ViewHolder view = mHolderList.get(values[0]);
                if (view != null && mPackageNames[values[0]].equals(view.apkUsageStats.getPackageName()))
                    mHolderList.get(values[0]).icon.setImageBitmap(mBitmap[values[0]]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Dropping these references after the task finishes releases the bitmaps and holders
            // held by the finished task.
            if( mBitmap != null )
                mBitmap = null;
            if( mHolderList != null )
                mHolderList = null;
        }
    }
    /**
     * Caches the row's child views along with the ApkUsageStats currently bound to the row. The
     * decode task reads that entry to match icons to holders.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        ApkUsageStats apkUsageStats;
        RelativeLayout title_relativeLayout;

        public ApkUsageStats getApkUsageStats() {

            return apkUsageStats;
        }

        public void setApkUsageStats(ApkUsageStats apkUsageStats) {

            this.apkUsageStats = apkUsageStats;
        }

        public ViewHolder(View itemView) {

            super(itemView);
            title_relativeLayout = (RelativeLayout) itemView.findViewById(R.id.title_relativeLayout);
            title = (TextView) itemView.findViewById(R.id.storge_title_textview);
            icon = (ImageView) itemView.findViewById(R.id.imageview);
        }
    }
}
