/*
 * Launch screen that checks connectivity, gathers device and version data, shows a three-page
 * guide on first run, and then decides how to move on to PlayAdActivity. With no network it loops
 * through a settings dialog and onActivityResult until a connection exists. Otherwise initApp
 * prepares everything, and doStart waits two seconds before showing the guide or calling
 * verifyInfo. verifyInfo is the hub: it loads channel and elite data through loadMainInfo until
 * DataCenter holds both, then either checks the user on a worker thread (only when the background
 * version fetch succeeded) or goes straight to doDeviceLogin. Worker threads report back through
 * mHandler on the main thread, and failures converge on reTip, whose dialog restarts verifyInfo.
 */
package com.prisario.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.prisario.R;
import com.prisario.core.ImageManager;
import com.prisario.domain.AdTimeControler;
import com.prisario.domain.DataCenter;
import com.prisario.rpc.DeviceLoginCmd;
import com.prisario.rpc.GetChannelCmd;
import com.prisario.rpc.GetEliteCmd;
import com.prisario.rpc.InstallCmd;
import com.prisario.util.HttpUtils;
import com.prisario.util.PreferencesUtils;
import com.prisario.util.SomeUtils;
import com.prisario.widget.CustomAlertDialog;
import com.prisario.widget.LoadingDialog;
import com.galrania.core.ApplicationContext;
import com.galrania.core.VersionSelecter;
import com.galrania.core.rpc.Result;
import com.galrania.core.util.DeviceUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入口程序
 */
public class StartActivity extends Activity {
	public static final String NETWORKRECEIVER_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	// 引导页面背景图
	private static final int[] FLIPING_IMAGES = {
			R.drawable.ic_guide_1, R.drawable.ic_guide_2,
			R.drawable.ic_guide_3 };

	private View contentView;
	private boolean isRegister = false;
	private BroadcastReceiver netReceiver;
	/**
	 * Set true by the getHzVersion worker thread only after an HTTP 200, and read on the main
	 * thread in verifyInfo, hence volatile; if that fetch has not finished when verifyInfo reads
	 * it, the user check is skipped.
	 */
	private volatile boolean isXWC = false;
	/**
	 * Set in onDestroy so that reTip stops showing dialogs once the activity is gone.
	 */
	private boolean isFinish = false;
	
	// 首次加载
	// 引导界面
	private View in_guide;
	private View mEnterBt;
	private List<View> mPageViews;// 缓存的不停填充的View
	private LoadingDialog mLoadingDialog;// 加载对话框
	private ViewPager mViewPager;// 引导界面翻页代码
	/**
	 * Once true, verifyInfo no longer reloads data and loadMainInfo does nothing; the failure
	 * callback in doDeviceLogin resets it so a retry starts over.
	 */
	private boolean isVerifying = false;// 标志是否点击过一次

	/**
	 * Both flags must be true before doDeviceLogin does anything; they are set by the fetch
	 * callbacks in loadMainInfo, or together by isInitData when DataCenter already holds the data.
	 */
	private boolean isInitChannel = false;
	private boolean isInitElite = false;
	/**
	 * Guards reTip so that overlapping failures, such as both fetches failing, raise a single
	 * retry dialog.
	 */
	private boolean isShowTip = false;
	private boolean isDeviceLogin = false;
	
	private WebView wbview_ver;
	public String mCurVersion;// 当前版本号

	/**
	 * Message codes for mHandler: USER_YZ carries a status map from verificationUser,
	 * USER_CONNECTION_ERROR carries nothing.
	 */
	private final int USER_YZ = 0;
	private final int USER_CONNECTION_ERROR = 1;
	
