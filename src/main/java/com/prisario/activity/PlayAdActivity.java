/*
 * Shows a start-up advertisement, then opens MainActivity. With an "isMain" extra, onCreate first
 * looks up the device MAC and logs in on a worker thread, and mHandler hands the result back to
 * doDeviceLogin; without it, an ad starts at once. An ad is either a home ad from DataCenter (a
 * video streamed from mHomeAdRoot, or local image files rotated over the total time) or a splash
 * ad placed in fl_splash. mRunnable, once posted, reposts itself on mHandler until onDestroy
 * removes it, and does countdown work only while isRunning is set. Leaving the ad goes through
 * initAppData, which waits for the channel and elite data before startApp launches MainActivity
 * and finishes this activity.
 */
package com.prisario.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.prisario.R;
import com.prisario.bean.HomeAd;
import com.prisario.core.ImageManager;
import com.prisario.domain.AdTimeControler;
import com.prisario.domain.DataCenter;
import com.prisario.rpc.DeviceLoginCmd;
import com.prisario.rpc.GetChannelCmd;
import com.prisario.rpc.GetEliteCmd;
import com.prisario.util.HttpUtils;
import com.prisario.util.PreferencesUtils;
import com.prisario.util.SomeUtils;
import com.prisario.widget.LoadingDialog;
import com.qq.e.splash.SplashAd;
import com.qq.e.splash.SplashAdListener;
import com.galrania.core.rpc.Result;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAdActivity extends Activity {
	// 接口返回的广告
	private List<HomeAd> mHomeAds;
	private View mEnterBt;
	private View mEnterDetail;
	private TextView mPlayTimeTv;
	private ImageView mAdImageView;
	private VideoView mVideoView;
	private FrameLayout fl_splash;
	// 启动主程序时加载的对话框
	private LoadingDialog mLoadingDialog;
	// 是否来自重启广告页
	private boolean isReboot = false;
	// 当前图片or视频广告
	private boolean isVideoAd = true;
	// 当前广告的播放时间,默认为15秒
	private long mTimeTotal = 15;
	/**
	 * Seconds left in the countdown. For video ads each tick recomputes it from the playback
	 * position; for image and splash ads each one-second tick decrements it.
	 */
	private long mTimeLeft = 0;
	// 广告视频根地址
	private String mHomeAdRoot = "http://www.app-server.example/resource/homead/";
	/**
	 * Index of the next home ad to show. playImageAd advances it after each image, so start()
	 * posts mRunnable only for the first image, and later images just set isRunning again.
	 */
	private int mCurrentAd = 0;
	// 任务初始化标志
	private boolean isInitChannel = false;
	/**
	 * Set by the GetEliteCmd callback, or directly when DataCenter already holds the data;
	 * startApp proceeds only when this and isInitChannel are both true.
	 */
	private boolean isInitElite = false;
	private boolean isAutoLogin = false;
	// 当前广告ID
	private String mCurrentAdId = "";
	/**
	 * Link of the first home ad. When it is non-empty, showEnterBt reveals the detail button;
	 * startApp passes it on only if isOpenDetail is set.
	 */
	private String adUrl = "";
	// 是否点击详情按钮
	private boolean isOpenDetail = false;
	/**
	 * Gates the tick work in mRunnable without removing the posted runnable.
	 */
	private boolean isRunning = false;
	/**
	 * Set when the splash ad fails, so that mRunnable also runs updateErrorTime.
	 */
	private boolean isError = false;

	/**
	 * Created on the main thread with the activity, so messages sent by executeVerification's
	 * worker thread are handled here. what 0 carries the login status map and what 1 means the
	 * request threw; every listed status and the failure case lead to the same login.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				// status is always present in a what-0 map, because executeVerification puts it
				// before sending. A status other than these four calls nothing.
				if (map.get("status").equals("ok")) {
					doDeviceLogin();
				} else if (map.get("status").equals("no")) {
					doDeviceLogin();
				} else if (map.get("status").equals("error")) {
					doDeviceLogin();
				} else if (map.get("status").equals("used")) {
					doDeviceLogin();
				}
				break;
			case 1:
				doDeviceLogin();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_play_ad);

		// The "isMain" path verifies the device before any ad plays; the other path reads the
		// reboot flag first.
		if (getIntent().hasExtra("isMain")) {
			initPlayAd();

			// 查询设备MAC并登录认证服务器
			executeVerification();
		} else {
			initPlayAd();

			getIntentData();

			if (DataCenter.getInstance().isGDT()) {
				showSplashAd();
			} else {
				loadAndPlayAd();
			}

		}
	}

	private void doDeviceLogin() {
		new DeviceLoginCmd(this) {

			@Override
			public void no(Result result) {
				// A failed login still goes on to the ad, as yes does, only without an sn.
				if (DataCenter.getInstance().isGDT()) {
					showSplashAd();
				} else {
					loadAndPlayAd();
				}
			}

			@Override
			public void yes(Result result) {
				try {
					// The login reply bytes are decoded as UTF-8 and stored as the "sn"
					// preference.
					String sn = new String((byte[]) result.object, "utf-8");
					
					PreferencesUtils.putString(PlayAdActivity.this, "sn", sn);
					

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// mLoadingDialog exists here because initPlayAd runs before executeVerification in
				// onCreate.
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}

				if (DataCenter.getInstance().isGDT()) {
					showSplashAd();
				} else {
					loadAndPlayAd();
				}

			}
		}.execute();
	}

	private void executeVerification() {
		// Both HTTP calls run off the main thread; results come back only through mHandler
		// messages.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = HttpUtils.doGet("http://www.app-server.example/aite/getmac");
				Map<String, String> macMap = new HashMap<String, String>();
				try {
					// If this parse fails, macMap may lack entries, and the login URL then ends
					// with an empty usermac.
					JSONObject macState = new JSONObject(result);
					macMap.put("status", macState.getString("status"));
					macMap.put("usermac", macState.getString("usermac"));
					macMap.put("userip", macState.getString("userip"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				StringBuffer url = new StringBuffer("http://api.app-server.example");
				url.append("/authserver/appConnect!appLogin.action?usermac=");
				String macStatus = macMap.get("status");
				String userMac = macMap.get("usermac");
				// The MAC is appended in lower case only when the lookup's status is not "no"; for
				// example, status "ok" with usermac "AA:BB" yields usermac=aa:bb.
				if (macStatus != null && !macStatus.equals("no") && userMac != null) {
					url.append(userMac.toLowerCase());
				}

				try {
					String userInfo = HttpUtils.doGet(url.toString());
					JSONObject jObj = new JSONObject(userInfo);
					Map<String, String> map = new HashMap<String, String>();
					String status = jObj.getString("status");
					// getString throws when "phone" is missing, which sends message 1 instead of
					// 0.
					DataCenter.getInstance().setPhone(jObj.getString("phone"));
					
					if(!"ok".equals(status)) {
						String info = jObj.getString("info");
						map.put("info", info);
					} 
					
					map.put("status", status);
					
					
					Message msg = new Message();
					msg.what = 0;
					msg.obj = map;
					mHandler.sendMessage(msg);
				} catch (Exception exception) {
					Message msg = new Message();
					msg.what = 1; // 请求失败
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * findView creates mLoadingDialog and binds mVideoView, so this must run before any path that
	 * shows the dialog or touches the video.
	 */
	private void initPlayAd() {
		findView();
		mVideoView.resume();
		mEnterBt.setVisibility(View.GONE);
		mEnterDetail.setVisibility(View.GONE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// When the activity is reused with a new intent, onCreate does not run again, so the
		// reboot flag is refreshed here.
		isReboot = intent.hasExtra("reboot");
	}

	private void getIntentData() {
		isReboot = getIntent().hasExtra("reboot");
	}

	private void start() {
		isRunning = true;
		if (mCurrentAd == 0) {
			mHandler.post(mRunnable);
		}
	}

	/**
	 * The runnable stays posted; only its tick work is suspended.
	 */
	private void stop() {
		isRunning = false;
	}

	/**
	 * For image ads the total covers all images and a new image loads every total/N seconds.
	 * Example: three 5 s ads give mTimeTotal 15; when mTimeLeft is 10 and then 5, the elapsed 5
	 * and 10 are multiples of 15/3, so the second and third images show; at 0, showEnterBt runs.
	 */
	private void updateTime() {
		mPlayTimeTv.setVisibility(View.VISIBLE);
		if ((mTimeLeft > 0) && (mTimeLeft != mTimeTotal)) {
			// Without home ads (the splash stands in) there is no image to switch to.
			if (!isVideoAd && mHomeAds != null && mHomeAds.size() > 0) {
				if (((mTimeTotal - mTimeLeft) % (mTimeTotal / mHomeAds.size())) == 0) {
					playImageAd();
				}
			}
		}
		if (isVideoAd) {
			// The countdown follows playback: at 4600 ms into a 15 s video, 15 - 4600/1000 gives
			// 11.
			mTimeLeft = mTimeTotal - mVideoView.getCurrentPosition() / 1000;
		}
		mPlayTimeTv.setText(mTimeLeft + "秒");
		if (mTimeLeft <= 0) {
			showEnterBt();
		} else if (!isVideoAd) {
			mTimeLeft--;
		}
	}

	// 更新时间
	private void updateGDTTime() {
		if (mTimeLeft > 0) {
			mPlayTimeTv.setVisibility(View.VISIBLE);
			mPlayTimeTv.setText(mTimeLeft + "秒");
			mTimeLeft--;
		} 
	}

	private void updateErrorTime() {
		// Opens the main screen only while the loading dialog is still showing, and dismissing it
		// first keeps later ticks from launching again.
		if (mTimeLeft <= 0) {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
				noLoadStartApp();
			}
		} else {
			mPlayTimeTv.setVisibility(View.VISIBLE);
			mPlayTimeTv.setText(mTimeLeft + "秒");
			mTimeLeft--;
		}
	}

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (isRunning) {
				if (DataCenter.getInstance().isGDT()) {
					if(isError) {
						updateErrorTime();
					}
					updateGDTTime();
				} else {
					updateTime();
				}
				
			}

			// Video ticks every 200 ms, so the display tracks the playback position closely. Image
			// and splash ticks rely on the 1000 ms interval, because each tick subtracts one
			// second.
			if (isVideoAd) {
				mHandler.postDelayed(mRunnable, 200);
			} else {
				mHandler.postDelayed(mRunnable, 1000);
			}
		}
	};

	/**
	 * The first ad's isClick decides what happens: "true" shows the enter button and waits for a
	 * tap; any other value, with null or empty set to "false", stops the video and goes on to
	 * initAppData by itself. With no home ads, an error tip is shown and the activity finishes.
	 */
	private void showEnterBt() {
		if (mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}

		// 广告不可点击时直接进入app，没有广告数据时提示错误
		stop();
		mPlayTimeTv.setVisibility(View.GONE);
		if ((mHomeAds != null) && (mHomeAds.size() > 0)) {

			if ((mHomeAds.get(0).getIsClick() == null) || (mHomeAds.get(0).getIsClick().equals(""))) {
				mHomeAds.get(0).setIsClick("false");
			}

			if (!mEnterBt.isShown()) {
				if (mHomeAds.get(0).getIsClick().equals("true")) {
					mEnterBt.setVisibility(View.VISIBLE);
					mEnterBt.setAnimation(AnimationUtils.loadAnimation(this, R.anim.paly_ad_enter_bt_in));
				} else {
					mEnterBt.setVisibility(View.GONE);
					mEnterBt.setAnimation(AnimationUtils.loadAnimation(this, R.anim.paly_ad_enter_bt_in));
					mVideoView.stopPlayback();
					if (!mLoadingDialog.isShowing()) {
						mLoadingDialog.show();
					}
					initAppData();
					mEnterBt.setEnabled(false);
					mEnterBt.setClickable(false);
				}
			}
			if (!mEnterDetail.isShown() && adUrl.length() > 0) {
				mEnterDetail.setVisibility(View.VISIBLE);
			}
		} else {
			SomeUtils.errorTip(this,new StartActivity.ErrorCallBack (){
				@Override
				public void finishAct() {
					finish();
				} 
			});
		}
	}

	private void reset() {
		try {
			mTimeTotal = 15;
			mTimeLeft = 0;
			// stopPlayback sits inside the try so that a failure while resetting never stops the
			// new ad from loading.
			mVideoView.stopPlayback();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadAndPlayAd() {
		// 重置
		reset();

		mLoadingDialog.show();
		// 获取广告数据
		mHomeAds = DataCenter.getInstance().getHomeAds();

		// Without home ads the splash ad plays instead.
		if ((mHomeAds == null) || (mHomeAds.size() < 1)) {
			showSplashAd();
		} else {
			HomeAd item = mHomeAds.get(0);

			adUrl = item.getLinker();
			mCurrentAdId = item.getAdId();

			// The first ad's play time sets both the total and the remaining seconds.
			mTimeLeft = mTimeTotal = item.getPlayTimeInt(15);
			// Type "2" plays a landscape, full-screen video, type "1" plays portrait images, and
			// any other type goes straight to showEnterBt.
			if ("2".equals(item.getType())) {
				isVideoAd = true;
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				playVideoAd();
			} else if ("1".equals(item.getType())) {
				isVideoAd = false;
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				// Images share one countdown, e.g. 5 s per ad with 3 ads gives 15 s for both
				// fields.
				mTimeLeft = mTimeTotal *= mHomeAds.size();
				playImageAd();
			} else {
				showEnterBt();
			}
		}
	}

	private boolean isPlayedFinish() {
		// True once mCurrentAd passes the last index, e.g. 3 ads and mCurrentAd 3.
		return mHomeAds.size() < (mCurrentAd + 1);
	}

	private void playImageAd() {
		mAdImageView.setVisibility(View.VISIBLE);
		mVideoView.setVisibility(View.GONE);

		if (isPlayedFinish()) {
			return;
		}

		// Ticks pause while the bitmap is decoded and resume with start().
		stop();
		mLoadingDialog.show();
		// Image ads are read from the app's private files by path. A missing file switches
		// DataCenter to splash mode and shows the splash ad instead.
		File file = getFileStreamPath(mHomeAds.get(mCurrentAd).getPath());
		if (file.exists()) {
			Bitmap bitmap = ImageManager.getInstance().decodeSampledBitmapFromResource(file.getPath(), 0, 0);
			mLoadingDialog.dismiss();
			mAdImageView.setImageBitmap(bitmap);

			start();
			mCurrentAd++;	
		} else {
			DataCenter.getInstance().setGDT(true);
			showSplashAd();
		}

	}

	private void playVideoAd() {
		mAdImageView.setVisibility(View.GONE);
		mVideoView.setVisibility(View.VISIBLE);

		if (isPlayedFinish()) {
			return;
		}

		mVideoView.requestFocus();
		// Videos are streamed from mHomeAdRoot plus the ad's path rather than read from local
		// storage.
		mVideoView.setVideoURI(Uri.parse(mHomeAdRoot
				+ mHomeAds.get(mCurrentAd).getPath()));

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The ticker starts only once the video is prepared, so the countdown does not run
				// while it buffers.
				start();
				mLoadingDialog.dismiss();
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
				showEnterBt();
			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stop();
				showEnterBt();
				// handled here, so the completion listener does not show the buttons a second time
				return true;
			}
		});

		mVideoView.start();
	}

	private void initAppData() {
		// If all three cached values exist, the app starts at once. Otherwise the two commands run
		// side by side; each success calls startApp, and only the second one to finish passes its
		// flag check.
		boolean isFinish = DataCenter.getInstance().getChannelList() != null
				&& DataCenter.getInstance().getEliteContent() != null
				&& DataCenter.getInstance().getFlipAd() != null;
		if (isFinish) {
			isInitChannel = true;
			isInitElite = true;
			startApp();
		} else {
			new GetChannelCmd() {
				@Override
				public void yes(Result result) {
					super.yes(result);

					isInitChannel = true;
					startApp();
				}
			}.execute();

			new GetEliteCmd() {
				@Override
				public void yes(Result result) {
					super.yes(result);
					isInitElite = true;
					startApp();
				}
			}.execute();
		}
	}

	// 频道列表和精选数据初始化完毕后，才开启主界面
	private void startApp() {
		// Passes ad_url only when the detail button was clicked, and forwards "wbview_url" from
		// the intent that started this activity.
		if (isInitChannel && isInitElite) {
			AdTimeControler.getInstance().setToPlayAd(false);
			mVideoView.stopPlayback();
			Intent it = new Intent(this, MainActivity.class);
			if (isOpenDetail) {
				it.putExtra("ad_url", adUrl);
			} else {
				it.putExtra("ad_url", "");
			}
			it.putExtra("ad_id", mCurrentAdId);
			it.putExtra("wbview_url", getIntent().getStringExtra("wbview_url"));
			startActivity(it);
			finish();
		}
	}

	private void noLoadStartApp() {
		// Launches without checking isInitChannel or isInitElite, and unlike startApp it does not
		// forward "wbview_url".
		AdTimeControler.getInstance().setToPlayAd(false);
		mVideoView.stopPlayback();
		Intent it = new Intent(this, MainActivity.class);
		if (isOpenDetail) {
			it.putExtra("ad_url", adUrl);
		} else {
			it.putExtra("ad_url", "");
		}
		it.putExtra("ad_id", mCurrentAdId);
		startActivity(it);
		finish();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The position was saved in milliseconds as a long and is narrowed to int for seekTo.
		int position = (int) savedInstanceState.getLong("play_time");
		mVideoView.seekTo(position);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mVideoView != null) {
			outState.putLong("play_time", mVideoView.getCurrentPosition());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stop();
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		// Removing the callback ends the self-reposting loop; stop() alone would leave it posted.
		mHandler.removeCallbacks(mRunnable);
	}

	private void findView() {
		mAdImageView = (ImageView) findViewById(R.id.ad_image);
		mVideoView = (VideoView) findViewById(R.id.ad_video);
		mEnterBt = findViewById(R.id.enter_bt);
		mEnterDetail = findViewById(R.id.enter_detail);
		mPlayTimeTv = (TextView) findViewById(R.id.play_time_chronometer);

		mPlayTimeTv.setVisibility(View.GONE);
		mEnterBt.setVisibility(View.GONE);
		mEnterDetail.setVisibility(View.GONE);

		mAdImageView.setKeepScreenOn(true);
		mVideoView.setKeepScreenOn(true);

		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setText("正在加载数据...");
		
		fl_splash = (FrameLayout)findViewById(R.id.fl_splash);

		mEnterBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button disables itself after its first click, so initAppData and its
				// commands are not started twice from one button.
				mVideoView.stopPlayback();
				mLoadingDialog.show();
				initAppData();
				mEnterBt.setEnabled(false);
				mEnterBt.setClickable(false);
			}
		});
		mEnterDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes startApp pass adUrl on to MainActivity.
				isOpenDetail = true;
				mVideoView.stopPlayback();
				mLoadingDialog.show();
				initAppData();
				mEnterDetail.setEnabled(false);
				mEnterDetail.setClickable(false);
			}
		});
	}
	
	
	//GDT:开屏广告
	private void showSplashAd() {  
		// The splash ad is placed in fl_splash. When it appears, a 5-second countdown starts; on
		// failure isError is set and the main screen opens at once; on dismissal the main screen
		// also opens.
		new SplashAd(PlayAdActivity.this, fl_splash , "YOUR_GDT_APP_ID" , "YOUR_GDT_POS_ID" , new SplashAdListener() {  
           @Override  
           public void onAdPresent() {  
        	   startTime();
           }  
            
           @Override  
           public void onAdFailed(int errCode) {  
        	   mLoadingDialog.show();
        	   isError = true;
        	   noLoadStartApp();
           }  
            
           @Override  
           public void onAdDismissed() {  
               noLoadStartApp();
           }  
        });  
    } 
	
	// 开始计时
	private void startTime() {
		mTimeLeft = 5;
        // Clearing isVideoAd makes mRunnable repost at the one-second interval.
        isVideoAd = false;
        start();
	}
	
	/**
	 * Both callbacks are empty, so binding with this connection triggers no action here.
	 */
	ServiceConnection connection=new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

}
