/*
 * Reports a clicked link to the server together with the stored MAC and IP and the device id,
 * which is read once at construction; the empty hooks leave the reply unused.
 */
package com.prisario.rpc;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;
import com.galrania.core.util.DeviceUtil;

import java.net.URLEncoder;

public class ClickUrlCmd extends SimpleBaseCommand {
	private String url;
	private Context context;
	private String terminateId;
	
	public ClickUrlCmd(String url, Context context) {
		this.url = url;
		this.context = context;
		terminateId = DeviceUtil.getDeviceId(context);
	}
	
	@Override
	public Result go() {
		SharedPreferences shared=context.getSharedPreferences("drvice_address", Context.MODE_PRIVATE);
		String mac=shared.getString("mac", "");
		String ip=shared.getString("ip","");
		Result result=null;
		try {
			// The link is URL-encoded as UTF-8 so that its own ? and & characters do not split the
			// outer query; if encoding or the exchange throws, the trace is printed and go returns
			// null.
			result = new HttpTemplate().exchange("http://www.hotspot.example/app/clickurl"+"?url="+URLEncoder.encode(url, "utf-8")+"&mac="+mac+"&ip="+ip+"&TerminateId="+terminateId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void yes(Result result) {
		
	}
	
	@Override
	public void no(Result result) {
	}
}
