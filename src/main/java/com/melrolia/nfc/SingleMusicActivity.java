/*
 * Plays audio tracks from the device's MediaStore one at a time while a pager shows one page per
 * track. The track list is loaded once in onCreate into mMusic, which the pager adapter shares.
 * Selecting a page stops the current MediaPlayer and prepares the new track paused, and the play
 * button starts or pauses it. A Handler reposts a runnable every 100 ms to move the seek bar and
 * the position/duration text while a player exists. Rotation is handled in place: the views are
 * rebuilt, but the player and the list are kept.
 */
package com.melrolia.nfc;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.dao.BitmapLoader;
import com.melrolia.filemanager.dao.MusicLoader;
import com.melrolia.filemanager.util.LogTool;
import com.nbc.filemanager.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class SingleMusicActivity extends NfcSendSupportActivity {
    /**
     * Intent extra holding the index into mMusic of the track to show first; it defaults to 0 when
     * absent.
     */
    public static final String POSITION = "position";

    private static final String TAG = "SingleMusicActivity";

    private List<MusicInfoHolder> mMusic = new ArrayList<MusicInfoHolder>();

    private MusicFragmentAdapter mAdapter;

    private BitmapLoader mMusicLoader;

    private ViewPager mViewPager;

    private TextView mTimestamp;

    private MediaPlayer mMediaPlayer;

    private ImageView mBtnPlay;

    private SeekBar mSeekBar;

    private Handler mHandler;

    /**
     * Index of the selected page, also used as the index into mMusic for preparing, duration
     * lookup and getPath.
     */
    private int mCurrentPage;

    /**
     * Seek bar resolution: progress runs 0..MAX and maps linearly onto the track duration.
     */
    private static final int MAX = 1000;

    /**
     * True while a prepared player is not playing, including right after prepare(); onPlayClick
     * uses it to choose play() over pause().
     */
    private boolean mIsPaused = false;

    /**
     * Set while onConfigurationChanged reselects the page, so that onPageSelected keeps the
     * current player.
     */
    private boolean mRotateScreen;

    /**
     * Set when prepare() finds no valid track or player creation throws; play() reports it with a
     * toast.
     */
    private boolean bMediaPrepareError;

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            LogTool.d(TAG, "onPageSelected position = " + position);
            mCurrentPage = position;
            // A normal page change restarts on the new track, prepared but paused; during a
            // rotation rebuild the player is left as is and the flag is cleared.
            if (mRotateScreen == false) {
                stop();
                prepare();
            } else {
                mRotateScreen = false;
            }
            if(mMusic != null){
                updateTimestamp(0);
            }
        }

    };

    /**
     * Progress loop: refreshes the seek bar and timestamp and reposts itself every 100 ms for as
     * long as a player exists. pause, stop, completion, a user drag and onDestroy remove it from
     * the handler.
     */
    private Runnable mIncreaseProgress = new Runnable() {
        @Override
        public void run() {
            // update seekbar
            if (mMediaPlayer != null) {
                updateSeekBar();
                updateTimestamp();
                mHandler.postDelayed(mIncreaseProgress, 100);
            }
        }

    };

    SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            if (mMediaPlayer != null
                    && (mMediaPlayer.isPlaying() || mIsPaused)) {
                int pro = seekbar.getProgress();
                // Maps progress back to milliseconds. The long cast keeps duration*pro from
                // overflowing int: a 3,000,000 ms track at 1000 gives 3,000,000,000. For 240000 ms
                // at 500 the seek goes to 120000 ms.
                int seekPos = (int) ((long) mMediaPlayer.getDuration() * pro / MAX);
                mMediaPlayer.seekTo(seekPos);

                // Restarts the loop that was removed when the drag began.
                mHandler.post(mIncreaseProgress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekbar, int i,
                boolean fromUser)
        {
            // Stops the loop during a user drag so it does not move the thumb back under the
            // finger; programmatic setProgress calls arrive with fromUser false and leave the loop
            // running.
            if (fromUser) {
                  mHandler.removeCallbacks(mIncreaseProgress);
            }
        }

    };

    MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaplayer) {
            LogTool.d(TAG, "onCompletion");
            mHandler.removeCallbacks(mIncreaseProgress);
            // Recreates the player for the same track, leaving it paused at the start with the
            // play icon shown.
            release();
            prepare();
        }
    };
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_music);
        mViewPager = (ViewPager)findViewById(R.id.view_pager_music);
        mTimestamp = (TextView)findViewById(R.id.music_timestamp);
        mBtnPlay = (ImageView)findViewById(R.id.music_play_pause);
        mSeekBar = (SeekBar)findViewById(R.id.music_seek_bar);
        mSeekBar.setMax(MAX);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // The list must be filled before the adapter below is built on it.
        queryAllPhotos();
        mHandler = new Handler();
        mMusicLoader = new BitmapLoader(this, new MusicLoader(), R.drawable.albumart_mp_unknown);
        mAdapter = new MusicFragmentAdapter(mMusic, getFragmentManager());
        mViewPager.setAdapter(mAdapter);
        updateTimestamp(0);
        getInitialPositionFromIntent();
        // Moves to the track from the intent without animation; onPageSelected, when it fires,
        // prepares that track.
        mViewPager.setCurrentItem(mCurrentPage, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogTool.d(TAG, "onDestroy");
        super.onDestroy();
        // Drops the pending progress runnable before the player is released, so it cannot run
        // against a released player.
        mHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    //query from db
    private void queryAllPhotos() {
        // Reads every audio row in the external MediaStore, sorted by title key, into mMusic once;
        // this order fixes which track the position extra and each page refer to.
        final String[] mAudioCursorCols = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DURATION };

        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mAudioCursorCols,
                null, null, MediaStore.Audio.Media.TITLE_KEY);

        if (cursor != null) {
            int idIdx = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
            int ablbumIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int nameIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int dataIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int sizeIdx = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int createIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int durationIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            LogTool.d(TAG, "before get info from db");
            while (cursor.moveToNext()) {
                MusicInfoHolder musicInfoHolder = new MusicInfoHolder();
                musicInfoHolder.id = cursor.getLong(idIdx);
                musicInfoHolder.albumId = cursor.getLong(ablbumIdx);
                musicInfoHolder.name = cursor.getString(nameIdx);
                musicInfoHolder.dataPath = cursor.getString(dataIdx);
                musicInfoHolder.size = cursor.getInt(sizeIdx);
                musicInfoHolder.dateCreate = cursor.getInt(createIdx);
                musicInfoHolder.duration = cursor.getInt(durationIdx);
                mMusic.add(musicInfoHolder);
            }
            cursor.close();

            LogTool.d(TAG, "after get info from db photo number " + mMusic.size());
        }
    }

    private void getInitialPositionFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            mCurrentPage = intent.getIntExtra(POSITION, 0);
        }
    }

    public void onPlayClick(View view) {
        // No player yet (first start or after stop): create one for the current page and start it.
        if (mMediaPlayer == null) {
            prepareAndPlay();
        } else {
            if (mIsPaused) {
                play();
            } else {
                pause();
            }
        }
    }


    private void updateProgress() {
        // post the runnable that updates the seekbar periodically
        mHandler.post(mIncreaseProgress);
    }

    private void setBtnPlaying(boolean isPlaying) {
        LogTool.d(TAG, "setBtnPlaying isPlaying = " + isPlaying);
        if (isPlaying) {
            mBtnPlay.setImageResource(R.drawable.btn_pause);
        } else {
            mBtnPlay.setImageResource(R.drawable.btn_play);
        }
    }

    private void stop() {
        // Progress reset and loop removal happen only if the player was playing; release() then
        // runs in every case and leaves mMediaPlayer null.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mSeekBar.setProgress(0);
            mHandler.removeCallbacks(mIncreaseProgress);

            mIsPaused = false;
        }
        release();
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mSeekBar.setProgress(0);
            mMediaPlayer = null;
        }
    }
    private void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setBtnPlaying(false);
            mHandler.removeCallbacks(mIncreaseProgress);

            // Lets the next play click resume this player instead of recreating it.
            mIsPaused = true;
        }
    }

    private void prepareAndPlay() {
        prepare();
        play();
    }

    private void prepare() {
        // Reports a prepare error when mMusic is empty or mCurrentPage is out of range.
        if (mCurrentPage < 0 || mCurrentPage >= mMusic.size()) {
            bMediaPrepareError = true;
            return;
        }
        long musicId = mMusic.get(mCurrentPage).id;
        // Content URI of the track, built from its MediaStore id.
        Uri currMusic = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + musicId);
        // Releases any previous player before replacing it.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        try {
            // MediaPlayer.create prepares synchronously; if it returns null, the next line throws
            // and the catch sets the error flag.
            mMediaPlayer = MediaPlayer.create(this, currMusic);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            bMediaPrepareError = false;
        }  catch (Exception e) {
            bMediaPrepareError = true;
        }

        // A prepared but unstarted player counts as paused, so onPlayClick calls play() and the
        // seek and timestamp code treat it as active.
        mIsPaused = true;

        setBtnPlaying(false);
        mSeekBar.setProgress(0);
        updateTimestamp(0);
    }

    private void play() {
        // The toast shows only when there is no player and prepare() flagged an error.
        if (mMediaPlayer == null && bMediaPrepareError){
            Toast.makeText(this, getResources().getString(R.string.error_to_play),
                            Toast.LENGTH_LONG).show();
        } else {
            mMediaPlayer.start();
            updateProgress();

            setBtnPlaying(true);
            mIsPaused = false;
        }
    }

    public void onPreviousClick(View view) {
        // Stops and releases first; the page change then prepares the neighbour. At the first page
        // no change follows, so the next play click prepares again.
        stop();
        if (mCurrentPage > 0) {
            mViewPager.setCurrentItem(mCurrentPage - 1);
        }
    }

    public void onNextClick(View view) {
        stop();
        // Same as previous, bounded by the last index.
        if (mCurrentPage < mMusic.size() - 1) {
            mViewPager.setCurrentItem(mCurrentPage + 1);
        }
    }

    private void updateSeekBar() {
        if (mMediaPlayer != null) {
            // Position as a fraction of MAX: 60000 ms into a 240000 ms track gives
            // 60000*1000/240000 = 250.
            int cur = mMediaPlayer.getCurrentPosition();
            int dur = mMediaPlayer.getDuration();

            // update seekbar
            int progress = (int) ((long) cur * MAX / dur);
            mSeekBar.setProgress(progress);
        }
    }
    public class MusicFragmentAdapter extends FragmentStatePagerAdapter {

        private List<MusicInfoHolder> mList;

        public MusicFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public MusicFragmentAdapter(List<MusicInfoHolder> list, FragmentManager fm) {
            super(fm);
            mList = list;
        }

        @Override
        public Fragment getItem(int position) {
            MusicInfoHolder holder = mList.get(position);
            // Packs album and track ids into one key for the fragment's loader, e.g. album 3 and
            // track 42 give 30000042.
            long musicId = holder.albumId * 10000000 + holder.id;
            return new SingleMusicFragment(musicId);
        }

        @Override
        public int getCount() {
            // Reads the shared list, so it reflects later changes once notified.
            return mList == null ? 0 : mList.size();
        }

    }

    public BitmapLoader getLoader() {
        return mMusicLoader;
    }

    private void updateTimestamp () {
        int position = 0;
        // Only a playing or paused player reports a position; otherwise 0 is shown.
        if (mMediaPlayer.isPlaying() || mIsPaused) {
            position = mMediaPlayer.getCurrentPosition();
        }
        updateTimestamp(position);
    }

    private void updateTimestamp(int position) {
        // Shows position/total as mm:ss (h:mm:ss past an hour). The total comes from MediaStore,
        // not from the player.
        final CharSequence posiStr = DateUtils.formatElapsedTime(formatTime(position) / 1000);
        // A position of 61500 ms becomes 62500 ms, which is 62 seconds, because formatTime rounds
        // any partial second up.
        final CharSequence duraStr = DateUtils.formatElapsedTime(formatTime(getCurrentMusicDuration()) / 1000);
        final StringBuilder sb = new StringBuilder(posiStr);
        sb.append('/').append(duraStr);
        mTimestamp.setText(sb);
    }

    private int getCurrentMusicDuration() {
        int duration = 0;
        // An out-of-range page or an empty list yields 0, so the text still renders.
        if (mMusic != null && mCurrentPage >= 0 && mCurrentPage < mMusic.size()) {
            duration = mMusic.get(mCurrentPage).duration;
        }
        return duration;
    }

    private long formatTime(long ms) {
        long result;
        // Rounds up to the next whole second once divided by 1000: 1001 becomes 2001 (2 s), 2000
        // stays 2000 (2 s), and 0 stays 0.
        if (ms % 1000 == 0) {
            result = ms;
        } else {
            result = ms + 1000;
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogTool.d(TAG, "onConfigurationChanged ");
        // Configuration changes are handled without recreating the activity, so the layout is
        // reinflated and every view, listener and adapter is rebound, while mMusic, mCurrentPage
        // and the player survive.
        setContentView(R.layout.single_music);
        mViewPager = (ViewPager)findViewById(R.id.view_pager_music);
        mTimestamp = (TextView)findViewById(R.id.music_timestamp);
        mBtnPlay = (ImageView)findViewById(R.id.music_play_pause);
        mSeekBar = (SeekBar)findViewById(R.id.music_seek_bar);
        mSeekBar.setMax(MAX);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mAdapter = new MusicFragmentAdapter(mMusic, getFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        mAdapter.notifyDataSetChanged();
        // Brackets the reselection so onPageSelected does not stop and re-prepare the running
        // track.
        mRotateScreen = true;
        mViewPager.setCurrentItem(mCurrentPage, false);
        mRotateScreen = false;
        // The new button shows pause only if the track is playing; with no player the text is
        // reset to 0 and the stored duration.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
            setBtnPlaying(true);
        } else if (mMediaPlayer == null) {
            updateTimestamp(0);
        }
        if (mIsPaused == true) {
            // Running the loop once draws the paused position on the new views; it then keeps
            // reposting itself while the player exists.
            mIncreaseProgress.run();
        }
    }

    @Override
    protected String getPath() {
        // File path of the track on the current page.
        return mMusic.get(mCurrentPage).dataPath;
    }

    /**
     * @return type
     */
    @Override
    protected String getType() {
        return "music";
    }
    /**
     * One audio row from the MediaStore query; duration is in milliseconds, as MediaStore stores
     * it.
     */
    class MusicInfoHolder {
        public long id;
        public long albumId;
        public String name;
        public String dataPath;
        public int size;
        public int dateCreate;
        public int duration;
    }

}
