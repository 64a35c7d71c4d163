/*
 * Checks UIUtils against a fixed Robolectric display and against the JVM clock. The qualifiers fix
 * a 360x640 dp screen at xhdpi, density 2, so measures taken after launch can be compared with
 * exact pixel numbers. getTime is compared with SimpleDateFormat for each format key.
 */
package com.talvania.sj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UIUtilsTest {
    @Test
    public void screenHelpersMeasureTheLaunchedAppsDisplay() throws Exception {
        AppRun.launch();
        // 360 dp x 2 = 720 px and 640 dp x 2 = 1280 px; dp2px(15) = 15 x 2 = 30, and px2dp(30) =
        // 15.
        assertEquals(2.0f, UIUtils.density(), 0f);
        assertEquals(720, UIUtils.winWidth());
        assertEquals(1280, UIUtils.winHeight());
        assertEquals(30, UIUtils.dp2px(15));
        assertEquals(15, UIUtils.px2dp(30));
        Resources system = Resources.getSystem();
        assertEquals(UIUtils.getResources().getDimensionPixelSize(
                system.getIdentifier("status_bar_height", "dimen", "android")), UIUtils.status_bar_height());
        assertTrue(UIUtils.navigation_bar_height() > 0);
    }

    @Test
    public void getTimeGivesEachKnownFormatAndSlashesOtherwise() {
        // Y/m/d must give the date and the time with slashes; for "w" the pattern is null, and
        // expected gives the weekday as a single character.
        String[][] formats = {{"y", "yyyy"}, {"m", "MM"}, {"d", "dd"}, {"h", "HH"}, {"f", "mm"},
                {"s", "ss"}, {"ymd", "yyyyMMdd"}, {"y-m-d H:i:s", "yyyy-MM-dd HH:mm:ss"},
                {"Y/m/d", "yyyy/MM/dd HH:mm:ss"}, {"w", null}};
        for (String[] format : formats) {
            String before, got, after;
            do {  // repeat should the second change during the call
                before = expected(format[1]);
                got = UIUtils.getTime(format[0]);
                after = expected(format[1]);
            } while (!before.equals(after));
            assertEquals(format[0], before, got);
        }
    }

    private static String expected(String pattern) {
        if (pattern == null) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives an
            // index from 0 to 6, with Sunday first.
            return String.valueOf("日一二三四五六".charAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
        }
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
