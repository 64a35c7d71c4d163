package com.talvania.sj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.amap.api.location.AMapLocation;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void logToStdout() {
        ShadowLog.stream = System.out;
    }

    private void storeLoginInfo(String json) {
        app.getSharedPreferences("Cache", Context.MODE_PRIVATE).edit().putString("loginInfo", json).commit();
    }

    @Test
    public void launchStartsBackgroundLocationOnForegroundNotification() throws Exception {
        MainEntry entry = AppRun.launch();
        assertEquals(app, MainEntry.mCtt);
        assertNotNull(MainEntry.cache);

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("mywakrlock", shadowOf(lock).getTag());
        assertFalse(lock.isHeld());

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.amap.api.location.APSService", service.getComponent().getClassName());
        assertEquals(2001, service.getIntExtra("i", 0));
        Notification notification = service.getParcelableExtra("h");
        assertEquals("com.talvania.sj", notification.getChannelId());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertEquals("BackgroundLocation", nm.getNotificationChannel("com.talvania.sj").getName());
        assertFalse(entry.isFinishing());

        // A recreated or destroyed activity leaves no location client or screen receiver behind.
        ActivityController<MainEntry> again = Robolectric.buildActivity(MainEntry.class).setup().recreate();
        assertEquals(2, awaitGpsListeners(2));
        assertEquals(2, screenReceivers());
        again.pause().stop().destroy();
        assertEquals(1, awaitGpsListeners(1));
        assertEquals(1, screenReceivers());
    }

    /** Runs the main looper until AMap holds this many gps listeners, for 10 s at most. */
    private int awaitGpsListeners(int count) throws InterruptedException {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 200 && shadowOf(lm).getLocationUpdateListeners().size() != count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(lm).getLocationUpdateListeners().size();
    }

    private long screenReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)).count();
    }

    @Test
    public void orderChannelsOnlyOnOppoOrXiaomi() throws Exception {
        ShadowBuild.setBrand("Samsung");
        AppRun.launch();
        assertNull(nm.getNotificationChannel("105071"));
        assertTrue(nm.getNotificationChannelGroups().isEmpty());

        ShadowBuild.setBrand("Xiaomi");
        AppRun.launch();
        String[][] channels = {{"105071", "order_new"}, {"101772", "order_auto_jiedan"},
                {"105074", "order_cancel"}, {"105078", "order_refund"},
                {"105079", "order_exception"}, {"105082", "order_remind"}};
        for (String[] channel : channels) {
            NotificationChannel created = nm.getNotificationChannel(channel[0]);
            assertEquals("order", created.getGroup());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, created.getImportance());
            Uri sound = created.getSound();
            assertEquals("android.resource://com.talvania.sj/raw/" + channel[1], sound.toString());
            assertNotNull(app.getContentResolver().openInputStream(sound));
        }
    }

    @Test
    public void fixIsPostedToServerAndReplyLogged() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("wap.delivery.example").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        MockWebServer server = new MockWebServer();
        server.useHttps(serverCertificates.sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse();
                }
                return new MockResponse().setBody("{\"code\":0,\"count\":1}");
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
        try {
            storeLoginInfo("{\"uid\":\"17\",\"nickname\":\"小王\"}");
            AppRun.launch();
            AppRun.playFix(31.23, 121.47);

            assertEquals("CONNECT", server.takeRequest(20, TimeUnit.SECONDS).getMethod());
            RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("wap.delivery.example", request.getHeader("Host"));
            assertEquals("/meidian/shsendmsg.php", request.getPath());
            JSONObject fix = new JSONObject(request.getBody().readUtf8());
            assertEquals(31.23, fix.getDouble("lat"), 0.01);
            assertEquals(121.47, fix.getDouble("lon"), 0.01);
            assertTrue(fix.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertEquals("17", fix.getString("sid"));
            assertEquals("小王", fix.getString("title"));
            assertEquals("GCJ02", fix.getString("CoordType"));
            assertEquals(1, fix.getInt("LocationType"));
            assertEquals("android app " + Build.BRAND, fix.getString("from"));

            AppRun.awaitLog(AppRun.REPLY_TAG, 1);
            assertEquals("{\"code\":0,\"count\":1}", ShadowLog.getLogsForTag(AppRun.REPLY_TAG).get(0).msg);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            server.shutdown();
        }
    }

    @Test
    public void fixWithoutLoginErrorOrNicknameIsHandledApart() throws Exception {
        MainEntry entry = AppRun.launch();
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);

        entry.onLocationChanged(null);
        assertFalse(entry.handler.hasMessages(1));

        entry.onLocationChanged(fix);
        // Without a stored loginInfo the fix is sent with empty sid and title.
        assertTrue(entry.handler.hasMessages(1));
        entry.handler.removeMessages(1);

        storeLoginInfo("{\"uid\":\"17\"}");
        entry.onLocationChanged(fix);
        assertFalse(entry.handler.hasMessages(1));

        fix.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
        fix.setErrorInfo("no fix");
        storeLoginInfo("{\"uid\":\"17\",\"nickname\":\"小王\"}");
        entry.onLocationChanged(fix);
        assertFalse(entry.handler.hasMessages(1));
        assertTrue(ShadowLog.getLogsForTag("AmapError").stream()
                .anyMatch(log -> log.msg.contains("ErrCode:" + AMapLocation.ERROR_CODE_FAILURE_LOCATION + ", errInfo:no fix")));
    }

    @Test
    public void screenOffStartsOnePixelActivityAndUnlockFinishesIt() throws Exception {
        AppRun.launch();
        shadowOf(app).clearNextStartedActivities();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OnePieceActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        OnePieceActivity onePiece = Robolectric.buildActivity(OnePieceActivity.class, started).setup().get();
        assertEquals(1, onePiece.getWindow().getAttributes().width);
        assertEquals(1, onePiece.getWindow().getAttributes().height);

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onePiece.isFinishing());
    }

    @Test
    public void batteryExemptionRequestedOnlyWhenNotGranted() throws Exception {
        MainEntry entry = AppRun.launch();
        Intent request = shadowOf(entry).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.talvania.sj", request.getDataString());

        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations("com.talvania.sj", true);
        entry = AppRun.launch();
        assertNull(shadowOf(entry).getNextStartedActivity());
    }
}
