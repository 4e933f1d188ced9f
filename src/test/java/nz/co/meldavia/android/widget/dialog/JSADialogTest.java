/*
 * Robolectric tests for the dialog classes: JSATextInputDialog and its DialogFragment,
 * JSATextDialog with a yes/no configurator, and JSADateTimeDialog. Listeners receive
 * JSADialog.DialogEvent, and the tests record event types as strings in mEvents for comparison.
 * After each click or editor action the tests drain the paused main looper before asserting. JUnit
 * makes a new instance for each test, so each test gets a fresh activity and event list.
 */
package nz.co.meldavia.android.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.sytelix.android.tas.TASHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;

@RunWith(RobolectricTestRunner.class)
public class JSADialogTest {

    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> mEvents = new ArrayList<String>();

    /**
     * Records only the event type, such as "ok" or "cancel".
     */
    private JSAOnEventListener<JSADialog.DialogEvent> recorder() {
        return new JSAOnEventListener<JSADialog.DialogEvent>() {
            @Override
            public void onEvent(JSADialog.DialogEvent event) {
                mEvents.add(event.getType());
            }
        };
    }

    /**
     * Runs everything queued on the paused main looper, so work posted by a click or editor action
     * has finished before events are checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textInputDialogEnablesOkOnlyWithTextAndMapsGoToIt() {
        final JSATextInputDialog dialog = JSATextInputDialog.create(mActivity, "Name");
        dialog.addButtonClickHandler(new JSAOnEventListener<JSADialog.DialogEvent>() {
            @Override
            public void onEvent(JSADialog.DialogEvent event) {
                mEvents.add(event.getType() + " " + dialog.getText());
            }
        });
        dialog.show();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // With empty text the OK button starts disabled.
        assertFalse(ok.isEnabled());
        // The GO action with empty text must produce no event.
        dialog.mInputTextView.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertTrue(mEvents.isEmpty());

        // Typing text must enable OK. GO then reports an ok event read back together with the
        // current text, giving "ok Milk".
        dialog.mInputTextView.setText("Milk");
        assertTrue(ok.isEnabled());
        dialog.mInputTextView.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("[ok Milk]", mEvents.toString());
    }

    @Test
    public void textInputDialogFragmentRebuildsTheDialogFromItsArguments() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // "Bread" is the starting text; because it is not empty, OK must be enabled once the
        // dialog is shown.
        JSATextInputDialog.DialogFragment fragment = JSATextInputDialog.DialogFragment.create("Title", "Bread", "item");
        fragment.show(activity.getSupportFragmentManager(), "input");
        // show commits a fragment transaction, and idling runs it so getDialog has a dialog to
        // return.
        idle();
        assertEquals("Bread", fragment.getDialog().getText());
        assertTrue(fragment.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // The configurator supplies the positive and negative button labels "Go" and "Stop".
        JSATextInputDialog.DialogFragment configured = JSATextInputDialog.DialogFragment.create("Title",
                new JSATextInputDialog.DefaultTextInputDialogConfigurator("Go", "Stop"));
        configured.show(activity.getSupportFragmentManager(), "configured");
        idle();
        assertEquals("Go", configured.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Stop", configured.getDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void textDialogShowsItsBodyAndReportsOkAndCancel() {
        // The configurator takes the yes and no string resources for the two buttons.
        JSATextDialog dialog = JSATextDialog.create(mActivity, "Delete", "Delete it?",
                new JSADialog.DecisionDialogConfigurator(mActivity, android.R.string.yes, android.R.string.no));
        dialog.registerListener(recorder());
        dialog.show();
        assertEquals("Delete it?", shadowOf(dialog).getMessage().toString());
        // Each click dismisses the dialog, so it is shown again before the next action. Positive
        // gives "ok", and both the negative button and back give "cancel".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        dialog.show();
        dialog.onBackPressed();
        idle();
        assertEquals("[ok, cancel, cancel]", mEvents.toString());
    }

    @Test
    public void dateTimeDialogOpensAtItsDateAndGivesThePickedDateAndTime() {
        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the Date the dialog returns can equal the
        // calendar exactly.
        calendar.set(2027, Calendar.MARCH, 4, 15, 30, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        JSADateTimeDialog dialog = JSADateTimeDialog.create(mActivity, "Deadline", calendar.getTime(), true);
        dialog.show();
        assertEquals(calendar.getTime(), dialog.getDate());

        // The date picker is changed directly inside the dialog's view tree. getDate must then
        // combine the picked date with the picked hour while keeping minute 30.
        TASHost.findView(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2027, Calendar.APRIL, 1);
        TASHost.findView(dialog.getWindow().getDecorView(), TimePicker.class).setHour(9);
        // set with five fields leaves seconds and milliseconds at the zeros set above.
        calendar.set(2027, Calendar.APRIL, 1, 9, 30);
        assertEquals(calendar.getTime(), dialog.getDate());
    }
}
