/*
 * Screen that shows the game helper layout, sets the shared title bar's text and makes the title
 * back icon close the screen. The title view ids must exist in activity_game_helper, or
 * findViewById returns null.
 */
package com.prisario.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prisario.R;

/**
 * 游戏助手
 */
public class GameHelperActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_helper);

		((TextView) findViewById(R.id.title_text_tv)).setText("游戏助手");
		findViewById(R.id.title_back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
