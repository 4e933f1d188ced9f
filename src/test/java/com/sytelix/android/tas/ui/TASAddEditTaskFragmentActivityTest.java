/*
 * Robolectric checks of the add/edit task screen, opened with or without a task extra. They drive
 * its buttons, list dialogs, deadline picker and menu, then check the toasts, the stored tasks,
 * the started update service and the share intent. Async background work runs inline and
 * main-thread work runs when the helpers idle, so each step's effect is in place before the next
 * assertion. Dialogs are reached as the newest one shown and driven as a user would.
 */
package com.sytelix.android.tas.ui;

import static com.sytelix.android.tas.TASHost.HOUR;
import static com.sytelix.android.tas.TASHost.addTask;
import static com.sytelix.android.tas.TASHost.loadTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.sytelix.android.tas.R;
import com.sytelix.android.tas.TASHost;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.model.TASTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TASAddEditTaskFragmentActivityTest {

    private TASAddEditTaskFragmentActivity mActivity;

    @Before
    public void setUp() {
        // Runs background work at once on the calling thread; the posted result still waits until
        // a helper idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void open(Intent intent) {
        // setClass keeps the intent's action and extras, so a shared send intent opens this
        // screen. setup takes the activity through create, start and resume.
        intent.setClass(RuntimeEnvironment.getApplication(), TASAddEditTaskFragmentActivity.class);
        mActivity = Robolectric.buildActivity(TASAddEditTaskFragmentActivity.class, intent).setup().get();
    }

    private void openTask(TASTask task) {
        open(new Intent().putExtra(TASAddEditTaskFragmentActivity.TASK, task));
    }

    private Button button(int id) {
        return (Button) mActivity.findViewById(id);
    }

    /**
     * Clicks go through the activity's shadow, and idling lets any posted work or async result
     * finish before the next check.
     */
    private void clickMenu(int id) {
        shadowOf(mActivity).clickMenuItem(id);
        TASHost.idle();
    }

    /**
     * Picks the item by its position in the list dialog the button opens; callers pass the model's
     * index constants as positions.
     */
    private void choose(int buttonId, int item) {
        button(buttonId).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Sets the first date and time pickers found in the dialog the deadline button opens, then
     * confirms with the positive button and idles.
     */
    private void pickDeadline(Date date) {
        button(R.id.deadline_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        TASHost.findView(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        TimePicker timePicker = TASHost.findView(dialog.getWindow().getDecorView(), TimePicker.class);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TASHost.idle();
    }

    /**
     * Reads every stored task straight from the table rather than through the model.
     */
    private List<TASTask> storedTasks() {
        return TASApplication.getDbHelper().<TASTask>getTable(TASTask.class)
                .getAllItems(TASApplication.getDbHelper().getWritableDatabase(), false, null);
    }

    @Test
    public void addChecksTheFormThenSavesAndReturnsHome() throws Exception {
        open(new Intent());
        // A new task has no status to show, so the status button is hidden; the alert starts at
        // all three marks.
        assertEquals(android.view.View.GONE, button(R.id.status_button).getVisibility());
        assertEquals("Alert: 24, 8 and 1 hour marks", button(R.id.alert_button).getText().toString());
        AutoCompleteTextView name = (AutoCompleteTextView) mActivity.findViewById(R.id.task_name_textview);
        // Before anything is saved, the first name suggestion is expected to be Call back.
        assertEquals("Call back", name.getAdapter().getItem(0));

        // Each save is refused with a toast for the first missing field, in this order: name,
        // deadline, a deadline still ahead, impact. Nothing is stored until all of them pass.
        clickMenu(R.id.menu_save);
        assertEquals(mActivity.getString(R.string.you_must_enter_a_task_name_), ShadowToast.getTextOfLatestToast());
        name.setText("Pay rent");
        clickMenu(R.id.menu_save);
        assertEquals(mActivity.getString(R.string.you_must_enter_a_deadline), ShadowToast.getTextOfLatestToast());
        // Two hours ago is in the past, so that deadline is refused.
        pickDeadline(new Date(System.currentTimeMillis() - 2 * HOUR));
        clickMenu(R.id.menu_save);
        assertEquals(mActivity.getString(R.string.your_deadline_must_be_in_the_future), ShadowToast.getTextOfLatestToast());
        Date deadline = new Date(System.currentTimeMillis() + 2 * 24 * HOUR);
        pickDeadline(deadline);
        clickMenu(R.id.menu_save);
        assertEquals(mActivity.getString(R.string.you_must_select_an_impact_), ShadowToast.getTextOfLatestToast());
        assertTrue(storedTasks().isEmpty());

        // Medium impact and category 1 are picked from their list dialogs.
        choose(R.id.impact_button, TASTask.IMPACT_MEDIUM_INDEX);
        choose(R.id.category_button, 1);
        ((EditText) mActivity.findViewById(R.id.notes_edittext)).setText("Before Friday");
        clickMenu(R.id.menu_save);
        // A save that passes every check finishes the activity.
        assertTrue(mActivity.isFinishing());
        TASTask saved = storedTasks().get(0);
        assertEquals("Pay rent", saved.taskName);
        assertEquals("Before Friday", saved.notes);
        assertEquals(TASTask.IMPACT_MEDIUM_INDEX, saved.impactId);
        assertEquals(1, saved.categoryId);
        // Compared in whole minutes because the picker carries no seconds. For example, 10:15:42
        // and 10:15:00 divide to the same minute.
        assertEquals(deadline.getTime() / 60000, saved.deadline.getTime() / 60000);
        assertNotNull(saved.creationDate);
        assertTrue(saved.isOpen());
        // Saving starts the update service, whose intent stays queued because nothing here runs
        // it.
        assertEquals("com.sytelix.android.tas.eo.database.TASDatabaseUtil$TASUpdateTasksIntentService",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        open(new Intent());
        name = (AutoCompleteTextView) mActivity.findViewById(R.id.task_name_textview);
        // The saved name now heads the suggestions of a fresh add screen.
        assertEquals("Pay rent", name.getAdapter().getItem(0));
    }

    @Test
    public void editShowsStatusAndClosingStampsClosedDate() throws Exception {
        // An overdue task can still be opened for editing.
        TASTask task = addTask("Report", TASTask.IMPACT_LOW_INDEX, -HOUR);
        openTask(task);
        // Editing shows the status button with the task's current status.
        assertEquals(android.view.View.VISIBLE, button(R.id.status_button).getVisibility());
        assertEquals("Status: Open", button(R.id.status_button).getText().toString());

        // Choosing closed disables the impact button.
        choose(R.id.status_button, TASTask.STATUS_CLOSED_INDEX);
        assertFalse(button(R.id.impact_button).isEnabled());
        clickMenu(R.id.menu_save);
        assertTrue(mActivity.isFinishing());
        // Reloaded from the database, the task is closed and has a closed date.
        TASTask closed = loadTask(task.id);
        assertFalse(closed.isOpen());
        assertNotNull(closed.closedDate);

        openTask(closed);
        // Reopening the task and saving clears that date again.
        choose(R.id.status_button, TASTask.STATUS_OPEN_INDEX);
        clickMenu(R.id.menu_save);
        assertTrue(loadTask(task.id).isOpen());
        assertNull(loadTask(task.id).closedDate);
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        TASTask task = addTask("Old", TASTask.IMPACT_LOW_INDEX, HOUR);
        openTask(task);
        clickMenu(R.id.menu_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete first asks for confirmation, naming the task, and the negative button leaves the
        // task stored.
        assertEquals("Delete task \"Old\"?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TASHost.idle();
        assertNotNull(loadTask(task.id));

        clickMenu(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TASHost.idle();
        assertNull(loadTask(task.id));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void shareSendsNameAndNotesAndSharedTextMakesANewTask() throws Exception {
        TASTask task = addTask("Trip", TASTask.IMPACT_LOW_INDEX, HOUR);
        task.notes = "Pack bags";
        TASHost.saveTask(task);
        openTask(task);
        ((EditText) mActivity.findViewById(R.id.notes_edittext)).append(" and map");
        clickMenu(R.id.menu_share);
        // The send intent arrives wrapped in a chooser.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Pack bags and map", send.getStringExtra(Intent.EXTRA_TEXT));

        // Opening the screen with the send intent itself fills a new task from the subject and
        // text. The status button stays hidden because no stored task is being edited.
        open(new Intent(send));
        assertEquals("Trip", ((EditText) mActivity.findViewById(R.id.task_name_textview)).getText().toString());
        assertEquals("Pack bags and map", ((EditText) mActivity.findViewById(R.id.notes_edittext)).getText().toString());
        assertEquals(android.view.View.GONE, button(R.id.status_button).getVisibility());
    }
}
