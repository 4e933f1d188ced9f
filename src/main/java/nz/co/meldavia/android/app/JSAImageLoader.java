package nz.co.meldavia.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * <p>
 * A class for loading image content asynchronously into a target,
 * using JSABackgroundJob to fetch image content outside of the UI thread.
 * </p>
 *
 * <p>Image loading is requested with a loadImage method, supplying
 * a job item, a target and an ImageLoadHandler. For each job item a
 * JSABackgroundJob of the configured class is created and executed on a
 * loader thread. The ImageLoadHandler turns the resulting source object into
 * a bitmap, which is then set against the target on the UI thread.
 * A default implementation for loading to
 * ImageViews has been provided in FileImageLoader.</p>
 *
 * <p>A target can be unloaded with an unloadTarget method.</p>
 *
 * <p>JSAImageLoader uses a simple wait/notify system to control threading.
 * The chief background thread is the master thread.
 * It is started when the JSAImageLoader is initially instantiated,
 * and will manage the work of the image loader until shutdown ends it.</p>
 *
 * <p>Loader threads will be automatically started to process
 * load image requests. The number of threads allowed to be run at any one time
 * is regulated with a setMaxThreadCount method. By default, no more
 * than three threads will be allowed to run at any one time.</p>
 *
 * <p>More than one JSAImageLoader can exist at any one time, each with their
 * own JSABackgroundJob class.</p>
 * All methods from JSAImageLoader should only be run from the UI thread.
 */
public class JSAImageLoader<JobItem extends Serializable, ImageSource> {

    public static final String ITEM = "item";
    private static final int DEFAULT_MAX_THREAD_COUNT = 3;

    //== background actions bit constants ==
    private static final int BACKGROUND_ACTION_CLEAR = 1;

    private static int sNextLoaderThreadId;

    private final Object mMasterThreadLock = new Object();
    private final Object mWaitLock = new Object();
    /**
     * This is keyed weakly by target, so collected targets drop out. It holds the latest job item
     * the master thread has seen for each target, with null after an unload.
     */
    private final WeakHashMap<Object, JobItem> mTargetJobItemCache = new WeakHashMap<Object, JobItem>();
    private final Map<JobItem, List<LoadImageRequest<JobItem, ImageSource>>> mJobItemRequestsCache = new HashMap<JobItem, List<LoadImageRequest<JobItem, ImageSource>>>();
    private final Map<JobItem, SoftReference<Bitmap>> mJobItemBitmapCache = new HashMap<JobItem, SoftReference<Bitmap>>();
    /**
     * The holding bay has its own lock, so the UI thread can push requests without waiting on
     * master-thread work.
     */
    private final Stack<Request<JobItem>> mHoldingBayRequests = new Stack<Request<JobItem>>();
    private final Stack<LoadImageRequest<JobItem, ImageSource>> mUnloadedRequests = new Stack<LoadImageRequest<JobItem, ImageSource>>();
    private final Stack<LoadImageRequest<JobItem, ImageSource>> mLoadingRequests = new Stack<LoadImageRequest<JobItem, ImageSource>>();

    private final Context mContext;
    private final JSAImageLoader<JobItem, ImageSource>.MasterThread mMasterThread;
    private final Handler mUiThreadHandler;
    private final Class<? extends JSABackgroundJob<ImageSource>> mJobClass;
    /**
     * This is guarded by mWaitLock.
     */
    private boolean mWakeLockNotified;
    private int mMaxThreadCount = DEFAULT_MAX_THREAD_COUNT;
    private int mRunningThreadCount;
    private boolean mLog;
    private int mBackgroundActions;

    public JSAImageLoader(Context context, Class<? extends JSABackgroundJob<ImageSource>> jobClass) {
        if (context == null || jobClass == null) {
            throw new IllegalArgumentException();
        }
        // Handler() binds to the constructing thread's looper, so the loader must be built on the
        // UI thread for bitmaps to be set there.
        mUiThreadHandler = new Handler();
        mJobClass = jobClass;
        // The application context is preferred so the loader does not keep an Activity alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mMasterThread = new MasterThread();
        mMasterThread.start();
    }

