/*
 * Grid adapter for the left menu's channels. Every call reads the list afresh from DataCenter
 * instead of keeping a copy, so after the list changes the caller only needs notifyDataSetChanged.
 * Rows are recycled through a ViewHolder. The icon size from DeviceHelper is applied once, when a
 * row is inflated, while the text and image are rebound for every position.
 */
package com.prisario.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisario.R;
import com.prisario.bean.Channel;
import com.prisario.core.ImageManager;
import com.prisario.domain.DataCenter;
import com.prisario.util.DeviceHelper;

import java.io.File;
import java.util.List;

/**
 * 左侧菜单的频道格子：图标取自 LoadMainService 缓存在 files 目录下的频道图片
 */
public class LeftGridViewAdapter extends BaseAdapter
{
    private Context mContext;

    public LeftGridViewAdapter(Context context)
    {
        mContext = context;
    }

    private List<Channel> getList()
    {
        return DataCenter.getInstance().getChannelList();
    }

    @Override
    public int getCount()
    {
        // A null list counts as zero channels, so the grid shows nothing while DataCenter holds no
        // list.
        return getList() == null ? 0 : getList().size();
    }

    @Override
    public Object getItem(int position)
    {
        return getList().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_menu_left_grid, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.text = (TextView) convertView.findViewById(R.id.text);
            // Set only on inflation because recycled rows keep their layout params.
            int size = DeviceHelper.getLeftMenuIconSize(mContext);
            ViewGroup.LayoutParams params = viewHolder.image.getLayoutParams();
            params.width = size;
            params.height = size;
            viewHolder.image.setLayoutParams(params);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Channel channel = getList().get(position);
        viewHolder.text.setText(channel.getChannelTitle());
        // getChannelImg() is used as a file name inside the app's private files directory;
        // getFileStreamPath does not check that the file exists, hence the exists() test.
        File file = mContext.getFileStreamPath(channel.getChannelImg());
        if (file.exists())
        {
            Bitmap bitmap = ImageManager.getInstance().decodeSampledBitmapFromResource(file.getPath(), 0, 0);
            viewHolder.image.setImageBitmap(bitmap);
        }
        else
        {
            // Clearing the image keeps a recycled row from showing the previous channel's icon.
            viewHolder.image.setImageBitmap(null);
        }
        return convertView;
    }

    private static class ViewHolder
    {
        ImageView image;
        TextView text;
    }
}
