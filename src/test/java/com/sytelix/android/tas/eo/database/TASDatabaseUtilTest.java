/*
 * Robolectric checks of the task store and the update service. Tasks are stored, then the update
 * service is started and run through TASHost. After that the application model's visible and radar
 * lists, counts and priorities are checked. Further checks cover the alarms scheduled for each
 * alert setting and the notification a fired alarm posts, and that opening either screen clears
 * it. Each check reads the model only after the services and the main thread have been run,
 * because the model is expected to change only then.
 */
package com.sytelix.android.tas.eo.database;

import static com.sytelix.android.tas.TASHost.HOUR;
import static com.sytelix.android.tas.TASHost.addTask;
import static com.sytelix.android.tas.TASHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sytelix.android.tas.TASHost;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.core.TASApplicationModel;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.ui.TASAddEditTaskFragmentActivity;
import com.sytelix.android.tas.ui.TASHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TASDatabaseUtilTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final TASApplicationModel mModel = TASApplication.getApplicationModel();

    /**
     * Starts the update service with the reorder flag, then runs it until it stops and runs what
     * it posted to the main thread, so the model holds fresh lists on return.
     */
    private void update(boolean reorderByPriority) throws Exception {
        TASDatabaseUtil.TASUpdateTasksIntentService.startService(mContext, reorderByPriority);
        runStartedServices();
    }

    /**
     * The alarms the shadow alarm manager currently holds; the alert check counts them after each
     * update.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private NotificationManager notifications() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void savedTaskReachesTheListsAndDeleteRemovesIt() throws Exception {
        // Runs each async task's background work at once on the calling thread, so only its
        // result, posted to the main looper, waits for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TASTask task = new TASTask();
        task.taskName = "Call";
        task.impactId = TASTask.IMPACT_HIGH_INDEX;
        task.statusId = TASTask.STATUS_OPEN_INDEX;
        task.deadline = new java.util.Date(System.currentTimeMillis() + HOUR);
        new TASDatabaseUtil.EditTaskAsyncTask(mContext, task).execute();
        // Idling delivers the async result; running the started services then refreshes the model.
        TASHost.idle();
        runStartedServices();
        // With no filter set, the one open task due in an hour is both visible and on the radar.
        assertEquals(Arrays.asList(task), mModel.getVisibleTasks());
        assertEquals(Arrays.asList(task), mModel.getRadarTasks());
        assertEquals(1, mModel.getVisibleTaskCount());

        new TASDatabaseUtil.DeleteTaskAsyncTask(mContext, task).execute();
        TASHost.idle();
        runStartedServices();
        assertTrue(mModel.getVisibleTasks().isEmpty());
        assertEquals(0, mModel.getVisibleTaskCount());
    }

    @Test
    public void listsFollowTheFilterRangeAndStatus() throws Exception {
        // Four tasks are stored in this order: overdue by an hour, due in 30 hours, closed, and in
        // category 1. Without reordering, the visible list is expected to keep this order.
        TASTask overdue = addTask("Overdue", TASTask.IMPACT_LOW_INDEX, -HOUR);
        TASTask later = addTask("Later", TASTask.IMPACT_LOW_INDEX, 30 * HOUR);
        TASTask closed = addTask("Closed", TASTask.IMPACT_LOW_INDEX, HOUR);
        closed.statusId = TASTask.STATUS_CLOSED_INDEX;
        TASHost.saveTask(closed);
        TASTask personal = addTask("Personal", TASTask.IMPACT_LOW_INDEX, HOUR);
        personal.categoryId = 1;
        TASHost.saveTask(personal);

        update(false);
        // Every stored task is visible, the closed one included. The radar holds only open tasks
        // inside the default hours range, so the 30-hour task is left off it.
        assertEquals(Arrays.asList(overdue, later, closed, personal), mModel.getVisibleTasks());
        assertEquals(Arrays.asList(overdue, personal), mModel.getRadarTasks());
        assertEquals(1, mModel.getRadarTaskDeadlineExceededCount());
        // Priority counts from 1 along the radar list, so personal, second there, gets 2; a task
        // not on the radar gets -1.
        assertEquals(2, mModel.getCurrentTaskPriority(personal));
        assertEquals(-1, mModel.getCurrentTaskPriority(closed));

        // Filtering to category 0 drops the personal task. Widening the radar to the days range
        // brings the 30-hour task onto it.
        mModel.setUserFilterCategoryId(0);
        mModel.setUserRadarRangeId(1);
        update(false);
        assertEquals(Arrays.asList(overdue, later, closed), mModel.getVisibleTasks());
        assertEquals(Arrays.asList(overdue, later), mModel.getRadarTasks());
        // The count stays 4 while the filtered list holds three tasks, so the count does not
        // follow the category filter.
        assertEquals(4, mModel.getVisibleTaskCount());
        assertEquals(-1, mModel.getCurrentTaskPriority(personal));
    }

    @Test
    public void priorityOrderPutsHigherImpactThenNearerDeadlineFirst() throws Exception {
        TASTask closed = addTask("Closed", TASTask.IMPACT_HIGH_INDEX, HOUR);
        closed.statusId = TASTask.STATUS_CLOSED_INDEX;
        TASHost.saveTask(closed);
        TASTask low = addTask("Low", TASTask.IMPACT_LOW_INDEX, HOUR);
        TASTask highLater = addTask("High later", TASTask.IMPACT_HIGH_INDEX, 5 * HOUR);
        TASTask highSooner = addTask("High sooner", TASTask.IMPACT_HIGH_INDEX, 2 * HOUR);
        // With reordering on, higher impact comes first and then the nearer deadline. The closed
        // task goes last despite its high impact.
        update(true);
        assertEquals(Arrays.asList(highSooner, highLater, low, closed), mModel.getVisibleTasks());

        TASTask added = addTask("Added", TASTask.IMPACT_HIGH_INDEX, HOUR);
        // Without reordering, the previous order is kept and the new task is appended last, even
        // though it has high impact and the nearest deadline.
        update(false);
        assertEquals(Arrays.asList(highSooner, highLater, low, closed, added), mModel.getVisibleTasks());
    }

    @Test
    public void alertIdChoosesTheAlarmsAndUpdatesReplaceThem() throws Exception {
        // Due in 30 hours, so each of the 24, 8 and 1 hour marks is still ahead and gets an alarm.
        // The task added next keeps alerts off and adds none.
        TASTask task = addTask("Flight", TASTask.IMPACT_HIGH_INDEX, 30 * HOUR);
        task.alertId = TASTask.ALERT_INDEX_24_8_1;
        TASHost.saveTask(task);
        addTask("Quiet", TASTask.IMPACT_HIGH_INDEX, 30 * HOUR);
        update(false);
        assertEquals(3, alarms().size());

        task.alertId = TASTask.ALERT_INDEX_8_1;
        TASHost.saveTask(task);
        // The count drops from three to two, so an update replaces the earlier alarms rather than
        // adding to them.
        update(false);
        assertEquals(2, alarms().size());
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(task.deadline);
        // Each trigger is expected exactly 1 or 8 hours before the deadline with its seconds
        // zeroed. For example, a deadline of 14:37:22 gives alarms at 13:37:00 and 06:37:00.
        calendar.set(java.util.Calendar.SECOND, 0);
        long deadline = calendar.getTimeInMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            long before = deadline - alarm.getTriggerAtMs();
            assertTrue(before == HOUR || before == 8 * HOUR);
        }
    }

    @Test
    public void firedAlarmNotifiesAndOpeningEitherScreenClearsIt() throws Exception {
        TASTask task = addTask("Flight", TASTask.IMPACT_HIGH_INDEX, 30 * HOUR);
        task.alertId = TASTask.ALERT_INDEX_8_1;
        TASHost.saveTask(task);
        update(false);
        PendingIntent operation = alarms().get(0).operation;
        // Fires the first alarm by handing its saved intent straight to the receiver, as the alarm
        // manager would when it triggers.
        new TASDatabaseUtil.TASTaskAlarmReceiver().onReceive(mContext, shadowOf(operation).getSavedIntent());

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Flight", notification.extras.getString(Notification.EXTRA_TITLE));
        // Thirty hours less the moment since adding, rounded down, reads 29 hrs.
        assertEquals("Deadline: 29 hrs", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the home screen, and its first action opens the edit
        // screen carrying the same task.
        Intent home = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TASHomeActivity.class.getName(), home.getComponent().getClassName());
        Intent open = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(task, open.getSerializableExtra(TASAddEditTaskFragmentActivity.TASK));

        // Opening the edit screen with that intent and running the services it starts is expected
        // to clear the notification.
        Robolectric.buildActivity(TASAddEditTaskFragmentActivity.class, open).setup();
        runStartedServices();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // The same alarm fires again to post a second notification, which opening the home screen
        // clears the same way.
        new TASDatabaseUtil.TASTaskAlarmReceiver().onReceive(mContext, shadowOf(operation).getSavedIntent());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Robolectric.buildActivity(TASHomeActivity.class, home).setup();
        runStartedServices();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
