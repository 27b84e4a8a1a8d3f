/*
 * Sends an ad id and this device's id to the ad monitor endpoint. The device id is read from
 * DeviceUtil each time go runs, and the empty hooks ignore the reply.
 */
package com.prisario.rpc;

import android.content.Context;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;
import com.galrania.core.util.DeviceUtil;

public class MonitorAdCmd extends SimpleBaseCommand
{
	private String adId;
	
	public MonitorAdCmd(Context context, String adId)
	{
		this.context = context;
		this.adId = adId;
	}
	
	@Override
	public Result go() 
	{
		return new HttpTemplate().exchange("http://www.hotspot.example/ad/monitor.action"+"?adId="+adId+"&deviceId="+DeviceUtil.getDeviceId(context));
	}
	
	@Override
	public void yes(Result result) 
	{
		
	}
	
	@Override
	public void no(Result result)
	{
		
	}

}
