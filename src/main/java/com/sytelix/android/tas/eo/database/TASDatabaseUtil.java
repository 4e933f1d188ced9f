/*
 * Saves and deletes tasks on background threads and then runs the update service each time. The
 * service reads every task row, renumbers the list order, posts the filtered list and radar
 * subsets to the application model on the UI thread, and rebuilds the alarms. Alarms are pending
 * broadcasts with request codes 0 to n-1, and n is kept in the default shared preferences so the
 * next run can cancel exactly the alarms set before. A due alarm reloads its task by id and, if
 * the task is still open, posts a notification. Clearing notifications runs as a separate
 * background job.
 */
package com.sytelix.android.tas.eo.database;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.sytelix.android.tas.R;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.core.TASApplicationModel;
import com.sytelix.android.tas.eo.database.table.TASDbTask;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.eo.model.TASTaskAlarm;
import com.sytelix.android.tas.ui.TASAddEditTaskFragmentActivity;
import com.sytelix.android.tas.ui.TASHomeActivity;
import com.sytelix.android.tas.ui.home.TASHomeRadarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.database.JSATypedDbHelper;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * The app's database: its helper, the save and delete tasks, the service that loads the tasks into
 * the application model and schedules their alerts, and the alerts' notifications.
 */
public class TASDatabaseUtil {

    /**
     * Intent extra that makes the activity opened from an alert clear the alert notifications.
     */
    public static final String CLEAR_NOTIFICATIONS_EXTRA = "CLEAR_NOTIFICATIONS_EXTRA";

    private static final String DATABASE_NAME = "tas.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TASK_ID_EXTRA = "task_id";
    /**
     * Number of request codes the last scheduling run used; the next run cancels codes 0 through
     * this value minus one before it sets new alarms.
     */
    private static final String PREF_TASK_ALARM_COUNT = "task_alarm_count";
    private static final String NOTIFICATION_CHANNEL_ID = "task_alerts";

    /**
     * The helper TASApplication creates at start; it registers the single task table at the
     * database version.
     */
    public static class TASDbHelper extends JSATypedDbHelper {
        public TASDbHelper(Context context) {
            super(context, DATABASE_NAME, DATABASE_VERSION);
            addTable(new TASDbTask(this, DATABASE_VERSION));
        }
    }

    private static JSATypedDbBase<TASTask> getTaskTable() {
        return TASApplication.getDbHelper().getTable(TASTask.class);
    }

    /**
     * Every caller gets the same helper's writable database: the save and delete tasks, the update
     * job and the alarm receiver.
     */
    private static SQLiteDatabase getDatabase() {
        return TASApplication.getDbHelper().getWritableDatabase();
    }

    // --------------------------------------------------------------------------------------------
    // save and delete
    // --------------------------------------------------------------------------------------------

    /**
     * Works on one task in the background, then starts the update service.
     */
    public static abstract class TaskAsyncTask<Result> extends AsyncTask<Void, Void, Result> {
        protected final Context mContext;
        protected final TASTask mTask;

        public TaskAsyncTask(Context context, TASTask task) {
            // The application context is kept instead of the caller's, because the task can
            // outlive the activity that started it and starting the service needs only a context.
            mContext = context.getApplicationContext();
            mTask = task;
        }

        @Override
        protected void onPostExecute(Result result) {
            // Runs whether the work succeeded or not, and without priority reordering, so the
            // model is reloaded from the table after each save or delete.
            TASUpdateTasksIntentService.startService(mContext, false);
        }
    }

    /**
     * Inserts a new task or updates a stored one; gives the task saved, or null on failure.
     */
    public static class EditTaskAsyncTask extends TaskAsyncTask<TASTask> {
        public EditTaskAsyncTask(Context context, TASTask task) {
            super(context, task);
        }

        @Override
        protected TASTask doInBackground(Void... params) {
            try {
                // insertOrUpdateItem updates the row when the task has a unique id and a matching
                // row, and otherwise inserts; a false result becomes null here.
                return getTaskTable().insertOrUpdateItem(mTask, getDatabase()) ? mTask : null;
            } catch (Exception e) {
                JSALogUtil.e("error saving task: " + mTask, e, TASDatabaseUtil.class);
                return null;
            }
        }
    }