	/**
	 * Created during construction on the main thread, so messages sent from worker threads are
	 * handled on the UI thread. Status "no" opens the registration page, while "ok", "error",
	 * "used" and connection errors all continue to device login; any other status leaves the flow
	 * where it is.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Map<String, String> userYZ = null;
			switch (msg.what) {
			case USER_YZ:
				userYZ = (HashMap<String, String>) msg.obj;
				if (userYZ.get("status").equals("ok")) {
					doDeviceLogin();
				} else if (userYZ.get("status").equals("no")) {
					loadPortal();
				} else if (userYZ.get("status").equals("error")) {
					doDeviceLogin();
				} else if (userYZ.get("status").equals("used")) {
					doDeviceLogin();
				}
				break;
			case USER_CONNECTION_ERROR:
				doDeviceLogin();
				break;
			}
		}
	};

	/**
	 * The splash layout is kept in contentView so the guide's enter button can later change its
	 * background.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = LayoutInflater.from(StartActivity.this).inflate(
				R.layout.layout_splash, null);
		setContentView(contentView);
		// Without a network the settings dialog is shown, and initApp waits for onActivityResult.
		if (!checkNet()) {
			toConnectWIFI();
		} else {
			initApp();
		}
	}

	// 初始化操作
	private void initApp() {
		// initView must come first, because initWebView, findView and doStart all use the views it
		// looks up.
		initView();
		initWebView();
		Intent mainService = new Intent("com.mainload.service");
		mainService.setPackage(getPackageName());
		mainService.putExtra("isStart", true);
		startService(mainService);
		// getVersion must run before commitInstallStatistics, whose preference key includes
		// mCurVersion.
		getVersion();
		getDeviceInfo();
		commitInstallStatistics();
		// Runs on its own thread; its outcome decides in verifyInfo whether the user check
		// happens.
		getHzVersion();
		ApplicationContext.getInstance().setApplication(getApplication());
		ImageManager.getInstance().initialize(getApplicationContext());
		// Guide views are wired only on first launch; in_guide stays hidden until the delayed task
		// in doStart shows it.
		if (isFirst()) {
			// 首次加载
			findView();
			init();
		}
		doStart();
	}

	// 检查网络,判断是否断网
	private boolean checkNet() {
		return DeviceUtil.isNetworkAvailable(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!DeviceUtil.isNetworkAvailable(this)) {
			toConnectWIFI();
		} else {
			initApp();
		}
	}
	
	// 跳转到系统设置
	private void doSetting() {
		try {
			Intent intent;
			// API 10 and up open the Wi-Fi settings directly, while older versions launch the
			// settings app by component name; any failure to start it closes the activity.
			if (VersionSelecter.hasAPI10()) {
				intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			} else {
				intent = new Intent();
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
				intent.setAction(Intent.ACTION_VIEW);
			}
			startActivityForResult(intent, 100);
		} catch (Exception e) {
			finish();
		}
	}
	
	/**
	 * 获取MAC地址和IP
	 */
	private void getDeviceInfo() {
		// Stores the Wi-Fi MAC (lower-cased, or empty when absent) and the IP in the
		// drvice_address preferences, the same file getHzVersion writes to.
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String macAdress = info.getMacAddress();
		int ipAddress = info.getIpAddress();
		String ip = intToIp(ipAddress);
		SharedPreferences mySharedPreferences = getSharedPreferences("drvice_address", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		// 没有 Wi-Fi 时 MAC 可能为 null
		editor.putString("mac", macAdress == null ? "" : macAdress.toLowerCase());
		editor.putString("ip", ip);
		editor.commit();
	}
	
	private void getHzVersion(){
		new Thread(new Runnable() {	
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// Runs off the main thread because the request blocks. A 200 stores the body and
				// status and sets isXWC; a 404 stores only the status; other codes and exceptions
				// store nothing, leaving isXWC false. The connection manager is shut down in every
				// case.
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet("http://www.portal.example/version.html");
				HttpResponse response;
				try {
					response = client.execute(request);
					HttpEntity entity = response.getEntity();
					int statusCode = response.getStatusLine().getStatusCode();
					SharedPreferences mySharedPreferences = getSharedPreferences("drvice_address", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = mySharedPreferences.edit();
					switch (statusCode) {
					case HttpStatus.SC_OK :
						String versionInfo = HttpUtils.readMyInputStream(entity.getContent());
						editor.putString("hz_version",versionInfo);
						editor.putString("conn_hz_status",""+statusCode);
						isXWC = true;
						break;
					case HttpStatus.SC_NOT_FOUND:
						editor.putString("conn_hz_status",""+statusCode);
						break;
					}
					editor.commit();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
			
			}
		}).start();
		
	}
	
	// 将获取的int转为真正的ip地址
	public static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	// 提交安装数据统计
	private void commitInstallStatistics() {
		// Reports an install once per app version: the flag key is built from mCurVersion, so
		// moving from V1.0 to V1.1 reports again. The flag is committed before InstallCmd runs, so
		// a failed report is not repeated. If getVersion failed, the key ends in "null".
		SharedPreferences sp = this.getSharedPreferences("aiter",
				Context.MODE_PRIVATE);
		boolean isCommitInstallInfo = sp.getBoolean("app_installed_"
				+ mCurVersion, false);
		if (!isCommitInstallInfo) {
			Editor editor = sp.edit();
			editor.putBoolean("app_installed_" + mCurVersion, true);
			editor.commit();
			InstallCmd cmd = new InstallCmd(StartActivity.this);
			cmd.execute();
		}
	}

	// 获取版本信息
	private void getVersion() {
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
			// The prefix V is added to versionName, so 2.3 gives "V2.3"; on lookup failure
			// mCurVersion stays null, and null is what DataCenter receives.
			mCurVersion = "V" + pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		DataCenter.getInstance().setCurrentAppVersion(mCurVersion);
	}

	protected void onResume() {
		super.onResume();
		AdTimeControler.getInstance().clearTwoTimer();
		AdTimeControler.getInstance().setToPlayAd(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isFinish = true;
		if (isRegister) {
			if (null != netReceiver)
				getApplicationContext().unregisterReceiver(netReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and handed to SomeUtils.goHome instead of the default finish;
		// other keys keep their default handling.
		boolean r = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SomeUtils.goHome(this);
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}

	// 页面加载
	private void doStart() {
		// The two-second delay keeps the splash visible. isFirst reads the same preference that
		// initApp checked, so the guide is shown only when findView and init prepared it.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (isFirst()) {
					in_guide.setVisibility(View.VISIBLE);
				} else {
					verifyInfo();
				}
			}
		}, 2000);
	}

	/**
	 * 判断是否是第一次开启应用
	 */
	private boolean isFirst() {
		SharedPreferences sp = this.getSharedPreferences("aiter",
				Context.MODE_PRIVATE);
		// A missing key counts as first launch; resetNotFirst writes false when the guide's enter
		// button is pressed.
		return sp.getBoolean("is_first", true);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		in_guide = findViewById(R.id.in_guide);
		wbview_ver = (WebView)findViewById(R.id.wv_ver);
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setText("正在加载数据...");
	}

	/**
	 * 引导页面处理
	 */
	private void init() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initFlippingPages();
		mEnterBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetNotFirst();
				in_guide.setVisibility(View.GONE);
				// Using the last guide image as the background keeps the same picture on screen
				// after the guide is hidden, while verification runs.
				contentView.setBackgroundResource(FLIPING_IMAGES[FLIPING_IMAGES.length-1]);
				verifyInfo();
			}
		});
	}

	/**
	 * 查找View
	 */
	private void findView() {
		// Looks inside in_guide, so initView must have run first. The enter button starts hidden
		// and is shown by the page listener on the last page.
		mEnterBt = in_guide.findViewById(R.id.enter_bt);
		mViewPager = (ViewPager) in_guide.findViewById(R.id.flipping_pages);
		mViewPager.setVisibility(View.VISIBLE);
		mEnterBt.setVisibility(View.GONE);
	}

	// 引导页面翻页处理
	private final class FilppingPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return FLIPING_IMAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Adds the cached view for this position to the pager and returns that view as the page
		 * key, which is why isViewFromObject compares identity; destroyItem removes the same
		 * cached view, so it can be added again later.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mPageViews.get(position), 0);
			return mPageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mPageViews.get(position));
		}
	}

	/**
	 * Builds one full-size ImageView per FLIPING_IMAGES entry up front. With three images, the
	 * enter button appears only when page index 2 is selected and hides again if the user swipes
	 * back.
	 */
	private void initFlippingPages() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPageViews = new ArrayList<View>();
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.FILL_PARENT,
				android.widget.LinearLayout.LayoutParams.FILL_PARENT);
		for (int i = 0; i < FLIPING_IMAGES.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(params);
			resetImage(iv);
			iv.setImageResource(FLIPING_IMAGES[i]);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			mPageViews.add(iv);
		}
		mViewPager.setAdapter(new FilppingPagerAdapter());
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			public void onPageSelected(int position) {
				if (position == mViewPager.getAdapter().getCount() - 1) {
					mEnterBt.setVisibility(View.VISIBLE);
				} else {
					mEnterBt.setVisibility(View.GONE);
				}
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * setFitsSystemWindows exists only from API 14, hence the version check.
	 */
	private void resetImage(ImageView iv) {
		if (VersionSelecter.hasAPI14()) {
			iv.setFitsSystemWindows(true);
		}
	}

	private void resetNotFirst() {
		SharedPreferences sp = getSharedPreferences("aiter", MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("is_first", false);
		editor.commit();
		editor.clear();
	}

	/**
	 * 校验是否能进入主界面
	 */
	private void verifyInfo() {
		// While data is missing or a verification is already running, this goes to loadMainInfo,
		// which does nothing when isVerifying is true, so repeated calls during a login are
		// ignored. Otherwise it marks verification as started and picks the user check only when
		// the version page returned 200.
		if (!isInitData() || isVerifying) {
			loadMainInfo();
		} else {
			isVerifying = true;
			if(isXWC){
				verificationUser();
			}else {
				doDeviceLogin();
			}
		}
	}

	/**
	 * 判断是否获取到了详细信息
	 */
	private boolean isInitData() {
		// Fails when the channel list is null unless isGDT is true, when the elite content is
		// null, or when either list is empty. For example, with isGDT true, no channel list and
		// two elite entries, it passes. Success also sets both init flags so doDeviceLogin may
		// proceed; the single & evaluates both sides.
		boolean isInit = true;
		if((DataCenter.getInstance().isGDT() ? false : true) & (DataCenter.getInstance().getChannelList() == null)){
			isInit = false;
		}else if(null == DataCenter.getInstance().getEliteContent()){
			isInit = false;
		}else if(DataCenter.getInstance().getChannelList() != null && DataCenter.getInstance().getChannelList().size() <= 0){
			isInit = false;
		} else if(DataCenter.getInstance().getEliteContent().size() <= 0){
			isInit = false;
		}else {
			isInitChannel = true;
			isInitElite = true;
		}
		return isInit;
	}
	
	/**
	 * Does nothing until both data flags are set. It hides and reshows the loading dialog, and
	 * clears isShowTip so that a later failure can show its retry dialog.
	 */
	private void doDeviceLogin() {
		if (isInitChannel && isInitElite) {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			isShowTip = false;
			if (!mLoadingDialog.isShowing()) {
				mLoadingDialog.show();
			}
			if (!isDeviceLogin) {
				new DeviceLoginCmd(this) {
					public void yes(final Result result) {
						try {
							// The login result is raw bytes, decoded as UTF-8 and kept as the sn
							// preference; a decoding failure is only logged, and startPlay still
							// runs.
							String sn = new String((byte[])result.object,"utf-8");
							PreferencesUtils.putString(StartActivity.this,"sn", sn);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
						startPlay();
					}

					public void no(final Result result) {
						isShowTip = false;
						// 重试时重新校验并登录
						isDeviceLogin = false;
						isVerifying = false;
						reTip();
					}
				}.execute();
			}
		}
	}

	/**
	 * Opens PlayAdActivity with reboot=true and finishes, so back cannot return to the splash.
	 */
	private void startPlay() {
		Intent it = new Intent(StartActivity.this, PlayAdActivity.class);
		it.putExtra("reboot", true);
		startActivity(it);
		finish();
	}

	private void reTip() {
		// Skipped when a retry dialog is already up or the activity is destroyed. The button shows
		// the loading dialog and reruns verifyInfo, which either refetches data or retries the
		// login, depending on isInitData.
		if (isShowTip == false && !isFinish) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this)
					.setTitle("提示:").setMessage("网络不稳定,请重试!").setCancelable(true)
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (!mLoadingDialog.isShowing()) {
								mLoadingDialog.show();
							}
							verifyInfo();
						}
					});
			builder.create().show();
			isShowTip = true;
		}
	}

	private void verificationUser() {
		// Makes two blocking requests on a worker thread. If the first response does not parse,
		// the map stays empty and the MAC parameter is left blank. The second response's status
		// goes to mHandler as USER_YZ, with info added when status is not ok; any exception,
		// including a missing phone or info field, becomes USER_CONNECTION_ERROR.
		new Thread(new Runnable() {
			public void run() {
				String result = HttpUtils.doGet("http://www.portal.example/aite/getmac");
				Map<String, String> macMap = new HashMap<String, String>();
				try {
					JSONObject macState = new JSONObject(result);
					macMap.put("status", macState.getString("status"));
					macMap.put("usermac", macState.getString("usermac"));
					macMap.put("userip", macState.getString("userip"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StringBuffer url = new StringBuffer("http://api.app.portal.example");
				url.append("/authserver/appConnect!appLogin.action");
				url.append("?usermac=");
				// getmac 失败时 status 和 usermac 都没有, usermac 参数为空
				if (macMap.get("status") != null && !macMap.get("status").equals("no")
						&& macMap.get("usermac") != null) {
					url.append(macMap.get("usermac").toLowerCase());
				}
				
				@SuppressWarnings("deprecation")
				HttpClient client = new DefaultHttpClient();
				@SuppressWarnings("deprecation")
				HttpGet request = new HttpGet(url.toString());
				HttpResponse response;
				try {
					response = client.execute(request);
					HttpEntity entity = response.getEntity();
					String userInfo = HttpUtils.readMyInputStream(entity.getContent());
					JSONObject jObj = new JSONObject(userInfo);
					Map<String, String> map = new HashMap<String, String>();
					String status = jObj.getString("status");
					DataCenter.getInstance().setPhone(jObj.getString("phone"));
					if (!"ok".equals(status)) {
						String info = jObj.getString("info");
						map.put("info", info);
					}
					map.put("status", status);
					Message msg = new Message();
					msg.what = USER_YZ;
					msg.obj = map;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = USER_CONNECTION_ERROR;
					mHandler.sendMessage(msg);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	// 加载web页面提示注册
	private void loadPortal(){
		// Shows the web view over the splash for registration; the WebViewClient set in
		// initWebView resumes the flow when that page navigates to one of its marker URLs.
		wbview_ver.setVisibility(View.VISIBLE);
		wbview_ver.loadUrl("http://www.portal.example/aite/appregister");
	}

	@SuppressLint("SetJavaScriptEnabled") 
	private void initWebView() {
		wbview_ver.getSettings().setJavaScriptEnabled(true);
		wbview_ver.getSettings().setLoadsImagesAutomatically(true);
		wbview_ver.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wbview_ver.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wbview_ver.getSettings().setDomStorageEnabled(true);
		wbview_ver.getSettings().setSupportZoom(true);
		wbview_ver.getSettings().setBuiltInZoomControls(true);
		wbview_ver.setHorizontalScrollBarEnabled(false);
		wbview_ver.setVerticalScrollbarOverlay(true);
		wbview_ver.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wbview_ver.requestFocus();
		wbview_ver.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wbview_ver.getSettings().setUseWideViewPort(true);
		wbview_ver.getSettings().setLoadWithOverviewMode(true);
		// Navigation to either marker URL ends the web step: the URL is not loaded, and the flow
		// goes to device login when the data is ready, or reloads the data otherwise. All other
		// URLs load normally.
		wbview_ver.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result;
				if (url.indexOf("http://goto.html") > -1 || url.indexOf("http://www.baidu.com") > -1) {
					if (isInitData()) {
						doDeviceLogin();
					} else {
						loadMainInfo();
					}
					result = true;
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Any finished page dismisses the loading dialog left showing by the flow.
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Errors only raise a toast; the flow does not continue from here.
				Toast.makeText(StartActivity.this, "加载页面数据失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 下载Banner信息第一步
	 */
	private void loadMainInfo() {
		// Starts both fetches in parallel. Each success sets its flag, runs the command's own yes
		// handling, then calls verifyInfo. If the other data is not yet in DataCenter, isInitData
		// fails and both fetches start again. Either failure goes to reTip.
		if (!isVerifying) {
			if (!mLoadingDialog.isShowing()) {
				mLoadingDialog.show();
			}
			new GetChannelCmd() {
				public void yes(Result result) {
					isInitChannel = true;
					super.yes(result);
					verifyInfo();
				}

				public void no(Result result) {
					reTip();
				}
			}.execute();
			new GetEliteCmd() {
				public void yes(Result result) {
					isInitElite = true;
					super.yes(result);
					verifyInfo();
				}

				public void no(Result result) {
					reTip();
				}
			}.execute();
		}
	}

	/**
	 * 连接网络
	 */
	private CustomAlertDialog mDialog;

	/**
	 * The dialog cannot be cancelled: the confirm button opens settings through doSetting, and the
	 * cancel button closes the activity, so these are the only ways out.
	 */
	private void toConnectWIFI() {
		mDialog = new CustomAlertDialog(this);
		mDialog.setTitleText("提示");
		mDialog.setMessageGravity(Gravity.LEFT);
		mDialog.setMessageText("当前网络不可用，进行网络设置?");
		mDialog.setSureText("设置");
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnClickListener(new CustomAlertDialog.OnClickListener() {

			public void onSureClick(CustomAlertDialog dialog, View v) {
				doSetting();
			}

			public void onCancelClick(CustomAlertDialog dialog, View v) {
				finish();

			}
		});
		mDialog.show();
	}

	public interface ErrorCallBack {
		public void finishAct();
	}
}