    public void loadImage(JobItem jobItem, Object target, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler) {
        loadImage(jobItem, target, imageLoadHandler, false);
    }

    public void loadImage(JobItem jobItem, Object target, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, boolean weaklyReferenceHandler) {
        if (jobItem == null || target == null || imageLoadHandler == null) {
            throw new IllegalArgumentException();
        }
        // loadImage sets the job item on the target immediately, so repeated calls with the same
        // item are dropped here before reaching the holding bay.
        if (jobItem.equals(imageLoadHandler.getJobItem(target))) {
            return;  // attempt to set job item on target which has job already set - cancel
        }
        imageLoadHandler.setJobItem(jobItem, target);
        LoadImageRequest<JobItem, ImageSource> loadImageRequest = new LoadImageRequest<JobItem, ImageSource>(jobItem, target, imageLoadHandler, weaklyReferenceHandler);
        addItemToHoldingBay(loadImageRequest);
    }

    public void unloadTarget(Object target, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler) {
        if (target == null || imageLoadHandler == null) {
            throw new IllegalArgumentException();
        }
        // The job item is cleared at once so that any setBitmap already posted for this target
        // fails its UI-thread check.
        imageLoadHandler.setJobItem(null, target);
        UnloadTargetRequest<JobItem> unloadTargetRequest = new UnloadTargetRequest<JobItem>(target);
        addItemToHoldingBay(unloadTargetRequest);
    }

    private void notifyMasterThread() {
        synchronized (mWaitLock) {
            mWakeLockNotified = true;
            mWaitLock.notify();
        }
    }

    private void addItemToHoldingBay(Request<JobItem> request) {
        log("request added to holding bay: " + request);
        synchronized (mHoldingBayRequests) {
            mHoldingBayRequests.push(request);
        }
        notifyMasterThread();
    }

    //== holding bay ==

    private void moveRequestsFromHoldingBay() {
        List<Request<JobItem>> requests = new ArrayList<Request<JobItem>>();
        synchronized (mHoldingBayRequests) {
            requests.addAll(mHoldingBayRequests);
            mHoldingBayRequests.clear();
        }
        // Requests are copied in push order, oldest first, so later requests overwrite earlier
        // ones in the target cache below.
        JSAArrayUtil.removeDuplicatesInPlace(requests);
        //== update target cache ==
        for (Request<JobItem> request : requests) {
            Object target = request.getTarget();
            if (target == null) {
                //== discard request - garbage collected ==
                log("request ignored, null target: " + request);
                continue;
            }
            // All targets are recorded before any request is moved, so a load request is discarded
            // if a later request in the same batch targets the same object. An UnloadTargetRequest
            // records null, which discards earlier loads for that target.
            mTargetJobItemCache.put(target, request.getJobItem());
        }
        //== move into unloaded items or discard request ==
        for (Request<JobItem> request : requests) {
            UnloadTargetRequest<JobItem> unloadTargetRequest = null;
            if (request instanceof UnloadTargetRequest) {
                unloadTargetRequest = (UnloadTargetRequest<JobItem>) request;
            }
            LoadImageRequest<JobItem, ImageSource> loadImageRequest = null;
            if (request instanceof LoadImageRequest) {
                loadImageRequest = (LoadImageRequest<JobItem, ImageSource>) request;
            }
            if (unloadTargetRequest != null) {
                moveRequestFromHoldingBay(unloadTargetRequest);
            } else {
                moveRequestFromHoldingBay(loadImageRequest);
            }
        }
    }