    /**
     * Deletes the task; gives true once its row is gone, false on failure.
     */
    public static class DeleteTaskAsyncTask extends TaskAsyncTask<Boolean> {
        public DeleteTaskAsyncTask(Context context, TASTask task) {
            super(context, task);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Deletion matches on the unique id; zero rows removed, as for a task that was
                // never stored, gives false.
                return getTaskTable().deleteItem(mTask, getDatabase()) > 0;
            } catch (Exception e) {
                JSALogUtil.e("error deleting task: " + mTask, e, TASDatabaseUtil.class);
                return false;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // update service
    // --------------------------------------------------------------------------------------------

    /**
     * Loads every task into the application model and schedules the alerts of the open ones.
     */
    public static class TASUpdateTasksIntentService extends JSABackgroundJobIntentService {

        public TASUpdateTasksIntentService() {
            super(new UpdateTasksJob());
        }

        /**
         * @param reorderByPriority whether the list is first put in priority order and kept so
         */
        public static void startService(Context context, boolean reorderByPriority) {
            Bundle bundle = new Bundle();
            // The flag travels in the bundle that the job later receives as the bundle argument of
            // execute.
            bundle.putBoolean(UpdateTasksJob.REORDER_BY_PRIORITY, reorderByPriority);
            startService(context, new TASUpdateTasksIntentService(), bundle);
        }
    }

    private static class UpdateTasksJob extends JSABackgroundJob<Void> {
        private static final String REORDER_BY_PRIORITY = "reorder_by_priority";

        /**
         * lastListIndex order, from 1; 0 marks a task new to the list, which goes last.
         */
        private static final Comparator<TASTask> LIST_ORDER = new Comparator<TASTask>() {
            @Override
            public int compare(TASTask a, TASTask b) {
                // Example: indexes 3, 0 and 1 sort as 1, 3, then the task with index 0. Ties,
                // including two new tasks, are decided by id.
                int indexA = a.lastListIndex == 0 ? Integer.MAX_VALUE : a.lastListIndex;
                int indexB = b.lastListIndex == 0 ? Integer.MAX_VALUE : b.lastListIndex;
                return indexA != indexB ? Integer.compare(indexA, indexB) : a.id.compareTo(b.id);
            }
        };

        /**
         * Open tasks first, higher impact first, then the nearer deadline; closed tasks keep their
         * order.
         */
        private static final Comparator<TASTask> PRIORITY_ORDER = new Comparator<TASTask>() {
            @Override
            public int compare(TASTask a, TASTask b) {
                // Closed tasks compare as 0 with each other, and Collections.sort is stable, so
                // they keep the LIST_ORDER they had. Example: open tasks of impact 2 and 1 put
                // impact 2 first; with equal impacts, the earlier deadline comes first.
                if (a.isOpen() != b.isOpen()) return a.isOpen() ? -1 : 1;
                if (!a.isOpen()) return 0;
                if (a.impactId != b.impactId) return Integer.compare(b.impactId, a.impactId);
                return a.deadline.compareTo(b.deadline);
            }
        };

        @Override
        public String getName() {
            return "TASUpdateTasks";
        }

        @Override
        public String getBundleName() {
            return "update_tasks";
        }

        @Override
        public Void execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {
            final TASApplicationModel model = TASApplication.getApplicationModel();
            // The busy flag is posted first; if anything below throws, handleException posts it
            // cleared.
            postUpdatingTasks(uiThreadHandler, true);

            JSATypedDbBase<TASTask> table = getTaskTable();
            SQLiteDatabase database = getDatabase();
            List<TASTask> tasks = table.getAllItems(database, false, null);
            // The LIST_ORDER sort comes first, so the stable PRIORITY_ORDER sort keeps list order
            // among ties and among closed tasks.
            Collections.sort(tasks, LIST_ORDER);
            if (bundle.getBoolean(REORDER_BY_PRIORITY)) {
                Collections.sort(tasks, PRIORITY_ORDER);
            }
            // Renumbers lastListIndex to 1..n in the new order and writes only the tasks whose
            // index changed. A new task (index 0) gets its first number here, so the next run
            // keeps it in place.
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).lastListIndex != i + 1) {
                    tasks.get(i).lastListIndex = i + 1;
                    table.insertOrUpdateItem(tasks.get(i), database);
                }
            }

