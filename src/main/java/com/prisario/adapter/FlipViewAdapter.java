/*
 * Builds the pages of a flip view from DataCenter's elite content: page 0 shows the first four
 * items above an ad pager, and each later page shows up to six items. The ad image views are built
 * once in the constructor from the flip-ad list and served by an inner PagerAdapter. A Handler
 * advances that pager one ad per message and posts the next message itself, until stopAutoChange
 * clears it. Tapping an item or ad opens GameHelperActivity, starts an APK download, or hides the
 * flip view and loads the link in the shared web view.
 */
package com.prisario.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisario.R;
import com.prisario.activity.GameHelperActivity;
import com.prisario.activity.StartActivity;
import com.prisario.bean.FlipImage;
import com.prisario.bean.ImageLinker;
import com.prisario.core.ImageManager;
import com.prisario.domain.DataCenter;
import com.prisario.domain.EnumTodayJobType;
import com.prisario.rpc.ClickUrlCmd;
import com.prisario.rpc.user.DoTodayJob;
import com.prisario.util.DeviceHelper;
import com.prisario.util.DownloadService;
import com.prisario.widget.CustomWebView;
import com.prisario.widget.ViewPagerPoint;
import com.prisario.widget.flip.FlipView;
import com.galrania.core.util.DeviceUtil;
import com.galrania.core.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FlipViewAdapter extends BaseAdapter
{
    /**
     * Number of flip pages; it stays 1 when there are four content items or fewer.
     */
    private int                      mFlipPagesCount = 1;
    private List<ImageLinker>        mAds;
    private List<View>               mFlipAdViewList;
    private FilppingPagerAdapter     mAdAdapter;
    private ViewPager                mViewPager;
    private Context                  mContext;
    private FlipView                 mFlipView;
    private CustomWebView            mWebView;
    /**
     * Delay passed to the Handler between ad advances; the default 3 is replaced by the flip ad's
     * play time when ads exist.
     */
    private int                      mAdChangeTime   = 3;
    private StartActivity.ErrorCallBack mError;

    /**
     * initEliteAds runs before initFlips, so the ad views exist before getView binds page 0.
     */
    public FlipViewAdapter(Context context, FlipView flipView, CustomWebView webView, StartActivity.ErrorCallBack error)
    {
        mContext = context;
        mFlipView = flipView;
        mWebView = webView;
        mError = error;
        initEliteAds();
        initFlips();
    }

    /**
     * The page count is 1 plus ceil((n - 4) / 6). For example, n = 15 leaves 11; 11 % 6 > 0 adds
     * one and 11 / 6 adds one more, giving 3 pages of 4, 6 and 5 items.
     */
    private void initFlips()
    {
        if (DataCenter.getInstance().getCurrentAppVersion() == null
                || DataCenter.getInstance() == null)
        {
            return;
        }
        if(DataCenter.getInstance().getEliteContent().size() == 0
                || DataCenter.getInstance().getEliteContent().size() <= 4)
            return;
        
        mFlipPagesCount = 1;
        int size = DataCenter.getInstance().getEliteContent().size() - 4;

        if(size % 6 > 0)
            mFlipPagesCount++;
        mFlipPagesCount += size/6;
    }

    /**
     * Builds one FIT_XY ImageView per ad. The image is set only when a file named after the ad's
     * image path exists in the app's private files; otherwise the view stays blank. An empty or
     * missing ad list makes the error callback finish the screen.
     */
    private void initEliteAds()
    {
        if (DataCenter.getInstance().getFlipAd() == null)
            return;
        mAds = DataCenter.getInstance().getFlipAd().getAdList();
        if(mAds != null && mAds.size() > 0)
        {    
            mAdChangeTime = DataCenter.getInstance().getFlipAd().getPlayTimeInt();
            mFlipAdViewList = new ArrayList<View>();
            LinearLayout.LayoutParams params = 
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            for (final ImageLinker ad : mAds)
            {
                ImageView iv = new ImageView(mContext);
                iv.setLayoutParams(params);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setOnClickListener(new View.OnClickListener()
                {      
                    @Override
                    public void onClick(View v)
                    {
                        String url = ad.getLinker();
                        if(TextUtils.isEmpty(url) || url.equals("ads://getLimeiAds"))
                            return;
                        if (url.contains(".apk"))
                        {
                            new ClickUrlCmd(url, mContext).execute();
                            // For an APK link, the name between the last slash and the last dot
                            // gives the download id through the absolute value of its hash, and
                            // the last path segment is the file name. For example, ".../game.apk"
                            // gives "game" and "game.apk".
                            String url_name = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                            DownloadService.downNewFile(url, Math.abs(url_name.hashCode()),
                                    url.substring(url.lastIndexOf("/") + 1, url.length()), "");
                        }
                        else
                        {
                            mFlipView.setVisibility(View.GONE);
                            mWebView.load(url);
                        }
                    }
                });
                String imgUrl = "http://www.images.example/resource/eliteads/" + DeviceHelper.getDeviceKind(mContext) + "/" + ad.getImgUrl();
                
                File file = mContext.getFileStreamPath(ad.getImgUrl());
                if(file.exists())
                {
                    Bitmap bitmap = ImageManager.getInstance().decodeSampledBitmapFromResource(file.getPath(), 0, 0);
                    iv.setImageBitmap(bitmap);
                }
                
                mFlipAdViewList.add(iv);
            }
        }
        else
        {
            mError.finishAct();
        }
    }

    @Override
    public int getCount()
    {
        return mFlipPagesCount;
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Each message moves to the next ad modulo the ad count (with 3 ads: 0, 1, 2, 0) and posts the
     * next message, so the loop runs until stopAutoChange.
     */
    private Handler mHandler       = new Handler()
                                   {
                                       @Override
                                       public void handleMessage(Message msg)
                                       {
                                           if (mViewPager == null 
                                                   || mAds == null || mAds.size() <= 0)
                                               return;
                                           mCurrent = (mCurrent + 1) % mAds.size();
                                           mViewPager.setCurrentItem(mCurrent);
                                           mHandler.sendEmptyMessageDelayed(0, mAdChangeTime);
                                       }
                                   };

    /**
     * Index of the shown ad; both the Handler and the page-change listener write it.
     */
    private int                      mCurrent;
    
    /**
     * Stops the ad pager's auto-advance; the screen calls it when it is destroyed.
     */
    public void stopAutoChange()
    {
        // The null token removes every pending message and callback of this handler, which ends
        // the advance loop.
        mHandler.removeCallbacksAndMessages(null);
    }
    
    
    
    /**
     * Page 0 inflates the layout with the ad area and other pages the plain one; two view types
     * keep a recycled view from crossing between them.
     */
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }
    
    
    @Override
    public int getItemViewType(int position)
    {
        return position == 0 ? 0 : 1;
    }
    
    private boolean hasAd(int position)
    {
        return getItemViewType(position) == 0;
    }
    

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FlipItemViewHolder viewHolder;
        // The six item slots are collected in layout order, and list index i fills slot i. Page 0
        // holds at most four items and later pages at most six, so the index stays inside the
        // slots.
        if (convertView == null)
        {
            if(hasAd(position))
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_flip_layout_1, null);
            else
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_flip_layout_2, null);
            viewHolder = new FlipItemViewHolder();
            viewHolder.vpArea = convertView.findViewById(R.id.flip_vp_area);
            viewHolder.vPager = ((ViewPager) convertView.findViewById(R.id.flip_vp));
            viewHolder.vPoint = ((ViewPagerPoint) convertView.findViewById(R.id.flip_vp_point));
            
            
            if(viewHolder.vFlipItemList == null)
                viewHolder.vFlipItemList = new ArrayList<View>();
            
            viewHolder.vFlipItemList.add(convertView.findViewById(R.id.flip_item_1));
            viewHolder.vFlipItemList.add(convertView.findViewById(R.id.flip_item_2));
            viewHolder.vFlipItemList.add(convertView.findViewById(R.id.flip_item_3));
            viewHolder.vFlipItemList.add(convertView.findViewById(R.id.flip_item_4));
            viewHolder.vFlipItemList.add(convertView.findViewById(R.id.flip_item_5));
            viewHolder.vFlipItemList.add(convertView.findViewById(R.id.flip_item_6));
            
            convertView.setTag(viewHolder);
        } 
        else
        {
            viewHolder = (FlipItemViewHolder) convertView.getTag();
        }
        
        
        // A null content list leaves the slots as inflated.
        List<FlipImage> list = getList(position);
        if(list != null)
        {
            for(int i = 0; i < list.size(); i++)
            {
                final FlipImage flipImage = list.get(i);
                View vFlipItem = viewHolder.vFlipItemList.get(i);
                vFlipItem.setVisibility(View.VISIBLE);
                ((TextView) vFlipItem.findViewById(R.id.text)).setText(""+flipImage.getName());
                ImageView iv = ((ImageView) vFlipItem.findViewById(R.id.image));
                File file = mContext.getFileStreamPath(flipImage.getImgUrl());
                if(file.exists())
                {
                    Bitmap bitmap = ImageManager.getInstance().decodeSampledBitmapFromResource(file.getPath(), 0, 0);
                    iv.setImageBitmap(bitmap);
                }
                
                vFlipItem.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The "game:91" link opens GameHelperActivity; NEW_TASK lets the start
                        // work from a Context that is not an Activity. Any other link, except the
                        // ads placeholder, is loaded through the item's adaptive linker and
                        // counted as a daily task.
                        if(flipImage.getLinker().equals("game:91"))
                        {
                            Intent intent = new Intent(mContext, GameHelperActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                        else if (!flipImage.getLinker().equals("ads://getLimeiAds"))
                        {
                            mFlipView.setVisibility(View.GONE);
                            mWebView.load(flipImage.getAdaptiveLinker());
                            doTodayJob(flipImage);
                        }
                    }
                });
            }
            // Slots past the list (a page bound again with fewer items) are hidden, as in the layout.
            for(int i = list.size(); i < viewHolder.vFlipItemList.size(); i++)
            {
                if(viewHolder.vFlipItemList.get(i) != null)
                    viewHolder.vFlipItemList.get(i).setVisibility(View.INVISIBLE);
            }
        }
        
        if(hasAd(position))
        {
            // Registers the ad area as a view for sliding to ignore. Its height is (screen height
            // - 80dp) / 3; for example, 1920 px at density 3 gives (1920 - 240) / 3 = 560 px.
            DataCenter.getInstance().setSlidingIgnoredView(viewHolder.vpArea);
            LinearLayout.LayoutParams params = 
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.height = (DeviceUtil.getScreenHeight(mContext) - ImageUtil.dip2px(mContext, 80)) / 3;
            viewHolder.vpArea.setLayoutParams(params);
            viewHolder.vpArea.setVisibility(View.VISIBLE);
            viewHolder.vPager.setVisibility(View.VISIBLE);
            
            // Dots are shown only for two or more ads, and each bind resets them to the first dot.
            if (mAds != null && mAds.size() >= 2)
            {
                
                viewHolder.vPoint.setPointCount(mAds.size());
                viewHolder.vPoint.setPointPadding(2, 0, 2, 0);
                viewHolder.vPoint.setPointSize(3, 3);
                viewHolder.vPoint.setVisibility(View.VISIBLE);
                viewHolder.vPoint.setPoint(0);
            }
            else
            {
                viewHolder.vPoint.setVisibility(View.GONE);
            }
            
            initAdThumbs(viewHolder);
        }
        
        return convertView;
    }
    
    /**
     * News is checked before video. When neither applies, the type stays empty and no task is
     * sent; any exception is only printed.
     */
    private void doTodayJob(FlipImage flipImage)
    {
        try
        {
            String type = "";
            if(flipImage.isNews())
            {
                type = EnumTodayJobType.VIEW_NEWS.getType();
            }
            else if(flipImage.isVideo())
            {
                type = EnumTodayJobType.VIEW_VIDEO.getType();
            }
            if(!TextUtils.isEmpty(type))
            {
                new DoTodayJob(type).execute();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * With fewer than five items, the whole list is returned; only page 0 then exists. For page p
     * >= 1, start = (p - 1) * 6 + 4 and the end is clipped to the size, so with 15 items page 2
     * gets items 10 to 14. subList returns a view of DataCenter's list.
     */
    private List<FlipImage> getList(int pagerIndex)
    {
        List<FlipImage> list = DataCenter.getInstance().getEliteContent();
        if(list == null)
            return list;
        try
        {
            if(list.size() <= 0 || list.size() < 5)
                return list;

            if (pagerIndex == 0)
            {
                list = list.subList(0, 4);
            }
            else
            {
                int start = (pagerIndex - 1) * 6 + 4;
                int end = start + 6;
                if(end > list.size())
                    end = list.size();
                list = list.subList(start, end);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }
    
    
    private final class FlipItemViewHolder
    {
        public View vpArea;
        public ViewPagerPoint vPoint;
        public ViewPager vPager;
        public List<View> vFlipItemList;
    }
    
    /**
     * mViewPager follows the most recently bound pager. The adapter and the first handler message
     * are created only once, so binding page 0 again does not start a second advance loop.
     */
    private void initAdThumbs(final FlipItemViewHolder viewHolder)
    {
        mViewPager = viewHolder.vPager;
        if (mAdAdapter == null)
        {
            mAdAdapter = new FilppingPagerAdapter();
            mHandler.sendEmptyMessageDelayed(0, mAdChangeTime);
        }
        viewHolder.vPager.setAdapter(mAdAdapter);
        viewHolder.vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // A swiped pager becomes the one the Handler advances.
                mViewPager = viewHolder.vPager;
                // A page swiped by hand becomes the handler's index too, so the dot and the next
                // advance follow it.
                mCurrent = position;
                viewHolder.vPoint.setPoint(mCurrent);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    /**
     * Its pages are the prebuilt ad views, and each view is also its own key object, so
     * isViewFromObject compares by identity.
     */
    private final class FilppingPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return mAds == null ? 0 : mAds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            // If adding the view throws, the exception is printed and the same view is still
            // returned as the page key.
            try
            {
                ((ViewPager) container).addView(mFlipAdViewList.get(position), 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return mFlipAdViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView(mFlipAdViewList.get(position));
        }
    }
}
