/*
 * Runs the news home screen: a flip-view carousel of pages, a WebView for channel and ad pages, a
 * left sliding menu of channels, an about-us panel, a local HTML overlay, banner and interstitial
 * ads, and an update check. onCreate wires the views, then loads the ad_url extra into the WebView
 * or builds the carousel at once. Background work (the 10-hour thread, the one-shot Timer, the
 * version request, the network probe) never touches views directly; it posts to the single
 * `handler`, which switches on msg.what. Which panel is visible is shared state, reset together by
 * resetMain, resetFlipView and the back key, and these also cancel the interstitial timer.
 */
package com.prisario.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisario.R;
import com.prisario.adapter.FlipViewAdapter;
import com.prisario.adapter.LeftGridViewAdapter;
import com.prisario.bean.Channel;
import com.prisario.domain.AdTimeControler;
import com.prisario.domain.DataCenter;
import com.prisario.domain.EnumTodayJobType;
import com.prisario.rpc.ClickUrlCmd;
import com.prisario.rpc.user.DoTodayJob;
import com.prisario.util.DownloadService;
import com.prisario.util.HttpUtils;
import com.prisario.util.SomeUtils;
import com.prisario.widget.CustomWebView;
import com.prisario.widget.flip.FlipView;
import com.prisario.widget.slid.SlidingMenu;
import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.ads.AdView;
import com.qq.e.ads.InterstitialAd;
import com.qq.e.ads.InterstitialAdListener;
import com.galrania.core.VersionSelecter;
import com.galrania.core.util.DeviceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class MainActivity extends AnimationActivity {

	private View mTitleBar;
	private CustomWebView mWebView;
	private ProgressBar mProgressBar;
	private View mAboutUsLayout;
	private WebView mAboutWebView;
	private FlipView mFlipView;
	private FlipViewAdapter mFlipViewAdapter;

	private BaseAdapter mLeftGridViewAdapter;

	private SlidingMenu mSlidingLayout;
	/**
	 * -1 means back has not been pressed yet, so the first press is always more than 1500 ms after
	 * it and shows the exit toast.
	 */
	private long mKeyBackDownTime = -1l;
	/**
	 * Its parity picks the menu for the menu key: 0 opens the left one, 1 the right one, 2 the
	 * left again.
	 */
	private int mKeyMenuDownCount = 0;
	/**
	 * Holds the ad_url extra; once loaded it is replaced by the marker "url_opened", which tells
	 * the back key and channel clicks that the carousel was never built.
	 */
	String adUrl = "";
	/**
	 * Set once the carousel has been built lazily after a URL-mode start, so that path calls
	 * initFlipView at most once.
	 */
	boolean isFlipViewInitedInUrlMode = false;
	private TextView tv_test;
	private ImageView iv_cancel;
	private RelativeLayout rl_gycm;
	private WebView wv_gycm;
	/**
	 * Guards startTimerTask so only one interstitial timer is armed per web session; cleared
	 * whenever the carousel is shown again.
	 */
	private boolean isCallTimerTask = false;
	/**
	 * Read by handler case 2: a timer message that arrives after stopTimer or a back press is
	 * dropped.
	 */
	private boolean isInterstitialCancelled = false;
	/**
	 * Becomes true when the user closes the overlay, and later page loads then stop showing it
	 * again.
	 */
	private boolean isCloseGycm = false;
	/**
	 * Set by wbDoPlayAd; after that, portal URLs are ignored instead of launching PlayAdActivity a
	 * second time.
	 */
	private boolean isToPlay = false;
	/**
	 * False while an interstitial is loading or on screen; the showGg message shows a new one only
	 * when this is true again.
	 */
	private boolean isCloseInterstitialAd = true;
	private RelativeLayout bannerContainer;
	private FrameLayout frameLayout;
	/**
	 * Interrupted in onDestroy, which makes MyThread's sleep throw and its loop return.
	 */
	private Thread mAdThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCreate...");
		// The back-play flag is reset on every create; isInternet sets it before relaunching, and
		// the showGg case reads it.
		DataCenter.getInstance().setBackPlay(false);
		setContentView(R.layout.layout_main);

		// Must run first, because every init method below dereferences the fields it fills.
		findView();
		commitAdStatistics();
		initWebView();
		initTitleBar();
		initSlidingLayout();

		adUrl = getIntent().getStringExtra("ad_url");
		wbview_url = getIntent().getStringExtra("wbview_url");

		// In URL mode the carousel is left unbuilt (mFlipViewAdapter stays null) until the back
		// key or a non-web channel builds it.
		if (!adUrl.equals("")) {
			mWebView.load(adUrl);
			adUrl = "url_opened";
		} else {
			initFlipView();
		}
		initAboutUsLayout();
		
		bannerContainer = (RelativeLayout) findViewById(R.id.bannercontainer);
		// Posts message 1 to the handler every 10 hours until interrupted.
		mAdThread = new Thread(new MyThread());
		mAdThread.start();
		
		startDownService();
		
		refresh();
		// A non-empty wbview_url extra overrides the home view: the carousel is hidden and that
		// page is loaded into the WebView.
		if(wbview_url!=null && wbview_url.length()>0)
		{
			mFlipView.setVisibility(View.GONE);
			mWebView.load(wbview_url);
		}
	}

	private void clearAllCookies() {
		// createInstance must come before CookieSyncManager.getInstance(), or there is no instance
		// to sync.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent() return the new intent, which commitAdStatistics and the
		// check below depend on.
		setIntent(intent);
		commitAdStatistics();
		// Nulling the adapter forces refreshLeftMenu to build a new one from the current channel
		// list.
		mLeftGridViewAdapter = null;
		// When the new intent carries a wbview_url, the menu, user info and carousel are left as
		// they are.
		if (getIntent() != null && getIntent().getStringExtra("wbview_url") == null) {
			refreshLeftMenu();
			refreshUserInfo();
			resetFlipView();
		}
	}

	void startDownService(){
		Intent intent = new Intent(this, DownloadService.class);  
		startService(intent);
	}

	/**
	 * Acts only on a non-empty ad_id extra: sends home-ad statistics, then elite-ad statistics for
	 * the first flip ad, or opens StartActivity when there is no flip ad. An empty ad list makes
	 * get(0) throw; the exception is printed, so neither branch runs.
	 */
	private void commitAdStatistics() {
		if (getIntent().hasExtra("ad_id")) {
			String homeAdId = getIntent().getStringExtra("ad_id");
			if (!TextUtils.isEmpty(homeAdId)) {
				SomeUtils.commitHomeAdStatistics(homeAdId);
				try {
					if (DataCenter.getInstance().getFlipAd() != null
							&& DataCenter.getInstance().getFlipAd().getAdList().get(0) != null) {
						SomeUtils.commitEliteAdStatistics(DataCenter.getInstance().getFlipAd()
								.getAdList().get(0).getAdId(), MainActivity.this);
					} else {
						doStart();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	void doStart() {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, StartActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// The main WebView runs scripts, may open windows and uses DOM storage, and never reads
		// the cache; the cache is also cleared below.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setGeolocationEnabled(true);// 启用地理定位
		mWebView.getSettings().setBuiltInZoomControls(false);// 隐藏放大缩小按钮
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setHorizontalScrollBarEnabled(false);//水平不显示
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebChromeClient(new AiterWebChromeClient());
		mWebView.setWebViewClient(new AiterWebViewClient());

		// 4.4 以下先不自动加载图片，页面加载完成后再打开
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mWebView.getSettings().setLoadsImagesAutomatically(true);
		} else {
			mWebView.getSettings().setLoadsImagesAutomatically(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and up the WebView is drawn in software rather than with a hardware layer.
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// isBlockNetWorkImage starts true, so network images stay blocked until onProgressChanged
		// first reaches 100 and lifts the block.
		mWebView.getSettings().setBlockNetworkImage(isBlockNetWorkImage);// 把图片加载放在最后来加载渲染

		mWebView.requestFocus();

		mWebView.clearCache(true);
		
		// The overlay WebView only shows a local asset page and has its own settings: scripts on,
		// no cache, no zoom.
		wv_gycm.getSettings().setJavaScriptEnabled(true);
		wv_gycm.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv_gycm.getSettings().setSupportZoom(false);

	}

	private void initFlipView() {
		// When the adapter reports an error, finishAct replaces this activity with PlayAdActivity
		// and passes along the URL last loaded in the WebView.
		mFlipViewAdapter = new FlipViewAdapter(this, mFlipView, mWebView, new StartActivity.ErrorCallBack() {

			@Override
			public void finishAct() {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, PlayAdActivity.class);
				intent.putExtra("isMain", true);
				intent.putExtra("wbview_url", wbview_url);
				startActivity(intent);
				finish();
			}

		});
		mFlipView.setAdapter(mFlipViewAdapter);
		// Hiding the carousel pauses it; showing it again resumes it and brings the banner back,
		// which onProgressChanged hides.
		mFlipView.setOnVisibilityChangedListener(new FlipView.OnVisibilityChangedListener() {

			@Override
			public void onVisibilityChanged(int visibility) {
				if (visibility != View.VISIBLE) {
					mFlipView.onPause();
				} else {
					bannerContainer.setVisibility(View.VISIBLE);
					mFlipView.onResume();
				}
			}
		});
		if (DataCenter.getInstance().getSlidingIgnoredView() != null) {
			mSlidingLayout.addIgnoredView(DataCenter.getInstance().getSlidingIgnoredView());
		}

		// The DataCenter view is registered as ignored by the sliding menu only while page 0 is
		// shown, and removed on every other page.
		mFlipView.setOnViewFlipListener(new FlipView.ViewFlipListener() {

			@Override
			public void onViewFlipped(View view, int position) {
				/**
				 * 添加/移除被滑动忽略的View
				 */
				if (DataCenter.getInstance().getSlidingIgnoredView() != null) {
					if (position == 0) {
						mSlidingLayout.addIgnoredView(DataCenter.getInstance().getSlidingIgnoredView());
					} else {
						mSlidingLayout.removeIgnoredView(DataCenter.getInstance().getSlidingIgnoredView());
					}
				}
			}
		});
		// Building the carousel always hides the WebView and overlay, so the screen goes back to
		// the carousel.
		rl_gycm.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
	}

	private void initAboutUsLayout() {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			((TextView) mAboutUsLayout.findViewById(R.id.version_tv)).setText("当前版本为V" + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mAboutWebView = (WebView) mAboutUsLayout.findViewById(R.id.about_webview);
		mAboutWebView.getSettings().setJavaScriptEnabled(true);
		// Links tapped in the about page load in the same WebView instead of leaving the app.
		mAboutWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		mAboutWebView.loadUrl("http://www.newsportal.example/resource/aboutus");
	}

	private void initTitleBar() {
		View titleLeftBt = mTitleBar.findViewById(R.id.title_left_iv);
		View titleBackBt = mTitleBar.findViewById(R.id.title_back_iv);
		// The back arrow stays hidden until the about-us button shows it; tapping it runs
		// resetMain.
		titleBackBt.setVisibility(View.GONE);

		titleLeftBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLeftSliding();
			}
		});

		titleBackBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetMain();
			}
		});

	}

	/**
	 * Returns to the carousel: both menus are closed, the logo title is restored, the other panels
	 * are hidden, and the timer is cancelled with isCallTimerTask cleared so the next web session
	 * can arm it again.
	 */
	private void resetMain() {
		openLeftSliding(false);
		openRightSliding(false);
		mTitleBar.findViewById(R.id.title_logo).setVisibility(View.VISIBLE);
		mTitleBar.findViewById(R.id.title_text_tv).setVisibility(View.GONE);
		mTitleBar.findViewById(R.id.title_back_iv).setVisibility(View.GONE);
		mAboutUsLayout.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
		rl_gycm.setVisibility(View.GONE);
		isCallTimerTask = false;
		mFlipView.setVisibility(View.VISIBLE);
		stopTimer();
	}

	private void initSlidingLayout() {
		mSlidingLayout = new SlidingMenu(this);
		mSlidingLayout.setMode(0);// 左侧菜单
		mSlidingLayout.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);// 全屏可滑出
		mSlidingLayout.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
		mSlidingLayout.setShadowDrawable(R.drawable.shape_sliding_menu_shadow);
		// The content keeps a quarter of the screen when the menu is open; on a 1080 px wide
		// screen the offset is 270 px.
		mSlidingLayout.setBehindOffset((int) (DeviceUtil.getScreenWidth(this) * 0.25));
		mSlidingLayout.attachToActivity(this, 0);
		mSlidingLayout.setMenu(R.layout.menu_left);

		final View leftMenu = mSlidingLayout.getMenu();
		View aboutUsBt = leftMenu.findViewById(R.id.about_us_iv);

		// Builds the channel grid now if the channel list is already loaded; otherwise onResume or
		// onNewIntent tries again.
		refreshLeftMenu();

		aboutUsBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLeftSliding(false);
				mFlipView.setVisibility(View.GONE);
				mTitleBar.findViewById(R.id.title_logo).setVisibility(View.GONE);
				mTitleBar.findViewById(R.id.title_text_tv).setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mAboutUsLayout.setVisibility(View.VISIBLE);
				mTitleBar.findViewById(R.id.title_back_iv).setVisibility(View.VISIBLE);

			}
		});

		mSlidingLayout.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onOpened() {
				// Once fully open the menu is set to full opacity, because the transformer below
				// stops just short of 1.
				if (VersionSelecter.hasAPI11()) {
					leftMenu.setAlpha(1);
				} else {
					setAlpha(leftMenu, 255);
				}
				refreshUserScore();
			}
		});

		mSlidingLayout.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {

			@Override
			@SuppressLint("NewApi")
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Fades the menu in as it opens: at percentOpen 0.5, alpha = 0.42 × 1.08 = 0.4536;
				// at 1.0 it is 0.9936; below 0.081 it is forced to 0.
				float alpha = (percentOpen - 0.08f) * 1.08f;
				if (alpha > 1) {
					alpha = 1;
				}
				if (percentOpen < 0.081f) {
					alpha = 0f;
				}

				// API 11+ sets view alpha in 0..1; older versions scale it to 0..255 and apply it
				// to the background drawable.
				if (VersionSelecter.hasAPI11()) {
					leftMenu.setAlpha(alpha);
				} else {
					setAlpha(leftMenu, (int) (alpha * 255));
				}
			}
		});

	}

	private void refreshUserInfo() {
	}

	private void refreshUserScore() {
	}
	
	/**
	 * Reuses the existing adapter when there is one; a null channel list with no adapter leaves
	 * the grid empty.
	 */
	private void refreshLeftMenu() {
		if (mLeftGridViewAdapter != null) {
			mLeftGridViewAdapter.notifyDataSetChanged();
		} else if (DataCenter.getInstance().getChannelList() != null) {
			GridView gridView = (GridView) mSlidingLayout.getMenu().findViewById(R.id.channel_gv);
			mLeftGridViewAdapter = new LeftGridViewAdapter(MainActivity.this);
			gridView.setAdapter(mLeftGridViewAdapter);
			gridView.setOnItemClickListener(new LeftItemOnClickListener());
			mLeftGridViewAdapter.notifyDataSetChanged();
		}
	}

	private void setAlpha(View v, int alpha) {
		try {
			// A view without a background throws here; the exception is only printed and the alpha
			// is left unchanged.
			v.getBackground().setAlpha(alpha);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 控制左侧滑框状态
	 * 
	 * @param flags
	 *            参数若为空，则取反当前显示内容;否则，参数数组的第一个参数是说明是否显示;
	 */
	private void openLeftSliding(boolean... flags) {
		// Does nothing before initSlidingLayout has created the menu.
		if (mSlidingLayout != null) {
			if (flags == null || flags.length < 1) {
				if (mSlidingLayout.isMenuShowing()) {
					mSlidingLayout.showContent();
				} else {
					mSlidingLayout.showMenu();
				}
			} else {
				if (flags[0]) {
					if (!mSlidingLayout.isMenuShowing()) {
						mSlidingLayout.showMenu();
					}
				} else {
					if (mSlidingLayout.isMenuShowing()) {
						mSlidingLayout.showContent();
					}
				}
			}
		}
	}

	/**
	 * 控制右侧滑框状态
	 * 
	 * @param flags
	 *            参数若为空，则取反当前显示内容;否则，参数数组的第一个参数是说明是否显示;
	 */
	private void openRightSliding(boolean... flags) {
		// Same contract as openLeftSliding, applied to the secondary menu.
		if (mSlidingLayout != null) {
			if (flags == null || flags.length < 1) {
				if (mSlidingLayout.isSecondaryMenuShowing()) {
					mSlidingLayout.showContent();
				} else {
					mSlidingLayout.showSecondaryMenu();
				}
			} else {
				if (flags[0]) {
					if (!mSlidingLayout.isSecondaryMenuShowing()) {
						mSlidingLayout.showSecondaryMenu();
					}
				} else {
					if (mSlidingLayout.isSecondaryMenuShowing()) {
						mSlidingLayout.showContent();
					}
				}
			}
		}
	}

	private void findView() {
		mTitleBar = findViewById(R.id.title_bar);
		mAboutUsLayout = findViewById(R.id.about_us_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mFlipView = (FlipView) findViewById(R.id.flip_view);
		mWebView = (CustomWebView) findViewById(R.id.web_view);
		wv_gycm = (WebView) findViewById(R.id.wv_gycm);
		rl_gycm = (RelativeLayout) findViewById(R.id.rl_gycm);
		tv_test = (TextView) findViewById(R.id.tv_test);
		iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
		// Closing the overlay also sets isCloseGycm, so onPageFinished stops reopening it.
		iv_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				rl_gycm.setVisibility(View.GONE);
				isCloseGycm = true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new banner is created on every resume, replacing the previous one.
		showBannerAD();
		refreshUserInfo();
		refreshLeftMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdTimeControler.getInstance().startToBack(getApplicationContext());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key handled here is consumed (true) unless it is passed on to the superclass.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mSlidingLayout.isMenuShowing() || mSlidingLayout.isSecondaryMenuShowing()) {
				mSlidingLayout.showContent();
			} else {
				// The menu key closes any open menu; otherwise it alternates the left and right
				// menus on each press.
				if (mKeyMenuDownCount % 2 == 0) {
					openLeftSliding();
				} else {
					openRightSliding();
				}
				mKeyMenuDownCount++;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press after a URL-mode start builds the carousel and cancels the
			// interstitial instead of navigating.
			if (adUrl.equals("url_opened") && isFlipViewInitedInUrlMode == false) {
				isInterstitialCancelled = true;
				initFlipView();
				isFlipViewInitedInUrlMode = true;

			} else if (mSlidingLayout.isMenuShowing()) {
				openLeftSliding(false);
			} else if (mWebView.isShown() && mWebView.canGoBack()) {
				mWebView.stopLoading();
				mWebView.goBack();
			} else {//除轮播和首页其他的界面
				mProgressBar.setVisibility(View.GONE);
				mWebView.stopLoading();
				mWebView.clearHistory();
				
				if(mFlipView.isShown())
				{ //在轮播的首页点击返回后退出
					// Double press to exit: a press more than 1500 ms after the last recorded one
					// shows the toast and records the time; a second press within 1500 ms goes to
					// the superclass.
					if ((System.currentTimeMillis() - mKeyBackDownTime) > 1500) {
						Toast.makeText(getApplicationContext(), "再按一次退出快读", Toast.LENGTH_SHORT).show();
						mKeyBackDownTime = System.currentTimeMillis();
					}else{
						handled = super.onKeyDown(keyCode, event);
					}
				}else{
					// From any other screen, back returns to the carousel, with the same resets as
					// resetMain apart from closing the menus.
					mTitleBar.findViewById(R.id.title_logo).setVisibility(View.VISIBLE);
					mTitleBar.findViewById(R.id.title_text_tv).setVisibility(View.GONE);
					mTitleBar.findViewById(R.id.title_back_iv).setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					mAboutUsLayout.setVisibility(View.GONE);
					mWebView.setVisibility(View.GONE);
					rl_gycm.setVisibility(View.GONE);
					isCallTimerTask = false;
					mFlipView.setVisibility(View.VISIBLE);
					stopTimer();
				}
				
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * 处理频道项点击事件
	 * 
	 * @param item
	 */
	private void onLeftItemClick(Channel item) throws Exception {
		
		mTitleBar.findViewById(R.id.title_logo).setVisibility(View.VISIBLE);
		mTitleBar.findViewById(R.id.title_text_tv).setVisibility(View.GONE);
		mTitleBar.findViewById(R.id.title_back_iv).setVisibility(View.GONE);
		mAboutUsLayout.setVisibility(View.GONE);
		doTodayJob(item);
		// Non-web channels go back to the carousel (built lazily in URL mode); web channels hide
		// it and load the channel's adaptive URL.
		if (!item.isWeb()) {
			/**新闻资讯首页，提交精英广告点击统计*/
			try {
				SomeUtils.commitEliteAdStatistics(DataCenter.getInstance().getFlipAd().getAdList()
						.get(0).getAdId(), MainActivity.this);
			} catch (Exception e) { 
				e.printStackTrace();
			}
			
			if (adUrl.equals("url_opened") && isFlipViewInitedInUrlMode == false) {
				initFlipView();
				isFlipViewInitedInUrlMode = true;
			} else {
				resetFlipView();
			}
		} else {
			String url = item.getChannelAdaptiveUrl();
			mFlipView.setVisibility(View.GONE);
			mWebView.load(url);
		}
		mFlipView.refreshAllPages();
		mSlidingLayout.showContent();
	}

	/**
	 * Moves the carousel to page 0, stops and hides the WebView, and cancels the timer, clearing
	 * isCallTimerTask.
	 */
	private void resetFlipView() {
		mFlipView.setVisibility(View.VISIBLE);
		mFlipView.setSelection(0);
		mWebView.stopLoading();
		mWebView.setVisibility(View.GONE);
		rl_gycm.setVisibility(View.GONE);
		isCallTimerTask = false;
		mProgressBar.setVisibility(View.GONE);
		mAboutUsLayout.setVisibility(View.GONE);
		mSlidingLayout.showContent();
		stopTimer();
	}

	private void doTodayJob(Channel item) {
		try {
			String type = "";
			// Only the two titles matched here give a job type (VIEW_NEWS or VIEW_VIDEO); for any
			// other channel type stays empty and no DoTodayJob is sent.
			if ("新闻".equals(item.getChannelTitle())) {
				type = EnumTodayJobType.VIEW_NEWS.getType();
			} else if ("视频".equals(item.getChannelTitle())) {
				type = EnumTodayJobType.VIEW_VIDEO.getType();
			}
			if (!TextUtils.isEmpty(type)) {
				new DoTodayJob(type).execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final class AiterWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Runs on every progress tick: hides the banner and the load_progress frame and clears
			// history before updating the bar.
			bannerContainer.setVisibility(View.GONE);
			frameLayout = (FrameLayout) findViewById(R.id.load_progress);
			frameLayout.setVisibility(View.GONE);
			mWebView.clearAllHistory();
			mProgressBar.setProgress(newProgress);
			// At 100 the frame is shown again, and the image block set in initWebView is lifted,
			// once only.
			if (newProgress == 100) {
				mProgressBar.setVisibility(View.GONE);
				frameLayout.setVisibility(View.VISIBLE);
				if (isBlockNetWorkImage) {
					mWebView.getSettings().setBlockNetworkImage(false);
					isBlockNetWorkImage = false;
				}

			}

			super.onProgressChanged(view, newProgress);
		}
	}

	private final class AiterWebViewClient extends WebViewClient {
		/**
		 * A URL containing this prefix starts the portal handling in both onPageStarted and
		 * shouldOverrideUrlLoading.
		 */
		String portal = "http://www.newsportal.example/app/portal";
		/**
		 * Counts finished pages; the extra work in onPageFinished runs on every second one.
		 */
		int i = 0;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			String newUrl = "";
			// Adds a timestamp parameter: "a?b=1" becomes "a?b=1&s=<millis>", "a" becomes
			// "a?s=<millis>". The result only goes to the superclass callback; the page being
			// loaded is not changed.
			if (url.indexOf("?") > -1) {
				newUrl = url + "&s=" + System.currentTimeMillis();
			} else {
				newUrl = url + "?s=" + System.currentTimeMillis();
			}

			// A portal URL does nothing once isToPlay is set, and shows the error view if
			// DataCenter already has its portal flag; otherwise the screen is reset and wbDoPlayAd
			// finishes the activity.
			if (newUrl.indexOf(portal) > -1) {
				newUrl = null;
				if (isToPlay)
					return;
				if (DataCenter.getInstance().isPortal()) {
					mWebView.clearAllHistory();
					mWebView.showLoadedErrorView();
					return;
				} else {
					resetMain();
					wbDoPlayAd();
				}
			}
			mWebView.removeLoadedErrorView();
			mProgressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, newUrl, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mWebView.removeLoadingView();
			mWebView.setFirstUrl(url);
			mWebView.clearAllHistory();
			mProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
			// The last finished URL is kept in wbview_url and passed on by the error callback, the
			// apk download and the relaunch in isInternet.
			wbview_url = url;
			i++;
			// With i starting at 0, the first finish leaves i at 1 and does nothing; the second
			// makes it 2, which enables images (pre-KitKat), shows the overlay unless it was
			// closed, arms the timer and resets i.
			if (i % 2 == 0) {
				if (mWebView.getSettings().getLoadsImagesAutomatically() == false) {
					mWebView.getSettings().setLoadsImagesAutomatically(true);
				}
				if (!isCloseGycm) {
					loadGycmHtml();
				}
				startTimerTask();
				i = 0;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			mWebView.clearAllHistory();
			mWebView.showLoadedErrorView();
			Toast.makeText(getApplicationContext(), "加载页面数据失败,请稍后再试", Toast.LENGTH_SHORT).show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Branches are checked in order; every one except the last returns true, so the
			// WebView does not load the URL itself.
			boolean handled = true;
			mWebView.clearAllHistory();

			if (!TextUtils.isEmpty(url) && url.toLowerCase().endsWith(".mp4")) {
				Intent it = new Intent(MainActivity.this, VideoPlayerActivity.class);
				Uri uri = Uri.parse(url);
				it.setDataAndType(uri, "video/mp4");
				it.setData(Uri.parse(url));
				startActivity(it);
			} else if (url.contains(".apk")) {
				// For ".../dl/app-v2.apk", url_name is "app-v2" and the file name is "app-v2.apk";
				// the number passed is the absolute value of url_name's hashCode, so the same name
				// always gives the same number.
				String url_name = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
				
				DownloadService.downNewFile(
						url,
						Math.abs(url_name.hashCode()),
						url.substring(url.lastIndexOf("/") + 1, url.length()), wbview_url);
				new ClickUrlCmd(url, MainActivity.this).execute();
			} else if (url.indexOf(portal) > -1) {
				// Portal links get the same handling as in onPageStarted.
				if(isToPlay)
					return true;
				if (DataCenter.getInstance().isPortal()) {
					mWebView.clearAllHistory();
					mWebView.showLoadedErrorView();
				} else {
					resetMain();
					wbDoPlayAd();
				}
				
			} else if (url.contains("tel:")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri); 
				// A fixed list of app-scheme and download links, about:blank and any URL
				// containing "gif" are swallowed: true is returned and nothing loads.
				startActivity(intent);
			} else if (url.contains("http://m.17u.cn/client/")
					|| url.equals("tctravel://shouji.17u.cn/internal/tchome/tchome")
					|| url.contains("kaolafm://platformapi/startApp") // 考拉
					|| url.contains("http://msg.kaolafm.com/down.gif")
					|| url.contains("http://www.baixing.com/cartier/download")
					|| url.contains("http://www.baixing.com/p/app.php")
					|| url.contains("http://www.baixing.com/pages/d") 
					|| url.contains("http://pages.baixing.com/mobile/")
					|| url.contains("mogujie://index")
					|| url.startsWith("ucweb://")
					|| url.equals("about:blank")
					|| url.contains("gif")
					|| url.contains("http://a.app.qq.com/o/simple.jsp") 
					) {
				// 这些链接拦截掉，不加载
			} else {
				// All other URLs go to the default client, which returns false, so the WebView
				// loads them.
				handled = super.shouldOverrideUrlLoading(view, url);
			}

			return handled;
		}

		@Override
		@SuppressLint("NewApi")
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

	}

	private final class LeftItemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The position indexes DataCenter's channel list directly, so it must match the order
			// the grid adapter shows.
			Channel routeItem = DataCenter.getInstance().getChannelList().get(position);

			if (routeItem != null) {
				// Two reserved channel URLs are matched first: one opens GameHelperActivity and
				// the other is ignored.
				if (routeItem.getChanneUrl().equals("game:91")) {
					Intent intent = new Intent(MainActivity.this, GameHelperActivity.class);
					startActivity(intent);
				} else if (routeItem.getChanneUrl().equals("ads://getLimeiAds")) {
					// 不处理
				} else {
					try {
						onLeftItemClick(routeItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs on the Timer's thread, so it only posts message 2 for the handler to act on in the main
	 * thread.
	 */
	class MyTask extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}

	public class MyThread implements Runnable {

		@Override
		public void run() {
			while (true) {
				try {
					// 每10小时弹出一次广告页面
					Thread.sleep(1000 * 60 * 60 * 10);
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				} catch (InterruptedException e) {
					// 界面销毁时结束
					return;
				}
			}
		}

	}

	/**
	 * Created while the activity is constructed on the main thread, so every message is handled
	 * there, where views and dialogs may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				super.handleMessage(msg);
				Intent intent = new Intent(MainActivity.this, PlayAdActivity.class);
				startActivity(intent);
				break;
			case 2:
				if (!isInterstitialCancelled) {
					showInterstitialAd();
				}
				break;
			// msg.obj holds the body of the version response; FAILURE (4) has no case and is
			// ignored.
			case SUCCESS:
				JSONAnalysis(msg.obj.toString());
				break;
			case showGg:
				// An interstitial is shown only when none is outstanding and the back-play flag is
				// not set.
				if (isCloseInterstitialAd) {
					if (!DataCenter.getInstance().isBackPlay()) {
						showInterstitialAd();
					}
				}
				break;
			}
		}
	};

	/**
	 * A new one-shot Timer is created each time the timer is armed; cancel ends its thread.
	 */
	Timer timer = null;
	/**
	 * 广点通插屏广告
	 */
	InterstitialAd iad = null;

	public void startTimerTask() {
		// The cancel flag is cleared on every call, even when a timer is already armed and no new
		// one is made.
		isInterstitialCancelled = false;
		// After the task fires, isCallTimerTask stays true until the carousel is shown again, so a
		// web session gets at most one timed interstitial.
		if (!isCallTimerTask) {
			isCallTimerTask = true;
			timer = new Timer();
			MyTask mt = new MyTask();
			// 开启定时任务，并且在180 * 1000毫秒后执行
			timer.schedule(mt, 3 * 60 * 1000);
		}

	}

	public void stopTimer() {
		// 将任务删除
		isInterstitialCancelled = true;
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 显示浮层并加载本地html页面
	 */
	public void loadGycmHtml() {
		// Shows the overlay and loads the bundled test.html into it, then moves focus to tv_test
		// in both key and touch modes.
		rl_gycm.setVisibility(View.VISIBLE);
		iv_cancel.setVisibility(View.VISIBLE);
		wv_gycm.loadUrl("file:///android_asset/test.html");
		tv_test.setFocusable(true);
		tv_test.setFocusableInTouchMode(true);
		tv_test.requestFocus();
		tv_test.requestFocusFromTouch();
	}

	private void refresh() {
		new Thread() {
			@Override
			public void run() {
				try {
					String path = "http://www.newsportal.example/app/getVersionMessage?type=android&version="
							+ DataCenter.getInstance().getCurrentAppVersion().substring(1) + "&versionType=1";
					URL url;
					url = new URL(path);

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setRequestMethod("GET");

					// Only the connect step has a 5 s limit; any exception is printed and no
					// message is posted.
					conn.setConnectTimeout(5 * 1000);

					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						String result = HttpUtils.readMyInputStream(is);
						Message msg = new Message();
						msg.obj = result;
						msg.what = SUCCESS;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = FAILURE;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();

	}

	/**
	 * Runs on the main thread from the handler. A dialog appears only when hasNewVersion accepts
	 * the server version; forcedUpdate "true" gives a dialog that can't be cancelled and has only
	 * the update button. A missing key throws JSONException, which is printed, and no dialog
	 * appears.
	 */
	protected void JSONAnalysis(String json) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			if (jsonObject.getString("forcedUpdate").equals("true")) {
				if (SomeUtils.hasNewVersion(jsonObject.getString("version"))) {
					dialog = new AlertDialog.Builder(this).setTitle(jsonObject.getString("version") + "版本更新提示")
							.setMessage(jsonObject.getString("updatedDescription"))
							.setCancelable(false)// 设置手机返回键不起作用
							.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Both update buttons start the same download with the fixed
									// number 351.
									DownloadService.downNewFile("http://www.newsportal.example/ROOT/app-client.apk", 351,
											"新版本", "");
								}
							}).show();
					dialog.setCanceledOnTouchOutside(false);
				}
			} else {
				if (SomeUtils.hasNewVersion(jsonObject.getString("version"))) {
					dialog = new AlertDialog.Builder(this).setTitle(jsonObject.getString("version") + "版本更新提示")
							.setMessage(jsonObject.getString("updatedDescription"))
							.setNegativeButton("下次更新", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									DownloadService.downNewFile("http://www.newsportal.example/ROOT/app-client.apk", 351,
											"新版本", "");
								}
							}).show();
					dialog.setCanceledOnTouchOutside(false);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * These codes share the handler with 1, 2 and showGg (5) and must stay distinct from them.
	 */
	private final int SUCCESS = 3;
	private final int FAILURE = 4;
	private Dialog dialog;

	/**
	 * 通过判断网络是否是畅通的
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Each return to the activity starts a new network probe.
		isInternet();
	}

	private void isInternet() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet("http://www.newsportal.example/version.html");
				try {
					HttpResponse response = client.execute(request);
					response.getEntity();
					// 返回网页状态码
					int statusCode = response.getStatusLine().getStatusCode();

					SharedPreferences mySharedPreferences = getSharedPreferences("drvice_address", MODE_PRIVATE);
					SharedPreferences.Editor editor = mySharedPreferences.edit();
					Message msg = new Message();
					// Only 200 and 404 are acted on; for other codes the editor is committed with
					// no changes.
					switch (statusCode) {
					case HttpStatus.SC_OK:
						editor.putString("conn_hz_status", statusCode + "");
						// With the server answering "YES" and DataCenter reporting background
						// running, an interstitial is posted after 1 s; otherwise the back-play
						// flag is set, PlayAdActivity is started in a cleared task and this
						// activity finishes.
						if (HttpUtils.doGet("http://www.newsportal.example/app/isinternet").equals("YES")
								&& DataCenter.getInstance().isBackgroundRunning()) {
							msg.what = showGg;
							handler.sendMessageDelayed(msg, 1000);
						} else {
							AdTimeControler.getInstance().startToFront();
							AdTimeControler.getInstance().setToPlayAd(false);
							DataCenter.getInstance().setBackPlay(true);
							Intent it = new Intent(MainActivity.this, PlayAdActivity.class);
							it.putExtra("isMain", true);
							it.putExtra("wbview_url", wbview_url);
							clearTask(it);
							startActivity(it);
							finish();
						}
						break;
					case HttpStatus.SC_NOT_FOUND:
						editor.putString("conn_hz_status", statusCode + "");
						// A 404 also posts the interstitial message after 1 s.
						msg.what = showGg;
						handler.sendMessageDelayed(msg, 1000);
						break;
					default:
						break;
					}
					editor.commit();// 提交修改
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs whether the request succeeded or threw, closing the client's
					// connections.
					client.getConnectionManager().shutdown();
				}

			}
		}).start();
	}

	/** 显示插屏广告的消息码 */
	private final int showGg = 5;

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		DataCenter.getInstance().releaseResource();
		mWebView.removeAllViews();
		mAdThread.interrupt();
		stopTimer();
		// The adapter exists only if the carousel was built, which a URL-mode start delays.
		if (mFlipViewAdapter != null) {
			mFlipViewAdapter.stopAutoChange();
		}
		super.onDestroy();
	}

	/**
	 * Starts true; onProgressChanged sets it false the first time a page reaches 100.
	 */
	boolean isBlockNetWorkImage = true;
	/**
	 * Starts as the wbview_url intent extra, then holds each URL that finishes loading.
	 */
	String wbview_url=""; // 数据同步Wbview 加载的url

	/**
	 * A new ad object is made on every call and shown as soon as it arrives; isCloseInterstitialAd
	 * stays false until the user backs out or the load fails.
	 */
	private void showInterstitialAd() {
		iad = new InterstitialAd(this, "YOUR_GDT_APP_ID", "YOUR_INTERSTITIAL_POS_ID");
		iad.setAdListener(new InterstitialAdListener() {

			@Override
			public void onAdReceive() {
				iad.show(MainActivity.this);
				iad.destory();
			}

			@Override
			public void onBack() {
				isCloseInterstitialAd = true;
				iad.destory();
			}

			@Override
			public void onExposure() {
			}

			@Override
			public void onClicked() {

			}

			@Override
			public void onFail() {
				isCloseInterstitialAd = true;
			}

			@Override
			public void onFail(int errCode) {
				isCloseInterstitialAd = true;
			}
		});
		iad.loadAd();
		isCloseInterstitialAd = false;
	}

	private void wbDoPlayAd() {
		// isToPlay and DataCenter's portal flag are set before finishing, so later portal URLs are
		// ignored or show the error view instead of repeating this.
		isToPlay = true;
		DataCenter.getInstance().setPortal(true);
		clearAllCookies();
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, PlayAdActivity.class);
		intent.putExtra("isMain", true);
		startActivity(intent);
		DataCenter.getInstance().setDoBrows(true);
		finish();
	}


	private void showBannerAD() {
		// The ad listener only logs; a load failure leaves the container empty.
		AdView adv = new AdView(this, AdSize.BANNER, "YOUR_GDT_APP_ID", "YOUR_BANNER_POS_ID");
		// 每次回到界面换一个新的横幅, 不叠加
		bannerContainer.removeAllViews();
		bannerContainer.addView(adv);
		AdRequest adr = new AdRequest();
		adr.setRefresh(30);
		adr.setShowCloseBtn(true);
		adv.setAdListener(new AdListener() {

			@Override
			public void onNoAd() {
				Log.i("admsg:", "Banner AD LoadFail");
			}

			@Override
			public void onBannerClosed() {
				Log.i("admsg:", "Banner AD Closed");
			}

			@Override
			public void onAdReceiv() {
				Log.i("admsg:", "Banner AD Ready to show");
			}

			@Override
			public void onAdExposure() {
				Log.i("admsg:", "Banner AD Exposured");
			}

			@Override
			public void onAdClicked() {
				Log.i("admsg:", "Banner AD Clicked");
			}

			@Override
			public void onNoAd(int errCode) {
				Log.i("admsg:", "Banner AD onNoAd:::" + errCode);
			}
		});
		adv.fetchAd(adr);
	}

	public interface TimerCallBack {

		void startTimer();

		void stopTimer();

		void yes();
	}

	private void showLoadUrl() {

		// Does nothing when DataCenter has no load URL or it is empty.
		if (DataCenter.getInstance().getLoadUrl() != null && DataCenter.getInstance().getLoadUrl().length() > 0) {
			mWebView.load(DataCenter.getInstance().getLoadUrl());
		}
	}
}
