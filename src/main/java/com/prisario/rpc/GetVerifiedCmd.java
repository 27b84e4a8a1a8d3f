/*
 * Requests verification of the given phone number by appending it to the verify path of a separate
 * server; both result hooks are empty, so nothing is done with the reply here.
 */
package com.prisario.rpc;

import android.content.Context;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;

public class GetVerifiedCmd extends SimpleBaseCommand {
	private String phone;
	
	public GetVerifiedCmd(Context context, String phone) {
		this.context = context;
		this.phone = phone;
	}
	
	@Override
	public Result go() {
		return new HttpTemplate().exchange("http://203.0.113.10:28080/app-mc/mb/verify/"+phone);
	}
	
	@Override
	public void yes(Result result) {
		
	}
	
	@Override
	public void no(Result result) {
	}
}
