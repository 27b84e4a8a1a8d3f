/*
 * Adapts layout and content to the device: it sorts the screen width into three size kinds that
 * the menu-size methods map to pixels, picks the phone variant out of a multi-part image URL, and
 * tells file links apart by extension. It also reads the status bar height and the Wi-Fi MAC
 * address. All methods are static and share only constant tables.
 */
package com.prisario.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.galrania.core.util.DeviceUtil;
import com.galrania.core.util.LogUtil;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class DeviceHelper {

    private static final String URL_SPLIT_SEPARATOR = "[@@]";

    private static final String URL_SPLIT_REGEX = "\\[@@\\]";

    private static final String URL_PHONE_SEPARATOR = "[@phone]";

    public static String getDeviceKind(Context mContext) {

        final int w_480 = 480;

        final int w_720 = 720;

        final int w_800 = 800;

        // Widths up to 480 are android480 and from 800 up android800; between them the nearer of
        // 480 and 720 wins, ties going to android480. For example, 600 is 120 from both and gives
        // android480, while 601 is 121 from 480 and 119 from 720 and gives android720.
        int w = DeviceUtil.getScreenWidth(mContext);

        if (w <= w_480) {
            return "android480";
        } else if (w >= w_800) {
            return "android800";
        } else {
            if (Math.abs(w - w_480) > Math.abs(w - w_720)) {
                return "android720";
            } else {
                return "android480";
            }
        }

    }

    public static String getAdaptiveUrl(String url) {
        if (url == null) {
            return "";
        }
        // Text without [@@] comes back untouched; split text returns the first part carrying
        // [@phone], tag removed and trimmed, e.g. "a.jpg[@@]b.jpg[@phone]" gives "b.jpg". With no
        // tagged part the whole trimmed text is returned.
        if (url.contains(URL_SPLIT_SEPARATOR)) {
            // only the marker is matched without case; the urls keep theirs
            url = url.trim();
            String[] urls = url.split(URL_SPLIT_REGEX);
            if (urls.length >= 1) {
                for (int i = 0; i < urls.length; i++) {
                    if (urls[i].toLowerCase().contains(URL_PHONE_SEPARATOR)) {
                        return urls[i].replaceAll("(?i)" + Pattern.quote(URL_PHONE_SEPARATOR), "").trim();
                    }
                }
            }
        }
        return url;
    }


    public static int getLeftMenuIconSize(Context mContext) {
        // Stays 0 when the context is null or the kind matches none of the three names; the 720
        // and 800 kinds share 186.
        int leftMenuSize = 0;
        if (mContext != null) {
            String kind = getDeviceKind(mContext);
            if (!TextUtils.isEmpty(kind)) {
                final int size_android_480 = 122;
                final int size_android_720 = 186;
                final int size_android_800 = 186;
                if ("android480".equals(kind)) {
                    leftMenuSize = size_android_480;
                } else if ("android720".equals(kind)) {
                    leftMenuSize = size_android_720;
                } else if ("android800".equals(kind)) {
                    leftMenuSize = size_android_800;
                }
            }
        }
        return leftMenuSize;
    }

    /**
     * 文件后缀集合
     */
    private static final String exts[] = ".asf;.avi;.exe;.iso;.mp3;.mpeg;.mpg;.mpga;.ra;.rar;.rm;.rmvb;.tar;.wma;.wmp;.wmv;.mov;.zip;.3gp;.chm;.mdf;.torrent;.jar;.msi;.arj;.bin;.dll;.psd;.hqx;.sit;.lzh;.gz;.tgz;.xlsx;.xls;.doc;.docx;.ppt;.pptx;.flv;.swf;.mkv;.tp;.ts;.flac;.ape;.wav;.aac;.dat;.7z;.ttf;.bat;.xv;.xvx;.pdf;.apk;.ipa;.epub;.mobi;.deb;.sisx;.cab;.pxl;".split(";");

    /**
     * 根据后缀判断字符串是否指向文件
     */
    public static boolean isFile(String str) {
        // Lowercases the input and checks it against each extension; null or empty input is false.
        // Since split drops trailing empty strings, the final semicolon adds no empty entry that
        // would match everything.
        boolean flag = false;
        if (!TextUtils.isEmpty(str)) {
            str = str.toLowerCase();
            try {
                for (String target : exts) {
                    if (str.endsWith(target)) {
                        flag = true;
                        break;
                    }
                }
            } catch (Exception e) {

            }
        }
        return flag;
    }

    public static int getRightMenuUserImgSize(Context mContext) {
        // Starts at 122, so a null context or unknown kind still gets the small size.
        int rightMenuUserImgSize = 122;
        if (mContext != null) {
            String kind = getDeviceKind(mContext);
            if (!TextUtils.isEmpty(kind)) {
                final int size_android_480 = 122;
                final int size_android_720 = 178;
                final int size_android_800 = 196;
                if ("android480".equals(kind)) {
                    rightMenuUserImgSize = size_android_480;
                } else if ("android720".equals(kind)) {
                    rightMenuUserImgSize = size_android_720;
                } else if ("android800".equals(kind)) {
                    rightMenuUserImgSize = size_android_800;
                }
            }
        }
        return rightMenuUserImgSize;
    }

    /**
     * 获得系统状态栏高度
     *
     * @param context 父activity上下文
     * @return 高度
     */
    public static int getStatusBarHeight(Context context) {
        // 38 is kept whenever any reflective step fails.
        int statusBarHeight = 38;
        try {
            // 获得状态栏高度
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The static field holds a resource id, which the app's resources turn into a pixel
            // size.
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        LogUtil.d("DeviceHelper.getStatusBarHeight()", "status bar height is " + statusBarHeight);
        return statusBarHeight;
    }

    public static String getDeviceMacAddress(Context context) {

        // Reads the MAC from the current Wi-Fi connection info and returns whatever WifiInfo
        // reports.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

}
