/*
 * Submits the entered code as the only form field in a POST to the phone-verification server, with
 * no phone number sent alongside; SimpleBaseCommand handles the result.
 */
package com.prisario.rpc;

import android.content.Context;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;

import java.util.HashMap;

public class VerifyPhoneCmd extends SimpleBaseCommand {
	private String code;

	public VerifyPhoneCmd(Context context, String code) {
		this.code = code;
	}

	@Override
	public Result go() {
		HashMap<String, String> map =  new HashMap<String, String>();
		map.put("code", code);

		return new HttpTemplate().postForForm(
				"http://203.0.113.10:28080/app-mc/mb/verifyPhoneCode", map);
	}
}
