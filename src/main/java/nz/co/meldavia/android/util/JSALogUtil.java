/*
 * Routes messages to android.util.Log at info, error, verbose, debug and warn levels, prefixing
 * each with a running sequence number from nextIndex. Lines written under several tags in one call
 * share that number. Tags come from strings or from class simple names, and overloads given no tag
 * or class use this class's simple name. logTime keeps one last timestamp per id in sTimeMap and
 * reports the time since the previous call with that id; resetTime drops the id, so the next
 * logTime starts a new interval. Every public method except getCurrentMethodName() synchronizes on
 * the class, which guards the map, the lazily built pattern and the counter.
 */
package nz.co.meldavia.android.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JSALogUtil
{
    // --------------------------------------------------------------------------------------------
    // private data
    // --------------------------------------------------------------------------------------------        

    private static final String TIME_LOG_TAG = "Time";
    private static final String DEFAULT_TIME_ID = "time";
    /**
     * Maps a time id to the System.currentTimeMillis value of its latest logTime call. An absent
     * id means the next logTime for it prints no duration.
     */
    private static Map<String, Long> sTimeMap = new HashMap<String, Long>();
    /**
     * Compiled on first use in getCurrentMethodName and reused afterwards.
     */
    private static Pattern sMethodNamePattern;
    /**
     * Incremented only inside the synchronized nextIndex, so each logging call gets a distinct
     * number. It starts at 0 and is never reset in this class.
     */
    private static volatile long sIndex = 0;
    private static final String METHOD_NAME_PATTERN = "([^.]*\\.[^.]*)\\("; // captures "Class.method" before the opening parenthesis

    // --------------------------------------------------------------------------------------------
    // common log messages
    // --------------------------------------------------------------------------------------------

    // complete
    public static final String LOG_MESSAGE_COMPLETE = "complete";

    // start
    public static final String LOG_MESSAGE_START = "start";

    // database
    public static final String LOG_MESSAGE_DATABASE_RETRIEVAL = "database retrieval complete";
    public static final String LOG_MESSAGE_DATABASE_INSERT = "database insert complete";

    // network
    public static final String LOG_MESSAGE_NETWORK = "network access complete";

    // json
    public static final String LOG_MESSAGE_JSON = "json complete";

    // --------------------------------------------------------------------------------------------
    // log time
    // --------------------------------------------------------------------------------------------

    public static synchronized void resetTime()
    {
        // Clears only the shared default id used by the untagged logTime overloads, not the ids
        // keyed by class names.
        resetTime(DEFAULT_TIME_ID);
    }

    public static synchronized void resetTime(Class<?> clazz)
    {
        resetTime(clazz.getSimpleName());
    }

    public static synchronized void resetTime(String timeId)
    {
        // Removing the entry, rather than storing the current time, makes the next logTime for
        // this id log its message without a duration.
        sTimeMap.remove(timeId);
    }

    public static synchronized void logTime(Class<?> clazz)
    {
        // The class simple name serves both as the time id and as the log tag, so each class's
        // timings are kept apart from the default id.
        logTime(clazz.getSimpleName(), null, new String[] { clazz.getSimpleName() });
    }

    public static synchronized void logTime(Class<?> clazz, Object message)
    {
        logTime(clazz.getSimpleName(), message, clazz.getSimpleName());
    }

    public static synchronized void logTime()
    {
        logTime(DEFAULT_TIME_ID, null, new String[] { JSALogUtil.class.getSimpleName() });
    }

    public static synchronized void logTime(Object message)
    {
        logTime(DEFAULT_TIME_ID, message, JSALogUtil.class.getSimpleName());
    }

    public static synchronized void logTime(Object message, String... tags)
    {
        logTime(DEFAULT_TIME_ID, message, tags);
    }

    public static synchronized void logTime(String timeId, Object message, String... tags)
    {
        // time
        Long lastTimeMillis = sTimeMap.get(timeId);
        // The previous timestamp was read above, before this put overwrites it. Swapping the two
        // steps would make every measured duration zero.
        long currentTimeMillis = System.currentTimeMillis();
        sTimeMap.put(timeId, currentTimeMillis);

        // tag
        String timeTag = null;
        // Null on the first call for an id or after resetTime; in that case no duration text is
        // produced.
        if (lastTimeMillis != null)
        {
            long timeDiff = currentTimeMillis - lastTimeMillis;
            // Example: calls at 1000 ms and 1250 ms give a timeDiff of 250, which
            // JSATimeUtil.humanReadableDuration turns into the tag text.
            timeTag = JSATimeUtil.humanReadableDuration(timeDiff, true);
        }

        // message
        if (timeTag != null)
        {
            // With no message, the duration alone becomes the message.
            if (message == null)
            {
                message = timeTag;
            }
            else
            {
                // Example: message "load" with duration text D becomes "load (D)".
                message = message + " (" + timeTag + ")";
            }
        }

        // log 
        for (String tag : tags)
        {
            // Each caller tag is logged once more under the fixed "Time" tag as "tag: message", so
            // all timings can be filtered by one tag; a null message appears here as the text
            // "null". Each of these i calls takes its own sequence number and the final call takes
            // one more, so two tags use three numbers.
            tag += ": " + message;
            i(tag, TIME_LOG_TAG);
        }

        // final log
        i(message, tags);
    }

    // --------------------------------------------------------------------------------------------
    // i-level
    // --------------------------------------------------------------------------------------------

    public static synchronized void i(Object message)
    {
        // Resolves to the Class overload, so the tag is this class's simple name.
        i(message, JSALogUtil.class);
    }

    public static synchronized void i(Object message, String... tags)
    {
        // Taken once, before the loop, so every tag's line for this call carries the same number.
        String index = nextIndex();
        for (String tag : tags)
        {
            // A null message logs only the index prefix; otherwise the message's string form
            // follows the prefix.
            Log.i(tag, (message == null) ? index : index + message);
        }
    }

    public static synchronized void i(Object message, Class<?>... classes)
    {
        String index = nextIndex();
        for (Class<?> clazz : classes)
        {
            Log.i(clazz.getSimpleName(), (message == null) ? index : index + message);
        }
    }

    /**
     * Delegates to the Class variant with this class as the tag. The throwable is handed to Log,
     * which writes its stack trace with the message.
     */
    public static synchronized void i(Object message, Throwable ex)
    {
        i(message, ex, JSALogUtil.class);
    }

    public static synchronized void i(Object message, Throwable ex, Class<?>... classes)
    {
        String index = nextIndex();
        for (Class<?> clazz : classes)
        {
            Log.i(clazz.getSimpleName(), (message == null) ? index : index + message, ex);
        }
    }

    public static synchronized void i(Object message, Throwable ex, String... tags)
    {
        String index = nextIndex();
        for (String tag : tags)
        {
            Log.i(tag, (message == null) ? index : index + message, ex);
        }
    }

    // --------------------------------------------------------------------------------------------
    // e-level
    // --------------------------------------------------------------------------------------------

    public static synchronized void e(Object message)
    {
        e(message, JSALogUtil.class);
    }

    public static synchronized void e(Object message, String... tags)
    {
        String index = nextIndex();
        for (String tag : tags)
        {
            Log.e(tag, (message == null) ? index : index + message);
        }
    }

    public static synchronized void e(Object message, Class<?>... classes)
    {
        String index = nextIndex();
        for (Class<?> clazz : classes)
        {
            Log.e(clazz.getSimpleName(), (message == null) ? index : index + message);
        }
    }

    public static synchronized void e(Object message, Throwable ex)
    {
        e(message, ex, JSALogUtil.class);
    }

    public static synchronized void e(Object message, Throwable ex, Class<?>... classes)
    {
        String index = nextIndex();
        for (Class<?> clazz : classes)
        {
            Log.e(clazz.getSimpleName(), (message == null) ? index : index + message, ex);
        }
    }

    public static synchronized void e(Object message, Throwable ex, String... tags)
    {
        String index = nextIndex();
        for (String tag : tags)
        {
            Log.e(tag, (message == null) ? index : index + message, ex);
        }
    }

    // --------------------------------------------------------------------------------------------
    // v-level
    // --------------------------------------------------------------------------------------------

    public static synchronized void v(Object message)
    {
        v(message, JSALogUtil.class);
    }

    public static synchronized void v(Object message, String... tags)
    {
        String index = nextIndex();
        for (String tag : tags)
        {
            Log.v(tag, (message == null) ? index : index + message);
        }
    }

    public static synchronized void v(Object message, Class<?>... classes)
    {
        String index = nextIndex();
        for (Class<?> clazz : classes)
        {
            Log.v(clazz.getSimpleName(), (message == null) ? index : index + message);
        }
    }

    public static synchronized void v(Object message, Throwable ex)
    {
        v(message, ex, JSALogUtil.class);
    }

    public static synchronized void v(Object message, Throwable ex, Class<?>... classes)
    {
        String index = nextIndex();
        for (Class<?> clazz : classes)
        {
            Log.v(clazz.getSimpleName(), (message == null) ? index : index + message, ex);
        }
    }

    public static synchronized void v(Object message, Throwable ex, String... tags)
    {
        String index = nextIndex();
        for (String tag : tags)
        {
            Log.v(tag, (message == null) ? index : index + message, ex);
        }
    }

    // --------------------------------------------------------------------------------------------
    // d-level
    // --------------------------------------------------------------------------------------------

    public static synchronized void d(Object message)
    {
        d(message, JSALogUtil.class);
    }

    public static synchronized void d(Object message, String... tags)
    {
        String index = nextIndex();
        for (String tag : tags)
        {
            Log.d(tag, (message == null) ? index : index + message);
        }
    }

    public static synchronized void d(Object message, Class<?>... classes)
    {
        String index = nextIndex();
        for (Class<?> clazz : classes)
        {
            Log.d(clazz.getSimpleName(), (message == null) ? index : index + message);
        }
    }

    public static synchronized void d(Object message, Throwable ex)
    {
        d(message, ex, JSALogUtil.class);
    }

    public static synchronized void d(Object message, Throwable ex, Class<?>... classes)
    {
        String index = nextIndex();
        for (Class<?> clazz : classes)
        {
            Log.d(clazz.getSimpleName(), (message == null) ? index : index + message, ex);
        }
    }

    public static synchronized void d(Object message, Throwable ex, String... tags)
    {
        String index = nextIndex();
        for (String tag : tags)
        {
            Log.d(tag, (message == null) ? index : index + message, ex);
        }
    }

    // --------------------------------------------------------------------------------------------
    // w-level
    // --------------------------------------------------------------------------------------------

    public static synchronized void w(Object message)
    {
        w(message, JSALogUtil.class);
    }

    public static synchronized void w(Object message, String... tags)
    {
        String index = nextIndex();
        for (String tag : tags)
        {
            Log.w(tag, (message == null) ? index : index + message);
        }
    }

    public static synchronized void w(Object message, Class<?>... classes)
    {
        String index = nextIndex();
        for (Class<?> clazz : classes)
        {
            Log.w(clazz.getSimpleName(), (message == null) ? index : index + message);
        }
    }

    public static synchronized void w(Object message, Throwable ex)
    {
        w(message, ex, JSALogUtil.class);
    }

    public static synchronized void w(Object message, Throwable ex, Class<?>... classes)
    {
        String index = nextIndex();
        for (Class<?> clazz : classes)
        {
            Log.w(clazz.getSimpleName(), (message == null) ? index : index + message, ex);
        }
    }

    public static synchronized void w(Object message, Throwable ex, String... tags)
    {
        String index = nextIndex();
        for (String tag : tags)
        {
            Log.w(tag, (message == null) ? index : index + message, ex);
        }
    }

    // --------------------------------------------------------------------------------------------
    // stack trace
    // --------------------------------------------------------------------------------------------

    public static synchronized void stackTrace()
    {
        // Every stackTrace overload writes at verbose level through v.
        v(getStackTrace(null), JSALogUtil.class);
    }

    public static synchronized void stackTrace(Object message)
    {
        v(getStackTrace(message), JSALogUtil.class);
    }

    public static synchronized void stackTrace(Object message, String... tags)
    {
        v(getStackTrace(message), tags);
    }

    public static synchronized void stackTrace(Object message, Class<?>... classes)
    {
        v(getStackTrace(message), classes);
    }

    public static synchronized void stackTrace(Object message, Throwable ex)
    {
        v(getStackTrace(message), ex, JSALogUtil.class);
    }

    public static synchronized void stackTrace(Object message, Throwable ex, Class<?>... classes)
    {
        v(getStackTrace(message), ex, classes);
    }

    public static synchronized void stackTrace(Object message, Throwable ex, String... tags)
    {
        v(getStackTrace(message), ex, tags);
    }

    private static synchronized String getStackTrace(Object message)
    {
        // Layout: an optional message line, then "threadId:threadName", then one line per frame
        // joined with newlines. The frames include this method and the calling stackTrace
        // overload, because both are on the current thread's stack.
        return ((message == null) ? "" : (message + "\n")) + Thread.currentThread().getId() + ":" + Thread.currentThread().getName() + "\n" + JSAArrayUtil.join(Thread.currentThread().getStackTrace(), "\n");
    }

    // --------------------------------------------------------------------------------------------
    // current method info
    // --------------------------------------------------------------------------------------------

    public static synchronized void currentMethod()
    {
        // Level 2 skips getCurrentMethodName(int) as frame 0 and this method as frame 1, so the
        // result names the code that called currentMethod.
        v(getCurrentMethodName(2), JSALogUtil.class);
    }

    public static synchronized void currentMethod(Object message)
    {
        String methodName = getCurrentMethodName(2);
        v(methodName + " : " + message, JSALogUtil.class);
    }

    public static synchronized void currentMethod(Class<?>... classes)
    {
        v(getCurrentMethodName(2), classes);
    }

    public static synchronized void currentMethod(Object message, Class<?>... classes)
    {
        String methodName = getCurrentMethodName(2);
        v(methodName + " : " + message, classes);
    }

    public static synchronized void currentMethod(String... tags)
    {
        v(getCurrentMethodName(2), tags);
    }

    public static synchronized void currentMethod(Object message, String... tags)
    {
        String methodName = getCurrentMethodName(2);
        v(methodName + " : " + message, tags);
    }

    public static String getCurrentMethodName()
    {
        // This wrapper adds its own frame, so level 2 again lands on its caller: frame 0 is
        // getCurrentMethodName(int) and frame 1 is this method.
        return getCurrentMethodName(2);
    }

    public static synchronized String getCurrentMethodName(int level)
    {
        // The trace of a fresh Throwable starts at this method, so level counts frames upward from
        // here. A level past the end of the array throws ArrayIndexOutOfBoundsException.
        StackTraceElement[] frames = new Throwable().getStackTrace();
        String call = frames[level].toString();
        if (sMethodNamePattern == null)
        {
            sMethodNamePattern = Pattern.compile(METHOD_NAME_PATTERN);
        }
        Matcher matcher = sMethodNamePattern.matcher(call);
        // Example: a frame printed as "com.example.Foo.bar(Foo.java:10)" yields "Foo.bar", because
        // neither side of the dot may contain a dot and the match must end at the parenthesis. If
        // nothing matches, the whole frame text is returned.
        if (matcher.find()) // The method name was retrieved properly 
        {
            call = matcher.group(1);
        }
        return call;
    }

    // --------------------------------------------------------------------------------------------
    // private helper
    // --------------------------------------------------------------------------------------------        

    private static synchronized String nextIndex()
    {
        // The space flag and width 4 pad the number, so 7 becomes "[   7] ". Wider numbers widen
        // the field, so 12345 becomes "[ 12345] ".
        return String.format("[% 4d] ", sIndex++);
    }
}
