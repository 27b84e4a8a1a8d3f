/*
 * Plays the video named by the launching intent's data URI in a VideoView with a MediaController,
 * and remembers how far each video got in a history table keyed by the MD5 of the URI string.
 * onCreate binds the views, computes that key, then wires the listeners and starts playback. Once
 * the player is prepared, a stored position inside the video's length is resumed with seekTo;
 * otherwise the current position is recorded. Pausing and saving state write the position again,
 * while completion and playback errors delete the entry so the next launch starts from the
 * beginning.
 */
package com.prisario.activity;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.prisario.R;
import com.prisario.db.VideoHistoryDBDao;
import com.prisario.db.VideoHistoryEntry;
import com.galrania.core.util.MD5Util;
import com.galrania.core.util.TimeUtil;

import java.util.Date;

public class VideoPlayerActivity extends AnimationActivity
{
    private VideoView   mVideoView;
    private Uri         mUri;
    private View        mLoadingBar;
    private View        mVideoBar;
    private View        mVideoPlayBt;
    /**
     * History key for this video; the same URI string always gives the same key, so separate
     * launches of one URI share a single history row.
     */
    private String      keyMD5;
    
    
    private MediaController mMediaController;

    /**
     * The order matters: findView must run first, because initData anchors the controller to
     * mVideoView and initVideoBar uses every bound view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_video_player);
        findView();
        initData();
        initVideoBar();
    }

    /**
     * With no intent data the activity finishes and keyMD5 stays unset.
     */
    private void initData()
    {
        mMediaController = new MediaController(this);
        mMediaController.setAnchorView(mVideoView);

        mUri = getIntent().getData();
        if(mUri == null)
        {
            finish();
            return;
        }
        keyMD5 = MD5Util.getMD5String(mUri.toString());
    }

    private void initVideoBar()
    {
        mVideoBar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (mMediaController.isShowing())
                    mMediaController.hide();
                else
                    mMediaController.show();
                // Returning false leaves the touch unconsumed, so the bar's other touch handling
                // still runs.
                return false;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener()
        {      
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // One toggle a tap; the touch is consumed, so the video view's own handling does
                // not toggle the controller back.
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    return true;
                if (mMediaController.isShowing())
                    mMediaController.hide();
                else
                    mMediaController.show();
                return true;
            }
        });

        mVideoPlayBt.setVisibility(View.GONE);
        // The play button appears only after completion or onPause. A tap pauses (showing the
        // controls) if the video is playing, otherwise starts it, and hides the button either way.
        mVideoPlayBt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mVideoView.isPlaying())
                {
                    mVideoView.pause();
                    mMediaController.show();
                }
                else
                    mVideoView.start();
                mVideoPlayBt.setVisibility(View.GONE);
            }
        });
        

        // The loading bar stays up until the player is prepared or reports an error.
        mLoadingBar.setVisibility(View.VISIBLE);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mLoadingBar.setVisibility(View.GONE);
                // The lookup uses a probe entry that carries only the key; its zero fields are
                // placeholders.
                VideoHistoryEntry entry = VideoHistoryDBDao.getInstance().query(VideoPlayerActivity.this, 
                        new VideoHistoryEntry(keyMD5, 0, 0, 0));
                // A position is resumed only when it lies strictly between 0 and the duration. For
                // example, saved 45000 with duration 120000 seeks to 45000, while a saved 120000
                // is ignored and the current position is recorded instead.
                if(entry !=null 
                        && entry.getLatestTime() > 0 
                        && entry.getLatestTime() < mVideoView.getDuration())
                {
                    Toast.makeText(VideoPlayerActivity.this, "上一次播放到" + TimeUtil.covert2Time(entry.getLatestTime(), true), Toast.LENGTH_SHORT).show();
                    mVideoView.seekTo(entry.getLatestTime());
                }
                else
                {
                    updatePlayTime();
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {      
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                mMediaController.show();
                mVideoPlayBt.setVisibility(View.VISIBLE);
                VideoHistoryDBDao.getInstance().delete(VideoPlayerActivity.this, 
                        new VideoHistoryEntry(keyMD5, 0, 0, 0));
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {      
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                mLoadingBar.setVisibility(View.GONE);
                Toast.makeText(VideoPlayerActivity.this, "视频加载失败", Toast.LENGTH_SHORT).show();
                VideoHistoryDBDao.getInstance().delete(VideoPlayerActivity.this, 
                        new VideoHistoryEntry(keyMD5, 0, 0, 0));
                // Returning false marks the error as not handled, which leaves VideoView to go on
                // with its own error handling.
                return false;
            }
        });
        
        // The listeners are registered before the URI is set, so the prepare, completion and error
        // callbacks of this load reach them.
        mVideoView.setVideoURI(mUri);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setKeepScreenOn(true);
        mVideoView.start();
    }

    /**
     * Writes the current time, the duration and the playback position under keyMD5, replacing what
     * the history table held for that key.
     */
    private void updatePlayTime()
    {
        VideoHistoryDBDao.getInstance().update(VideoPlayerActivity.this, 
                new VideoHistoryEntry(keyMD5, new Date().getTime(), mVideoView.getDuration(), mVideoView.getCurrentPosition()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While the controller shows, Back only hides it and the activity stays open; Menu during
        // playback shows it.
        if(keyCode == KeyEvent.KEYCODE_BACK && mMediaController.isShowing())
        {
            mMediaController.hide();
            return false;
        }
        else if(keyCode == KeyEvent.KEYCODE_MENU && mVideoView.isPlaying())
        {
            mMediaController.show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The position is saved as a long and narrowed to int for seekTo.
        int position = (int) savedInstanceState.getLong("play_time");
        mVideoView.seekTo(position);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The position goes both to the history table and to the bundle, which
        // onRestoreInstanceState reads back.
        updatePlayTime();
        outState.putLong("play_time", mVideoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mVideoView.stopPlayback();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // On pause, playback stops and the position is stored. The controls and play button are
        // shown so the user resumes by hand.
        mVideoView.pause();
        updatePlayTime();
        mMediaController.show();
        mVideoPlayBt.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mVideoView.resume();
    }

    private void findView()
    {
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoBar = findViewById(R.id.video_bar);
        mVideoPlayBt = findViewById(R.id.video_play_bt);
        mLoadingBar = findViewById(R.id.video_loading_dialog);
        ((TextView)mLoadingBar.findViewById(R.id.text)).setText("缓存中...");
    }
}
