/*
 * Runs background downloads with one progress notification per id and installs the finished
 * package. onCreate must run first, since the static downNewFile uses the notification manager,
 * handler and context it stores. downNewFile marks the id in the download map, shows the
 * notification and starts a download thread, which reports through MyHandler; the handler updates
 * or clears the notification and removes the map entry when a download ends.
 */
package com.prisario.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.prisario.activity.MainActivity;
import com.prisario.domain.DataCenter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public  class DownloadService extends Service{
	private static boolean cancelUpdate=false;
	private static NotificationManager nm;
	private static ExecutorService executorService=Executors.newFixedThreadPool(5);
	public static Map<Integer,Integer> download = new HashMap<Integer,Integer>();
	private static MyHandler myHandler;
	private static Notification notification;
	private String loadUrl;
	public static Context context;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		myHandler = new MyHandler(Looper.myLooper(),this);
		context = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * 后台下载
	 */
	public static void downNewFile(String loadUrlPath,int mid,String name,String loadUrl) {
		// An id already in the map means that download is still running, so a second request only
		// shows a toast.
		if(download.containsKey(mid)){
			Toast.makeText(context, "正在下载中，请稍后...", Toast.LENGTH_SHORT).show();
			return;
		}
		//放入loadurl 为了点击提示栏进入程序能跳转到下载条目
		DataCenter.getInstance().setLoadUrl(loadUrl);
	
			notification= new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = name+"开始下载";
			notification.when=System.currentTimeMillis();
			notification.defaults=Notification.DEFAULT_LIGHTS;
			notification.flags=Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			// Using the id as request code keeps each download's pending intent apart, and its
			// extras carry the load URL stored just above.
			PendingIntent contentIntent = PendingIntent.getActivity(context, mid,
					new Intent(context, MainActivity.class).putExtra("isDown", true).putExtra("wbview_url", DataCenter.getInstance().getLoadUrl()),
					0);
			notification.setLatestEventInfo(context, name, 0+"%", contentIntent);
			// The entry is added before the thread starts, so an immediate repeat call is already
			// rejected.
			download.put(mid, 0);
			nm.notify(mid, notification);
			new MyDownThread(loadUrlPath, mid, name,download,myHandler, cancelUpdate).start();
		
		
	}

	/**
	 * An inner class so it can reach the service and its install method; it runs on the looper of
	 * the thread that created the service.
	 */
	class MyHandler extends Handler {
		private Context context;
		public MyHandler(Looper myLooper,Context c) {
			super(myLooper);
			context = c;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg==null) {
				return;
			}
			PendingIntent contentIntent=null;
			switch (msg.what) {
			case 3:// 进度
				contentIntent = PendingIntent.getActivity(DownloadService.this, msg.arg1,intent(), 0);
				// The percentage shown is read from the download map under the same id.
				notification.setLatestEventInfo(DownloadService.this, msg.getData().getString("name")+"正在下载", download.get(msg.arg1)+"%", contentIntent);
				nm.notify(msg.arg1, notification);
				break;
			case 2:// 下载完成，直接调用安装
				contentIntent = PendingIntent.getActivity(DownloadService.this, msg.arg1,intent(), 0);
				notification.setLatestEventInfo(DownloadService.this, msg.getData().getString("name")+"下载完成",  "100%", contentIntent);
				nm.notify(msg.arg1, notification);
				// The map entry goes and the notification is removed before the install screen
				// opens; clearing the load URL makes later intents carry null.
				download.remove(msg.arg1);
				nm.cancel(msg.arg1);
				//下载完成,清楚缓存
				DataCenter.getInstance().setLoadUrl(null);
				install((File) msg.obj, context);// 直接调用系统安装
				break;
			case 0:// 异常
				// Case 0 drops the map entry so the id can be retried but leaves the notification;
				// case 4 also cancels it.
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				download.remove(msg.arg1);
				break;
			case 4:
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				download.remove(msg.arg1);
				nm.cancel(msg.arg1);
				break;
			default:
					break;
			}
		}
	}
	private Intent intent(){
		Intent i = new Intent(DownloadService.this, MainActivity.class);
		String loadUrl = DataCenter.getInstance().getLoadUrl();
		i.putExtra("wbview_url", loadUrl);
		return i;
	}
	// 安装执行
	private void install(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The new-task flag is needed because the activity is started from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

}
