/*
 * Shows device images one per page in a pager, newest first by date taken. Each onResume cancels
 * any pending query and starts an asynchronous MediaStore query. Its callback refills mPhotos, the
 * list the adapter shares, then notifies the adapter and jumps to mCurrentPage, which starts from
 * the intent extra and follows page changes. The activity finishes when no Bluetooth adapter
 * exists and otherwise keeps the local adapter address. Rotation rebuilds only the adapter, on the
 * same list.
 */
package com.melrolia.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.melrolia.filemanager.dao.BitmapLoader;
import com.melrolia.filemanager.dao.PhotosLoader;
import com.melrolia.filemanager.util.LogTool;
import com.nbc.filemanager.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class SinglePhotoActivity extends NfcSendSupportActivity {
    private static final String TAG = "SinglePhotoActivity";

    /**
     * Intent extra with the index, in the query's newest-first order, of the image to open.
     */
    public static final String POSITION = "position";

    // Request code for enabling Bluetooth
    private static final int REQUEST_ENABLE_BT = 23;

    /**
     * Token shared by start and cancel, so a new query replaces one still pending.
     */
    private static final int QUERY_TOKEN = 31;
    /**
     * Filled by QueryHandler on the main thread and read by the adapter and getPath.
     */
    private List<PhotoInfoHolder> mPhotos;

    private PhotosFragmentAdapter mAdapter;

    private BitmapLoader mPhotoLoader;
    //the handler to query db
    private QueryHandler mQueryHandler;

    private ViewPager mViewPager;

    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    private String mMac;

    /**
     * Page index taken from the intent, then kept up to date by the page listener; it is reapplied
     * after each query and each rotation.
     */
    private int mCurrentPage;

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            mCurrentPage = position;
        }

    };
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_photo);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Read before the query so the first result can jump to the requested page.
        getInitialPositionFromIntent();
        mPhotoLoader = new BitmapLoader(this, new PhotosLoader(), R.drawable.grid_background);
        mPhotos = new ArrayList<PhotoInfoHolder>();
        mQueryHandler = new QueryHandler(this);
        mAdapter = new PhotosFragmentAdapter(mPhotos, getFragmentManager());
        mViewPager = (ViewPager)findViewById(R.id.view_pager_photo);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // Without a Bluetooth adapter the activity finishes; otherwise its address is kept for
        // getBluetoothMac.
        if (mBluetoothAdapter == null) {
            finish();
        } else {
            mMac = mBluetoothAdapter.getAddress();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requeried on every resume, so images added while the activity was away appear.
        startQuery();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Finishes unless the Bluetooth enable request came back RESULT_OK; other request codes
        // are ignored.
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode != Activity.RESULT_OK) {
                // User did not enable Bluetooth or an error occurred
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A fresh adapter on the same list, then the saved page without animation.
        mAdapter = new PhotosFragmentAdapter(mPhotos, getFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        mAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mCurrentPage, false);
    }

    private void startQuery() {
        // Cancels a still-pending query with the same token before starting a new one.
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(QUERY_TOKEN, null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_ADDED },
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }

    @SuppressLint("HandlerLeak")
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Runs on the thread that created the handler; a null cursor leaves the list and pager
            // unchanged.
            if (cursor != null) {
                int idIdx = cursor.getColumnIndex(android.provider.MediaStore.Images.Media._ID);
                int nameIdx = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int dataIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int sizeIdx = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                int createIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                LogTool.d(TAG, "before get info from db");
                // the query runs on every resume, so drop the previous results
                mPhotos.clear();
                while (cursor.moveToNext()) {
                    PhotoInfoHolder photoInfoHolder = new PhotoInfoHolder();
                    photoInfoHolder.id = cursor.getInt(idIdx);
                    photoInfoHolder.name = cursor.getString(nameIdx);
                    photoInfoHolder.dataPath = cursor.getString(dataIdx);
                    photoInfoHolder.size = cursor.getInt(sizeIdx);
                    photoInfoHolder.dateCreate = cursor.getInt(createIdx);
                    mPhotos.add(photoInfoHolder);
                }
                cursor.close();

                LogTool.d(TAG, "after get info from db photo number " + mPhotos.size());
                // The list was refilled in place, so the adapter only needs notifying before the
                // pager returns to the saved page.
                mAdapter.notifyDataSetChanged();
                // use false to avoid animation
                mViewPager.setCurrentItem(mCurrentPage, false);
            }
        }
    }

    private void getInitialPositionFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            mCurrentPage = intent.getIntExtra(POSITION, 0);
        }
    }

    @Override
    protected String getPath() {
        // Uses the pager's live position rather than mCurrentPage.
        PhotoInfoHolder info = mPhotos.get(mViewPager.getCurrentItem());
        return info.dataPath;
    }

    /**
     * @return type
     */
    @Override
    protected String getType() {
        return "photo";
    }

    /**
     * Local Bluetooth address captured in onCreate; null if the activity finished for lack of an
     * adapter.
     */
    protected String getBluetoothMac() {
        return mMac;
    }
    public class PhotosFragmentAdapter extends FragmentStatePagerAdapter {

        private List<PhotoInfoHolder> mList;

        public PhotosFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public PhotosFragmentAdapter(List<PhotoInfoHolder> list, FragmentManager fm) {
            super(fm);
            mList = list;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the image's MediaStore id, which its fragment passes to the loader.
            return new SinglePhotoFragment(mList.get(position).id);
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

    }

    public BitmapLoader getLoader() {
        return mPhotoLoader;
    }

    /**
     * One image row from the MediaStore query.
     */
    class PhotoInfoHolder {
        public int id;
        public String name;
        public String dataPath;
        public int size;
        public int dateCreate;
    }

}
