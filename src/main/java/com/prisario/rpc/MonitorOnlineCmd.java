/*
 * POSTs an empty form to the server's timed-logout path, carrying no device or user fields, and
 * ignores the reply through empty yes and no hooks.
 */
package com.prisario.rpc;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;

import java.util.HashMap;

public class MonitorOnlineCmd extends SimpleBaseCommand
{
	@Override
	public Result go() 
	{
		return new HttpTemplate().postForForm("http://www.hotspot.example/app/time_logout", new HashMap<String, String>());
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
