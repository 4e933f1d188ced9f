package com.sytelix.android.tas.core;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.sytelix.android.tas.eo.model.TASTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.model.JSAModel;

/**
 * The app's state that the screens listen to. Each setter dispatches its property name; the user
 * choices are kept in the default shared preferences under those names.
 */
public class TASApplicationModel extends JSAModel {

    public static final String UPDATING_TASKS = "updating_tasks";
    public static final String VISIBLE_TASK_COUNT = "visible_task_count";
    public static final String VISIBLE_TASK_UPDATED = "visible_task_updated";
    public static final String RADAR_TASKS = "radar_tasks";
    public static final String USER_RADAR_SCALE_INDEX = "user_radar_scale_index";
    public static final String USER_CATEGORY_FILTER_INDEX = "user_category_filter_index";

    /**
     * Keys of the new-task defaults edited in the settings; ListPreference keeps them as strings.
     */
    public static final String PREF_NEW_TASK_ALERT = "pref_new_task_alert";
    public static final String PREF_NEW_TASK_CATEGORY = "pref_new_task_category";

    private final Context mContext;
    private boolean mUpdatingTasks;
    private int mVisibleTaskCount;
    private List<TASTask> mVisibleTasks = new ArrayList<TASTask>();
    private List<TASTask> mRadarTasks = new ArrayList<TASTask>();

    public TASApplicationModel(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isUpdatingTasks() {
        return mUpdatingTasks;
    }

    public void setUpdatingTasks(boolean updatingTasks) {
        mUpdatingTasks = updatingTasks;
        dispatchEvent(UPDATING_TASKS, updatingTasks);
    }

    /**
     * @return the number of tasks before the category filter
     */
    public int getVisibleTaskCount() {
        return mVisibleTaskCount;
    }

    /**
     * @return the list's tasks: those of the filtered category, in list order
     */
    public List<TASTask> getVisibleTasks() {
        return mVisibleTasks;
    }

    public List<TASTask> getRadarTasks() {
        return mRadarTasks;
    }

    public int getRadarTaskCount() {
        return mRadarTasks.size();
    }

    public int getRadarTaskDeadlineExceededCount() {
        int count = 0;
        Date now = new Date();
        for (TASTask task : mRadarTasks) {
            if (task.deadline.before(now)) count++;
        }
        return count;
    }

    /**
     * Sets the lists the update service loaded, then dispatches their properties.
     */
    public void setTasks(int visibleTaskCount, List<TASTask> visibleTasks, List<TASTask> radarTasks) {
        mVisibleTaskCount = visibleTaskCount;
        mVisibleTasks = visibleTasks;
        mRadarTasks = radarTasks;
        dispatchEvent(VISIBLE_TASK_COUNT, visibleTaskCount);
        dispatchEvent(VISIBLE_TASK_UPDATED, visibleTasks);
        dispatchEvent(RADAR_TASKS, radarTasks);
    }

    /**
     * @return the task's place among the open tasks of the list, from 0, or -1 when it has none
     */
    public int getCurrentTaskPriority(TASTask task) {
        int priority = 0;
        for (TASTask visibleTask : mVisibleTasks) {
            if (visibleTask.isOpen()) {
                if (visibleTask.equals(task)) return priority;
                priority++;
            }
        }
        return -1;
    }

    /**
     * @return 0 or 1 for a category, 2 for all
     */
    public int getUserFilterCategoryId() {
        return getIntSharedPreference(USER_CATEGORY_FILTER_INDEX, 2);
    }

    public void setUserFilterCategoryId(int categoryId) {
        setSharedPreference(USER_CATEGORY_FILTER_INDEX, categoryId);
    }

    /**
     * @return 0 for the hours scale, 1 for the days scale
     */
    public int getUserRadarRangeId() {
        return getIntSharedPreference(USER_RADAR_SCALE_INDEX, 0);
    }

    public void setUserRadarRangeId(int radarRangeId) {
        setSharedPreference(USER_RADAR_SCALE_INDEX, radarRangeId);
    }

    public int getUserNewTaskDefaultAlertIndex() {
        return Integer.parseInt(getStringSharedPreference(PREF_NEW_TASK_ALERT, "" + TASTask.ALERT_INDEX_24_8_1));
    }

    public int getUserNewTaskDefaultCategoryIndex() {
        return Integer.parseInt(getStringSharedPreference(PREF_NEW_TASK_CATEGORY, "0"));
    }

    public boolean isScreenOn() {
        return ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * @return true while the ringer is silent or on vibrate
     */
    public boolean isSoundMuted() {
        return ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()
                != AudioManager.RINGER_MODE_NORMAL;
    }
}
