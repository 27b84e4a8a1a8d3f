/*
 * Reports a click on the elite ad to the server, tagging the request with the MAC and IP stored in
 * the drvice_address preferences; the yes and no hooks are empty, so the reply is never used.
 */
package com.prisario.rpc;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;

public class ClickEliteAdCmd extends SimpleBaseCommand {
	private Context context;
	public ClickEliteAdCmd(Context context) {
		this.context = context;
	}
	@Override
	public Result go() {
		SharedPreferences shared=context.getSharedPreferences("drvice_address", Context.MODE_PRIVATE);
		String mac=shared.getString("mac", "");
		String ip=shared.getString("ip","");
		
		Result result =new HttpTemplate().exchange("http://www.hotspot.example/app/clickEliteAd?mac="+mac+"&ip="+ip);
		return result;
	}
	
	@Override
	public void yes(Result result) {
		
	}
	@Override
	public void no(Result result) {
		
	}
}
