/*
 * Tests ImageManager, the singleton that puts images into ImageViews. loadImage shows a
 * placeholder at once and merges requests for one URL into a single backend download. Later
 * requests are served from memory, and after clear() from the file the download saved;
 * BackendServer.hits proves how many downloads ran. A view asked for a new URL ignores the image
 * of its older request. loadUserImage draws the DataCenter user's portrait as a circle, or the
 * default avatar when no user is set.
 */
package com.prisario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import backend.BackendServer;

import com.galrania.core.rpc.http.client.cache.CacheKey;
import com.galrania.core.rpc.http.client.cache.HttpCacheDAO;
import com.galrania.core.util.json.JsonUtil;
import com.prisario.bean.User;
import com.prisario.core.ImageManager;
import com.prisario.domain.DataCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class ImageManagerTest extends AppTest {
	private static final String PATH = "/resource/eliteimg/item3.png";
	private static final String URL = "http://www.images.example" + PATH;
	private ImageManager images;

	@Before
	public void initialize() {
		images = ImageManager.getInstance();
		// initialize runs before each test, so every test starts from a fresh setup of the
		// singleton.
		images.initialize(app); // as StartActivity does
	}

	private static Bitmap shown(ImageView view) {
		// Returns null when the view shows no bitmap drawable, such as before anything is set.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	// Placeholders, one download for many views, then memory and file cache
	@Test
	public void manyViewsShareOneDownloadThenTheCachesServe() {
		Bitmap placeholder = images.getPlaceHolderBitmap(app);
		ImageView[] views = { new ImageView(app), new ImageView(app), new ImageView(app) };
		List<ImageView> told = new ArrayList<ImageView>();
		for (ImageView v : views) {
			images.loadImage(URL, v, new ImageManager.CallBack() {
				@Override
				public void yes(Bitmap bitmap) {
					told.add(v);
				}

				@Override
				public void no() {
				}

				@Override
				public void updateProgres(long planSize, long curSize) {
				}
			});
			// The placeholder is set synchronously, before any download can finish.
			assertSame(placeholder, shown(v));
		}
		// Only the last view is awaited; the assertion below then requires every view to have been
		// told, in request order.
		waitUntil("image", () -> shown(views[2]) != placeholder);
		assertEquals("each caller is told", Arrays.asList(views), told);
		Bitmap image = shown(views[0]);
		assertEquals(240, image.getWidth());
		assertSame(image, shown(views[1]));
		assertSame(image, shown(views[2]));
		// Three views but one backend hit, so the requests shared one download.
		assertEquals(1, BackendServer.hits(PATH));

		ImageView fromMemory = new ImageView(app);
		images.loadImage(URL, fromMemory); // at once, without the looper
		assertSame(image, shown(fromMemory));

		images.clear(); // memory gone: the file saved by the download serves
		ImageView fromFile = new ImageView(app);
		images.loadImage(URL, fromFile);
		waitUntil("file image", () -> shown(fromFile) != placeholder);
		// The height of 180 and the hit count still at 1 show that the saved file served this
		// request, not a new download.
		assertEquals(180, shown(fromFile).getHeight());
		assertEquals(1, BackendServer.hits(PATH));
		assertFalse(HttpCacheDAO.getInstance().getFileIndexItem(CacheKey.getCacheKey(PATH)).isTemp());
	}

	// Rule: a view asked for another url gets only the image of its latest request
	@Test
	public void reusedViewGetsOnlyItsLatestImage() {
		ImageView first = new ImageView(app);
		ImageView reused = new ImageView(app);
		images.loadImage(URL, first);
		images.loadImage(URL, reused);
		// reused is redirected to the 96-wide portrait before item3 arrives, so it must not end up
		// showing the 240-wide item.
		images.loadImage("http://www.images.example/images/portrait.png", reused);
		waitUntil("both images", () -> shown(first).getWidth() == 240 && shown(reused).getWidth() == 96);
		assertEquals(1, BackendServer.hits(PATH));

		// the view that started a download, given the portrait from memory since, keeps the portrait
		ImageView other = new ImageView(app);
		// Worked: first starts the item4 download and other joins it. first then gets the portrait
		// from memory, so when item4 lands only other shows it.
		images.loadImage(URL.replace("item3", "item4"), first);
		images.loadImage(URL.replace("item3", "item4"), other);
		images.loadImage("http://www.images.example/images/portrait.png", first);
		waitUntil("item4", () -> shown(other).getWidth() == 240);
		assertEquals(96, shown(first).getWidth());
	}

	// The user's portrait as a circle; no user, the default avatar and no request; a failure tells
	@Test
	public void userImageIsTheCircledPortraitOrTheDefault() {
		ImageView avatar = new ImageView(app);
		images.loadUserImage(app, avatar);
		// With no user set, the default avatar resource is shown and no request is made.
		assertEquals(R.drawable.ic_user_img, shadowOf(avatar.getDrawable()).getCreatedFromResId());

		DataCenter.getInstance().setUser(JsonUtil.jsonToObject("{\"id\":1001,\"portrait\":\"/portrait.png\"}", User.class));
		// Keeping the default bitmap lets the wait below notice when the portrait replaces it.
		Bitmap defaultAvatar = shown(avatar);
		images.loadUserImage(app, avatar);
		waitUntil("portrait", () -> shown(avatar) != defaultAvatar);
		Bitmap circle = shown(avatar);
		assertEquals(96, circle.getWidth());
		assertEquals(96, circle.getHeight());
		// Shifting by 24 keeps the alpha byte, and 0 there means the corner pixel is transparent.
		assertEquals(0, circle.getPixel(0, 0) >>> 24); // outside the circle: transparent
		assertEquals(1, BackendServer.hits("/images/portrait.png"));

		// a portrait that can't be loaded: the avatar stays and a toast tells
		ShadowBitmapFactory.setAllowInvalidImageData(false); // no file decodes to null, as on a device
		DataCenter.getInstance().setUser(JsonUtil.jsonToObject("{\"id\":1002,\"portrait\":\"/missing.png\"}", User.class));
		images.loadUserImage(app, avatar);
		waitUntil("failure toast", () -> "加载头像失败了".equals(ShadowToast.getTextOfLatestToast()));
		// The failed load leaves the previous circle in place instead of resetting the avatar.
		assertSame(circle, shown(avatar));
		assertEquals(1, BackendServer.hits("/images/missing.png"));
	}
}
