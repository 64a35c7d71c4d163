package com.talvania.sj;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.md.lib.Cache;

import io.dcloud.PandoraEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher activity that sets up notification channels and starts location tracking; each fix is
 * posted through the handler and sent to the server as JSON. mCtt and cache are static so UIUtils
 * and the location callback can reach them without an activity reference.
 */
public class MainEntry extends PandoraEntry {
    public static Context mCtt;

    public static Cache cache;

    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    String TAG = "MainEntry";
    MediaPlayer mp;
    Uri uri;
    /**
     * Runs on the main thread; only what == 1 is handled, and msg.obj is posted as its toString()
     * text, so it must be the JSON object built in onLocationChanged.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                AjaxHttp.getInstance().post("https://wap.delivery.example/meidian/shsendmsg.php", msg.obj.toString(), new JSONObject(), new AjaxHttp.DoneFunction() {
                    @Override
                    public void callBack(JSONObject data) throws JSONException {
                        Log.e("运行中-向服务器发送数据", data.toString());
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before anything calls UIUtils, since every UIUtils helper goes through this
        // field and would hit a null context before onCreate runs.
        mCtt = getApplicationContext();
        cache = new Cache(mCtt);

        // Channels have to exist before any notification is posted on them, so this runs before
        // location tracking starts.
        initChannel();

        //保持cpu一直运行，不管屏幕是否黑屏
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mywakrlock");
        // With reference counting off, one release() frees the lock however many times acquire()
        // was called.
        wl.setReferenceCounted(false);
        wl.acquire();

        //高德地图定位
        initSendLocation();

        // The lock is held only while initSendLocation runs, not while the client keeps reporting
        // fixes afterwards.
        wl.release(); //释放

        startScreenBroadcastReceiver();
        if (!isIgnoringBatteryOptimizations()) {
            requestIgnoringBatteryOptimizations();
        }
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "onResume-b");
        super.onResume();
        Log.e(TAG, "onResume-e");

    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        mCtt.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    //请求加入电池优化白名单
    public void requestIgnoringBatteryOptimizations() {
        try {
            // The annotation sits on the local declaration because it cannot be placed on a bare
            // statement.
            @SuppressLint("BatteryLife")
            Intent whiteListIntent = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The intent needs this package URI to name which app asks to be exempted.
            whiteListIntent.setData(Uri.parse("package:" + getPackageName()));

            startActivity(whiteListIntent);
        }catch (Exception e){
            e.fillInStackTrace();
        }

    }

    /**
     * PowerManager.isIgnoringBatteryOptimizations exists only from API 23, and no version check
     * guards this call.
     */
    @SuppressLint("NewApi")
    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return isIgnoring;
    }

    private void startScreenBroadcastReceiver() {
        Log.e(TAG, "注册屏幕广播");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        // Screen off starts the one-pixel keep-alive activity and unlock finishes it; any other
        // action is only logged.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (Intent.ACTION_SCREEN_ON.equals(action)) {  // 开屏
                    Log.e(TAG, "亮屏");
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {  // 锁屏
                    Log.e(TAG, "锁屏");

                    KeepAliveManager.getInstance().startOnePieceActivity(context);

                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    Log.e(TAG, "解屏");

                    KeepAliveManager.getInstance().finishOnePieceActivity();
                } else {
                    Log.e(TAG, action);
                }

            }
        };
        // Registered on the application context and unregistered in onDestroy, so a recreated
        // activity leaves no earlier receiver behind.
        mCtt.registerReceiver(mReceiver, filter);
    }

    private AlarmManager am;
    private PowerManager.WakeLock wl = null;
    private PendingIntent pi;
    private AMapLocationClient mLocationClient;
    private BroadcastReceiver mReceiver;

    private NotificationManager notificationManager = null;
    /**
     * Guards buildNotification so the background channel is built at most once per activity
     * instance.
     */
    boolean isCreateChannel = false;

    /**
     * 初始化定位并发送数据
     */
    private void initSendLocation() {
        Log.e("AMapLocationClient", "AMapLocationClient start");
        try{
            //初始化定位
            mLocationClient = new AMapLocationClient(getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            //设置定位回调监听
            mLocationClient.setLocationListener(this::onLocationChanged);
            // 设置定位场景
            option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
            // 设置定位模式为高精度模式
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位间隔(毫秒)
            option.setInterval(10*1000);
            // 设置是否使用缓存
            option.setLocationCacheEnable(false);
            // 设置是否要逆地址编码
            option.setNeedAddress(false);
            //设置定位参数
            mLocationClient.setLocationOption(option);

            // Stopping first means a client already started leaves no earlier request running
            // before this start.
            mLocationClient.stopLocation();
            mLocationClient.startLocation();
            //开启后台定位
            mLocationClient.enableBackgroundLocation(2001, buildNotification());
            mLocationClient.startLocation();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Non-null results with error code 0 are reported; errors are only logged and null results are
     * ignored.
     */
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                //定位成功，上报位置
                Log.e("AmapLocation", amapLocation.toString());
                Message msg = new Message();
                try{
                    String uid = "", fullname="";
                    boolean hasinfo = cache.haskey("loginInfo");
                    // Without a stored loginInfo, sid and title are sent as empty strings; a
                    // loginInfo missing uid or nickname throws JSONException, and that fix is
                    // dropped.
                    if (hasinfo){
                        JSONObject loginInfo = new JSONObject(cache.get("loginInfo", ""));
                        uid = loginInfo.getString("uid");//骑手id
                        fullname = loginInfo.getString("nickname");//骑手昵称
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("lon", amapLocation.getLongitude());
                    obj.put("lat", amapLocation.getLatitude());
                    // Gives local time as "yyyy-MM-dd HH:mm:ss", e.g. 2024-03-05 08:07:09.
                    obj.put("time", UIUtils.getTime("y-m-d H:i:s"));
                    obj.put("sid", uid);
                    obj.put("title", fullname);
                    obj.put("CoordType", amapLocation.getCoordType());
                    obj.put("LocationType", amapLocation.getLocationType());
                    obj.put("from", "android app " + Build.BRAND);
                    msg.what = 1;
                    msg.obj = obj;
                    // Goes through the handler so the network post starts from the main thread,
                    // not the location callback.
                    handler.sendMessage(msg);
                }catch (JSONException e){
                    e.fillInStackTrace();
                }


            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                Log.e("AmapError","location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }


    private void initChannel(){
        //建立通道
        String brand = Build.BRAND;
        Log.e("brand", brand);
        // Channels are created only on these two brands; elsewhere notifications using these
        // channel ids have no channel to post on.
        if("OPPO".equals(brand) || "Xiaomi".equals(brand)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null){
                    NotificationChannelGroup channelGroup = new NotificationChannelGroup("order", "订单");
                    notificationManager.createNotificationChannelGroup(channelGroup);
                    // The ids are numeric strings; senders must use the same strings for the sound
                    // and grouping to apply. Creating an existing channel again does not change
                    // its sound or importance after the user has seen it.
                    String channelId = "105071";//新订单
                    String channelName = "新订单";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setGroup("order");
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    // The resource URI hard-codes the package name, so it must follow any change
                    // to the application id.
                    channel.setSound(Uri.parse("android.resource://com.talvania.sj/raw/order_new"), null);
                    notificationManager.createNotificationChannel(channel);

                    channelId = "101772";//自动接单
                    channelName = "自动接订单";
                    channel = new NotificationChannel(channelId, channelName,importance);
                    channel.setGroup("order");
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    channel.setSound(Uri.parse("android.resource://com.talvania.sj/raw/order_auto_jiedan"), null);
                    notificationManager.createNotificationChannel(channel);

                    channelId = "105074";//订单被取消
                    channelName = "订单被取消";
                    channel = new NotificationChannel(channelId, channelName,importance);
                    channel.setGroup("order");
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    channel.setSound(Uri.parse("android.resource://com.talvania.sj/raw/order_cancel"), null);
                    notificationManager.createNotificationChannel(channel);

                    channelId = "105078";//顾客申请退单
                    channelName = "顾客申请退单";
                    channel = new NotificationChannel(channelId, channelName,importance);
                    channel.setGroup("order");
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    channel.setSound(Uri.parse("android.resource://com.talvania.sj/raw/order_refund"), null);
                    notificationManager.createNotificationChannel(channel);

                    channelId = "105079";//订单配送异常
                    channelName = "订单配送异常";
                    channel = new NotificationChannel(channelId, channelName,importance);
                    channel.setGroup("order");
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    channel.setSound(Uri.parse("android.resource://com.talvania.sj/raw/order_exception"), null);
                    notificationManager.createNotificationChannel(channel);

                    channelId = "105082";//有用户催单
                    channelName = "有用户催单";
                    channel = new NotificationChannel(channelId, channelName,importance);
                    channel.setGroup("order");
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    channel.setSound(Uri.parse("android.resource://com.talvania.sj/raw/order_remind"), null);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * 构建通知栏
     */
    private Notification buildNotification() {
        Notification.Builder builder = null;
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager) {
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The package name is the channel id, which keeps this channel apart from the numeric
            // order channels.
            String channelId = this.getPackageName();
            if(!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);//开启指示灯
                notificationChannel.setLightColor(Color.BLUE); //指示灯颜色
                notificationChannel.setShowBadge(true); //允许在桌面图标显示角标
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle("速达配送")
                .setContentText("正在运行")
                .setWhen(System.currentTimeMillis());

        // build() exists from API 16; getNotification() is the older call for lower levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }
}