    private void moveRequestFromHoldingBay(LoadImageRequest<JobItem, ImageSource> request) {
        Object target = request.getTarget();
        if (target == null) {
            //== discard request - garbage collected ==
            log("request ignored, null target: " + request);
            return;
        }
        JobItem targetJobItem = mTargetJobItemCache.get(target);
        if (!request.getJobItem().equals(targetJobItem)) {
            //== discard request - later scheduled job item has been set against target ==
            log("request ignored, later target set: " + request);
            return;
        }
        SoftReference<Bitmap> bitmapRef = mJobItemBitmapCache.get(request.getJobItem());
        Bitmap bitmap = null;
        if (bitmapRef != null) {
            bitmap = bitmapRef.get();
        }
        if (bitmap != null) {
            // A cached bitmap is served without a job. The SoftReference may have been cleared by
            // the collector, in which case the request is queued for loading.
            setBitmap(bitmap, targetJobItem, request.getImageLoadHandler(), target);
        } else {
            //== move into unloaded queue ==
            List<LoadImageRequest<JobItem, ImageSource>> jobItemRequests = mJobItemRequestsCache.get(targetJobItem);
            // Request equality is job item plus target hash code, so the same job and target is
            // never listed twice in mJobItemRequestsCache.
            if (isRequestUnloadedOrLoading(request)) {
                log("request ignored, identical request unloaded or loading: " + request);
                return;
            }
            if (jobItemRequests == null) {
                jobItemRequests = new ArrayList<LoadImageRequest<JobItem, ImageSource>>();
            }
            jobItemRequests.add(request);
            mJobItemRequestsCache.put(targetJobItem, jobItemRequests);
            // Only the first request for a job item goes onto the unloaded stack. The rest wait in
            // mJobItemRequestsCache and are served by setBitmap(bitmap, jobItem) when that single
            // load finishes.
            if (isJobItemUnloadedOrLoading(targetJobItem)) {
                log("request not moved to unloaded, identical job item: " + request);
                return;
            }
            log("item moved from holding bay into item queue: " + targetJobItem);
            mUnloadedRequests.push(request);
        }
    }

    private void moveRequestFromHoldingBay(UnloadTargetRequest<JobItem> request) {
        Object target = request.getTarget();
        if (target == null) {
            //== discard request - garbage collected ==
            log("request ignored, null target: " + request);
            return;
        }
        JobItem targetJobItem = mTargetJobItemCache.get(target);
        if (targetJobItem != null) {
            //== discard request - later scheduled job item has been set against target ==
            log("request ignored, later target set: " + request);
        }
    }

    private boolean isRequestUnloadedOrLoading(LoadImageRequest<JobItem, ImageSource> request) {
        for (LoadImageRequest<JobItem, ImageSource> unloadedRequest : mUnloadedRequests) {
            if (request.equals(unloadedRequest)) {
                return true;
            }
        }
        for (LoadImageRequest<JobItem, ImageSource> loadingRequest : mLoadingRequests) {
            if (request.equals(loadingRequest)) {
                return true;
            }
        }
        return false;
    }

    private boolean isJobItemUnloadedOrLoading(JobItem jobItem) {
        for (LoadImageRequest<JobItem, ImageSource> unloadedRequest : mUnloadedRequests) {
            if (jobItem.equals(unloadedRequest.getJobItem())) {
                return true;
            }
        }
        for (LoadImageRequest<JobItem, ImageSource> loadingRequest : mLoadingRequests) {
            if (jobItem.equals(loadingRequest.getJobItem())) {
                return true;
            }
        }
        return false;
    }

    private void setBitmap(Bitmap bitmap, JobItem jobItem) {
        List<LoadImageRequest<JobItem, ImageSource>> requests = mJobItemRequestsCache.get(jobItem);
        for (LoadImageRequest<JobItem, ImageSource> request : requests) {
            Object target = request.getTarget();
            if (target == null) {
                continue;
            }
            JobItem targetJobItem = mTargetJobItemCache.get(target);
            if (jobItem.equals(targetJobItem)) {
                setBitmap(bitmap, jobItem, request.getImageLoadHandler(), target);
            }
        }
    }

    private void setBitmap(final Bitmap bitmap, final JobItem jobItem, final ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, final Object target) {
        if (bitmap == null || jobItem == null || target == null || imageLoadHandler == null) {
            return;
        }
        log("bitmap for item: " + jobItem + " set against target: " + target);
        mUiThreadHandler.post(new Runnable() {
            public void run() {
                //== check again the target does not have a different job item set against it ==
                if (jobItem.equals(imageLoadHandler.getJobItem(target))) {
                    imageLoadHandler.setBitmap(jobItem, target, bitmap);
                }
            }
        });
    }

    //== load image ==

