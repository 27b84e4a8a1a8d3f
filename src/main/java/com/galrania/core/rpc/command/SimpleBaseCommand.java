/*
 * Base for asynchronous commands. Subclasses override go() with blocking work, and execute() hands
 * its Result to yes() or no() on the UI thread. update() receives the progress that the worker
 * posts through publishProgress.
 */
package com.galrania.core.rpc.command;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galrania.core.ApplicationContext;
import com.galrania.core.rpc.Result;

/**
 * execute() runs go() on a background thread, then yes() or no() on the main looper.
 */
public class SimpleBaseCommand {
	protected Context context;

	/**
	 * Falls back to the stored Application, so ApplicationContext must be filled before such a
	 * command is built.
	 */
	public SimpleBaseCommand() {
		this.context = ApplicationContext.getInstance().getApplication();
	}

	public SimpleBaseCommand(Context ctx) {
		this.context = ctx;
	}

	public Result go() {
		return null;
	}

	/**
	 * May be called from any thread.
	 */
	public void execute() {
		new Thread() {
			@Override
			public void run() {
				Result r;
				try {
					r = go();
				} catch (Exception e) {
					e.printStackTrace();
					// A thrown exception becomes a Result carrying only a message, so it reaches
					// no() instead of ending the thread silently.
					r = new Result();
					r.message = e.toString();
				}
				final Result result = r;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The default go() returns null, which lands in no(null), so no()
						// overrides must accept a null result.
						if (result != null && result.object != null) {
							yes(result);
						} else {
							no(result);
						}
					}
				});
			}
		}.start();
	}

	public void yes(Result result) {
	}

	public void no(Result result) {
	}

	protected void update(long planSize, long curSize) {
	}

	/**
	 * Posts update(...) to the main looper.
	 */
	public void publishProgress(final long planSize, final long curSize) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				update(planSize, curSize);
			}
		});
	}
}
