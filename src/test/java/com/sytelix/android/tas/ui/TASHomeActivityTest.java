/*
 * Drives the home activity under Robolectric and checks what the user sees: the radar page with
 * task pins, the list page, the range and category labels, dialogs, sound, shake reordering and
 * the options menu. Each test seeds tasks through TASHost before start(). start() builds and
 * resumes the activity, idles the main looper and runs the services it started, so the views hold
 * the loaded tasks when the assertions begin. Any click that changes range, category or order is
 * followed by runStartedServices(), because the visible result only appears once that started work
 * has run.
 */
package com.sytelix.android.tas.ui;

import static com.sytelix.android.tas.TASHost.HOUR;
import static com.sytelix.android.tas.TASHost.addTask;
import static com.sytelix.android.tas.TASHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.sytelix.android.tas.R;
import com.sytelix.android.tas.TASHost;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.ui.home.TASHomeRadarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.widget.JSAAnimatingFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class TASHomeActivityTest {

    /**
     * Kept so later lifecycle steps such as window focus, pause, saving state and destroy can be
     * driven after start().
     */
    private ActivityController<TASHomeActivity> mController;
    private TASHomeActivity mActivity;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        // Every media data source reports a 300 ms duration and no preparation delay, so the
        // shadow player can prepare and start the radar sound.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    private void start() throws Exception {
        mController = Robolectric.buildActivity(TASHomeActivity.class).setup();
        mActivity = mController.get();
        TASHost.idle();
        runStartedServices();
    }

    private int pageIndex() {
        // Index 1 is the radar page and 0 the list page, as the tests that switch pages with the
        // view menu item assert.
        return ((JSAAnimatingFrameLayout) mActivity.findViewById(R.id.animating_layout)).getIndex();
    }

    private ViewGroup pins() {
        return (ViewGroup) mActivity.findViewById(R.id.pin_overlay);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void clickMenu(int id) {
        shadowOf(mActivity).clickMenuItem(id);
    }

    private ListView list() {
        return (ListView) mActivity.findViewById(R.id.task_listview);
    }

    private View row(int position) {
        // Builds a fresh row for the position with no recycled view, so assertions see the
        // adapter's binding without the list having laid out its children.
        return list().getAdapter().getView(position, null, list());
    }

    @Test
    public void startOpensTheRadarPage() throws Exception {
        start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof TASApplication);
        // A first start opens the radar as the second page, with the Hours range and the All
        // category.
        assertEquals(1, pageIndex());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.radar_layout).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.list_layout).getVisibility());
        assertEquals("Range: Hours", text(R.id.range_textview));
        assertEquals("Category: All", text(R.id.category_textview));
    }

    @Test
    public void radarPlacesPinsByTimeLeftAndToastsOnLongPress() throws Exception {
        TASTask near = addTask("Near", TASTask.IMPACT_HIGH_INDEX, 2 * HOUR);
        TASTask far = addTask("Far", TASTask.IMPACT_LOW_INDEX, 6 * HOUR);
        addTask("Beyond", TASTask.IMPACT_LOW_INDEX, 30 * HOUR);
        start();

        // Only the near and far tasks get pins; the 30-hour task lies outside the Hours range and
        // is not drawn.
        assertEquals(2, pins().getChildCount());
        double nearDistance = pinDistance(pins().findViewById(near.id));
        double farDistance = pinDistance(pins().findViewById(far.id));
        int width = pins().getWidth();
        // A pin's distance from the radar centre is its time left divided by
        // TIME_AT_IMAGE_EDGE_HOURS_SCALE, times half the overlay width (the radar's radius),
        // checked to within two pixels.
        assertEquals(width * (2.0 * HOUR / TASHomeRadarLayout.TIME_AT_IMAGE_EDGE_HOURS_SCALE) / 2, nearDistance, 2);
        assertEquals(width * (6.0 * HOUR / TASHomeRadarLayout.TIME_AT_IMAGE_EDGE_HOURS_SCALE) / 2, farDistance, 2);

        pins().findViewById(near.id).performLongClick();
        // The toast gives the name and the hours left in whole hours, so a deadline two hours out,
        // already slightly less by now, reads as 1 hrs.
        assertEquals("Near : 1 hrs", ShadowToast.getTextOfLatestToast());

        // A plain click opens the edit form with the tapped task itself as the serializable extra.
        pins().findViewById(far.id).performClick();
        Intent edit = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TASAddEditTaskFragmentActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(far, edit.getSerializableExtra(TASAddEditTaskFragmentActivity.TASK));
    }

    private double pinDistance(View pin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pin.getLayoutParams();
        int width = pins().getWidth();
        int radarTop = mActivity.findViewById(R.id.radar_imageview).getTop();
        // Margins place the pin within the overlay; adding half the pin's size gives its centre,
        // and subtracting half the width makes x relative to the radar centre.
        double x = params.leftMargin + pin.getMeasuredWidth() / 2.0 - width / 2.0;
        // The radar is taken as a square as wide as the overlay, starting at the image's top, so
        // with width 400 and radarTop 50 its centre is at (200, 250).
        double y = params.topMargin + pin.getMeasuredHeight() / 2.0 - radarTop - width / 2.0;
        return Math.hypot(x, y);
    }

    @Test
    public void rangeLabelAndMenuSwitchTheScale() throws Exception {
        addTask("Tomorrow", TASTask.IMPACT_LOW_INDEX, 30 * HOUR);
        start();
        // With the Hours range the 30-hour task is out of reach, so no pin is drawn.
        assertEquals(0, pins().getChildCount());

        // Tapping the range label switches Hours to Days, which brings the 30-hour task onto the
        // radar.
        mActivity.findViewById(R.id.range_textview).performClick();
        runStartedServices();
        assertEquals("Range: Days", text(R.id.range_textview));
        assertEquals(1, pins().getChildCount());

        clickMenu(R.id.menu_range);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The range dialog lists Hours at 0 and Days at 1 and preselects the current range;
        // choosing 0 returns to Hours and removes the pin.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(0);
        runStartedServices();
        assertEquals("Range: Hours", text(R.id.range_textview));
        assertEquals(0, pins().getChildCount());
    }

    @Test
    public void categoryLabelCyclesAndEmptyRadarSaysWhy() throws Exception {
        addTask("Tomorrow", TASTask.IMPACT_LOW_INDEX, 30 * HOUR);
        start();
        // The only task lies beyond the Hours range, so the empty panel shows, and its wording
        // depends on the range and on whether a category is chosen.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(mActivity.getString(R.string._html_empty_radar_view_hours), text(R.id.empty_textview));

        // Each tap on the category label advances All, Work, Personal and back to All.
        mActivity.findViewById(R.id.category_textview).performClick();
        runStartedServices();
        assertEquals("Category: Work", text(R.id.category_textview));
        assertEquals(mActivity.getString(R.string._html_empty_radar_view_hours_category), text(R.id.empty_textview));

        mActivity.findViewById(R.id.range_textview).performClick();
        runStartedServices();
        // In Days the seeded task shows under Work, so it falls in that category and the empty
        // panel hides.
        assertEquals(View.GONE, mActivity.findViewById(R.id.empty_layout).getVisibility());

        mActivity.findViewById(R.id.category_textview).performClick();
        runStartedServices();
        // Personal hides the task again, giving the wording for Days with a category.
        assertEquals("Category: Personal", text(R.id.category_textview));
        assertEquals(mActivity.getString(R.string._html_empty_radar_view_days_category), text(R.id.empty_textview));

        mActivity.findViewById(R.id.category_textview).performClick();
        runStartedServices();
        assertEquals("Category: All", text(R.id.category_textview));
    }

    @Test
    public void radarSoundPlaysOnResumeUnlessMuted() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects the shadow of every media player created, so the test can count them and check
        // their state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        mController.windowFocusChanged(true);
        TASHost.idle();
        // Switching to the list and back to the radar creates one player and leaves it started.
        clickMenu(R.id.menu_view);
        clickMenu(R.id.menu_view);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        ((AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With the ringer silent the same round trip creates no further player.
        clickMenu(R.id.menu_view);
        clickMenu(R.id.menu_view);
        assertEquals(1, players.size());
    }

    @Test
    public void listShowsPrioritiesStrikeOutAndBackReturnsToRadar() throws Exception {
        // Deadlines of 2.5, 3 and 30 hours give the row order First, Done, Second; the closed task
        // is still listed, and the 30-hour task appears even though the radar's Hours range
        // excludes it.
        addTask("First", TASTask.IMPACT_HIGH_INDEX, 5 * HOUR / 2);
        TASTask closed = addTask("Done", TASTask.IMPACT_LOW_INDEX, 3 * HOUR);
        closed.statusId = TASTask.STATUS_CLOSED_INDEX;
        TASHost.saveTask(closed);
        addTask("Second", TASTask.IMPACT_LOW_INDEX, 30 * HOUR);
        start();

        clickMenu(R.id.menu_view);
        assertEquals(0, pageIndex());
        assertEquals(3, list().getAdapter().getCount());
        TextView first = (TextView) row(0).findViewById(R.id.task_name_textview);
        assertEquals("1. First", first.getText().toString());
        assertEquals(0, first.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // The 2.5-hour task shows 2 hrs, whole hours rounded down.
        assertEquals("2 hrs", ((TextView) row(0).findViewById(R.id.time_remaining_textview)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.impact_imageview).getVisibility());
        TextView done = (TextView) row(1).findViewById(R.id.task_name_textview);
        assertEquals("Done", done.getText().toString());
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // A closed task is struck through and unnumbered, and its impact icon is INVISIBLE rather
        // than GONE, so it still takes its space in the row.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.impact_imageview).getVisibility());
        // Numbers count only open tasks, so Second is 2 although it is the third row.
        assertEquals("2. Second", ((TextView) row(2).findViewById(R.id.task_name_textview)).getText().toString());

        // Clicking the third row opens the edit form with that row's task.
        list().performItemClick(row(2), 2, 2);
        assertEquals("Second", ((TASTask) shadowOf(mActivity).getNextStartedActivity()
                .getSerializableExtra(TASAddEditTaskFragmentActivity.TASK)).taskName);

        // Back on the list page returns to the radar instead of finishing the activity.
        mActivity.onBackPressed();
        assertEquals(1, pageIndex());
        assertTrue(!mActivity.isFinishing());
    }

    private String viewItemTitle() {
        // Builds a fresh menu and runs create and then prepare on it, as the framework would, so
        // the view item's title matches the current page.
        MenuBuilder menu = new MenuBuilder(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_view).getTitle().toString();
    }

    @Test
    public void recreatedListKeepsItsStateAndAnEmptyListFallsBackToTheRadar() throws Exception {
        TASTask task = addTask("Only", TASTask.IMPACT_LOW_INDEX, 2 * HOUR);
        start();
        clickMenu(R.id.menu_view);
        Bundle state = new Bundle();
        // State is saved while the list is showing, then the activity is torn down and rebuilt
        // from that bundle.
        mController.pause().saveInstanceState(state).stop().destroy();
        mController = Robolectric.buildActivity(TASHomeActivity.class).setup(state);
        mActivity = mController.get();
        // The rebuilt activity reopens on the list, and the view item offers the way back to the
        // radar.
        assertEquals(0, pageIndex());
        assertEquals(mActivity.getString(R.string.show_radar), viewItemTitle());

        // Deletes the only task straight from its table, then runs the update service, after which
        // the empty list falls back to the radar.
        TASApplication.getDbHelper().getTable(TASTask.class).deleteItem(task, TASApplication.getDbHelper().getWritableDatabase());
        TASDatabaseUtil.TASUpdateTasksIntentService.startService(mActivity, false);
        runStartedServices();
        assertEquals(1, pageIndex());
        assertEquals(mActivity.getString(R.string.show_list), viewItemTitle());
    }

    @Test
    public void filterDialogChoosesTheCategory() throws Exception {
        addTask("Work task", TASTask.IMPACT_LOW_INDEX, 2 * HOUR);
        TASTask personal = addTask("Personal task", TASTask.IMPACT_LOW_INDEX, 2 * HOUR);
        // categoryId 1 is Personal, since choosing item 1 in the filter dialog shows only this
        // task.
        personal.categoryId = 1;
        TASHost.saveTask(personal);
        start();

        clickMenu(R.id.menu_filter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The filter dialog lists Work, Personal and All at 0, 1 and 2 and preselects All.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        runStartedServices();
        assertEquals(1, pins().getChildCount());
        assertNotNull(pins().findViewById(personal.id));
        // The category narrows only the pins; the model still counts both tasks as visible.
        assertEquals(2, TASApplication.getApplicationModel().getVisibleTaskCount());
    }

    @Test
    public void shakeOnTheListReordersItByPriorityAndTheOrderStays() throws Exception {
        addTask("Low", TASTask.IMPACT_LOW_INDEX, 2 * HOUR);
        addTask("High later", TASTask.IMPACT_HIGH_INDEX, 9 * HOUR);
        addTask("High sooner", TASTask.IMPACT_HIGH_INDEX, 3 * HOUR);
        start();
        clickMenu(R.id.menu_view);
        // Before the shake the list is ordered by time left, so the 2-hour low-impact task leads.
        assertEquals("1. Low", ((TextView) row(0).findViewById(R.id.task_name_textview)).getText().toString());

        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The first reading only sets a baseline and starts no service.
        mActivity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 10, 10, 8 })
                .setTimestamp(1).build());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // A second reading that differs by 2, 0 and -2 on the three axes counts as a shake: it
        // shows the reorder toast and starts a service.
        mActivity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 12, 10, 6 })
                .setTimestamp(2).build());
        assertEquals(mActivity.getString(R.string.list_reordered_by_priority), ShadowToast.getTextOfLatestToast());
        runStartedServices();
        // After the reorder, high impact comes first, the sooner of the two ahead, and Low drops
        // to third.
        assertEquals("1. High sooner", ((TextView) row(0).findViewById(R.id.task_name_textview)).getText().toString());
        assertEquals("3. Low", ((TextView) row(2).findViewById(R.id.task_name_textview)).getText().toString());

        // The order survives destroying the activity and starting a new one, so it is stored
        // rather than held only in the activity.
        mController.pause().stop().destroy();
        start();
        clickMenu(R.id.menu_view);
        assertEquals("1. High sooner", ((TextView) row(0).findViewById(R.id.task_name_textview)).getText().toString());
    }

    @Test
    public void menuOpensTheFormAndTheSettings() throws Exception {
        start();
        clickMenu(R.id.menu_add_task);
        Intent add = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TASAddEditTaskFragmentActivity.class.getName(), add.getComponent().getClassName());
        // Adding opens the same form as editing, but with no task extra.
        assertNull(add.getSerializableExtra(TASAddEditTaskFragmentActivity.TASK));
        clickMenu(R.id.menu_settings);
        assertEquals(TASSettingsActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailDatabaseItemOnlyInDebuggableBuilds() throws Exception {
        start();
        MenuBuilder menu = new MenuBuilder(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        // The item with id 5001 is absent until FLAG_DEBUGGABLE is set on the shared application
        // info below.
        assertNull(menu.findItem(5001));

        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        menu = new MenuBuilder(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(5001));
        clickMenu(5001);
        // The click starts a chooser wrapping an ACTION_SEND_MULTIPLE intent with one recipient
        // and a stream list that includes the task database file.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("debug@tas.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString().contains("tas.db"));
    }
}
