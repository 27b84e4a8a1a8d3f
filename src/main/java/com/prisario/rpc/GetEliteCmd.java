/*
 * Fetches the elite content for this app version and, on a parsed reply, stores its ads as the
 * flip ads and its play content in DataCenter. A null parse or any exception goes to the empty no
 * hook, so DataCenter keeps its earlier values.
 */
package com.prisario.rpc;

import com.prisario.domain.DataCenter;
import com.prisario.rpc.resp.GetEliteResp;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;
import com.galrania.core.util.json.JsonUtil;

public class GetEliteCmd extends SimpleBaseCommand
{
	@Override
	public Result go() 
	{
		return new HttpTemplate().exchange("http://www.hotspot.example/app/getElite"+"?dtype=android&version="+DataCenter.getInstance().getCurrentAppVersion().substring(1));
	}
	
	@Override
	public void yes(Result result) 
	{
		try
		{
			GetEliteResp resp = JsonUtil.jsonToObject(result.object.toString(), GetEliteResp.class);
			if(resp == null)
			{
				no(result);
			}
			else
			{
				DataCenter.getInstance().setFlipAd(resp.getAds());
				DataCenter.getInstance().setEliteContent(resp.getPlayCotent());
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
