/*
 * Runs one of two repeating background checks every 30 seconds, starting at once. startToBack runs
 * CheckOnlineCmd with the given Context, and startToFront runs MonitorOnlineCmd. Each start
 * cancels both timers before scheduling, so at most one check is active at a time. releaseResource
 * stops both and resets the ad flag, while clear does nothing. The ad flag is set and read only
 * through its accessors and is not touched by the timers.
 */
package com.prisario.domain;

import android.content.Context;

import com.prisario.rpc.CheckOnlineCmd;
import com.prisario.rpc.MonitorOnlineCmd;
import com.galrania.core.Resource;
import com.galrania.core.ResourceManager;

import java.util.Timer;
import java.util.TimerTask;

public class AdTimeControler implements Resource {
	/**
	 * Timer periods are in milliseconds, so this is 30 seconds.
	 */
	public static final int TIME_TO_MONITOR_ONLINE = 30000;
	private static volatile AdTimeControler instance;
	private boolean isToPlayAd = false;
	/**
	 * Each Timer runs its tasks on its own thread.
	 */
	private Timer mFrontTimer = new Timer();
	private Timer mBackTimer = new Timer();

	private AdTimeControler() {
	}

	public static AdTimeControler getInstance() {
		if (instance != null) {
			return instance;
		}

		synchronized (AdTimeControler.class) {
			if (instance == null) {
				instance = new AdTimeControler();
				ResourceManager.getInstance().addResource(instance);
			}
		}

		return instance;
	}

	public boolean isToPlayAd() {
		return isToPlayAd;
	}

	public void setToPlayAd(boolean isToPlayAd) {
		this.isToPlayAd = isToPlayAd;
	}

	public void startToBack(final Context ctx) {
		// A cancelled Timer cannot take new tasks, so each switch cancels both timers and creates
		// a fresh one for its own task.
		clearTwoTimer();
		mBackTimer = new Timer();
		mBackTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				CheckOnlineCmd checkOnline = new CheckOnlineCmd(ctx);
				checkOnline.execute();
			}
		}, 0L, TIME_TO_MONITOR_ONLINE);
	}

	public void startToFront() {
		clearTwoTimer();
		mFrontTimer = new Timer();
		mFrontTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				MonitorOnlineCmd monitorCmd = new MonitorOnlineCmd();
				monitorCmd.execute();
			}
		}, 0L, TIME_TO_MONITOR_ONLINE);
	}

	/**
	 * Cancelled timers stay non-null, so calling this again is harmless; cancel has no effect on a
	 * timer that is already cancelled.
	 */
	public void clearTwoTimer() {
		if (mFrontTimer != null) {
			mFrontTimer.cancel();
			mFrontTimer.purge();
		}
		if (mBackTimer != null) {
			mBackTimer.cancel();
			mBackTimer.purge();
		}
	}

	@Override
	public void clear() {
	}

	@Override
	public void releaseResource() {
		clearTwoTimer();
		isToPlayAd = false;
	}
}
