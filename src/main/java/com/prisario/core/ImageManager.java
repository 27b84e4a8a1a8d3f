/*
 * Loads bitmaps into ImageViews from a local path, a file cache or the network, and keeps decoded
 * bitmaps in a memory cache. One lazily created instance is registered with ResourceManager, and
 * initialize creates the memory cache and the placeholder; until it runs, cache reads and writes
 * are skipped. Every loadImage overload ends in the seven-argument one. That one shows the
 * placeholder, tries the memory cache, then queues the view in urlDownloadMap under its url, so
 * that concurrent requests for one url share a single ImageDownloadCommand. The command fetches
 * and decodes the file in go, and yes or no then deliver the bitmap or the placeholder to the
 * queued views and callbacks and drop that url's queue.
 */
package com.prisario.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.prisario.R;
import com.prisario.domain.DataCenter;
import com.prisario.util.SomeUtils;
import com.galrania.core.Resource;
import com.galrania.core.ResourceManager;
import com.galrania.core.VersionSelecter;
import com.galrania.core.cache.CacheOutException;
import com.galrania.core.cache.MemCacheImpl;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;
import com.galrania.core.rpc.http.client.cache.CacheKey;
import com.galrania.core.rpc.http.client.cache.HttpCacheDAO;
import com.galrania.core.rpc.http.client.cache.HttpCacheItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * 图片管理器：
 * 
 * 1.图片加载
 * 2.图片缓存（内存缓存）
 *
 */
public class ImageManager implements Resource{
	
	private static ImageManager instance;
	
	/**
	 * Null until initialize runs; loadImage and the command's yes check for that and skip the
	 * memory cache.
	 */
	private MemCacheImpl memCache;
	
	//占位图
	private Bitmap mPlaceHolderBitmap;
	
	private ImageManager() {
	}
	
	/**
	 * Double-checked creation: the unlocked read returns an existing instance quickly, and the
	 * second check under the class lock stops two threads from each creating and registering one.
	 */
	public static ImageManager getInstance() {
		if(instance != null) {
			return instance;
		}
		synchronized (ImageManager.class) {
			if(instance == null) {
				instance = new ImageManager();
				ResourceManager.getInstance().addResource(instance);
			}
		}
		return instance;
	}
	
	/**
	 * 初始化
	 */
	public void initialize(Context context) {
		// Creates the memory cache and reserves its space; loads that should hit the cache need
		// this first.
		memCache = new MemCacheImpl(context);
		memCache.mallocSpace();
		//初始化占位图
		getPlaceHolderBitmap(context);
	}
	
