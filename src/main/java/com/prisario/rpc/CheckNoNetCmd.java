/*
 * Probes a fixed server page and reports connectivity through the Handler given at construction.
 * go fetches the page, and yes decodes the body as UTF-8 text. It sends HAS_NO_NET only when the
 * text reads NO in any letter case; otherwise it falls through to no, which sends OK.
 */
package com.prisario.rpc;

import android.os.Handler;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;
import com.galrania.core.util.ByteUtil;
import com.galrania.core.util.LogUtil;

import java.nio.charset.Charset;

public class CheckNoNetCmd extends SimpleBaseCommand {
	private Handler mHandler;
	public static final int OK = 1;
	public static final int HAS_NO_NET = 0;
	
	public CheckNoNetCmd(Handler handler) {
		mHandler = handler;
	}
	
	@Override
	public Result go() {
		LogUtil.d("CheckNoNetCmd", "go---------------");
		return new HttpTemplate().exchange("http://www.hotspot.example/app/wrongpage");
	}
	@Override
	public void yes(Result result) {
		byte[] bytes = (byte[]) result.object;
		String msg = ByteUtil.byteToString(bytes, Charset.forName("utf-8"));
		LogUtil.d("CheckNoNetCmd", "yes---------------"+msg);
		// Comparing from the literal side means a null msg counts as not matching instead of
		// throwing.
		if ("NO".equalsIgnoreCase(msg)) {
			mHandler.sendEmptyMessage(HAS_NO_NET);
			LogUtil.d("CheckHasNetCmd", "CheckNoNetCmd yes");
		}else {
			no(null);
			LogUtil.d("CheckHasNetCmd", "CheckNoNetCmd no");
		}
	};
	@Override
	public void no(Result result) {
		mHandler.sendEmptyMessage(OK);
	};
}
