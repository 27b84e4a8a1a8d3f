/*
 * Drives LoginActivity end to end under Robolectric against the stub backend. A phone number is
 * typed and the send-code button requests an SMS code. The code the backend now holds for that
 * phone is read back through BackendServer.pendingCode, typed in, and the login button submits it.
 * The success path checks that the member reaches the DataCenter singleton and local storage and
 * makes isLoginUser true. The failure path checks that a malformed phone or a wrong code leaves
 * all of these empty.
 */
package com.prisario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import backend.BackendServer;

import com.prisario.activity.LoginActivity;
import com.prisario.bean.User;
import com.prisario.domain.DataCenter;
import com.prisario.util.SomeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
	private static final String PHONE = "13800138000";

	/**
	 * A throwaway host activity exists only because isLoginUser takes an Activity; the assertion
	 * pins the rule that every test starts logged out.
	 */
	private LoginActivity openLogin() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(SomeUtils.isLoginUser(host));
		return startNext(LoginActivity.class);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	// No user opens the login; phone and SMS code log the member in and save it
	@Test
	public void phoneCodeLoginPutsTheUserInDataCenterAndSavesIt() {
		LoginActivity login = openLogin();
		type(login, R.id.edt_phone, PHONE);
		login.findViewById(R.id.ib_phone).performClick();
		// Sending the code is asynchronous, so the test waits for the confirmation toast before
		// calling pendingCode, which would find no code yet.
		waitUntil("code sent", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.edt_check, BackendServer.pendingCode(PHONE));
		login.findViewById(R.id.ib_login).performClick();
		waitUntil("login", login::isFinishing);

		User user = DataCenter.getInstance().getUser();
		assertEquals(1001, user.getId());
		assertEquals("member1001@mail.example", user.getEmail());
		assertEquals(120, user.getTotalScore());
		User saved = SomeUtils.getLocalUserInfo(app);
		assertEquals(1001, saved.getId());
		assertEquals("/portrait.png", saved.getPortrait());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(SomeUtils.isLoginUser(host));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// Rule: a bad phone asks nothing; a wrong code logs nobody in and keeps the screen
	@Test
	public void badPhoneOrWrongCodeLogsNobodyIn() {
		assertNull(SomeUtils.getLocalUserInfo(app));
		LoginActivity login = openLogin();
		type(login, R.id.edt_phone, "1380013800");
		login.findViewById(R.id.ib_phone).performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_phone, PHONE);
		login.findViewById(R.id.ib_phone).performClick();
		waitUntil("code sent", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		String code = BackendServer.pendingCode(PHONE);
		// Picks a code that cannot match. If the pending code is 000000 the test types 000001; for
		// any other code it types 000000.
		type(login, R.id.edt_check, code.equals("000000") ? "000001" : "000000");
		login.findViewById(R.id.ib_login).performClick();
		waitUntil("refused", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(DataCenter.getInstance().getUser());
		assertNull(SomeUtils.getLocalUserInfo(app));
		// The wrong attempt leaves the pending code unchanged, and the send-code path was hit only
		// once, so the rejected malformed phone sent no request.
		assertEquals(code, BackendServer.pendingCode(PHONE));
		assertEquals(1, BackendServer.hits("/app-mc/mb/sendCode/" + PHONE));
	}
}
