/*
 * Downloads the channel list for this Android app version and stores it in DataCenter. yes parses
 * the JSON body into Channel objects and routes a null, empty or unparsable result to the empty no
 * hook, leaving the earlier list in place.
 */
package com.prisario.rpc;

import com.prisario.bean.Channel;
import com.prisario.domain.DataCenter;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;
import com.galrania.core.util.json.JsonUtil;

import java.util.List;

public class GetChannelCmd extends SimpleBaseCommand
{
	public GetChannelCmd()
	{
		
	}
	
	@Override
	public Result go() 
	{
		// substring(1) drops the first character of the current version, so a version of v1.2 is
		// sent as 1.2.
		return new HttpTemplate().exchange("http://www.hotspot.example/app/channel/getChannelList"+"?dtype=android&version="+DataCenter.getInstance().getCurrentAppVersion().substring(1));
	}
	
	@Override
	public void yes(Result result) 
	{
		try
		{
			List<Channel> channelList = JsonUtil.jsonToList(result.object.toString(), Channel.class);
			if(channelList == null || channelList.size() <= 0)
			{
				no(result);
			}
			else
			{
				DataCenter.getInstance().setChannelList(channelList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			no(result);
		}
		
	}
	
	@Override
	public void no(Result result)
	{
		
	}

}
