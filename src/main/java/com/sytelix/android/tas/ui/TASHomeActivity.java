/*
 * Runs the home screen, which switches an animating frame layout between a task list page at index
 * 0 and a radar page at index 1, keeping mCurrentViewState in step with the index. The page
 * layouts are views, so the activity forwards lifecycle calls to them and resumes the radar only
 * while its page shows. Tasks load through TASDatabaseUtil services, and application model
 * property events drive the progress spinner, the menu and a fall-back to the radar when no tasks
 * are visible. While resumed, a hard shake on the list page requests a reorder by priority, at
 * most once per five seconds.
 */
package com.sytelix.android.tas.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sytelix.android.tas.R;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.ui.home.TASHomeListLayout;
import com.sytelix.android.tas.ui.home.TASHomeRadarLayout;
import com.sytelix.android.tas.util.TASCategoryUtil;

import java.util.Date;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSADatabaseUtil;
import nz.co.meldavia.android.widget.JSAAnimatingFrameLayout;

public class TASHomeActivity extends SherlockActivity implements TASHomeListLayout.FragmentListener,
        TASHomeRadarLayout.FragmentListener, JSAOnEventListener<JSAPropertyChangeEvent>, SensorEventListener {

    private TASHomeListLayout mListLayout;
    private TASHomeRadarLayout mRadarLayout;
    private JSAAnimatingFrameLayout mAnimatingLayout;

    private SensorManager mSensorManager;
    /**
     * Wall-clock millis of the last shake-triggered reorder; because it starts at 0, the first
     * shake always passes the turnaround check.
     */
    private long mLastPrioritisationTime;

    /**
     * Compared with the length of the acceleration vector in m/s²; gravity alone gives about 9.8
     * at rest, so only a firm shake reaches 16.5.
     */
    private static final double MIN_SHAKE_ACCELERATION = 16.5;
    private static final long MIN_PRIORITISATION_TURNAROUND_MILLIS = 5000; //5 seconds

    private static final String VIEW_INDEX = "view_index";
    /**
     * Page index of the radar, which is the start page and the one Back returns to.
     */
    private static final int DEFAULT_VIEW_INDEX = 1;
    private static final String EMAIL_DATABASE_TITLE = "[Debug] Email Database";
    /**
     * Menu item id for the debug-only email option.
     */
    private static final int EMAIL_DATABASE_ITEM_ID = 5001;

    public static Intent startActivity(Activity activity){
        Intent i = new Intent(activity, TASHomeActivity.class);
        activity.startActivity(i);
        return i;
    }

    /**
     * Must match the page shown: index 0 is SHOWING_LIST, and any other index is SHOWING_RADAR.
     */
    private ViewState mCurrentViewState = ViewState.SHOWING_RADAR;
    private enum ViewState {
        SHOWING_LIST, SHOWING_RADAR
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        // Paid and free builds use different home layouts; both must provide the three view ids
        // looked up below.
        setContentView( (TASApplication.isPaidVersion()) ?
                R.layout.home_layout : R.layout.home_layout_free );

        mAnimatingLayout = (JSAAnimatingFrameLayout) findViewById(R.id.animating_layout);
        mListLayout = (TASHomeListLayout) findViewById(R.id.list_layout);
        mRadarLayout = (TASHomeRadarLayout) findViewById(R.id.radar_layout);

        // Registers for the application model property events handled in onEvent; the matching
        // unregister is in onDestroy, so the listener does not outlive the activity.
        TASApplication.getApplicationModel().registerListener(this);
        // Loads tasks without reordering them; the shake handler passes true to reorder by
        // priority.
        TASDatabaseUtil.TASUpdateTasksIntentService.startService(getApplicationContext(), false);

        //Clear task alarms if this was launched by way of a click on an action
        Context context = TASApplication.getInstance().getApplicationContext();
        boolean clearTaskAlarms = getIntent().getBooleanExtra("CLEAR_NOTIFICATIONS_EXTRA", false);
        if (clearTaskAlarms){
            TASDatabaseUtil.TASMarkAlarmsClearIntentService.startService(context);
        }

        mSensorManager = (SensorManager) TASHomeActivity.this.getSystemService(
                Context.SENSOR_SERVICE);

        // The layouts call back through their FragmentListener interfaces, for example
        // navigateToTaskEdit, and receive fragment-style lifecycle calls from this activity
        // because they are views.
        mListLayout.setFragmentListener(this);
        mRadarLayout.setFragmentListener(this);

        mListLayout.onActivityCreated(savedInstanceState);
        mRadarLayout.onActivityCreated(savedInstanceState);

        // Without saved state, or if the key is absent, the radar page is used.
        int index = DEFAULT_VIEW_INDEX;
        if (savedInstanceState != null){
            index = savedInstanceState.getInt(VIEW_INDEX, DEFAULT_VIEW_INDEX);
        }
        // Restores the page shown before the activity was recreated, defaulting to the radar, and
        // the view state that goes with it.
        mAnimatingLayout.setIndex(index);
        if (index == 0) mCurrentViewState = ViewState.SHOWING_LIST;

        //Set the indeterminate progress bar visibility to the state of the 'updating tasks' property.
        setSupportProgressBarIndeterminateVisibility(TASApplication.getApplicationModel().isUpdatingTasks());
    }

    @Override
    protected void onDestroy() {
        // Tear down the layouts and drop the model listener before the superclass call.
        mListLayout.onDestroyView();
        mRadarLayout.onDestroyView();
        TASApplication.getApplicationModel().unregisterListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mListLayout.onStart();
        mRadarLayout.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensor listening spans onResume to onPause, so no shake events arrive while the activity
        // is not in the foreground.
        startAccelerometerSensor();
        if (mAnimatingLayout.getIndex() != 0){
            //If showing the radar layout, then call onResume().
            mRadarLayout.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAccelerometerSensor();
        if (mAnimatingLayout.getIndex() != 0){
            //If showing the radar layout, then call onPause().
            mRadarLayout.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save the page view index for when the app is restarted.
        outState.putInt(VIEW_INDEX, mAnimatingLayout.getIndex());
    }

    /**
     * With only two states, toggling always picks the other one.
     */
    private void toggleCurrentViewState() {
        if (mCurrentViewState.equals(ViewState.SHOWING_LIST)){
            setCurrentViewState(ViewState.SHOWING_RADAR);
        } else {
            setCurrentViewState(ViewState.SHOWING_LIST);
        }
    }

    private void setCurrentViewState(ViewState viewState) {
        if (viewState == null){
            throw new IllegalArgumentException();
        }

        // A request for the current state does nothing, so the layout is not animated when it
        // already shows the requested page.
        if (!viewState.equals(mCurrentViewState)){
            mCurrentViewState = viewState;
            // Moves to the other page, which assumes exactly two pages. The index read below is
            // the new one, so the radar pauses when the list comes in and resumes when the list
            // leaves.
            mAnimatingLayout.animateToNext();
            supportInvalidateOptionsMenu(); //Triggers onPrepareOptionsMenu() call.

            if (mAnimatingLayout.getIndex() == 0){
                //If showing the list layout, then pause the radar layout.
                mRadarLayout.onPause();
            } else {
                mRadarLayout.onResume();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //'Email database' option not shown in production (non-debugging) mode.
        if (TASApplication.isDebugging()){
            menu.add(Menu.NONE, EMAIL_DATABASE_ITEM_ID, Menu.NONE, EMAIL_DATABASE_TITLE);
        }

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.home_menu, menu);

        // The radar adds its own menu items only when it is the page showing.
        if (mCurrentViewState.equals(ViewState.SHOWING_RADAR)){
            mRadarLayout.onCreateOptionsMenu(menu, inflater);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // With no visible tasks the view toggle and filter items are hidden, which is why onEvent
        // invalidates the menu when the visible count changes.
        boolean taskListIsEmpty = (TASApplication.getApplicationModel().getVisibleTaskCount() == 0);

        MenuItem viewListRadarItem = menu.findItem(R.id.menu_view);
        // The item offers the page not showing: radar icon and title while on the list, list icon
        // and title while on the radar.
        int iconId = ( mCurrentViewState.equals(ViewState.SHOWING_LIST) ) ?
                R.drawable.ic_menu_radar : R.drawable.ic_menu_list;
        viewListRadarItem.setIcon(iconId);
        int titleResId = ( mCurrentViewState.equals(ViewState.SHOWING_LIST) ) ?
                R.string.show_radar : R.string.show_list;
        viewListRadarItem.setTitle(titleResId);
        viewListRadarItem.setVisible(!taskListIsEmpty);

        MenuItem filterItem = menu.findItem(R.id.menu_filter);
        filterItem.setVisible(!taskListIsEmpty);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        //Chance that the radar view consumed the event
        if (mCurrentViewState.equals(ViewState.SHOWING_RADAR) &&
                mRadarLayout.onOptionsItemSelected(item)){
            return handled;
        }

        switch (item.getItemId()){
            case EMAIL_DATABASE_ITEM_ID:
                if (TASApplication.isDebugging()){ //For debugging purposes
                    String emailAddress = "debug@tas.example";
                    JSADatabaseUtil.emailDatabase(this, emailAddress);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.menu_view:
                toggleCurrentViewState();
                break;
            case R.id.menu_add_task:
                navigateToTaskEdit(null);
                break;
            case R.id.menu_filter:
                onFilterActionBarItemClick();
                break;
            case R.id.menu_settings:
                TASSettingsActivity.startActivity(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void onFilterActionBarItemClick(){
        // The rows hold category ids 0 to 2 by position, so the chosen row index is stored
        // directly as the filter category id. The current filter id is pre-checked, and -1 leaves
        // no row checked.
        final String[] items = new String[3];
        items[0] = TASCategoryUtil.getCategoryString(0);
        items[1] = TASCategoryUtil.getCategoryString(1);
        items[2] = TASCategoryUtil.getCategoryString(2);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_category);
        builder.setSingleChoiceItems(items,
                TASApplication.getApplicationModel().getUserFilterCategoryId(),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                //Set the user filter value, and perform a task update.
                TASApplication.getApplicationModel().setUserFilterCategoryId(item);
                // Reloads tasks under the new filter without reordering.
                TASDatabaseUtil.TASUpdateTasksIntentService.startService(getApplicationContext(), false);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void navigateToTaskEdit(TASTask task) {
        TASAddEditTaskFragmentActivity.startActivity(this, task);
    }

    @Override
    public void onBackPressed() {
        // From the list page Back returns to the radar instead of leaving; only on the radar does
        // it exit.
        if (mAnimatingLayout != null && mAnimatingLayout.getIndex() != DEFAULT_VIEW_INDEX){
            //just swap back to the default layout
            toggleCurrentViewState();
        } else {
            //exit behaviour
            super.onBackPressed();
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Keeps the spinner in step with the model's updating flag whenever that property changes.
        if (event.equals("updating_tasks")){
            setSupportProgressBarIndeterminateVisibility(TASApplication.getApplicationModel().isUpdatingTasks());
        }
        if (event.equals("visible_task_count")){
            // With no visible tasks, fall back to the default radar page, whose state is set and
            // which is resumed when the list was showing.
            if (TASApplication.getApplicationModel().getVisibleTaskCount() == 0
                    && mAnimatingLayout != null){
                mAnimatingLayout.setIndex(DEFAULT_VIEW_INDEX);
                if (mCurrentViewState.equals(ViewState.SHOWING_LIST)){
                    mCurrentViewState = ViewState.SHOWING_RADAR;
                    mRadarLayout.onResume();
                }
            }
            supportInvalidateOptionsMenu(); //Hide/Show action items
        }
    }

    /*
     * Start listening for accelerometer sensor input.
     */
    public void startAccelerometerSensor(){
        // Events come at the UI rate, and each one is judged in onSensorChanged.
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    /*
     * Stop listening for accelerometer sensor input.
     */
    public void stopAccelerometerSensor(){
        // Removes this listener from every sensor it was registered on.
        if (mSensorManager != null){
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        //If the list view is showing and the list order was not changed recently.
        if (mAnimatingLayout != null && mAnimatingLayout.getIndex() == 0
                && new Date().getTime() - mLastPrioritisationTime >= MIN_PRIORITISATION_TURNAROUND_MILLIS){
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Length of the acceleration vector: readings 3, 4, 15 give about 15.8, below the
            // threshold, while 10, 10, 10 give about 17.3, which triggers a reorder.
            float acceleration = (float) Math.sqrt(x*x + y*y + z*z);
            if (!(acceleration < MIN_SHAKE_ACCELERATION)){
                // The time is stamped before the service starts, so further shake events within
                // the turnaround window are ignored right away.
                mLastPrioritisationTime = new Date().getTime();
                Toast.makeText(this, getString(R.string.list_reordered_by_priority),
                        Toast.LENGTH_SHORT).show();
                //Reorder the tasks by priority.
                TASDatabaseUtil.TASUpdateTasksIntentService.startService(
                        getApplicationContext(), true);
            }
        }
    }

}
