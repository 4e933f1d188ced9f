package com.sytelix.android.tas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.model.TASTask;

import java.time.Duration;
import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part that Robolectric leaves to the test: runs the services the app started
 * until each stops itself, then runs what they posted to the main thread. Also stores tasks and
 * finds views for the tests.
 */
public class TASHost {

    public static final long HOUR = 3600000L;

    /**
     * Stores an open task of category 0 with the given impact, due in the given time.
     */
    public static TASTask addTask(String name, int impactId, long millisLeft) {
        TASTask task = new TASTask();
        task.taskName = name;
        task.impactId = impactId;
        task.deadline = new Date(System.currentTimeMillis() + millisLeft);
        task.statusId = TASTask.STATUS_OPEN_INDEX;
        task.categoryId = 0;
        task.alertId = TASTask.ALERT_INDEX_OFF;
        return saveTask(task);
    }

    public static TASTask saveTask(TASTask task) {
        TASApplication.getDbHelper().getTable(TASTask.class).insertOrUpdateItem(task,
                TASApplication.getDbHelper().getWritableDatabase());
        return task;
    }

    public static TASTask loadTask(Integer id) {
        return TASApplication.getDbHelper().<TASTask>getTable(TASTask.class).getItem("" + id,
                TASApplication.getDbHelper().getWritableDatabase(), false, null);
    }

    /**
     * @return the first view of the class in the tree, or null
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> V findView(View root, Class<V> cls) {
        if (cls.isInstance(root)) return (V) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V view = findView(((ViewGroup) root).getChildAt(i), cls);
                if (view != null) return view;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            for (long end = System.currentTimeMillis() + 10000; !shadowOf(controller.get()).isStoppedBySelf(); ) {
                if (System.currentTimeMillis() > end) throw new AssertionError("service did not stop: " + cls);
                Thread.sleep(5);
            }
            idle();
        }
    }

    /**
     * Runs the main thread for a few frames. With the choreographer paused, as setUp does, frames
     * come at the clock's pace, as a phone's display paces them, rather than at once.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
