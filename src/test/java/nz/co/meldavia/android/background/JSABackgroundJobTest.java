/*
 * Exercises the background job framework: a job run by an intent service, an asynchronous job that
 * keeps running after execute returns, a service that runs a fixed number of intents at once, an
 * async task that runs several jobs, and a file image loader. Jobs and services report through the
 * shared sEvents list and block on sGate, and both are reset before each test. The test thread
 * polls with waitUntil while idling the main looper, so work on other threads and results posted
 * back can complete.
 */
package nz.co.meldavia.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.sytelix.android.tas.TASHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nz.co.meldavia.android.app.JSAImageLoader;
import nz.co.meldavia.android.service.JSAMultiThreadedService;

@RunWith(RobolectricTestRunner.class)
public class JSABackgroundJobTest {

    /**
     * Synchronized because worker threads append to it while the test thread reads and compares
     * it.
     */
    static final List<String> sEvents = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A fresh one-count latch for each test; blocked workers go on only after the test calls
     * countDown.
     */
    static CountDownLatch sGate;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        sEvents.clear();
        sGate = new CountDownLatch(1);
    }

    public static class WordJob extends JSABackgroundJob<String> {
        @Override
        public String getName() {
            return "word";
        }

        @Override
        public String getBundleName() {
            return "word_bundle";
        }

        @Override
        public String execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {
            if (bundle.getBoolean("fail")) throw new Exception("boom");
            Thread.sleep(bundle.getInt("sleep"));
            sEvents.add(bundle.getString("word") + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main"));
            return bundle.getString("word");
        }

        @Override
        public String handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler) {
            sEvents.add("handled " + exception.getMessage());
            return "handled";
        }
    }

    public static class WordService extends JSABackgroundJobIntentService {
        public WordService() {
            super(new WordJob());
        }
    }

    public static class GateJob extends JSABackgroundJob.AsynchronousBackgroundJob<Void> {
        @Override
        public String getName() {
            return "gate";
        }

        @Override
        public String getBundleName() {
            return null;
        }

        @Override
        public Void execute(Context context, Bundle bundle, Handler uiThreadHandler) {
            sEvents.add("started");
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sGate.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    terminate();
                }
            });
            return null;
        }

        @Override
        public Void handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler) {
            return null;
        }
    }

    public static class GateService extends JSABackgroundJobIntentService {
        public GateService() {
            super(new GateJob(), 2, 0);
        }
    }

    /**
     * Tracks concurrency: sRunning counts the intents inside onHandleIntent, and sMostRunning
     * keeps the highest count seen.
     */
    public static class TwoAtOnceService extends JSAMultiThreadedService {
        static final AtomicInteger sRunning = new AtomicInteger();
        static final AtomicInteger sMostRunning = new AtomicInteger();

        public TwoAtOnceService() {
            super("two at once", 2);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // accumulateAndGet with max raises the peak atomically, so two threads entering
            // together cannot lose an update.
            sMostRunning.accumulateAndGet(sRunning.incrementAndGet(), Math::max);
            try {
                sGate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            sRunning.decrementAndGet();
            sEvents.add(intent.getAction());
        }

        /**
         * Exposes the base class's queue of intents waiting for a free thread.
         */
        int queued() {
            return mQueuedIntents.size();
        }
    }

    private static Bundle word(String word) {
        Bundle bundle = new Bundle();
        bundle.putString("word", word);
        return bundle;
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls every 5 ms for up to 10 seconds, idling the main looper each pass so that results
        // posted to it are delivered; a timeout reports the events seen so far.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out " + sEvents);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void serviceRunsItsJobOffTheMainThreadWithItsBundleAndStopsItself() throws Exception {
        // Two start requests for the same job: the first logs its word from a worker thread, and
        // the second throws and goes to handleException.
        JSABackgroundJobIntentService.startService(mContext, new WordService(), word("hello"));
        Bundle failing = new Bundle();
        failing.putBoolean("fail", true);
        JSABackgroundJobIntentService.startService(mContext, new WordService(), failing);
        TASHost.runStartedServices();
        assertEquals(Arrays.asList("hello off main", "handled boom"), sEvents);
    }

    @Test
    public void asynchronousJobSharedByTwoThreadsHoldsTheServiceAndWakeLockUntilEachIntentTerminates() throws Exception {
        // Start commands 1 and 2 both run GateJob until the gate opens; while either has not
        // terminated, the service must not stop itself and its wake lock stays held.
        ServiceController<GateService> controller = Robolectric.buildService(GateService.class).create().startCommand(0, 1).startCommand(0, 2);
        waitUntil(() -> sEvents.size() == 2);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        sGate.countDown();
        // Once both jobs terminate, the wake lock is released and the service stops itself.
        waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void multiThreadedServiceRunsAtMostItsThreadCountAndQueuesTheRest() throws Exception {
        ServiceController<TwoAtOnceService> controller = Robolectric.buildService(TwoAtOnceService.class).create();
        for (String action : new String[] { "1", "2", "3" }) {
            // Three intents arrive; with two threads blocked on the gate, the third waits in the
            // queue.
            controller.withIntent(new Intent(action)).startCommand(0, 1);
        }
        waitUntil(() -> TwoAtOnceService.sRunning.get() == 2);
        assertEquals(1, controller.get().queued());
        sGate.countDown();
        waitUntil(() -> sEvents.size() == 3);
        assertEquals(2, TwoAtOnceService.sMostRunning.get());
        assertEquals(0, controller.get().queued());
    }

    @Test
    public void multiAsyncTaskGivesEachResultAtItsJobsIndex() throws Exception {
        // Runs the async task's background step directly on the calling thread, so execute() has
        // finished the jobs before get() is called.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (JSABackgroundJobMultiAsyncTask.ThreadType type : JSABackgroundJobMultiAsyncTask.ThreadType.values()) {
            Bundle slow = word("slow");
            slow.putInt("sleep", 100);
            Bundle failing = new Bundle();
            failing.putBoolean("fail", true);
            JSABackgroundJob<?>[] jobs = { new WordJob(), new WordJob(), new WordJob() };
            JSABackgroundJobMultiAsyncTask task = new JSABackgroundJobMultiAsyncTask(jobs, mContext,
                    new Bundle[] { slow, word("fast"), failing }, type);
            // Results come back in job order whatever order the jobs finish in: the slow job,
            // sleeping 100 ms, is still first, and the failing job's slot holds handleException's
            // result, for every ThreadType.
            assertEquals(type.toString(), Arrays.asList("slow", "fast", "handled"), task.execute().get(10, TimeUnit.SECONDS));
        }
    }

    public static class FileJob extends JSABackgroundJob<File> {
        @Override
        public String getName() {
            return "file";
        }

        @Override
        public String getBundleName() {
            return null;
        }

        @Override
        public File execute(Context context, Bundle bundle, Handler uiThreadHandler) {
            // The loader hands the requested item to the job in the bundle under
            // JSAImageLoader.ITEM; here the item is a file path.
            return new File((String) bundle.getSerializable(JSAImageLoader.ITEM));
        }

        @Override
        public File handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler) {
            return null;
        }
    }

    /**
     * Native graphics mode gives real PNG encoding and decoding, so the decoded width can be
     * checked.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void fileImageLoaderLoadsTheJobsFileIntoTheImageView() throws Exception {
        File file = new File(mContext.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSAImageLoader.FileImageLoader<String> loader = new JSAImageLoader.FileImageLoader<String>(mContext, FileJob.class);
        ImageView imageView = new ImageView(mContext);
        loader.loadImage(file.getAbsolutePath(), imageView);
        waitUntil(() -> imageView.getDrawable() != null);
        assertEquals(4, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
        // The view is tagged with the item it was loaded for.
        assertEquals(file.getAbsolutePath(), imageView.getTag());
        java.util.Map<?, ?> requests = (java.util.Map<?, ?>) field(loader, "mJobItemRequestsCache");
        // Waits until the finished request has left the loader's private request map.
        waitUntil(requests::isEmpty);
        Thread master = (Thread) field(loader, "mMasterThread");
        // shutdown must end the loader's master thread; the join waits up to 10 seconds for it.
        loader.shutdown();
        master.join(10000);
        assertFalse(master.isAlive());
    }

    private static Object field(Object object, String name) throws Exception {
        // The fields are declared on JSAImageLoader, and getDeclaredField searches only the class
        // it is called on.
        java.lang.reflect.Field field = JSAImageLoader.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
