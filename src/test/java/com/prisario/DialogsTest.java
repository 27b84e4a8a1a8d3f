/*
 * Checks the app's custom dialogs inside a plain activity: that they show the texts set on them,
 * that their buttons reach the listeners, and how the date picker formats its date. clicks
 * collects each listener call in order, and the first test compares the whole list at the end, so
 * the order of the clicks matters.
 */
package com.prisario;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.prisario.widget.CustomAlertDialog;
import com.prisario.widget.CustomDatePickerDialog;
import com.prisario.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends AppTest {
	private final List<String> clicks = new ArrayList<String>();
	/**
	 * A bare Activity, built for each test instance, gives the dialogs a window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static String text(android.app.Dialog d, int id) {
		// Casts the found view to TextView; a missing id makes getText throw a
		// NullPointerException.
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	// Alert, date picker and loading dialogs show their texts and report their buttons
	@Test
	public void dialogsShowAndReportTheirButtons() {
		CustomAlertDialog alert = new CustomAlertDialog(activity);
		alert.setTitleText("提示");
		alert.setMessageText("网络不可用");
		alert.setSureText("设置");
		alert.setCancelText("取消");
		alert.setOnClickListener(new CustomAlertDialog.OnClickListener() {
			// Records isShowing at the time of the callback; the expected "false" means the dialog
			// is dismissed before the listener runs.
			public void onSureClick(CustomAlertDialog d, View v) { clicks.add("sure " + d.isShowing()); }
			public void onCancelClick(CustomAlertDialog d, View v) { clicks.add("cancel " + d.isShowing()); }
		});
		alert.show();
		assertSame(alert, ShadowDialog.getLatestDialog());
		assertEquals("网络不可用", text(alert, R.id.message_tv));
		assertEquals("设置", text(alert, R.id.sure_tv));
		alert.findViewById(R.id.sure_tv).performClick();
		// Shown again because the sure click dismissed it.
		alert.show();
		alert.findViewById(R.id.cancel_tv).performClick();
		// Called after the cancel click, so only the change in visibility is checked.
		alert.setShowCancel(false);
		assertEquals(View.GONE, alert.findViewById(R.id.cancel_tv).getVisibility());

		final CustomDatePickerDialog picker = new CustomDatePickerDialog(activity);
		picker.setDate("1990-07-04");
		picker.setOnClickListener(new CustomDatePickerDialog.OnClickListener() {
			public void onSureClick(CustomDatePickerDialog d, View v) { clicks.add("date " + d.getDate("yyyy-MM-dd")); }
			public void onCancelClick(CustomDatePickerDialog d, View v) { clicks.add("no date"); }
		});
		picker.show();
		picker.findViewById(R.id.sure_tv).performClick();
		// The sure button also dismisses the picker.
		assertFalse(picker.isShowing());

		LoadingDialog loading = new LoadingDialog(activity);
		loading.setText("正在登录...");
		loading.show();
		assertSame(loading, ShadowDialog.getLatestDialog());
		assertEquals("正在登录...", text(loading, R.id.text));

		// The picker's cancel listener never fires and the loading dialog has no listener, so
		// exactly three entries are expected.
		assertEquals("[sure false, cancel false, date 1990-07-04]", clicks.toString());
	}

	// Rule: yyyy-MM-dd pads months and days below 10 only; month 0 becomes January
	@Test
	public void datePickerWritesTwoDigitMonthsAndDays() {
		CustomDatePickerDialog picker = new CustomDatePickerDialog(activity);
		// Each case sets a date and reads it back in the same pattern.
		String[][] cases = { { "2024-09-30", "2024-09-30" }, { "2024-10-01", "2024-10-01" },
				{ "2024-12-09", "2024-12-09" }, { "2024-0-10", "2024-01-10" } };
		for (String[] c : cases) {
			picker.setDate(c[0]);
			assertEquals(c[1], picker.getDate("yyyy-MM-dd"));
		}
	}
}