	/**
	 * Decodes the loading drawable once and reuses it, so later calls ignore ctx. The short
	 * overloads pass this field as the placeholder, so it is null if initialize was never called.
	 */
	public Bitmap getPlaceHolderBitmap(Context ctx) {
		if(mPlaceHolderBitmap == null) {//默认加载图片
			mPlaceHolderBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_img_loading);
		}
		return mPlaceHolderBitmap;
	}
	
	/**
	 * 加载用户头像
	 * @param userImgIv
	 */
	public void loadUserImage(final Context ctx,final ImageView userImgIv) {
		// With no context, no view or no logged-in user, the default user icon is shown and
		// nothing is loaded.
		if( ctx == null || userImgIv == null
				|| DataCenter.getInstance().getUser() == null) {
			if(userImgIv != null) {
				userImgIv.setImageResource(R.drawable.ic_user_img);
			}
			return;
		}
		// Loads the current user's portrait without memory caching or resizing, with the default
		// icon as placeholder. On success it is cropped to a circle unless the user logged out
		// while it loaded; on failure a toast is shown.
		getInstance ()
				.loadImage("http://203.0.113.10:28080/images"
						+ DataCenter.getInstance().getUser().getPortrait(),
						BitmapFactory.decodeResource(ctx.getResources(),R.drawable.ic_user_img), 
						false, null, 0,	0, new CallBack() {
							
							@Override
							public void yes(Bitmap bitmap) {
								if(DataCenter.getInstance().getUser() != null) {
									userImgIv.setImageBitmap(SomeUtils.convertToCircle(bitmap));
								}else {
									userImgIv.setImageResource(R.drawable.ic_user_img);
								}
							}
							@Override
							public void no() {
								Toast.makeText(ctx, "加载头像失败了",Toast.LENGTH_SHORT).show();
							}
							@Override
							public void updateProgres(long planSize, long curSize) {
							}
						});
	}
	 
	/**
	 * 加载图片
	 * @param url
	 * @param imageView
	 */
	public void loadImage(String url, ImageView imageView) {
		loadImage(url, imageView, null);
	}
	
	/**
	 * 加载图片
	 * @param url
	 * @param imageView
	 */
	public void loadImage(String url, ImageView imageView,CallBack callBack) {
		loadImage(url, imageView, 0, 0,callBack);
	}
	
	/**
	 * 加载图片
	 * @param url
	 * @param imageView
	 */
	public void loadImage(String url, ImageView imageView, int width, int height) {
		loadImage(url, imageView, width, height, null);
	}
	
	/**
	 * 加载图片
	 * @param url
	 * @param imageView
	 * @param callBack
	 */
	public void loadImage(String url, ImageView imageView, int width, int height, CallBack callBack) {
		loadImage(url, true, imageView, width, height, callBack);
	}
	
	/**
	 * 加载图片
	 * @param url
	 * @param imageView
	 */
	public void loadImage(String url, boolean shouldCache, ImageView imageView, int width, int height) {
		loadImage(url, shouldCache, imageView, width, height, null);
	}
	
	/**
	 * 加载图片
	 * @param url
	 * @param placeHolderBitmap
	 * @param imageView
	 * @param width
	 * @param height
	 */
	public void loadImage(String url, Bitmap placeHolderBitmap, boolean shouldCache, ImageView imageView, int width, int height) {
		loadImage(url, placeHolderBitmap, shouldCache, imageView, width, height, null);
	}
	
	/**
	 * 加载图片
	 * @param url
	 * @param imageView
	 * @param callBack
	 */
	public void loadImage(String url, boolean shouldCache, ImageView imageView, int width, int height, CallBack callBack) {
		loadImage(url, mPlaceHolderBitmap, shouldCache, imageView, width, height, callBack);
	}
	
	/**
	 * 加载图片
	 * @param url
	 * @param imageView
	 * @param callBack
	 */
	public void loadImage(final String url, Bitmap placeHolderBitmap, final boolean shouldCache, final ImageView imageView, final int width, final int height, final CallBack callBack) {
		// A null or empty url returns at once, leaving the view and callback untouched.
		if(TextUtils.isEmpty(url)) {
			return;
		}
		
		// A nonzero size is written into the view's layout params on the next global layout; the
		// listener removes itself first so it fires only once.
		if(imageView != null && width != 0 && height != 0) {
			ViewTreeObserver vto = imageView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					removeOnGlobalLayoutListener(imageView.getViewTreeObserver(), this);
					imageView.getLayoutParams().width = width;
					imageView.getLayoutParams().height = height;
				}
			});
		}
		
		//先设置默认图片
		if(imageView != null) {
			// The placeholder is set before any lookup so the view does not keep an older image
			// while this url loads.
			imageView.setImageBitmap(placeHolderBitmap);
		}
		
		// 从内存缓存中获取
		if(shouldCache) {
			String cachekey = CacheKey.getCacheKey(url);
			final Bitmap bitmap ;
			if(memCache != null) {
				bitmap = memCache.readCache(cachekey);
			}else {
				bitmap = null;
			}
			if(bitmap != null) {
				if(imageView != null) {
					// Taking the view out of every queue keeps an earlier, slower download from
					// overwriting this cached image.
					removeView(imageView);
					imageView.setImageBitmap(bitmap);
				}
				if(callBack != null) {
					callBack.yes(bitmap);
				}
				return;
			}
		}
		
		if(imageView != null) {
			 // Dropping the view from other urls' queues first means it ends up waiting only on
			 // this url.
			 removeView(imageView);
			//加入下载队列
			if(urlDownloadMap.get(url) != null) {
				urlDownloadMap.get(url).add(new UrlImageView(imageView, callBack));
				return;
			}else {
				// Starts the queue for this url with the requester's own view, which yes later
				// checks with isWaiting.
				LinkedList<UrlImageView> list = new LinkedList<ImageManager.UrlImageView>();
				// the requester's callback is the command's own
				list.add(new UrlImageView(imageView, null));
				//通过url暂时存这个imageview
				urlDownloadMap.put(url, list);
			}
		}
		
		//从文件缓存或网络获取
		ImageDownloadCommand command  = new ImageDownloadCommand(url,imageView,placeHolderBitmap,shouldCache,width,height,callBack);
		// The command also holds the requester's view and callback, so it reports to them directly
		// as well as to the queue.
		command.execute();
	}
	
	@SuppressLint("NewApi")
	private void removeOnGlobalLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener l) {
		// Uses removeOnGlobalLayoutListener when VersionSelecter.hasAPI16() is true, otherwise the
		// older removeGlobalOnLayoutListener name.
		if(VersionSelecter.hasAPI16()) {
			vto.removeOnGlobalLayoutListener(l);
		}else {
			vto.removeGlobalOnLayoutListener(l);
		}
	}
	
	
	/**
	 * 移除imageView
	 * @param imageView
	 */
	private void removeView(ImageView imageView) {
		// Scans every url's queue and removes each entry whose weak reference points at this exact
		// view (identity comparison).
		Iterator<Map.Entry<String, LinkedList<UrlImageView>>> iter = urlDownloadMap.entrySet().iterator();
		while(iter.hasNext()) { 
			Map.Entry<String, LinkedList<UrlImageView>> entity = iter.next();
			if(entity.getValue() == null) {
				break;
			}
			
			Iterator<UrlImageView> listIterator = entity.getValue().iterator();
			while(listIterator.hasNext()) {
				UrlImageView urlImageView = listIterator.next();
				if(urlImageView.urlImageView.get() == imageView) {
					listIterator.remove();
				}
			}
		}
	}
	
	/**
	 * Whether the view still waits in the url's queue; without a queue (cleared by releaseResource)
	 * a requester still gets its own image.
	 */
	private boolean isWaiting(LinkedList<UrlImageView> list, ImageView view) {
		if(list == null) {
			return true;
		}
		// Identity match against each queued weak reference; a reference whose view was collected
		// matches nothing.
		for(UrlImageView urlImageView : list) {
			if(urlImageView.urlImageView.get() == view) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps each url being downloaded to the views (and callbacks) waiting for it; yes() and no()
	 * remove the entry.
	 */
	private HashMap<String, LinkedList<UrlImageView>> urlDownloadMap = new HashMap<String, LinkedList<UrlImageView>>();
	
	/**
	 * 回调
	 */
	public interface CallBack {
		/**
		 * yes receives the bitmap on success from cache or download, no is called on failure, and
		 * updateProgres gets download progress through the command's update.
		 */
		public void yes(Bitmap bitmap);	
		public void no();
		public void updateProgres(long planSize, long curSize);
	}
	
	/**
	 * Queue entry that pairs a waiting view, held weakly so a queued view can still be collected,
	 * with the callback of the call that queued it.
	 */
	private final class UrlImageView {
		private WeakReference<ImageView> urlImageView;
		private CallBack callBack;
		public UrlImageView(ImageView imageView, CallBack callBack) {
			this.urlImageView = new WeakReference<ImageView>(imageView);
			this.callBack = callBack;
		}
	}
	
	/**
	 * Reads or downloads one url, decodes it at the requested size, and in yes or no passes the
	 * outcome to its own requester and to the url's queue.
	 */
	private final class ImageDownloadCommand extends SimpleBaseCommand {
		
		private String url;
		private WeakReference<ImageView> imageView;
		private Bitmap placeHolderBitmap;
		private boolean shouldCache;
		private int width;
		private int height;
		private CallBack callBack;
		
		public ImageDownloadCommand(String url,ImageView imageView,Bitmap placeHolderBitmap ,boolean shouldCache,int width,int height,CallBack callBack) {
			this.url = url;
			this.imageView = new WeakReference<ImageView>(imageView);
			this.placeHolderBitmap = placeHolderBitmap;
			this.shouldCache = shouldCache;
			this.width = width;
			this.height = height;
			this.callBack = callBack;
		}
		
		@Override
		public Result go() {
			Result result = new Result();
			String requestUrl = url;
			try {
				// Only http and https urls go through the file cache and download; any other url
				// is taken as a local file path and decoded directly.
				if(url.contains("http://") || url.contains("https://")){
					// The file-cache index is keyed by the url's path part, and a hit is used only
					// if it is not temporary and its file still exists.
					HttpCacheItem item = HttpCacheDAO.getInstance().getFileIndexItem(
							CacheKey.getCacheKey(new URL(requestUrl).getPath()));
					if(item != null  && !item.isTemp() && new File(item.getPath()).exists()){
						requestUrl = item.getPath();
					}else{
						// Reset to empty first, so a download that returns no object leaves an
						// empty path whose decode gives no bitmap, which leads to no.
						requestUrl = "";
						// Passing this lets the download report progress through update, which
						// forwards it to the callback; the result object is taken as the
						// downloaded file's path.
						Result downloadResult = new HttpTemplate().download(url, this);
						if(downloadResult.object != null){
							requestUrl = downloadResult.object.toString();
						}
					}
				}
				result.object = decodeSampledBitmapFromResource(requestUrl, width, height);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void update(long planSize, long curSize) {
			if(callBack != null) {
				callBack.updateProgres(planSize, curSize);
			}
		}
		
		@Override
		public void yes(Result result) {
			// Removing the entry first means a load for this url that starts after this point runs
			// a fresh command instead of joining a finished queue.
			LinkedList<UrlImageView> list = urlDownloadMap.remove(url);
			try{
				if(result.object != null) {
					Bitmap bm  =(Bitmap) result.object;
					if(imageView != null) {
						// A requester that asked for another url since is left alone.
						if(imageView.get() != null && isWaiting(list, imageView.get())) {
							imageView.get().setImageBitmap(bm);
						}
						if(callBack != null) {
							callBack.yes(bm);
						}
					}else {
						no(null);
					}
					if(list != null) {
						Iterator<UrlImageView> temp = list.iterator();
						while(temp.hasNext()) {
							UrlImageView uimageView = temp.next();
							// The requester's own view was handled above and is skipped here so it
							// is not set twice.
							if(uimageView.urlImageView.get() != null && imageView.get() != uimageView.urlImageView.get()) {
								uimageView.urlImageView.get().setImageBitmap(bm);//设置图片
							}
							if(uimageView.callBack != null) {
								uimageView.callBack.yes(bm);
							}
						}
					}
					// The bitmap is cached only after all views are set; a CacheOutException from
					// the write is routed to no(null).
					if(shouldCache && memCache != null){
						memCache.writeCache(CacheKey.getCacheKey(url),bm);
					}
				}else {
					no(null);
				}
			}catch(CacheOutException e){
				e.printStackTrace();
				Log.d("ImageManager", result.message);
				no(null);
			}
		}
		
		@Override
		public void no(Result result) {
			// Every waiting view (a requester still waiting among them) falls back to this command's
			// placeholder and the callers that queued are told; without a queue (cleared) the
			// requester falls back alone.
			LinkedList<UrlImageView> list = urlDownloadMap.remove(url);
			if(list != null) {
				Iterator<UrlImageView> temp = list.iterator();
				while(temp.hasNext()) {
					UrlImageView uimageView = temp.next();
					if(uimageView.urlImageView.get() != null) {
						uimageView.urlImageView.get().setImageBitmap(placeHolderBitmap);//设置图片
					}
					if(uimageView.callBack != null) {
						uimageView.callBack.no();
					}
				}
			}
			// Only when the queue was cleared does the requester get the placeholder here. If it
			// was queued it got it above, and if it had moved to another url it is left alone.
			if(imageView.get() != null && list == null) {
				imageView.get().setImageBitmap(placeHolderBitmap);
			}
			// The requester's callback is told separately because its queue entry carries no
			// callback.
			if(callBack != null) {
				callBack.no();
			}
			 
		}
	}
	
	
	//计算inSampleSize
	private int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) { 
		// Raw height and width of image 
		final int height = options.outHeight; 
		final int width = options.outWidth; 
		int inSampleSize = 1; 

		// Example: a 2000x1000 image requested at 200x100 takes the width>height branch, so
		// inSampleSize = round(1000/100) = 10. Then 2,000,000 pixels / 100 = 20,000 is under the
		// cap 200*100*2 = 40,000, so 10 stays.
		if (height > reqHeight || width > reqWidth) { 
			// Calculate ratios of height and width to requested height and width 
			if(width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight); 
			}else {
				inSampleSize = Math.round((float)width/ (float)reqWidth);
			}
			
			// This offers some additional logic in case the image has a strange 
			// aspect ratio. For example, a panorama may have a much larger 
			// width than height. In these cases the total pixels might still 
			// end up being too large to fit into memory, so this is a good 
			// backup. 
			final float totalPixels = width * height; 

			// Anything more than 2x the requested pixels we'll sample down again 
			final float totalReqPixelsCap = reqWidth * reqHeight * 2; 
			// Raises the sample size one step at a time until the decoded pixel count, the total
			// divided by inSampleSize squared, is at most twice the requested area.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) { 
				inSampleSize++; 
			}
		} 
		return inSampleSize; 
	}
	
	//按inSampleSize解码图片文件
	public Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) { 
	
		// First decode with inJustDecodeBounds=true to check dimensions 
		final BitmapFactory.Options options = new BitmapFactory.Options(); 
		// The first pass only fills outWidth and outHeight without allocating pixels, and
		// calculateInSampleSize needs those before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options); 
		
		// Calculate inSampleSize 
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight); 
		options.inJustDecodeBounds = false;
		// The second pass decodes at the chosen sample size; an empty or unreadable path gives
		// null.
		Bitmap bitmap  = BitmapFactory.decodeFile(path, options);
		return bitmap;
	}

	@Override
	public void releaseResource() {
		// Drops cached bitmaps and all pending queues. Commands still running then find no queue,
		// and isWaiting lets each requester still get its own image.
		memCache.clear();
		urlDownloadMap.clear();
	}

	@Override
	public void clear() {
		// Unlike releaseResource, this keeps the pending download queues, so waiting views are
		// still served.
		memCache.clear();
	}
	
}
