/*
 * Checks how FlipViewAdapter pages the elite content held in DataCenter and how it reacts to the
 * flip ad. flipView fills the DataCenter singleton with generated items and ads, builds a FlipView
 * and binds a fresh adapter, which it keeps in a field. pages then walks that adapter's pages and
 * collects the names shown in visible slots. Each flipView call overwrites what the previous one
 * stored. Changing DataCenter's content and calling pages again shows what a rebound page
 * displays.
 */
package com.prisario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.prisario.adapter.FlipViewAdapter;
import com.prisario.bean.FlipAd;
import com.prisario.bean.FlipImage;
import com.prisario.bean.ImageLinker;
import com.prisario.domain.DataCenter;
import com.prisario.widget.CustomWebView;
import com.prisario.widget.flip.FlipView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FlipViewAdapterTest extends AppTest {
	/**
	 * The six slot ids a page can hold, read in order; pages skips any slot a page lacks or hides.
	 */
	private static final int[] SLOTS = { R.id.flip_item_1, R.id.flip_item_2, R.id.flip_item_3, R.id.flip_item_4,
			R.id.flip_item_5, R.id.flip_item_6 };

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private FlipViewAdapter adapter;
	/**
	 * Set only by the callback handed to the adapter, which the adapter calls when the ad list is
	 * empty.
	 */
	private boolean restarted = false;

	/**
	 * Items are named n0 to n(items-1). A negative ads count stores no FlipAd at all (null), which
	 * is a different case from an empty ad list.
	 */
	private FlipView flipView(int items, int ads) {
		List<FlipImage> content = new ArrayList<FlipImage>();
		for (int i = 0; i < items; i++) {
			FlipImage f = new FlipImage();
			f.setName("n" + i);
			f.setImgUrl("i" + i + ".png");
			f.setLinker("http://www.newsportal.example/pages/news.html?id=" + i);
			content.add(f);
		}
		List<ImageLinker> adList = new ArrayList<ImageLinker>();
		for (int i = 0; i < ads; i++) {
			ImageLinker ad = new ImageLinker();
			ad.setImgUrl("a" + i + ".png");
			adList.add(ad);
		}
		FlipAd flipAd = new FlipAd();
		flipAd.setPlayTime("3");
		flipAd.setAdList(adList);
		DataCenter.getInstance().setEliteContent(content);
		DataCenter.getInstance().setFlipAd(ads < 0 ? null : flipAd);
		FlipView flip = new FlipView(activity, null);
		activity.setContentView(flip);
		adapter = new FlipViewAdapter(activity, flip, new CustomWebView(activity), () -> restarted = true);
		flip.setAdapter(adapter);
		return flip;
	}

	/** The item names shown on each page, flipped through in order as the user does. */
	private List<String> pages(FlipView flip) {
		List<String> pages = new ArrayList<String>();
		// The page count is read from the adapter on each pass, so content changed in DataCenter
		// is reflected without building a new view.
		for (int p = 0; p < adapter.getCount(); p++) {
			flip.setSelection(p);
			StringBuilder names = new StringBuilder();
			for (int id : SLOTS) {
				// After setSelection the page on show is the FlipView's child 0.
				View slot = flip.getChildAt(0).findViewById(id);
				if (slot != null && slot.getVisibility() == View.VISIBLE) {
					names.append(((TextView) slot.findViewById(R.id.text)).getText()).append(' ');
				}
			}
			// Names are joined with spaces and trimmed, so a page with no visible slot gives "".
			pages.add(names.toString().trim());
		}
		return pages;
	}

	// Rule: page 1 holds 4 items beside the ad pager, each later page up to 6
	@Test
	public void pagesSplitFourThenSixItems() {
		// Worked: 4 items fill page 1 alone; 5 put n4 on a second page; 10 give 4 plus 6.
		assertEquals(Arrays.asList("n0 n1 n2 n3"), pages(flipView(4, 2)));
		assertEquals(Arrays.asList("n0 n1 n2 n3", "n4"), pages(flipView(5, 2)));
		FlipView flip = flipView(10, 2);
		assertEquals(Arrays.asList("n0 n1 n2 n3", "n4 n5 n6 n7 n8 n9"), pages(flip));
		// fewer items on a page bound again: the slots past them are hidden
		DataCenter.getInstance().setEliteContent(DataCenter.getInstance().getEliteContent().subList(0, 6));
		assertEquals(Arrays.asList("n0 n1 n2 n3", "n4 n5"), pages(flip));
		// 11 items overflow the 4 + 6 of two pages, so n10 sits alone on a third.
		assertEquals(Arrays.asList("n0 n1 n2 n3", "n4 n5 n6 n7 n8 n9", "n10"), pages(flipView(11, 2)));
	}

	// Rule: one ad shows no dots; an empty ad list asks the screen to replay the ad
	@Test
	public void singleAdHasNoDotsAndNoAdsRestarts() {
		FlipView flip = flipView(4, 1);
		// The dot row under the ad pager is GONE with a single ad.
		assertEquals(View.GONE, flip.getChildAt(0).findViewById(R.id.flip_vp_point).getVisibility());
		assertFalse(restarted);
		// Zero ads means an empty list, not a null FlipAd; that is what triggers the restart
		// callback.
		flipView(4, 0);
		assertTrue(restarted);

		// no flip-ad object at all: an empty ad pager, no dots, no restart
		restarted = false;
		// -1 stores a null FlipAd. The dots stay hidden and the restart callback is not called.
		flip = flipView(4, -1);
		assertEquals(View.GONE, flip.getChildAt(0).findViewById(R.id.flip_vp_point).getVisibility());
		assertFalse(restarted);
	}
}
