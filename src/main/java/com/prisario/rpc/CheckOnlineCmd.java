/*
 * Asks the server whether this device, identified by the MAC and IP saved in the drvice_address
 * preferences, has been logged out. On a YES reply it resets the session once: it clears the user,
 * stops both timers, shows a short toast and sets the to-play-ad flag. While that flag stays true,
 * later YES replies change nothing, and any other reply or a failure is ignored.
 */
package com.prisario.rpc;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.prisario.domain.AdTimeControler;
import com.prisario.domain.DataCenter;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;
import com.galrania.core.util.ByteUtil;

import java.nio.charset.Charset;

public class CheckOnlineCmd extends SimpleBaseCommand {
	private Context context;
	public CheckOnlineCmd(Context context) {
		super(context);
		this.context = context;
	}
	@Override
	public Result go() {
		SharedPreferences shared=context.getSharedPreferences("drvice_address", Context.MODE_PRIVATE);
		String mac=shared.getString("mac", "");
		String ip=shared.getString("ip","");
		
		return new HttpTemplate().exchange("http://www.hotspot.example/app/iflogout?mac="+mac+"&ip="+ip);
	}
	@Override
	public void yes(Result result) {
		byte[] bytes = (byte[]) result.object;
		String msg = ByteUtil.byteToString(bytes, Charset.forName("utf-8"));
		//为YES时,服务器认为被踢下线
		if ("YES".equalsIgnoreCase(msg)) {
			if (!AdTimeControler.getInstance().isToPlayAd()) {
				//被踢下线,重置所有状态
				DataCenter.getInstance().setUser(null);
				AdTimeControler.getInstance().clearTwoTimer();
				Toast.makeText(context, "星联网络已经断开，请重新开启应用...", Toast.LENGTH_SHORT).show();
				AdTimeControler.getInstance().setToPlayAd(true);
			}
		}
	}
	@Override
	public void no(Result result) {
		//不做任何处理
	}
}
