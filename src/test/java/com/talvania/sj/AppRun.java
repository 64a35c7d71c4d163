package com.talvania.sj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, run by start.sh and left out of the test run: Robolectric is the host and this class
 * the GPS device. It launches MainEntry as the launcher activity with location permissions, prints
 * the app's log, turns each "lat,lon" of -Dfixes into gps fixes until AMap reports it, and waits
 * for the server's reply to be logged.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    static final String REPLY_TAG = "运行中-向服务器发送数据";
    private static final Pattern REPORTED = Pattern.compile("latitude=([-\\d.]+)#longitude=([-\\d.]+)");

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        launch();
        for (String fix : System.getProperty("fixes", "").trim().split("\\s+")) {
            String[] latLon = fix.split(",");
            playFix(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
            // Each fix that AMap reports is posted once, so as many replies are due.
            awaitLog(REPLY_TAG, ShadowLog.getLogsForTag("AmapLocation").size());
        }
    }

    /** Grants the location permissions and launches the package's launcher activity. */
    static MainEntry launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.FOREGROUND_SERVICE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainEntry> activity = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(MainEntry.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** Sends gps fixes at this place, a second of the clock apart, until AMap reports it. */
    static void playFix(double lat, double lon) throws InterruptedException {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 60 && !reported(lat, lon); i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lon);
            // AMap drops a gps fix as mocked without satellites, or with altitude, speed and
            // bearing all 0.
            location.setAltitude(10);
            location.setSpeed(1);
            location.setBearing(90);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Bundle extras = new Bundle();
            extras.putInt("satellites", 8);
            location.setExtras(extras);
            shadowOf(lm).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertTrue("AMap did not report " + lat + "," + lon, reported(lat, lon));
    }

    /** Whether AMap has reported this place; its GCJ-02 coordinates lie within 0.01 degree. */
    private static boolean reported(double lat, double lon) {
        for (ShadowLog.LogItem report : ShadowLog.getLogsForTag("AmapLocation")) {
            Matcher m = REPORTED.matcher(report.msg);
            if (m.find() && Math.abs(Double.parseDouble(m.group(1)) - lat) < 0.01
                    && Math.abs(Double.parseDouble(m.group(2)) - lon) < 0.01) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the tag has been logged count times, for 20 s at most. */
    static void awaitLog(String tag, int count) throws InterruptedException {
        for (int i = 0; i < 400 && ShadowLog.getLogsForTag(tag).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(tag + " not logged", ShadowLog.getLogsForTag(tag).size() >= count);
    }
}
