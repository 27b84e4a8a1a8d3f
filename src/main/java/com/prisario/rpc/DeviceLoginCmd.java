/*
 * Logs the device in by POSTing a form whose only field is the TerminateId read at construction.
 * The MAC and IP from the drvice_address preferences and the phone held by DataCenter travel in
 * the query string instead.
 */
package com.prisario.rpc;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisario.domain.DataCenter;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;
import com.galrania.core.util.DeviceUtil;

import java.util.HashMap;

public class DeviceLoginCmd extends SimpleBaseCommand
{
	private Context context;
	private String terminateId;

	public DeviceLoginCmd(Context context)
	{
		this.context = context;
		terminateId = DeviceUtil.getDeviceId(context);
	}
	
	@Override
	public Result go() 
	{
		SharedPreferences shared=context.getSharedPreferences("drvice_address", Context.MODE_PRIVATE);
		String mac=shared.getString("mac", "");
		String ip=shared.getString("ip","");
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("TerminateId", terminateId);
		
		String url = "http://www.hotspot.example/app/login.action"+"?mac="+mac+"&ip="+ip;
		// The phone is read from DataCenter when go runs, not at construction, so a value stored
		// there in between is still picked up.
		url = url + "&phone=" + DataCenter.getInstance().getPhone();
		return new HttpTemplate().postForForm(url,map);
	}

}