    private void loadNextUnloadedImage(int threadId) throws Exception {
        LoadImageRequest<JobItem, ImageSource> request = null;
        JobItem jobItem = null;
        // Popping and marking as loading happen under the master lock, so the master thread's
        // isJobItemUnloadedOrLoading check never sees a request in neither stack. Stack.pop on an
        // empty stack throws EmptyStackException, which ends this loader thread through its catch.
        synchronized (mMasterThreadLock) {
            request = pullItemFromQueueToLoad(mUnloadedRequests, threadId);
            if (!isJobItemLoadRequired(request.getJobItem())) {
                //== do not load - later job item has been set or target garbage collected ==
                log("job item load not required: " + request);
                mJobItemRequestsCache.remove(request.getJobItem());
                return;
            }
            jobItem = request.getJobItem();
            mLoadingRequests.push(request);
            log("loading request added: " + request + ", loading request count: " + mLoadingRequests.size());
        }
        try {
            //== create and run a job ==

            Constructor<? extends JSABackgroundJob<ImageSource>> constructor = mJobClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            JSABackgroundJob<ImageSource> job = constructor.newInstance();
            Bundle outputBundle = new Bundle();
            // The job reads its job item from the bundle under ITEM.
            outputBundle.putSerializable(ITEM, jobItem);
            log("job executed for job item: " + jobItem);
            ImageSource imageSource = job.execute(mContext, outputBundle, mUiThreadHandler);
            if (imageSource == null) {
                //== job produced no source - nothing to load ==
                log("job ignored due to null source: " + jobItem);
                return;
            }
            // Decoding runs while holding the master lock, so loader threads decode one at a time
            // and the master thread waits meanwhile.
            synchronized (mMasterThreadLock) {
                Bitmap bitmap = getBitmapForJobItem(jobItem, imageSource);
                if (bitmap == null) {
                    log("job ignored do to null bitmap: " + jobItem);
                    return;
                }
                //== put bitmap in bitmap cache ==
                mJobItemBitmapCache.put(jobItem, new SoftReference<Bitmap>(bitmap));
                //== set bitmap where job item is set ==
                setBitmap(bitmap, jobItem);
            }
        } finally {
            // The request leaves the loading stack, and its job item's request list is dropped,
            // even when the job throws or yields null. Later requests for the same job item can
            // then be queued again.
            synchronized (mMasterThreadLock) {
                if (request != null) {
                    mLoadingRequests.remove(request);
                    mJobItemRequestsCache.remove(jobItem);
                    log("loading request removed: " + request + ", loading request count: " + mLoadingRequests.size());
                }
            }
        }
    }

    private boolean isJobItemLoadRequired(JobItem jobItem) {
        List<LoadImageRequest<JobItem, ImageSource>> requests = mJobItemRequestsCache.get(jobItem);
        for (LoadImageRequest<JobItem, ImageSource> request : requests) {
            Object target = request.getTarget();
            if (target == null) {
                continue;
            }
            JobItem targetJobItem = mTargetJobItemCache.get(target);
            if (jobItem.equals(targetJobItem)) {
                return true;
            }
        }
        return false;
    }

    private Bitmap getBitmapForJobItem(JobItem jobItem, ImageSource imageSource) throws Exception {
        Bitmap bitmap = null;
        // The first request whose handler is still reachable decides the bitmap. Weakly held
        // handlers may already have been collected.
        List<LoadImageRequest<JobItem, ImageSource>> requests = mJobItemRequestsCache.get(jobItem);
        // clear() drops the list while the job runs; its targets want no bitmap then.
        if (requests == null) {
            return null;
        }
        for (LoadImageRequest<JobItem, ImageSource> request : requests) {
            ImageLoadHandler<JobItem, ImageSource> imageLoadHandler = request.getImageLoadHandler();
            if (imageLoadHandler != null) {
                bitmap = imageLoadHandler.getBitmap(jobItem, imageSource);
                break;
            }
        }
        return bitmap;
    }

    //== pull item from queue ==

