/*
 * Lists the device's videos from MediaStore in a swipeable pager of thumbnails and plays the
 * selected one in a VideoView, with a seek bar, a play/pause button and an elapsed/total
 * timestamp. Each onResume starts an asynchronous query whose callback refills the shared mVideos
 * list, notifies the pager adapter and jumps to the page passed in the intent. The listeners share
 * mCurrentPage, mIsPaused and the VideoView's visibility to track state. While a video plays, a
 * Runnable reposted every 50 ms on mHandler refreshes the seek bar and timestamp. Swiping,
 * previous/next and completion stop playback and hide the video. getPath and getType give the
 * parent activity the current file and the type "video".
 */
package com.melrolia.nfc;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.melrolia.filemanager.dao.BitmapLoader;
import com.melrolia.filemanager.dao.VideosLoader;
import com.melrolia.filemanager.util.LogTool;
import com.nbc.filemanager.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class SingleVideoActivity extends NfcSendSupportActivity {
	/**
	 * Seek bar resolution: progress runs from 0 to MAX and maps linearly onto the video's duration
	 * in milliseconds.
	 */
	public static final int MAX = 1000;

	private static final String TAG = "SingleVideoActivity";
	/**
	 * cancelOperation with this token drops a query still pending, so only the latest query's
	 * result is delivered.
	 */
	private static final int QUERY_TOKEN = 35;
	
	private VideoView mVideoView;
	private SeekBar mSeekBar;
	private ViewPager mViewPager;
	/**
	 * Index into mVideos of the page in view; it starts from the intent extra and follows page
	 * selection, and every reader bounds-checks it.
	 */
	private int mCurrentPage;
	private TextView mTimestamp;
	private ImageButton mBtnPlay;
	
	private Handler mHandler;
	
	private List<VideoInfoHolder> mVideos;
	
	private BitmapLoader mVideoLoader;
	private VideosFragmentAdapter mAdapter;
	public static final String POSITION = "position";
	
	/**
	 * Set only by pause() and cleared by play, stop and completion; while it is set, prepare()
	 * leaves the loaded path alone so playback resumes where it stopped.
	 */
	private boolean mIsPaused = false;
	private QueryHandler mQueryHandler;
	
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		    
		}

		@Override
		public void onPageSelected(int position) {
			// Updated before the timestamp refresh because the total duration is read from mVideos
			// at this index.
			mCurrentPage = position;
			if (mVideos != null) {
				updateTimestamp();
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Any swipe that starts moving the pager ends playback, so a video never keeps running
			// behind a different page.
			if (state == ViewPager.SCROLL_STATE_DRAGGING
					|| state == ViewPager.SCROLL_STATE_SETTLING) {
				stopAndHideVideoView();
			}
		}

	};
	
	Runnable mUpdateSeekBarWhenPlaying = new Runnable() {

		@Override
		public void run() {
			// When nothing is playing or paused, the runnable keeps rescheduling but leaves the UI
			// untouched until seekBarAutoUpdate(false) removes it.
			if (mVideoView.isPlaying() || mIsPaused) {
				setSeekBarPro();
				updateTimestamp();
			}

			// Reposts itself every 50 ms, about 20 refreshes a second.
			mHandler.postDelayed(this, 50);
		}
	};
	
	private SeekBar.OnSeekBarChangeListener mOnVideoProgressChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromUser) {
			// Only user drags seek, because setSeekBarPro's setProgress calls also reach this
			// listener.
			if (fromUser) {
				if ((!mVideoView.isPlaying()) || !mIsPaused) {
					LogTool.d(TAG, "seekbar start play");
					mVideoView.setVisibility(View.VISIBLE);
					prepare();
				}
				// Playback stays paused during the drag and resumes in onStopTrackingTouch.
				pause();
				// The long cast prevents int overflow. For a 7,200,000 ms video at progress 500,
				// the product 3.6e9 exceeds int range; in long it gives 3,600,000,000 / 1000 =
				// 3,600,000 ms.
				int position = (int) ((long) getCurrentVideoDuration() * progress / MAX);
				LogTool.d(TAG, "seekbar seekTo position = " + position);
				mVideoView.seekTo(position);
				// The timestamp shows the requested position at once instead of waiting for the
				// player.
				updateTimestamp(position);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			play();
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.single_video);
    	
    	mVideoView = (VideoView) findViewById(R.id.video_view);
    	mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
    	mSeekBar.setMax(MAX);
        mViewPager = (ViewPager) findViewById(R.id.view_pager_video);
        mTimestamp = (TextView) findViewById(R.id.playback_timestamp);
        mBtnPlay = (ImageButton) findViewById(R.id.btn_play);
        mBtnPlay.setOnClickListener(new OnPlayClickListener());
        mSeekBar.setOnSeekBarChangeListener(mOnVideoProgressChange);
        
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false leaves the error unhandled here, so VideoView applies its own
				// error handling.
				return false;
			}
		});
        

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mIsPaused = false;
				// The loop is stopped first; with mIsPaused false and the player finished,
				// setSeekBarPro then writes 0.
				seekBarAutoUpdate(false);
				setSeekBarPro();
				updateTimestamp(0);
				mVideoView.setVisibility(View.GONE);
				setBtnPlaying(false);
			}
		});
        
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        
        // Must run before any query completes, because onQueryComplete jumps to mCurrentPage.
        getInitialPositionFromIntent();
        mVideoLoader = new BitmapLoader(this, new VideosLoader(), R.drawable.grid_background);
        
        mHandler = new Handler();
        // The adapter holds this same list instance, so the refill in onQueryComplete plus
        // notifyDataSetChanged is what the pager shows.
        mVideos = new ArrayList<SingleVideoActivity.VideoInfoHolder>();
        mQueryHandler = new QueryHandler(this);
        
        mAdapter = new VideosFragmentAdapter(mVideos, getFragmentManager());
        mViewPager.setAdapter(mAdapter);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Queries again on every resume so that videos added or removed meanwhile appear.
    	startQuery();
    	// Restarts the loop that onPause removed, but only for a visible, playing video; a paused
    	// position does not move.
    	if (!mIsPaused && mVideoView.getVisibility() == View.VISIBLE) {
    		seekBarAutoUpdate(true);
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	mHandler.removeCallbacks(mUpdateSeekBarWhenPlaying);
    }
    
    private void startQuery() {
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        // Sorted newest first, and list indexes, and so page indexes, follow this order.
        mQueryHandler.startQuery(QUERY_TOKEN, null,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
                		BaseColumns._ID, 
                		MediaStore.Video.Media.DISPLAY_NAME,
                		MediaStore.Video.Media.DATA,
                		MediaStore.Video.Media.SIZE,
                		MediaStore.Video.Media.DATE_ADDED,
                		MediaStore.Video.Media.DURATION },
                null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
    }

    
    private void getInitialPositionFromIntent() {
    	Intent intent = getIntent();
        if (intent != null) {
            // Falls back to the first page when the extra is absent.
            mCurrentPage = intent.getIntExtra(POSITION, 0);
        }
    }
    
    private void prepareAndPlay() {
		prepare();
		play();
    }
    
    private void setBtnPlaying(boolean isPlaying) {
    	LogTool.d(TAG, "setBtnPlaying isPlaying = " + isPlaying);
    	if (isPlaying) {
    		mBtnPlay.setImageResource(R.drawable.btn_pause);
    	} else {
    		mBtnPlay.setImageResource(R.drawable.btn_play);
    	}
    }
    
    private void play() {
    	mVideoView.start();
    	seekBarAutoUpdate(true);
    	mIsPaused = false;
    	setBtnPlaying(true);
    }
    
    private void pause() {
    	// The guard makes a repeated pause call do nothing.
    	if (!mIsPaused) {
    		mVideoView.pause();
    		seekBarAutoUpdate(false);
    		mIsPaused = true;
    		setBtnPlaying(false);
    	}

    }
    
    private void prepare() {
    	// Skipped while paused, since setting the path again would load the file afresh and lose
    	// the paused position.
    	if (!mIsPaused && mCurrentPage >= 0 && mCurrentPage < mVideos.size()) {
    		VideoInfoHolder currVideoInfo = mVideos.get(mCurrentPage);
    		mVideoView.setVideoPath(currVideoInfo.dataPath);
    		LogTool.d(TAG, "set data path dataPath = " + currVideoInfo.dataPath);
    	}
    }
    
    public void onPreviousClick(View view) {
    	stopAndHideVideoView();
    	// Playback stops even at either end of the list, where the page stays the same.
    	if (mCurrentPage > 0) {
    		mViewPager.setCurrentItem(mCurrentPage - 1);
    	}
    }
    
    public void onNextClick(View view) {
    	stopAndHideVideoView();
    	if (mCurrentPage < (mVideos.size() - 1)) {
    		mViewPager.setCurrentItem(mCurrentPage + 1);
    	}
    }
    
    private void stopAndHideVideoView() {
		mVideoView.stopPlayback();
		setBtnPlaying(false);
		// Cleared before setSeekBarPro so that it takes the zero branch.
		mIsPaused = false;
		setSeekBarPro();
		updateTimestamp(0);
		mVideoView.setVisibility(View.GONE);
    }
    
    private void setSeekBarPro() {
    	if (mVideoView.isPlaying() || mIsPaused) {
    		int currPosi = mVideoView.getCurrentPosition();
    		int total = mVideoView.getDuration();
    		// The long cast again guards against overflow. For example, 30,000 ms into a 120,000
    		// ms video gives 30,000 × 1000 / 120,000 = 250.
    		int progress = (int) (((long) currPosi * MAX) / total);
    		mSeekBar.setProgress(progress);
    	} else {
    		mSeekBar.setProgress(0);
    	}
    }
    
    private void seekBarAutoUpdate(boolean boo) {
    	// Removing first keeps at most one copy of the runnable queued, however often play() is
    	// called.
    	mHandler.removeCallbacks(mUpdateSeekBarWhenPlaying);
    	if (boo) {
    		mHandler.post(mUpdateSeekBarWhenPlaying);
    	}
    }
    
    private void updateTimestamp() {
    	int currPosi = 0;
        if (mVideoView.isPlaying() || mIsPaused) {
        	currPosi = mVideoView.getCurrentPosition();
        }
        updateTimestamp(currPosi);
    }
    
    private void updateTimestamp(int currPosi) {
    	// Shown as mm:ss (h:mm:ss past an hour); 95000 ms becomes "01:35".
    	CharSequence currTime = formatTime(currPosi);
        // The total comes from the DURATION column, not the player, so it is known before playback
        // starts; it is 0 when the index is out of range.
        CharSequence totalTime = formatTime(getCurrentVideoDuration());
        StringBuilder builder = new StringBuilder(currTime);
        builder.append('/').append(totalTime);
        mTimestamp.setText(builder);
    }

    private static CharSequence formatTime(int ms) {
    	// Integer division drops the milliseconds, so 95,999 ms shows as 95 seconds.
    	return DateUtils.formatElapsedTime(ms / 1000);
    }
    
    private int getCurrentVideoDuration() {
    	int total = 0;
        if (mVideos != null && mCurrentPage >= 0 && mCurrentPage < mVideos.size()) {
        	total = mVideos.get(mCurrentPage).duration;
        }
        return total;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected String getPath() {
    	VideoInfoHolder info = mVideos.get(mViewPager.getCurrentItem());
    	return info.dataPath;
    }
    
    @Override
    protected String getType() {
    	return "video";
    }

    /**
     * One row of the video query; the code here reads only id, dataPath and duration.
     */
    class VideoInfoHolder {
    	public int id;
    	public String name;
    	public String dataPath;
    	public int size;
    	public int duration;
    	public int dateCreate;
    }

	public BitmapLoader getLoader() {
		return mVideoLoader;
	}

    /**
     * Builds one SingleVideoFragment per row from its MediaStore id; the state-saving base class
     * keeps only pages near the current one alive.
     */
    public class VideosFragmentAdapter extends FragmentStatePagerAdapter {

    	private List<VideoInfoHolder> mList;
    	
        public VideosFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

    	
    	public VideosFragmentAdapter(List<VideoInfoHolder> list, FragmentManager fm) {
    		super(fm);
    		this.mList = list;
    	}
		@Override
		public Fragment getItem(int id) {
		    return new SingleVideoFragment(mList.get(id).id);
		}

		@Override
		public int getCount() {
			// Tracks the shared list, so the count is 0 until the first query finishes.
			return mList == null ? 0 : mList.size();
		}
    	
    }
    
    @SuppressLint("HandlerLeak")
    private final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			mVideos.clear();
			if (cursor != null) {
				int indexId = cursor.getColumnIndex(BaseColumns._ID);
				int indexName = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				int indexDataPath = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int indexSize = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
				int indexCreate = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
				int indexDuration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
				LogTool.d(TAG, "before get info from db");
				// Rows are appended in query order, so a list index equals its page index.
				while (cursor.moveToNext()) {
					VideoInfoHolder videoInfoHolder = new VideoInfoHolder();
					videoInfoHolder.id = cursor.getInt(indexId);
					videoInfoHolder.name = cursor.getString(indexName);
					videoInfoHolder.dataPath = cursor.getString(indexDataPath);
					videoInfoHolder.size = cursor.getInt(indexSize);
					videoInfoHolder.dateCreate = cursor.getInt(indexCreate);
					videoInfoHolder.duration = cursor.getInt(indexDuration);
					mVideos.add(videoInfoHolder);
				}
				cursor.close();
				LogTool.d(TAG, "after get info from db photo number " + mVideos.size());
				mAdapter.notifyDataSetChanged();
				// Jumps without animation to the page remembered from the intent.
				mViewPager.setCurrentItem(mCurrentPage, false);
				// ViewPager fires onPageSelected only when the item changes, so for page 0 the
				// timestamp has to be set here.
				if (mCurrentPage == 0) {
					updateTimestamp(0);
				}
			}
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    private class OnPlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (mVideoView != null) {
				// The first tap shows the video view; later taps toggle. A paused video resumes
				// because prepare() skips reloading it.
				if (mVideoView.getVisibility() != View.VISIBLE) {
					mVideoView.setVisibility(View.VISIBLE);
				}
				if (!mVideoView.isPlaying()) {
					prepareAndPlay();
				} else {
					pause();
				}
			}
		}
    	
    }
}
