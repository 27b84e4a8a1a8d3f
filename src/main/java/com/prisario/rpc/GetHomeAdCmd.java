/*
 * Requests the home ad for the Android client, sending the app version without its first
 * character, and defines no result hooks of its own.
 */
package com.prisario.rpc;

import com.prisario.domain.DataCenter;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;

public class GetHomeAdCmd extends SimpleBaseCommand
{
	@Override
	public Result go() 
	{
		String url = "http://www.hotspot.example/app/ad/getHomeAd"+"?dtype=android&version="+DataCenter.getInstance().getCurrentAppVersion().substring(1);
		return new HttpTemplate().exchange(url);
	}
}
