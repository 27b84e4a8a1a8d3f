/*
 * Turns a JSON envelope of code, message and body into success or failure calls, so subclasses
 * only override those two hooks and never the final yes and no.
 */
package com.prisario.rpc.base;

import android.content.Context;

import com.galrania.core.rpc.command.SimpleBaseCommand;

import org.json.JSONObject;

/**
 * 可以通过 success / failure 回传数据给界面
 */
public class BaseCmd extends SimpleBaseCommand {

	private static final String CODE_OK = "OK";

	public BaseCmd() {
		super();
	}
	
	public BaseCmd(Context ctx) {
		super(ctx);
	}

	@Override
	public final void yes(com.galrania.core.rpc.Result result) {
		try {
			// 得到响应结果
			JSONObject jo = new JSONObject(result.object.toString());
			String code = jo.getString("code");
			result.message = jo.getString("message");
			result.object = jo.get("body").toString();
			// Any code other than OK, in any letter case, reaches failure with the server's
			// message, while success gets result.object holding only the body text.
			if (!CODE_OK.equalsIgnoreCase(code)) {
				// 错误处理
				no(result);
			} else {
				success(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Parse errors pass null, which no turns into an empty failure message.
			no(null);
		}
	}

	@Override
	public final void no(com.galrania.core.rpc.Result result) {
		failure(result == null ? "" : result.message);
	}

	// 成功回调
	public void success(com.galrania.core.rpc.Result result) {
	}

	// 失败回调
	public void failure(String message) {
	}
}
