/*
 * Reports an install to the server with the full current app version, not trimmed as in the other
 * requests, plus the MAC and IP from the drvice_address preferences; both hooks are empty.
 */
package com.prisario.rpc;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisario.domain.DataCenter;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;

public class InstallCmd extends SimpleBaseCommand {

	/**
	 * go reads this field only to open the shared preferences.
	 */
	private Context context;

	public InstallCmd(Context context) {
		this.context = context;
	}

	@Override
	public Result go() {
		// 用户安装
		SharedPreferences shared = context.getSharedPreferences("drvice_address", Context.MODE_PRIVATE);
		String mac = shared.getString("mac", "");
		String ip = shared.getString("ip", "");

		return new HttpTemplate().exchange("http://www.hotspot.example/app/install" + "?version=" + 
				DataCenter.getInstance().getCurrentAppVersion() + "&mac=" + mac + "&ip=" + ip);
	}

	@Override
	public void yes(Result result) {
	}

	@Override
	public void no(Result result) {
	}
}