    /**
     * Provides an opportunity to choose the order in which items are loaded
     *
     * @param unloadedItems A stack of unloaded items to be loaded
     * @param threadId      The id of the thread pulling the item
     * @return The item to be loaded
     */
    protected LoadImageRequest<JobItem, ImageSource> pullItemFromQueueToLoad(Stack<LoadImageRequest<JobItem, ImageSource>> unloadedItems, int threadId) {
        // This is called while holding mMasterThreadLock. The default pops the most recently
        // queued request, so the newest requests load first.
        return unloadedItems.pop();
    }

    //== background work methods ==

    /**
     * Discards all pending load requests and target assignments.
     */
    public synchronized void clear() {
        // These are bit flags, acted on by the master thread on its next pass; both sides hold
        // this loader's lock, so no flag is lost. The bitmap cache and in-flight loads are kept.
        mBackgroundActions |= BACKGROUND_ACTION_CLEAR;
        notifyMasterThread();
    }

    private synchronized void processBackgroundActions() {
        if (mBackgroundActions == 0) {
            return;
        }
        if ((mBackgroundActions & BACKGROUND_ACTION_CLEAR) != 0) {
            log("image loader cleared");
            mTargetJobItemCache.clear();
            mJobItemRequestsCache.clear();
            mUnloadedRequests.clear();
        }
        // The flags are reset so that each action runs once per request.
        mBackgroundActions = 0;
    }

    //== thread methods ==

    /**
     * Ends the master thread, so the loader takes no further requests. Loader threads finish the
     * loads they have begun.
     */
    public void shutdown() {
        mMasterThread.interrupt();
    }

    /**
     * Set the maximum number of threads to use. By default
     * this number is 3.
     *
     * @param maxThreadCount The number of threads to use.
     */
    public void setMaxThreadCount(int maxThreadCount) {
        // Zero is allowed. No loader threads start, and requests stay queued until the count is
        // raised.
        if (maxThreadCount < 0) {
            throw new IllegalArgumentException();
        }
        mMaxThreadCount = maxThreadCount;
        notifyMasterThread();
    }

    /**
     * @return The maximum number of threads allowed to run
     */
    public int getMaxThreadCount() {
        return mMaxThreadCount;
    }

    private void startRequiredThreads() {
        if (mRunningThreadCount >= mMaxThreadCount) {
            return;
        }
        int currentItemCount = mUnloadedRequests.size();
        if (currentItemCount == 0) {
            return;
        }
        int maxAvailableThreads = mMaxThreadCount - mRunningThreadCount;
        // Threads are never started beyond the queued work. Example: a max of 3, 1 running and 5
        // unloaded gives min(2, 5) = 2 new threads.
        maxAvailableThreads = Math.min(maxAvailableThreads, currentItemCount);
        for (int i = 0; i < maxAvailableThreads; i++) {
            ImageLoaderThread thread = newImageLoaderThread();
            // The count is raised on the master thread before start and lowered in the thread's
            // finally block. It therefore includes threads that have not begun running.
            mRunningThreadCount++;
            thread.start();
        }
    }

    private ImageLoaderThread newImageLoaderThread() {
        return new ImageLoaderThread(sNextLoaderThreadId++);
    }

    //== logging ==

    /**
     * If set to false, no logging will be generated for this class.
     *
     * @param log Whether logging is enabled
     */
    public void setLogging(boolean log) {
        mLog = log;
    }

    private void log(String text) {
        if (!mLog) {
            return;
        }
        String threadName = Thread.currentThread().getName();
        JSALogUtil.v(JSALogUtil.getCurrentMethodName(2) + ": " + text + " [" + threadName + "]", JSAImageLoader.class);
    }

    private void log(String text, Exception e) {
        if (!mLog) {
            return;
        }
        String threadName = Thread.currentThread().getName();
        JSALogUtil.v(JSALogUtil.getCurrentMethodName(2) + ": " + text + " [" + threadName + "]", e, JSAImageLoader.class);
    }

    //== helper classes ==

    private interface Request<JobItem> {
        public JobItem getJobItem();
        public Object getTarget();
    }

    private static class UnloadTargetRequest<JobItem> implements Request<JobItem> {

        private final WeakReference<Object> mTarget;
        private final int mTargetHashCode;

