package com.sytelix.android.tas.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sytelix.android.tas.R;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.ui.task.TASAddEditTaskFragment;

import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Activity that hosts the TASAddEditTaskFragment for adding or editing a task.
 *
 */
public class TASAddEditTaskFragmentActivity extends SherlockFragmentActivity {

    public static final String TASK = "TASK"; //Intent key for passing a task to/from the activity

    /**
     * Returns the Intent after it has already been started. A null task adds no extra, and
     * onCreate reads that as a new task.
     */
    public static Intent startActivity(Activity activity, TASTask task) {
        Intent i = new Intent(activity, TASAddEditTaskFragmentActivity.class);
        if (task != null){
            i.putExtra(TASAddEditTaskFragmentActivity.TASK, task);
        }
        activity.startActivity(i);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_edit_task_layout);

        TASAddEditTaskFragment fragment =
                (TASAddEditTaskFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        Intent startIntent = getIntent();

        //If a task has been passed in
        TASTask task = (TASTask) startIntent.getSerializableExtra(TASAddEditTaskFragmentActivity.TASK);
        // viewMode is fixed before the share handling, so a task created from shared text stays in
        // NEW_TASK mode.
        TASAddEditTaskFragment.ViewMode viewMode;
        if (task != null){ //If the user has chosen to edit a task
            viewMode = TASAddEditTaskFragment.ViewMode.EDIT_TASK;
        } else { //If the user has chosen to add a new task
            viewMode = TASAddEditTaskFragment.ViewMode.NEW_TASK;
        }

        // Shared subject and text overwrite name and notes, even on a task passed in for editing.
        // A missing extra sets the field to null.
        if (JSAObjectUtil.equals(startIntent.getAction(), Intent.ACTION_SEND)){
            if (task == null){
                task = TASAddEditTaskFragment.createNewTask();
            }
            task.taskName = startIntent.getStringExtra(Intent.EXTRA_SUBJECT);
            task.notes = startIntent.getStringExtra(Intent.EXTRA_TEXT);
        }

        // With no task, the fragment is left in its own state.
        if (task != null){
            fragment.setTask(task, viewMode);
        }

        //Clear task alarms if this was launched by way of a click on an action
        boolean clearTaskAlarms = startIntent.getBooleanExtra("CLEAR_NOTIFICATIONS_EXTRA", false);
        if (clearTaskAlarms){
            TASDatabaseUtil.TASMarkAlarmsClearIntentService.startService(
                    TASApplication.getInstance().getApplicationContext());
        }
    }

}
