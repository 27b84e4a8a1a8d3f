/*
 * Static helpers shared across screens: login gating and a locally saved user, version comparison
 * and opening the new build's download, click statistics, and a background multipart POST that
 * reports back through a Handler. Others save bitmaps, crop them to circles, render feedback
 * messages as HTML, and handle an error dialog and going to the home screen. Most helpers catch
 * and print every exception, so callers get a default value (false, null or an empty string)
 * instead of an error. User state lives in the DataCenter singleton and in one private
 * SharedPreferences file. The POST runs on its own thread and always delivers exactly one message,
 * even when it fails.
 */
package com.prisario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.prisario.R;
import com.prisario.activity.LoginActivity;
import com.prisario.activity.StartActivity;
import com.prisario.bean.FeedbackMessage;
import com.prisario.bean.User;
import com.prisario.domain.DataCenter;
import com.prisario.rpc.ClickEliteAdCmd;
import com.prisario.rpc.user.ClickAdAddOne;
import com.galrania.core.util.json.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class SomeUtils {

	/**
	 * Opens clazz with the right-in/left-out slide animation; any failure to start it is only
	 * printed.
	 */
	private static void startActivity(Activity activity, Class<?> clazz) {
		try {
			Intent intent = new Intent(activity, clazz);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.activity_right_in,
					R.anim.activity_left_out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when DataCenter holds a user. Otherwise it opens the login screen as a side
	 * effect and returns false, so callers can simply stop on false.
	 */
	public static boolean isLoginUser(Activity activity) {
		User user = DataCenter.getInstance().getUser();
		if (user != null) {
			return true;
		} else
		// 跳到登录或注册界面
		{
			try {
				startActivity(activity, LoginActivity.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	public static boolean hasNewVersion(String verStr) {
		// 如版本号有更新,则返回true
		try {
			// The stored version must start with one prefix character, such as the V in V1.2.5,
			// which substring(1) drops. verStr must carry no prefix.
			String oldVerStr = DataCenter.getInstance()
					.getCurrentAppVersion().substring(1);

			// 按数字逐段比较, 如 1.10 比 1.9 新, 缺少的段按 0 算
			String[] oldParts = oldVerStr.split("\\.");
			String[] newParts = verStr.split("\\.");
			// Example: a stored V1.2.5 against 1.10 compares 1 with 1, then 2 with 10, and returns
			// true. Comparing 1.2 with 1.2.0 pads the missing part to 0 and returns false. A
			// non-numeric part or a null stored version is caught and also yields false.
			for (int i = 0; i < Math.max(oldParts.length, newParts.length); i++) {
				int oldPart = i < oldParts.length ? Integer.parseInt(oldParts[i].trim()) : 0;
				int newPart = i < newParts.length ? Integer.parseInt(newParts[i].trim()) : 0;
				if (oldPart != newPart) {
					return oldPart < newPart;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static void downloadRemoteApp(Context context) {
		// 用系统浏览器打开新版本安装包的下载地址
		try {
			Uri uri = Uri
					.parse("http://www.appserver.example/ROOT/app-client.apk");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK is required because the application context, not an activity, starts the
			// browser.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveUserInfo(Context context, User user) {
		try {
			// saveUserInfo and getLocalUserInfo share this preferences file and key; the user is
			// stored as JSON.
			SharedPreferences pref = context.getSharedPreferences("aiter", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("login_user", JsonUtil.objectToJsonStr(user));
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static User getLocalUserInfo(Context context) {
		User user = null;
		try {
			SharedPreferences pref = context.getSharedPreferences("aiter", Context.MODE_PRIVATE);
			String userStr = pref.getString("login_user", "");
			// Any exception during the read or parse leaves user null.
			user = JsonUtil.jsonToObject(userStr, User.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * An elite-ad click sends two counters: a command built from context and the per-ad increment
	 * for id. A home-ad click below sends only the per-ad increment.
	 */
	public static void commitEliteAdStatistics(String id, Context context) {
		// 统计广告的点击量
		new ClickEliteAdCmd(context).execute();
		new ClickAdAddOne(id).execute();
	}

	public static void commitHomeAdStatistics(String id) {
		new ClickAdAddOne(id).execute();

	}

	// 格式化时间

	public static String timeFormat(long time,String style) {
		// time is in epoch milliseconds and is formatted in the default time zone and locale. An
		// invalid or null style is caught and yields an empty string.
		String formatTime = "";
		try {
			SimpleDateFormat format = new SimpleDateFormat(style);
			formatTime = format.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return formatTime;
	}

	public static void hideKeyboard(Activity activity) {
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Without a focused view there is no window token, so nothing is hidden.
			if (imm != null && activity.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Runs post on a new thread, then handler receives the response body as msg.obj on whatever
	 * thread it is bound to.
	 */
	public static void doPost(final String url,
			final Map<String, String> param, final File file,
			final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				post(url, param, file, handler);
			};
		}.start();

	}

	/**
	 * Builds a multipart body with each param as a UTF-8 text part, plus an optional part named
	 * image when the file exists, and reads the body only on status 200. Both a non-200 response
	 * and an exception end with an empty string. The finally block always shuts the client down
	 * and sends exactly one message.
	 */
	private static void post(String url, Map<String, String> params,
			File file, Handler handler) {
		String result = "";
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			MultipartEntity entity = new MultipartEntity();
			if (params != null && !params.isEmpty()) {
				// 当前过程所需参数
				for (Map.Entry<String, String> entry : params.entrySet()) {
					entity.addPart(entry.getKey(), new StringBody(entry
							.getValue(), Charset.forName("UTF-8")));
				}
			}
			// 图片上传
			if (file != null && file.exists()) {
				entity.addPart("image", new FileBody(file));
			}
			// 执行
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			int stateCode = response.getStatusLine().getStatusCode();
			StringBuffer sb = new StringBuffer();
			// 返回编码为 200 OK
			if (stateCode == HttpStatus.SC_OK) {
				HttpEntity e = response.getEntity();
				if (result != null) {
					InputStream is = e.getContent();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is));
					String tempLine = "";
					// readLine strips line breaks, so a multi-line body comes back joined into one
					// line.
					while ((tempLine = br.readLine()) != null) {
						sb.append(tempLine);
					}
					br.close();
					is.close();
				}
			}

			// 释放资源
			post.abort();
			result = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 出错时也关闭连接
			client.getConnectionManager().shutdown();
			// 把结果发送给 handler
			Message msg = new Message();
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	/**
	 * PNG is lossless, so the quality value 80 has no effect. The stream is closed even if
	 * compress throws, and a failure to open the file propagates to the caller.
	 */
	public static void doSaveToSdCard(String path, Bitmap bmp) throws Exception {
		OutputStream os = new FileOutputStream(new File(path));
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 80, os);
		} finally {
			os.close();
		}
	}

	/**
	 * 把图片裁成带白色边框的圆形
	 * 
	 * @param bitmap
	 *            需要修改的图片
	 * @return 圆形图片
	 */
	public static Bitmap convertToCircle(Bitmap bitmap) {

		// The border width is one fifteenth of the shorter side; for example, 300x200 gives 200 /
		// 15 = 13 pixels after integer division.
		return convertToCircle(bitmap, Math.min(bitmap.getWidth(),
				bitmap.getHeight()) / 15, Color.WHITE);
	}

	/**
	 * 把图片裁成圆形
	 * 
	 * @param bitmap
	 *            需要修改的图片
	 * @param outStrokeWidth
	 *            边框宽度，不大于 0 时不画边框
	 * @param outStrokeColor
	 *            边框颜色
	 * @return 圆形图片
	 */
	public static Bitmap convertToCircle(Bitmap bitmap, int outStrokeWidth,
			int outStrokeColor) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// The division is done in integers before widening to float. For 300x200 the offset is 50,
		// so the source square spans x 50 to 250. For 200x300 the offset is -50, so the top
		// 200x200 square is used.
		float offset = (width - height) / 2;
		float left = 0, top = 0, right = 0, bottom = 0, dst_left = 0, dst_top = 0, dst_right = 0, dst_bottom = 0;

		int clipWidth = Math.min(width, height);
		// roundPx is half the side, so the rounded rectangle drawn below is a full circle.
		float roundPx = clipWidth / 2;

		left = 0;
		top = 0;
		right = clipWidth;
		bottom = clipWidth;

		dst_left = 0;
		dst_top = 0;
		dst_right = clipWidth;
		dst_bottom = clipWidth;

		if (offset > 0) {
			left = offset;
			right = width - offset;
		}

		Bitmap output = Bitmap.createBitmap(// 创建被切的新图片
				clipWidth, clipWidth, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();

		Rect src_rect = new Rect((int) left, (int) top, (int) right,
				(int) bottom);
		Rect dst_rect = new Rect((int) dst_left, (int) dst_top,
				(int) dst_right, (int) dst_bottom);
		RectF rectF = new RectF(dst_rect);

		paint.setAntiAlias(true);// 抗锯齿

		canvas.drawARGB(0, 0, 0, 0);// 透明画布背景

		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);// 圆角图的绘製

		// SRC_IN keeps the photo only where the grey circle already has pixels, which makes the
		// result round and replaces the grey itself.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src_rect, dst_rect, paint);// 只在圆形区域内绘制原图

		// The stroke is centred on the circle's edge, so the outer half of its width falls outside
		// the bitmap and is clipped.
		if (outStrokeWidth > 0) {// 圆形的边框的绘製
			// 获取图形的界面大小
			Rect rect = canvas.getClipBounds();
			paint.setColor(outStrokeColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(outStrokeWidth);
			canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), roundPx,
					paint);
		}
		return output;

	}

	/**
	 * 把反馈消息转换成 HTML
	 * 
	 * @param feedbackMessages
	 *            反馈消息列表
	 * @return HTML 文本，没有有效消息时为 null
	 */

	public static String convertMessages(List<FeedbackMessage> feedbackMessages) {
		String messageResult = null;

		// Null entries are skipped, and the page is returned only when at least one entry
		// remained. An all-null list therefore yields null, just like an empty one.
		if (feedbackMessages != null && feedbackMessages.size() > 0) {
			try {

				int effectiveNum = 0;

				StringBuffer sb = new StringBuffer("");
				sb.append("<!DOCTYPE html>    <html><head><title>"
						+ "新消息"
						+ "</title> <meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"/></head>");
				sb.append("<style>" + ".container{"
						+ "border-style: solid;"
						+ "border-width: 1px;"
						+ "border-radius:8px;"
						+ "border-color: rgba(222,222,222,0.8);"
						+ "padding: 5px 5px;"
						+ "margin: 10px 3px;"
						+ "}.QA{margin-bottom: 5px;}.AN{margin-top: 2px;\t}"
						+ "</style>");
				sb.append("<body><div class=\"content\">");
				for (FeedbackMessage mess : feedbackMessages) {
					if (mess != null) {
						effectiveNum++;
						sb.append("<div class=\"container\"> "
								+ "<div class=\"QA\">问题："
								+ htmlText(mess.getMemberMessage())
								+ "</div>"
								+ "    <div class=\"AN\">答案："
								+ htmlText(mess.getReplyMessage()) + "</div></div>");
					}

				}
				if (effectiveNum > 0) {

					sb.append("\t </div> </body></html>");

					messageResult = sb.toString();
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		return messageResult;

	}

	/**
	 * String.valueOf turns a null message into the text null before escaping, so a missing field
	 * shows that word literally.
	 */
	private static String htmlText(Object text) {
		return TextUtils.htmlEncode(String.valueOf(text));
	}

	/**
	 * The dialog cannot be dismissed. Its only button reopens StartActivity through the given
	 * context, then asks errorCallBack to finish the current screen.
	 */
	public static void errorTip(final Context context, final StartActivity.ErrorCallBack errorCallBack) {
		AlertDialog.Builder builder =  new AlertDialog.Builder(context).setTitle("提示:")// 设置标题
				.setMessage("抱歉！网络访问开小差了，请点击重新启动应用！")
				.setCancelable(false)// 不想被用户取消
				.setNeutralButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {// 确定按钮被单击

								Intent intent = new Intent();// 获取意图
								intent.setClass(context, StartActivity.class);// 跳转到启动界面

								context.startActivity(intent);// 开始执行意图

								errorCallBack.finishAct();

							}
						});// 设置按钮的显示文本

		builder.show();// 显示提示对话框
	}

	
	/**
	 * Starts the launcher through MAIN plus HOME, which leaves the app in the background without
	 * finishing any activity.
	 */
	public static void goHome(Activity act){
		 
       Intent intent = new Intent();

         intent.setAction(Intent.ACTION_MAIN);         //"android.intent.action.MAIN"
         intent.addCategory(Intent.CATEGORY_HOME);     //"android.intent.category.HOME"

         act.startActivity(intent);
 
	 }
	
}
