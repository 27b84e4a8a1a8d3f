/*
 * A background service that, on each start with a non-null intent, fires three remote requests for
 * channel, elite and home-ad data. It then pre-downloads the images those results reference into
 * the app's private files directory. Each request is an anonymous command subclass. Its yes
 * callback takes the data from the response or from the shared DataCenter singleton, builds one
 * image URL per item from a fixed root, the device kind and the item's image name, and hands it to
 * imgAsyncTask. When the expected list is empty, the callback stores a fixed version string in
 * DataCenter and calls its own request method again.
 */
package com.prisario.util;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.prisario.bean.Channel;
import com.prisario.bean.FlipImage;
import com.prisario.bean.HomeAd;
import com.prisario.bean.ImageLinker;
import com.prisario.domain.DataCenter;
import com.prisario.rpc.GetChannelCmd;
import com.prisario.rpc.GetEliteCmd;
import com.prisario.rpc.GetHomeAdCmd;
import com.prisario.rpc.resp.GetEliteResp;
import com.galrania.core.util.json.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadMainService extends Service {

	/**
	 * The last home-ad list parsed from the response. Only the ad callback writes it, and it is
	 * also pushed into DataCenter.
	 */
	List<HomeAd> mHomeAds;
	private String mHomeAdRoot = "http://www.appserver.example/resource/homead/";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent starts no work for this call. Otherwise the three requests run
		// independently, with no ordering between them.
		if (intent != null) {
			getChannelInfo();// 獲取頻道信息
			getEliteInfo();// 獲取精英信息
			getHomeAd();// 獲取廣告信息

		}
		return super.onStartCommand(intent, flags, startId);
	}

	void getHomeAd() {
		new GetHomeAdCmd() {

			@Override
			public void no(com.galrania.core.rpc.Result result) {
				// A failed ad request immediately issues a new one, with no delay and no limit.
				getHomeAd();// 出現錯誤,重新請求廣告
			}

			public void yes(com.galrania.core.rpc.Result result) {
				super.yes(result);
				// Scans the raw JSON array first. If any element has type showGDT, DataCenter is
				// flagged and the callback returns, so no ad list is stored and no image is
				// fetched. A parse error here is only logged and falls through to the list
				// conversion below.
				try {

					JSONArray jsonAry = new JSONArray((String) result.object);
					for (int i = 0; i < jsonAry.length(); i++) {
						JSONObject jsonObj = jsonAry.getJSONObject(i);
						String type = jsonObj.getString("type");
						if ("showGDT".equals(type)) {
							DataCenter.getInstance().setGDT(true);
							return;
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				mHomeAds = JsonUtil.jsonToList((String) result.object,
						HomeAd.class);
				DataCenter.getInstance().setHomeAds(mHomeAds);

				// 如果得到廣告，則開始執行預加載圖片

				if (mHomeAds != null && mHomeAds.size() > 0) {
					for (HomeAd homeAd : mHomeAds) {
						// Only type 1 ads get their image preloaded; type 2 ads stay in the list
						// but trigger no download.
						if ("1".equals(homeAd.getType())) {
							String img_url = mHomeAdRoot + DeviceHelper
									.getDeviceKind(getApplicationContext()) + "/"
									+ homeAd.getPath();
							new imgAsyncTask().execute(img_url);
						} else if ("2".equals(homeAd.getType())) {
						}
					}
				} else {
					// An empty or unparsable list stores a fixed version string and issues the ad
					// request again.
					DataCenter.getInstance().setCurrentAppVersion("V1.2.7");// 獲取廣告失敗
					getHomeAd();
				}

			}
		}.execute();
	}

	/**
	 * Downloads one URL into the app's private files directory, naming the file after the text
	 * following the URL's last slash; for example, .../x/a.png becomes a.png. Two URLs ending in
	 * the same name therefore share one file. The first parameter must be the URL string.
	 */
	class imgAsyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			InputStream is = null;
			FileOutputStream out = null;
			String img_path = (String) params[0];
			File file_path = null;
			try {
				URL url = new URL(img_path);
				is = url.openStream();// 獲取輸入流
				// 獲取程序默認路徑，url的最後一個/表示取得這個路徑後面的這段字符串
				file_path = getApplicationContext().getFileStreamPath(
						img_path.substring(img_path.lastIndexOf("/") + 1));// 目標文件
				// An existing file counts as already cached, so nothing is copied. The stream
				// opened above is still closed in finally.
				if (file_path.exists()) {// 判斷文件是否已存在
					return null;
				}
				out = new FileOutputStream(file_path);// 獲取輸出流
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				byte buf[] = new byte[1024];
				while (true) {
					int read = is.read(buf);
					if (read == -1) {
						break;
					}
					out.write(buf, 0, read);
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// out is non-null only once the file has been created, so only then is there a
				// partial file to delete. A failure while opening the connection leaves no file
				// behind.
				if (out != null) {// 下載中斷，刪掉不完整的文件，下次重新下載
					file_path.delete();
				}
			} finally {// 最後記得關閉流
				try {
					if (out != null) {
						out.flush();
						out.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	void getChannelInfo() {

		// 緩存頻道信息
		new GetChannelCmd() {

			public void yes(com.galrania.core.rpc.Result result) {
				super.yes(result);
				// The list is taken from DataCenter after super.yes has run, not parsed from
				// result here.
				List<Channel> channelList = DataCenter.getInstance()
						.getChannelList();
				if (channelList != null && channelList.size() > 0) {
					for (Channel c : channelList) {
						String img_path = "http://"
								+ "www.appserver.example/resource/channelimg/"
								+ DeviceHelper
										.getDeviceKind(getApplicationContext())
								+ "/" + c.getChannelImg();
						new imgAsyncTask().execute(img_path);

					}
				} else {

					DataCenter.getInstance().setCurrentAppVersion("V1.2.5");// 获取频道失败
					// With no channels, a fixed version string is stored and the channel request
					// is issued again.
					getChannelInfo();

				}

			}

			@Override
			public void no(com.galrania.core.rpc.Result result) {
				// Unlike a failed ad request, a failed channel request is not re-issued here.
				super.no(result);
			}
		}.execute();

	}

	void getEliteInfo() {

		// 緩存精英信息
		new GetEliteCmd() {

			public void yes(com.galrania.core.rpc.Result result) {
				super.yes(result);

				GetEliteResp mResp = JsonUtil.jsonToObject(
						result.object.toString(), GetEliteResp.class);

				List<ImageLinker> imageLinkers = DataCenter.getInstance().getFlipAd() == null ? null
						: DataCenter.getInstance().getFlipAd().getAdList();

				List<FlipImage> fImages = DataCenter.getInstance()
						.getEliteContent();

				// Both the flip-ad list and the elite content must be non-empty. If either is
				// missing, nothing is downloaded and the request is issued again.
				if (imageLinkers == null || imageLinkers.size() <= 0
						|| fImages == null || fImages.size() <= 0) {
					DataCenter.getInstance().setCurrentAppVersion("V1.2.5");// 获取精英数据失败
					getEliteInfo();
					return;
				}

				// Flip-ad images and elite images come from different server folders but land in
				// the same files directory, keyed only by file name.
				for (ImageLinker c : imageLinkers) {
					String img_path = "http://"
							+ "www.appserver.example/resource/eliteads/"
							+ DeviceHelper
									.getDeviceKind(getApplicationContext())
							+ "/" + c.getImgUrl();

					new imgAsyncTask().execute(img_path);

				}

				for (FlipImage c : fImages) {
					String img_path = "http://"
							+ "www.appserver.example/resource/eliteimg/"
							+ DeviceHelper
									.getDeviceKind(getApplicationContext())
							+ "/" + c.getImgUrl();

					new imgAsyncTask().execute(img_path);

				}

			}

			@Override
			public void no(com.galrania.core.rpc.Result result) {
				super.no(result);
			}
		}.execute();

	}

}
