/*
 * Tests VideoPlayerActivity's handling of play position, its controller and the VideoHistoryDBDao
 * that stores positions. The player is opened with the video URL as intent data. Its history row
 * is keyed by the MD5 of that URL, and getLatestTime reads the stored position. Because the shadow
 * VideoView opens no media player, shown wires the controller to the view by reflection, and
 * prepared fires onPrepared with a 60 s duration. Events such as pause, state save, completion and
 * error are driven through the controller or the view's listeners, and the row is then read back.
 */
package com.prisario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galrania.core.util.MD5Util;
import com.prisario.activity.VideoPlayerActivity;
import com.prisario.db.VideoHistoryDBDao;
import com.prisario.db.VideoHistoryEntry;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class VideoPlayerActivityTest extends AppTest {
	private static final String VIDEO = "http://www.newsportal.example/images/ad.mp4";
	/**
	 * The history key is the MD5 of the video URL, so every open of the same URL reads and writes
	 * the same row.
	 */
	private static final String KEY = MD5Util.getMD5String(VIDEO);

	private ActivityController<VideoPlayerActivity> build() {
		return Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(app, VideoPlayerActivity.class).setData(Uri.parse(VIDEO)));
	}

	/**
	 * Shown as Android would; the shadow VideoView has no media player to give the controller, which a
	 * real VideoView does once the video opens.
	 */
	private static ActivityController<VideoPlayerActivity> shown(ActivityController<VideoPlayerActivity> c)
			throws Exception {
		// Only create has run before this call, so the rest of the lifecycle is run here before
		// the controller is wired.
		c.start().postCreate(null).resume().visible();
		Field f = VideoPlayerActivity.class.getDeclaredField("mMediaController");
		f.setAccessible(true);
		((MediaController) f.get(c.get())).setMediaPlayer(video(c));
		return c;
	}

	private ActivityController<VideoPlayerActivity> open() throws Exception {
		return shown(build().create());
	}

	private static VideoView video(ActivityController<VideoPlayerActivity> c) {
		return c.get().findViewById(R.id.video_view);
	}

	/** The video view reports it is ready, 60 s long. */
	private static ShadowVideoView prepared(ActivityController<VideoPlayerActivity> c) {
		ShadowVideoView v = shadowOf(video(c));
		// The duration has to be set before onPrepared fires, because the position saved at the
		// end is compared with it.
		v.setDuration(60000);
		v.getOnPreparedListener().onPrepared(null);
		return v;
	}

	private int saved() {
		// When no row exists, the position returned is 0, as the DAO test below shows.
		return VideoHistoryDBDao.getInstance().query(app, new VideoHistoryEntry(KEY)).getLatestTime();
	}

	// Plays the intent's URI; a pause saves the position; the next open resumes there
	@Test
	public void resumesFromPositionSavedOnPause() throws Exception {
		// The player is only created here, so the URI and the START state can be checked before
		// the video is shown.
		ActivityController<VideoPlayerActivity> c = build().create();
		ShadowVideoView v = shadowOf(video(c));
		assertEquals(VIDEO, v.getVideoURIString());
		assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
		shown(c);
		prepared(c);
		assertNull(ShadowToast.getTextOfLatestToast());
		video(c).seekTo(12000);
		// Pausing stores the position of 12000 ms, and reopening seeks back to it and shows a
		// toast in seconds (12000 ms gives 12).
		c.pause().stop().destroy();
		assertEquals(12000, saved());

		ActivityController<VideoPlayerActivity> again = open();
		prepared(again);
		assertEquals("上一次播放到12秒", ShadowToast.getTextOfLatestToast());
		assertEquals(12000, video(again).getCurrentPosition());
	}

	// State save writes the position; completion and error drop it; a position at the end starts over
	@Test
	public void historyFollowsStateSaveCompletionAndError() throws Exception {
		ActivityController<VideoPlayerActivity> c = open();
		// Here the position saved in onSaveInstanceState goes both to the database and to the
		// bundle under "play_time".
		prepared(c);
		video(c).seekTo(30000);
		Bundle state = new Bundle();
		c.saveInstanceState(state);
		assertEquals(30000, saved());
		assertEquals(30000, state.getLong("play_time"));
		// Completion resets the stored position to 0.
		shadowOf(video(c)).getOnCompletionListener().onCompletion(null);
		assertEquals(0, saved());

		// The stored position of 60000 equals the total of 60000, so reopening starts at 0, shows
		// no toast and resets the row to 0.
		VideoHistoryDBDao.getInstance().update(app, new VideoHistoryEntry(KEY, 1L, 60000, 60000));
		ActivityController<VideoPlayerActivity> atEnd = open();
		prepared(atEnd);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, video(atEnd).getCurrentPosition());
		assertEquals(0, saved());

		video(atEnd).seekTo(5000);
		atEnd.pause();
		assertEquals(5000, saved());
		// An error shows a failure toast and resets the stored position to 0.
		shadowOf(video(atEnd)).getOnErrorListener().onError(null, 1, 0);
		assertEquals("视频加载失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, saved());
	}

	/** A tap at the video view's corner, dispatched through the window as a finger's is. */
	private static void tap(ActivityController<VideoPlayerActivity> c) {
		int[] at = new int[2];
		// The window coordinates put the touch inside the video view; the offset of 5 keeps it
		// within the view's corner.
		video(c).getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// Sending down and then up through the activity's dispatchTouchEvent makes them one tap
		// that reaches the video view.
		c.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		c.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
	}

	// A tap on the playing video shows the controller, the next tap hides it
	@Test
	public void tapOnPlayingVideoTogglesController() throws Exception {
		ActivityController<VideoPlayerActivity> c = open();
		prepared(c);
		// playing, as a real VideoView is once its media player runs (the shadow opens none)
		ReflectionHelpers.setField(video(c), "mMediaPlayer", new MediaPlayer());
		ReflectionHelpers.setField(video(c), "mCurrentState", 3);
		MediaController controller = ReflectionHelpers.getField(c.get(), "mMediaController");
		assertFalse(controller.isShowing());
		tap(c);
		assertTrue(controller.isShowing());
		tap(c);
		assertFalse(controller.isShowing());
	}

	// VideoHistoryDBDao updates the row of a key or inserts it once; delete removes it
	@Test
	public void historyDaoUpdatesOrInsertsOneRowPerKey() {
		VideoHistoryDBDao dao = VideoHistoryDBDao.getInstance();
		// Two updates for "a" leave a single row holding the latest values, which is why the first
		// delete returns 1 and the second returns 0.
		dao.update(app, new VideoHistoryEntry("a", 1L, 60000, 1000));
		dao.update(app, new VideoHistoryEntry("a", 2L, 60000, 2000));
		dao.update(app, new VideoHistoryEntry("b", 3L, 90000, 3000));
		VideoHistoryEntry a = dao.query(app, new VideoHistoryEntry("a"));
		assertEquals(2L, a.getPlayTime());
		assertEquals(60000, a.getTotalTime());
		assertEquals(2000, a.getLatestTime());
		assertEquals(1, dao.delete(app, new VideoHistoryEntry("a")));
		assertEquals(0, dao.delete(app, new VideoHistoryEntry("a")));
		// After a delete, a query still gives an entry, with a position of 0.
		assertEquals(0, dao.query(app, new VideoHistoryEntry("a")).getLatestTime());
		assertEquals(3000, dao.query(app, new VideoHistoryEntry("b")).getLatestTime());

		// released (its handle closed), the DAO opens the database again on its next use
		dao.releaseResource();
		dao.update(app, new VideoHistoryEntry("b", 4L, 90000, 4000));
		assertEquals(4000, dao.query(app, new VideoHistoryEntry("b")).getLatestTime());
	}
}
