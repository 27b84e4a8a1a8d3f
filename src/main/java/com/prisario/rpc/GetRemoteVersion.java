/*
 * Fetches the server's published app version with a plain GET; the context goes to the
 * SimpleBaseCommand constructor, which handles the result.
 */
package com.prisario.rpc;

import android.content.Context;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;

public class GetRemoteVersion extends SimpleBaseCommand {
	public GetRemoteVersion(Context context) {
		super(context);
	}
	@Override
	public Result go() {
		return new HttpTemplate().exchange("http://www.hotspot.example/app/AppVersion");
	}
}
