/*
 * Asks the separate server to send a verification code to the given phone number, which is placed
 * as the last path segment; the empty hooks leave the reply unused.
 */
package com.prisario.rpc;

import android.content.Context;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;

public class GetVerifyCodeCmd extends SimpleBaseCommand {
	private String phoneNum;
	
	public GetVerifyCodeCmd(Context context, String phone) {
		this.context = context;
		phoneNum = phone;
	}
	
	@Override
	public Result go() {
		return new HttpTemplate().exchange("http://203.0.113.10:28080/app-mc/mb/sendCode/"+phoneNum);
	}
	
	@Override
	public void yes(Result result) {
		
	}
	
	@Override
	public void no(Result result) {
	}
}
