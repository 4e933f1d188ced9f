/*
 * Robolectric tests for the util helpers and two runnables: a repeating ticker, a toast runnable,
 * calendar day checks, device and dimension queries under a fixed screen, action bar lookup,
 * logging, a bounded map, emailing database files, duration text and list helpers. Each test
 * builds its own inputs on the application context or a freshly set up activity. Where the code
 * posts work, the test advances the paused main looper by hand before asserting.
 */
package nz.co.meldavia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.actionbarsherlock.app.SherlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.runnable.JSATickerRunnable;

@RunWith(RobolectricTestRunner.class)
public class JSAUtilTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void tickerTicksOnItsHandlerUntilStopped() {
        final List<Long> ticks = new ArrayList<Long>();
        // The ticker posts to a main-looper handler every 1000 ms and runs the lambda on each
        // tick.
        JSATickerRunnable ticker = new JSATickerRunnable.SimpleTicker(new Handler(Looper.getMainLooper()), 1000,
                () -> ticks.add(System.currentTimeMillis()));
        ticker.start();
        // A count of 3 after 3500 ms means ticks at 1000, 2000 and 3000 ms; a tick at start would
        // have made 4.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks.size());
        ticker.stop();
        // Three more seconds add no tick, so stop must remove the pending callback and clear the
        // running flag.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks.size());
        assertFalse(ticker.isRunning());
    }

    @Test
    public void toastRunnableShowsItsToast() {
        new Handler(Looper.getMainLooper()).post(new JSAShowToastRunnable(mContext, "Saved"));
        // post only queues the runnable, and idle runs it so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarComparesDaysOnly() {
        Calendar calendar = Calendar.getInstance();
        // One day back is yesterday. Adding 2 days gives tomorrow. Taking a year off keeps the day
        // and month but must fail isTomorrow, so the comparison includes the year.
        calendar.add(Calendar.DATE, -1);
        assertTrue(JSACalendarUtil.isYesterday(calendar.getTime()));
        assertFalse(JSACalendarUtil.isToday(calendar.getTime()));
        calendar.add(Calendar.DATE, 2);
        assertTrue(JSACalendarUtil.isTomorrow(calendar.getTime()));
        calendar.add(Calendar.YEAR, -1);
        assertFalse(JSACalendarUtil.isTomorrow(calendar.getTime()));
        assertTrue(JSACalendarUtil.isIdenticalDate(new Date(), new Date()));
    }

    /**
     * The qualifiers fix a 960 by 720 dp, xlarge, landscape screen, which the xlarge and
     * orientation asserts depend on.
     */
    @Config(qualifiers = "w960dp-h720dp-xlarge-land")
    @Test
    public void deviceAndDimensionsFollowTheScreen() {
        assertTrue(JSADeviceUtil.isXlarge(mContext));
        assertTrue(JSADeviceUtil.isOrientationLandscape(mContext));
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, JSADeviceUtil.getOrientation(mContext));
        // The width in pixels must equal the width in dips converted back to pixels, so the two
        // conversions agree at the test density.
        assertEquals(JSADimensionUtil.getDefaultDisplayWidth(mContext),
                JSADimensionUtil.getPixelsForDips(JSADimensionUtil.getDefaultDisplayWidthDips(mContext), mContext));
        assertTrue(JSADimensionUtil.getListPreferredItemHeight(mContext) > 0);
        // The install id must be the same on every call and differ when the second argument is
        // "other".
        String installId = JSADeviceUtil.getInstallId(mContext);
        assertEquals(installId, JSADeviceUtil.getInstallId(mContext));
        assertNotEquals(installId, JSADeviceUtil.getInstallId(mContext, "other"));
        // With READ_PHONE_STATE denied, getDeviceId must still return the same value on two calls.
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertEquals(JSADeviceUtil.getDeviceId(mContext), JSADeviceUtil.getDeviceId(mContext));
    }

    /**
     * An empty SherlockActivity subclass lets Robolectric build an activity that has the Sherlock
     * action bar.
     */
    public static class BarActivity extends SherlockActivity {
    }

    @Test
    public void actionBarUtilFindsTheBarAndItsHeight() {
        Activity activity = Robolectric.buildActivity(BarActivity.class).setup().get();
        assertTrue(JSAActionBarUtil.hasActionBar(activity));
        assertTrue(JSAActionBarUtil.getActionBarHeight(activity) > 0);
        assertTrue(JSAActionBarUtil.getSupportActionBar(activity) != null);
        // A null first argument makes newTab return null rather than throw.
        assertNull(JSAActionBarUtil.newTab(null, "tag", "text"));
    }

    @Test
    public void logUtilTagsWithTheClassAndTimesBetweenCalls() {
        // Passing JSAUtilTest.class puts the class name into the log tag, which the first anyMatch
        // checks.
        JSALogUtil.e("failed", new IllegalStateException("x"), JSAUtilTest.class);
        JSALogUtil.logTime("first");
        // The second call must log the time since the first, with "millisecond" in the message.
        JSALogUtil.logTime("second");
        // The expected value is the caller's simple class name and method, joined by a dot.
        assertEquals("JSAUtilTest.logUtilTagsWithTheClassAndTimesBetweenCalls", JSALogUtil.getCurrentMethodName());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        assertTrue(logs.toString(), logs.stream().anyMatch(item -> item.tag.contains("JSAUtilTest") && item.msg.contains("failed")));
        assertTrue(logs.toString(), logs.stream().anyMatch(item -> item.msg.contains("second") && item.msg.contains("millisecond")));
    }

    @Test
    public void fixedLengthMapDropsItsEldestEntry() {
        // Capacity 2 with access order: reading "a" makes "b" the eldest, so putting "c" evicts
        // "b" and leaves [a, c].
        JSAMapUtil.FixedLengthMap<String, Integer> map = new JSAMapUtil.FixedLengthMap<String, Integer>(2, true);
        map.put("a", 1);
        map.put("b", 2);
        map.get("a");
        map.put("c", 3);
        assertEquals("[a, c]", map.keySet().toString());
    }

    @Test
    public void emailDatabaseCopiesTheDatabaseFilesAndStartsTheChooser() throws Exception {
        // A real database file is created so that emailDatabase has something to copy.
        android.database.sqlite.SQLiteDatabase database = mContext.openOrCreateDatabase("notes.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE note (text TEXT)");
        database.close();
        File folder = new File(mContext.getCacheDir(), "copies");
        folder.mkdirs();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The database is copied into the folder and a chooser is started whose EXTRA_INTENT is a
        // multi-file send. A folder that does not exist makes the call return false.
        assertTrue(JSADatabaseUtil.emailDatabase(activity, folder.getAbsolutePath(), null));
        assertTrue(new File(folder, "notes.db").length() > 0);
        Intent send = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertFalse(JSADatabaseUtil.emailDatabase(activity, "/no/such/folder", null));
    }

    @Test
    public void timeAndArrayHelpers() {
        // 3723456 ms is 3600000 + 120000 + 3000 + 456, giving 1 hour 2 minutes 3 seconds with the
        // 456 ms dropped. With true, 3456 keeps its 456 milliseconds, and 12 ms shows as 0
        // seconds.
        assertEquals("1 hour 2 minutes 3 seconds", JSATimeUtil.humanReadableDuration(3723456));
        assertEquals("3 seconds 456 milliseconds", JSATimeUtil.humanReadableDuration(3456, true));
        assertEquals("0 seconds", JSATimeUtil.humanReadableDuration(12));
        List<String> list = JSAArrayUtil.toArrayList(new String[] { "b", "a", "b" });
        // Duplicates are removed keeping the first occurrence, so [b, a, b] becomes [b, a].
        JSAArrayUtil.removeDuplicatesInPlace(list);
        assertEquals("b-a", JSAArrayUtil.join(list, "-"));
        // Inserting "x" 2 times at index 0 gives [x, x, b, a].
        assertEquals("[x, x, b, a]", JSAArrayUtil.add(list, "x", 0, 2).toString());
        // find returns null when no item matches.
        assertNull(JSAArrayUtil.find(list, item -> item.equals("z")));
    }
}
