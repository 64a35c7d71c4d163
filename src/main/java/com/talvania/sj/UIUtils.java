/*
 * Static helpers for screen size, system bar heights, dp/px conversion and formatted local time.
 * Every resource and service lookup goes through MainEntry.mCtt, so these throw
 * NullPointerException if called before MainEntry.onCreate has set it.
 */
package com.talvania.sj;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Calendar;

public class UIUtils {
    public static Context getContext(){
        return MainEntry.mCtt;
    }

    //得到resource对象
    public static Resources getResources(){
        return getContext().getResources();
    }

    // 获取dp转换px的比例
    public static float density() {
        // Pixels per dp for the current display, used by both conversions below.
        return getResources().getDisplayMetrics().density;
    }

    /**
     * 获取屏幕宽度(以像素为单位)
     */
    public static int winWidth(){
        // On API 17 and above, getRealMetrics measures the full display including system bars;
        // earlier versions fall back to getMetrics.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        return metrics.widthPixels;
    }

    /**
     * 获取屏幕高度(以像素为单位)
     */
    public static int winHeight(){

        // Same lookup as winWidth, returning heightPixels instead.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        return metrics.heightPixels;
    }

    public static int status_bar_height() {
        // 60 px fallback used when getIdentifier returns 0, meaning the system dimen was not
        // found.
        int result = 60;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int navigation_bar_height() {
        // Same lookup and 60 px fallback as status_bar_height, for the navigation bar dimen.
        int result = 60;
        int resourceId = getResources ().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    //dp-px转换
    public static int dp2px(int dp) {
        // px / denisity = dp;  px = dp * density;
        int px = (int) (dp * density());
        // The cast truncates: 3 dp at density 2.75 is 8.25, returned as 8.
        return px;
    }

    //px-dp转换
    public static int px2dp(int px) {
        // px / denisity = dp;  px = dp * density;
        int dp = (int) (px / density());
        // Also truncates: 10 px at density 3 is 3.33, returned as 3.
        return dp;
    }

    public static String getTime(String format){
        // All fields come from one Calendar snapshot, so the parts agree with each other.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence month+1 below; index 2 becomes "03".
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        int w = c.get(Calendar.DAY_OF_WEEK);
        String weekday = String.valueOf(w);//1日 2一 3二 4三 ...7六

        // Each part is padded to two digits; for example, minute 7 becomes "07".
        String sm = "" + (month+1);
        if(month+1 < 10){
            sm = "0" + (month+1);
        }
        String sd = "" + date;
        if(date < 10){
            sd = "0" + date;
        }
        String sh = "" + hour;
        if(hour < 10){
            sh = "0" + hour;
        }
        String sf = "" + minute;
        if(minute < 10){
            sf = "0" + minute;
        }
        String ss = "" + second;
        if(second < 10){
            ss = "0" + second;
        }
        // Default result, slash-separated, returned for any format not matched below.
        String time = year + "/" + sm + "/" + sd + " " + sh + ":" + sf + ":" + ss;

        // Each recognised format returns early; format must not be null, since equals is called on
        // it.
        if(format.equals("y")){
            return year + "";
        }
        if(format.equals("m")){
            return sm;
        }
        if(format.equals("d")){
            return sd;
        }
        if(format.equals("h")){
            return sh ;
        }
        if(format.equals("f")){
            return sf;
        }
        if(format.equals("s")){
            return ss;
        }
        // Parts joined with no separators, giving eight digits for a four-digit year.
        if(format.equals("ymd")){
            return year + sm + sd;
        }
        if(format.equals("y-m-d H:i:s")){
            return year + "-" + sm + "-" + sd + " " + sh + ":" + sf + ":" + ss;
        }

        // Maps DAY_OF_WEEK 1 to 7 onto the Chinese characters for Sunday through Saturday; "-" is
        // returned for any other value.
        if(format.equals("w")){
            if("1".equals(weekday)){
                return "日";
            }else if("2".equals(weekday)){
                return "一";
            }else if("3".equals(weekday)){
                return "二";
            }else if("4".equals(weekday)){
                return "三";
            }else if("5".equals(weekday)){
                return "四";
            }else if("6".equals(weekday)){
                return "五";
            }else if("7".equals(weekday)){
                return "六";
            }else{
                return "-";
            }
        }
        return time;
    }
}
