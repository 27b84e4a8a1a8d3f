/*
 * Phone login screen built from three chained commands. The phone button sends GetVerifyCodeCmd.
 * The login button runs VerifyPhoneCmd with the typed code, and only a plain "ok" reply leads on
 * to GetVerifiedCmd. That command's JSON becomes the User stored in DataCenter and preferences
 * before the activity closes. The loading dialog is shown once at the start of login, and every
 * later branch dismisses it, either through loginFailed or just before finishing.
 */
package com.prisario.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisario.R;
import com.prisario.bean.User;
import com.prisario.domain.DataCenter;
import com.prisario.rpc.GetVerifiedCmd;
import com.prisario.rpc.GetVerifyCodeCmd;
import com.prisario.rpc.VerifyPhoneCmd;
import com.prisario.util.SomeUtils;
import com.prisario.widget.LoadingDialog;
import com.galrania.core.rpc.Result;
import com.galrania.core.util.CommonUtil;
import com.galrania.core.util.json.JsonUtil;

/**
 * 手机号登录：获取验证码，校验后取会员信息
 */
public class LoginActivity extends Activity {

	private EditText mPhoneEt;
	private EditText mCodeEt;
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);

		mPhoneEt = (EditText) findViewById(R.id.edt_phone);
		mCodeEt = (EditText) findViewById(R.id.edt_check);
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setText("正在登录...");

		findViewById(R.id.ib_phone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = mPhoneEt.getText().toString().trim();
				// The phone number is checked on the client before any request; the code field is
				// not checked, so an empty code still goes to the server.
				if (!CommonUtil.isMobile(phone)) {
					Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				new GetVerifyCodeCmd(LoginActivity.this, phone) {
					@Override
					public void yes(Result result) {
						Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void no(Result result) {
						Toast.makeText(LoginActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
					}
				}.execute();
			}
		});

		findViewById(R.id.ib_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// Declared final because the anonymous VerifyPhoneCmd reads it later to request the user.
		final String phone = mPhoneEt.getText().toString().trim();
		String code = mCodeEt.getText().toString().trim();
		if (!CommonUtil.isMobile(phone)) {
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		mLoadingDialog.show();
		new VerifyPhoneCmd(this, code) {
			@Override
			public void yes(Result result) {
				// 验证通过时返回文本 ok
				if ("ok".equals(new String((byte[]) result.object))) {
					getVerified(phone);
				} else {
					loginFailed("验证码错误");
				}
			}

			@Override
			public void no(Result result) {
				loginFailed("验证码错误");
			}
		}.execute();
	}

	private void getVerified(String phone) {
		new GetVerifiedCmd(this, phone) {
			@Override
			public void yes(Result result) {
				User user = JsonUtil.jsonToObject(result.object.toString(), User.class);
				mLoadingDialog.dismiss();
				DataCenter.getInstance().setUser(user);
				SomeUtils.saveUserInfo(LoginActivity.this, user);
				finish();
			}

			@Override
			public void no(Result result) {
				loginFailed("登录失败");
			}
		}.execute();
	}

	/**
	 * Single exit for every failure branch, so the dialog started in login() is dismissed before
	 * the toast appears.
	 */
	private void loginFailed(String message) {
		mLoadingDialog.dismiss();
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