        private UnloadTargetRequest(Object target) {
            if (target == null) {
                throw new IllegalArgumentException();
            }
            mTarget = new WeakReference<Object>(target);
            // The hash is taken now because the target is only weakly held. Equality compares this
            // hash alone, so two distinct targets with equal hash codes count as the same request.
            mTargetHashCode = target.hashCode();
        }

        public JobItem getJobItem() {
            return null;
        }

        public Object getTarget() {
            return mTarget.get();
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof UnloadTargetRequest) {
                UnloadTargetRequest<JobItem> other = (UnloadTargetRequest<JobItem>) object;
                return mTargetHashCode == other.mTargetHashCode;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return mTargetHashCode;
        }

        @Override
        public String toString() {
            return "{" + mTargetHashCode + "}";
        }

    }

    private static class LoadImageRequest<JobItem, ImageSource> implements Request<JobItem> {
        private final JobItem mJobItem;
        private final WeakReference<Object> mTarget;
        private final ImageLoadHandlerRef<JobItem, ImageSource> mImageLoadHandlerRef;
        private final int mTargetHashCode;

        private LoadImageRequest(JobItem jobItem, Object target, ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, boolean weaklyReferenceHandler) {
            if (jobItem == null || target == null || imageLoadHandler == null) {
                throw new IllegalArgumentException();
            }
            mJobItem = jobItem;
            mTarget = new WeakReference<Object>(target);
            mImageLoadHandlerRef = new ImageLoadHandlerRef<JobItem, ImageSource>(imageLoadHandler, weaklyReferenceHandler);
            mTargetHashCode = target.hashCode();
        }

        public JobItem getJobItem() {
            return mJobItem;
        }

        public Object getTarget() {
            return mTarget.get();
        }

        private ImageLoadHandler<JobItem, ImageSource> getImageLoadHandler() {
            return mImageLoadHandlerRef.getImageLoadHandler();
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof LoadImageRequest) {
                LoadImageRequest<JobItem, ImageSource> other = (LoadImageRequest<JobItem, ImageSource>) object;
                return mJobItem.equals(other.mJobItem) && mTargetHashCode == other.mTargetHashCode;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // This is consistent with equals, which compares job item and target hash.
            return mJobItem.hashCode() + mTargetHashCode;
        }

        @Override
        public String toString() {
            return "{" + mJobItem + ":" + mTargetHashCode + "}";
        }

    }

    private static class ImageLoadHandlerRef<JobItem, ImageSource> {

        private WeakReference<ImageLoadHandler<JobItem, ImageSource>> mWeaklyReferencedHandler;
        private ImageLoadHandler<JobItem, ImageSource> mStronglyReferencedHandler;

        private ImageLoadHandlerRef(ImageLoadHandler<JobItem, ImageSource> imageLoadHandler, boolean weaklyReference) {
            if (weaklyReference) {
                mWeaklyReferencedHandler = new WeakReference<ImageLoadHandler<JobItem, ImageSource>>(imageLoadHandler);
            } else {
                mStronglyReferencedHandler = imageLoadHandler;
            }
        }

        private ImageLoadHandler<JobItem, ImageSource> getImageLoadHandler() {
            // With a weak reference this returns null once the handler is collected.
            // FileImageLoader passes false, so its inline handlers are held strongly.
            return (mStronglyReferencedHandler != null ? mStronglyReferencedHandler : mWeaklyReferencedHandler.get());
        }

    }

    public interface ImageLoadHandler<JobItem, ImageSource> {
        public Bitmap getBitmap(JobItem jobItem, ImageSource imageSource) throws Exception;
        public JobItem getJobItem(Object target);
        public void setBitmap(JobItem jobItem, Object target, Bitmap bitmap);
        public void setJobItem(JobItem jobItem, Object target);
    }

    //== threads ==

    private class MasterThread extends Thread {

        private MasterThread() {
            // Priority 4 is below Thread.NORM_PRIORITY, keeping loading behind the UI thread.
            setPriority(4);
        }