            // The count is taken before the category filter; the radar shows the filtered open
            // tasks due within its range, overdue ones included.
            final int visibleTaskCount = tasks.size();
            final List<TASTask> listTasks = new ArrayList<TASTask>();
            final List<TASTask> radarTasks = new ArrayList<TASTask>();
            int categoryId = model.getUserFilterCategoryId();
            // The range is compared with the deadline's distance from now in milliseconds; an
            // overdue task has a negative distance and always passes.
            long range = model.getUserRadarRangeId() == 0 ? TASHomeRadarLayout.TIME_AT_IMAGE_EDGE_HOURS_SCALE
                    : TASHomeRadarLayout.TIME_AT_IMAGE_EDGE_DAYS_SCALE;
            long now = System.currentTimeMillis();
            for (TASTask task : tasks) {
                // Category id 2 means all categories, which matches the default that
                // getUserFilterCategoryId returns.
                if (categoryId == 2 || task.categoryId == categoryId) {
                    listTasks.add(task);
                    if (task.isOpen() && task.deadline.getTime() - now <= range) {
                        radarTasks.add(task);
                    }
                }
            }
            // The model and its listeners are touched only on the UI thread. The busy flag is
            // cleared after setTasks, so listeners see the new lists before the flag drops.
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    model.setTasks(visibleTaskCount, listTasks, radarTasks);
                    model.setUpdatingTasks(false);
                }
            });

            // Alarms come from the full unfiltered list, so the category filter never drops an
            // alert.
            scheduleTaskAlarms(context, tasks);
            return null;
        }

        @Override
        public Void handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler) {
            postUpdatingTasks(uiThreadHandler, false);
            return null;
        }

        private static void postUpdatingTasks(Handler uiThreadHandler, final boolean updatingTasks) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    TASApplication.getApplicationModel().setUpdatingTasks(updatingTasks);
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------------
    // alerts
    // --------------------------------------------------------------------------------------------

    /**
     * Replaces the alarms set last time with those of the open tasks.
     */
    private static void scheduleTaskAlarms(Context context, List<TASTask> tasks) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The cancel intent carries a null task id but still matches the stored alarm, because
        // PendingIntent matching ignores extras and compares the target and the request code.
        for (int requestCode = preferences.getInt(PREF_TASK_ALARM_COUNT, 0) - 1; requestCode >= 0; requestCode--) {
            alarmManager.cancel(getAlarmIntent(context, requestCode, null));
        }
        int alarmCount = 0;
        for (TASTask task : tasks) {
            if (task.isOpen()) {
                for (TASTaskAlarm alarm : task.getTaskAlarms()) {
                    // Request codes count up across all open tasks, one per alarm. Example: two
                    // open tasks with 3 and 2 alarms use codes 0 to 4 and store 5.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.date.getTime(),
                            getAlarmIntent(context, alarmCount++, alarm.taskId));
                }
            }
        }
        // commit writes synchronously, so the count is stored before the job returns.
        preferences.edit().putInt(PREF_TASK_ALARM_COUNT, alarmCount).commit();
    }

    private static PendingIntent getAlarmIntent(Context context, int requestCode, Integer taskId) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so a reused code carries the new task id.
        Intent intent = new Intent(context, TASTaskAlarmReceiver.class).putExtra(TASK_ID_EXTRA, taskId);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Turns a due alarm into a notification naming the task and its deadline. Tapping it opens the
     * home screen and its action opens the task; both clear the alert notifications.
     */
    public static class TASTaskAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1. A task with no matching row, or one closed since its
            // alarm was set, posts nothing.
            TASTask task = getTaskTable().getItem("" + intent.getIntExtra(TASK_ID_EXTRA, -1), getDatabase(), false, null);
            if (task == null || !task.isOpen()) {
                return;
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // The channel is created on every receipt, before the first notification that uses it.
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.task_alerts), NotificationManager.IMPORTANCE_HIGH));

            // Both intents carry CLEAR_NOTIFICATIONS_EXTRA, so the activity they open clears the
            // alert notifications.
            Intent homeIntent = new Intent(context, TASHomeActivity.class).putExtra(CLEAR_NOTIFICATIONS_EXTRA, true);
            Intent taskIntent = new Intent(context, TASAddEditTaskFragmentActivity.class)
                    .putExtra(TASAddEditTaskFragmentActivity.TASK, task).putExtra(CLEAR_NOTIFICATIONS_EXTRA, true);
            // The request codes task.id and -task.id below keep this notification's two pending
            // intents apart from each other and from those of other tasks.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_menu_radar)
                    .setContentTitle(task.taskName)
                    .setContentText(context.getString(R.string._deadline_d, task.getDeadlineInHoursOrMinutes()))
                    .setContentIntent(PendingIntent.getActivity(context, task.id, homeIntent, flags))
                    .addAction(0, context.getString(R.string.open_task),
                            PendingIntent.getActivity(context, -task.id, taskIntent, flags))
                    .setAutoCancel(true)
                    .build();
            // Using the task id as the notification id makes a later alert for the same task
            // replace the earlier one.
            notificationManager.notify(task.id, notification);
        }
    }

    /**
     * Clears the alert notifications.
     */
    public static class TASMarkAlarmsClearIntentService extends JSABackgroundJobIntentService {

        public TASMarkAlarmsClearIntentService() {
            super(new MarkAlarmsClearJob());
        }

        public static void startService(Context context) {
            // No bundle is passed, which matches getBundleName returning null.
            startService(context, new TASMarkAlarmsClearIntentService());
        }
    }

    private static class MarkAlarmsClearJob extends JSABackgroundJob<Void> {
        @Override
        public String getName() {
            return "TASMarkAlarmsClear";
        }

        @Override
        public String getBundleName() {
            return null;
        }

        @Override
        public Void execute(Context context, Bundle bundle, Handler uiThreadHandler) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            return null;
        }

        @Override
        public Void handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler) {
            // Failures are dropped, since nothing waits on this job's result.
            return null;
        }
    }
}