        @Override
        public void run() {
            Thread.currentThread().setName("JSAImageLoader.MasterThread");
            while (true) {
                //== run any required background jobs - anything added to the holding bay will get bumped to fetching bitmap ==
                synchronized (mMasterThreadLock) {
                    log("master thread woken");
                    processBackgroundActions();
                    moveRequestsFromHoldingBay();
                    startRequiredThreads();
                }
                //== wait until interrupted or notified ==
                synchronized (mWaitLock) {
                    try {
                        // The flag catches a notify that arrives while the master thread is busy
                        // outside mWaitLock. Without it, that wakeup would be lost and queued
                        // requests would wait for the next call. A spurious wakeup only causes one
                        // extra pass.
                        if (!mWakeLockNotified) {
                            mWaitLock.wait();
                        }
                    } catch (InterruptedException e) {
                        log("error waiting on master thread", e);
                        // Only shutdown interrupts the master thread, which then ends.
                        return;
                    } finally {
                        // The flag is cleared after every wait, including an interrupted one, so
                        // the next notify is needed to block again.
                        mWakeLockNotified = false;
                    }
                }
            }
        }
    }

    private class ImageLoaderThread extends Thread {

        private final int mThreadId;

        private ImageLoaderThread(int threadId) {
            setPriority(4);
            mThreadId = threadId;
        }

        @Override
        public void run() {
            try {
                Thread.currentThread().setName("JSAImageLoader.ImageLoaderThread-" + mThreadId);
                log("image loader thread started");
                while (!Thread.interrupted()) {
                    //== make sure not too many threads running and there is something to load ==
                    synchronized (mMasterThreadLock) {
                        // The check uses > rather than >= because this thread is itself counted.
                        // Example: the max is lowered from 3 to 1 while three threads run. The
                        // first sees 3 > 1 and exits, the next sees 2 > 1 and exits, and the last
                        // sees 1 > 1 as false and keeps working.
                        if (mRunningThreadCount > mMaxThreadCount) {
                            log("excessive threads running, leaving loop");
                            return;
                        }
                        if (mUnloadedRequests.size() == 0) {
                            log("no next image to load, leaving loop");
                            return;
                        }
                    }
                    loadNextUnloadedImage(mThreadId);
                }
                log("thread interrupted, leaving loop");
            } catch (Exception e) {
                JSALogUtil.e("error loading image", e, JSAImageLoader.class);
            } finally {
                log("thread killed");
                synchronized (mMasterThreadLock) {
                    mRunningThreadCount--;
                }
                // The master thread is woken so it can start a replacement thread if requests
                // remain.
                notifyMasterThread();
            }
        }
    }

    //== file handler implementation ==

    public static class FileImageLoader<JobItem extends Serializable> extends JSAImageLoader<JobItem, File> {

        public FileImageLoader(Context context, Class<? extends JSABackgroundJob<File>> jobClass) {
            super(context, jobClass);
        }

        public void loadImage(JobItem jobItem, ImageView imageView) {
            loadImage(jobItem, imageView, new FileImageViewImageLoadHandler<JobItem>());
        }

        public void unloadTarget(ImageView imageView) {
            super.unloadTarget(imageView, new FileImageViewImageLoadHandler<JobItem>());
        }
    }

    public static class FileImageViewImageLoadHandler<JobItem extends Serializable> extends FileImageLoadHandler<JobItem> {

        public void setBitmap(JobItem jobItem, Object target, Bitmap bitmap) {
            ImageView imageView = (ImageView) target;
            imageView.setImageBitmap(bitmap);
        }

        public JobItem getJobItem(Object target) {
            ImageView imageView = (ImageView) target;
            // The ImageView tag serves as the job-item slot, so any other use of the tag on this
            // view is overwritten.
            return (JobItem) imageView.getTag();
        }

        public void setJobItem(JobItem jobItem, Object target) {
            ImageView imageView = (ImageView) target;
            imageView.setTag(jobItem);
        }

    }

    public static abstract class FileImageLoadHandler<JobItem extends Serializable> implements ImageLoadHandler<JobItem, File> {

        public Bitmap getBitmap(JobItem jobItem, File imageSource) throws Exception {
            return JSAImageUtil.loadImageFileWithException(imageSource, 1);
        }

    }


}
