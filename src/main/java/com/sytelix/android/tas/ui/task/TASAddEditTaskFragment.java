/*
 * Builds the screen for creating or editing one task: each button opens a single-choice or
 * date-time dialog whose pick is written straight into mTask, after which updateView redraws every
 * label and enabled state from mTask and mViewMode. Name and notes text reach mTask only when Save
 * is chosen; saving then validates, stores the name in a JSON list in the default shared
 * preferences, stamps or clears the closed date and runs an asynchronous database save. Delete
 * asks for confirmation before an asynchronous delete, and both background tasks show a progress
 * dialog kept in mProgressDialog and finish the activity on success. setTask may arrive before any
 * view exists, because updateView does nothing until onActivityCreated sets mViewsInitialised, and
 * onStart refreshes again.
 */
package com.sytelix.android.tas.ui.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sytelix.android.tas.R;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.util.TASCategoryUtil;
import com.sytelix.android.tas.util.TASTaskUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.dialog.JSADateTimeDialog;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The instance is retained across activity recreation (see onActivityCreated), so mTask, mViewMode
 * and the name list outlive the views, which are looked up again each time onActivityCreated runs.
 */
public class TASAddEditTaskFragment extends SherlockFragment
{
    private Button mAlertButton;
    private Button mCategoryButton;
    private JSADateTimeDialog mDateTimeDialog;
    private Button mDeadlineButton;
    private Button mImpactButton;
    private EditText mNotesEditText;
    private ProgressDialog mProgressDialog;
    private Button mStatusButton;
    private AutoCompleteTextView mTaskEditText;
    /**
     * Guard read by updateView; it stays false until every view field below has been assigned, so
     * a setTask call made before the views exist only stores the task.
     */
    private boolean mViewsInitialised;
    
    /**
     * Backs the autocomplete adapter: names saved in preferences first, then the built-in resource
     * names; a name found in both lists appears twice.
     */
    private List<String> mCachedTaskNames = new ArrayList<String>();
    private ViewMode mViewMode = ViewMode.NEW_TASK;
    /**
     * Built while the fragment is constructed, so the application model must already be available
     * at that time; setTask replaces both this and mViewMode.
     */
    private TASTask mTask = createNewTask();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {

        // Both layouts must contain every view id looked up in onActivityCreated, otherwise
        // findViewById returns null and the following setOnClickListener calls throw.
        return inflater.inflate(TASApplication.isPaidVersion() ? R.layout.add_edit_task_fragment : R.layout.add_edit_task_fragment_free, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Because the fragment object survives a rotation, this method runs again with fresh
        // views, which is why configureTaskNameTextView clears the name list before filling it.
        setRetainInstance(true);
        // Without this the options callbacks below are never called, and Save, Delete and Share
        // never appear.
        setHasOptionsMenu(true);
        
        mAlertButton = (Button) getView().findViewById(R.id.alert_button);
        mCategoryButton = (Button) getView().findViewById(R.id.category_button);
        mStatusButton = (Button) getView().findViewById(R.id.status_button);
        mImpactButton = (Button) getView().findViewById(R.id.impact_button);
        mDeadlineButton = (Button) getView().findViewById(R.id.deadline_button);
        mDeadlineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog opens on the task's current deadline, or on the rounded time from
                // createNewTaskDate when no deadline is set yet.
                Date setupDate = createNewTaskDate();
                if (mTask.deadline != null)
                    setupDate = mTask.deadline;
                mDateTimeDialog = JSADateTimeDialog.create(TASAddEditTaskFragment.this.getSherlockActivity(), 
                        getSherlockActivity().getString(R.string.select_deadline),
                        setupDate, true);
                mDateTimeDialog.show();
                // Only an "ok" event copies the chosen date into the task and redraws the button;
                // every other event type leaves the deadline as it was.
                mDateTimeDialog.registerListener(new JSAOnEventListener<JSADialog.DialogEvent>() {
                    @Override
                    public void onEvent(JSADialog.DialogEvent event) {
                        if ("ok".equals(event.getType()))
                        {
                            TASAddEditTaskFragment.this.mTask.deadline = mDateTimeDialog.getDate();
                            updateView();
                        }
                    }
                });
            }
        });
        
        mNotesEditText = (EditText) getView().findViewById(R.id.notes_edittext);
        if (mTask != null && mTask.notes != null)
        {
            mNotesEditText.setText(mTask.notes);
            // Puts the cursor after the restored text so the user keeps typing at its end.
            mNotesEditText.setSelection(mNotesEditText.getText().length());
        }
        mTaskEditText = (AutoCompleteTextView) getView().findViewById(R.id.task_name_textview);
        if (mTask != null && mTask.taskName != null)
        {
            mTaskEditText.setText(mTask.taskName);
            mTaskEditText.setSelection(mTaskEditText.getText().length());
        }
        // configureButtons needs all five buttons assigned above; the labels themselves are filled
        // later by onStart, which runs after this method.
        configureButtons();
        configureTaskNameTextView();
        mViewsInitialised= true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // First point at which updateView can succeed, since mViewsInitialised was set in
        // onActivityCreated.
        updateView();
    }

    @Override
    public void onDestroy()
    {
        // Dismisses a progress dialog still showing when the fragment is destroyed mid-save or
        // mid-delete, so the dialog's window does not outlive its activity.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        mProgressDialog = null;
        
        super.onDestroy();
    }

    /**
     * Alert and category come from the user's defaults and status starts at open; the deadline,
     * impact, name and notes keep whatever a fresh TASTask holds.
     */
    public static TASTask createNewTask()
    {
        TASTask task = new TASTask();
        
        task.alertId = TASApplication.getApplicationModel().getUserNewTaskDefaultAlertIndex();
        task.categoryId = TASApplication.getApplicationModel().getUserNewTaskDefaultCategoryIndex();
        task.statusId = TASTask.STATUS_OPEN_INDEX;
        return task;
    }
    
    // Next full hour, skipping ahead one more hour when the next one is almost here
    private static Date createNewTaskDate()
    {
        Calendar calendar = Calendar.getInstance();
        // At 10:20 one hour is added, giving 11:20 and then 11:00; at 10:58 the minute test adds
        // two hours, giving 12:58 and then 12:00; at exactly 10:57 only one hour is added, giving
        // 11:00. Milliseconds are not reset.
        calendar.add(Calendar.HOUR, calendar.get(Calendar.MINUTE) > 57 ? 2 : 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }
    
    public void setTask(TASTask task, ViewMode viewMode)
    {
        // Null task or mode throws rather than leaving updateView to fail later.
        if (task == null || viewMode == null) throw new IllegalArgumentException();
        mTask = task;
        mViewMode = viewMode;
        // updateView refreshes labels and enabled states but never rewrites the name or notes
        // text, which only onActivityCreated copies from mTask.
        updateView();
    }
    
    public enum ViewMode
    {
        NEW_TASK,
        EDIT_TASK
    }
    
    private void configureTaskNameTextView()
    {
        // Populate the cached task names, afresh when a retained fragment's views are rebuilt
        mCachedTaskNames.clear();
        // A null result (no saved list, or a list that fails to parse) simply adds nothing.
        List<String> fromCache = getCachedTaskNames();
        if (fromCache != null) mCachedTaskNames.addAll(fromCache);
        mCachedTaskNames.addAll(JSAArrayUtil.toArrayList(getResources().getStringArray(R.array.task_names)));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, mCachedTaskNames);
        mTaskEditText.setAdapter(adapter);
        mTaskEditText.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
                // Choosing a suggestion hides the keyboard and copies the completed text into the
                // task; Save reads the text box again anyway.
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTaskEditText.getWindowToken(), 0);
                
                mTask.taskName = mTaskEditText.getText().toString();
            }
        });
        
        // Only new tasks get focus on the name field; HIDE_IMPLICIT_ONLY hides the keyboard only
        // when it was shown implicitly, not when the user opened it.
        if (!mViewMode.equals(ViewMode.EDIT_TASK))
        {
            // Give focus to the task name field
            mTaskEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTaskEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
    
    private void updateView()
    {
        // Returns while detached or before the views are found, so dialog callbacks and setTask
        // can call this at any time.
        if (!isAdded() || !mViewsInitialised) return;
        
        // Update task name textview
        mTaskEditText.setEnabled(mTask.isOpen());
        
        // Update deadline button
        String deadlineDate = null;
        // Date and time are both null or both set, because each depends only on the deadline being
        // present.
        if (mTask.deadline != null) deadlineDate = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(mTask.deadline);
        String deadlineTime = null;
        if (mTask.deadline != null) deadlineTime = SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(mTask.deadline);
        // In a locale whose short time reads "3:00 PM", the time becomes "3:00 pm" and the medium
        // date follows after one space.
        String deadlineString = (deadlineDate != null && deadlineTime != null) ? deadlineTime.toLowerCase() + " " + deadlineDate : null;
        mDeadlineButton.setText(deadlineString != null ? String.format(getString(R.string._deadline_d), deadlineString) : getString(R.string.deadline));
        mDeadlineButton.setEnabled(mTask.isOpen());
                
        // Update impact button
        mImpactButton.setText(-1 == mTask.impactId ? getString(R.string.impact) : String.format(getString(R.string._impact_i), mTask.getImpactString()));
        mImpactButton.setEnabled(mTask.isOpen());
        
        // Update notes edit text
        mNotesEditText.setEnabled(mTask.isOpen());
        
        // Update alert label
        mAlertButton.setText(String.format(getString(R.string._alert_a), mTask.getAlertString()));
        mAlertButton.setEnabled(mTask.isOpen());
        
        // Update category label
        mCategoryButton.setText(String.format(getString(R.string._category_c), mTask.getCategoryString()));
        mCategoryButton.setEnabled(mTask.isOpen());
        
        // Update status label
        mStatusButton.setText(String.format(getString(R.string._status_s), mTask.getStatusString()));
        // The status button is shown only when editing and is never disabled here, so a closed
        // task can be reopened, after which the next refresh enables the other fields again.
        mStatusButton.setVisibility(mViewMode.equals(ViewMode.EDIT_TASK) ? View.VISIBLE : View.GONE);
        
    }
    
    private void configureButtons()
    {
        mAlertButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                // The tapped position is stored directly as alertId, so this list's order must
                // match the index values TASTask uses for alerts.
                CharSequence[] alertStringsArray = new CharSequence[]{
                		TASTask.getAlertStringForIndex(0),
                		TASTask.getAlertStringForIndex(1),
                		TASTask.getAlertStringForIndex(2)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.select_an_alert);
                // The task's current alertId marks the preselected row; the pick is saved, the
                // dialog closed and the screen redrawn.
                builder.setSingleChoiceItems(alertStringsArray, mTask.alertId, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int index)
                    {
                        mTask.alertId = index;
                        dialog.dismiss();
                        updateView();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        
        mCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Two categories, indices 0 and 1; the tapped position becomes categoryId as it
                // stands.
                CharSequence[] categoryStringsArray = new CharSequence[]{
                		TASCategoryUtil.getCategoryString(0),
                		TASCategoryUtil.getCategoryString(1),
                };
                
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.select_a_category);
                builder.setSingleChoiceItems(categoryStringsArray, mTask.categoryId, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int index)
                    {
                        mTask.categoryId = index;
                        dialog.dismiss();
                        updateView();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        
        mStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Two statuses; the chosen index becomes statusId, and updateView then enables or
                // disables the fields via isOpen.
                CharSequence[] statusStringsArray = new CharSequence[]{
                    TASTask.getStatusStringForIndex(0),
                    TASTask.getStatusStringForIndex(1)
                };
                
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.select_a_status);
                builder.setSingleChoiceItems(statusStringsArray, mTask.statusId, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int index)
                    {
                        mTask.statusId = index;
                        dialog.dismiss();
                        updateView();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        
        mImpactButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Four impacts at indices 0 to 3; while impactId is -1 the dialog opens with no
                // row checked.
                CharSequence[] impactStringsArray = new CharSequence[]{
                    TASTask.getImpactStringForIndex(0),
                    TASTask.getImpactStringForIndex(1),
                    TASTask.getImpactStringForIndex(2),
                    TASTask.getImpactStringForIndex(3)
                };
                
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.impact_of_failed_task_);
                builder.setSingleChoiceItems(impactStringsArray, mTask.impactId, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int index)
                    {
                        mTask.impactId = index;
                        dialog.dismiss();
                        updateView();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.add_edit_task_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem deleteItem = menu.findItem(R.id.menu_delete);
        // Delete shows only when editing an existing task; the null check covers a menu that lacks
        // the item.
        if (deleteItem != null) deleteItem.setVisible(mViewMode.equals(ViewMode.EDIT_TASK));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True marks the three handled items as consumed; any other item goes to the superclass.
        boolean retval = true;
        switch (item.getItemId())
        {
        case R.id.menu_save:
            onSaveOptionsItemClick();
            break;
        case R.id.menu_delete:
            onDeleteOptionsItemClick();
            break;
        case R.id.menu_share:
        	// The fields are shared as typed, since they reach mTask only on save.
        	TASTaskUtil.shareTask(getActivity(), mNotesEditText.getText().toString(), mTaskEditText.getText().toString());
        	break;
        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }
        return retval;
    }
    
    private void onSaveOptionsItemClick()
    {
        String taskName = mTaskEditText.getText().toString();
        // Text is copied into the task before validation, so a rejected save still leaves the
        // typed text in mTask.
        mTask.taskName = taskName;
        mTask.notes = mNotesEditText.getText().toString();
        
        // Check validation
        if (!isFormSaveValid()) return;
        
        // Save cached data
        if (!mCachedTaskNames.contains(taskName)) addStringToCachedTaskNames(taskName);
        
        // Mark task closed date
        if (!mTask.isOpen() && mTask.closedDate == null)
            mTask.closedDate = new Date();
        if (mTask.isOpen())
            mTask.closedDate = null;
        
        // The same edit task is used for new and existing tasks; the application context keeps the
        // activity out of the background work.
        new SaveTaskAsyncTask(getActivity().getApplicationContext(), mTask).execute();
    }
    
    private void onDeleteOptionsItemClick()
    {
        final String title = getString(R.string.delete_task);
        // Uses the task's stored name, which can differ from unsaved text in the name box.
        final String body = String.format(getString(R.string._delete_task_t_questionmark), mTask.taskName);
        final JSATextDialog dialog = JSATextDialog.create(getActivity(), title, body,
                new JSADialog.DecisionDialogConfigurator(getActivity(), R.string.delete, R.string.cancel));
        dialog.registerListener(new JSAOnEventListener<JSADialog.DialogEvent>()
        {
            @Override
            public void onEvent(JSADialog.DialogEvent event)
            {
                dialog.dismiss();
                // Any event type other than "cancel" goes ahead with the delete.
                if (!event.getType().equals("cancel"))
                    new DeleteTaskAsyncTask(getActivity(), mTask).execute();
            }
        });
        dialog.show();
    }
    
    // DATABASE
    private class DeleteTaskAsyncTask extends TASDatabaseUtil.DeleteTaskAsyncTask
    {
        public DeleteTaskAsyncTask(Context context, TASTask tasTask)
        {
            super(context, tasTask);
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the background delete; the dialog is stored so
            // onDestroy, onCancelled and onPostExecute can dismiss it.
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.deleting_task), true);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            if (mProgressDialog != null) mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if (mProgressDialog != null) mProgressDialog.dismiss();
            mProgressDialog = null;
            
            // Failure toasts through the application context, which works even after detaching;
            // success finishes the activity only while still added, because getActivity would
            // otherwise be null.
            if (result == null || result == false)
                Toast.makeText(TASApplication.getInstance().getApplicationContext(), R.string.there_was_a_problem_deleting_this_task, Toast.LENGTH_SHORT).show();
            else if (isAdded())
            {
                getActivity().finish();
            }
        }
    }
    
    private class SaveTaskAsyncTask extends TASDatabaseUtil.EditTaskAsyncTask
    {
        public SaveTaskAsyncTask(Context context, TASTask tasTask)
        {
            super(context, tasTask);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Same progress handling as the delete task, with the saving message.
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.saving_task), true);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            if (mProgressDialog != null) mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        
        @Override
        protected void onPostExecute(TASTask result)
        {
            super.onPostExecute(result);
            if (mProgressDialog != null) mProgressDialog.dismiss();
            mProgressDialog = null;
            
            // A null task back from the save counts as failure; anything else ends the screen if
            // the fragment is still attached.
            if (result == null)
                Toast.makeText(TASApplication.getInstance().getApplicationContext(), R.string.there_was_a_problem_saving_this_task, Toast.LENGTH_SHORT).show();
            else if (isAdded())
            {
                getActivity().finish();
            }
        }
    }
    
    private boolean isFormSaveValid()
    {
        boolean retval = false;
        // Checks run in order and only the first failure is shown; a name of three spaces trims to
        // length 0 and fails the first check.
        if (mTask.taskName == null || mTask.taskName.trim().length() == 0)
            toastError(R.string.you_must_enter_a_task_name_);
        else if (mTask.deadline == null)
            toastError(R.string.you_must_enter_a_deadline);
        else if (mViewMode.equals(ViewMode.NEW_TASK) && mTask.deadline.before(new Date()))
            toastError(R.string.your_deadline_must_be_in_the_future);
        else if (mTask.impactId == -1)
            toastError(R.string.you_must_select_an_impact_);
        else
            retval = true;
        return retval;
    }
    
    private void toastError(int stringId)
    {
        Toast.makeText(TASApplication.getInstance().getApplicationContext(), stringId, Toast.LENGTH_SHORT).show();
    }
    
    // TASK NAME CACHE
    private void addStringToCachedTaskNames(String string)
    {
        // Read-modify-write of the whole JSON list; mCachedTaskNames and the adapter are not
        // updated here and only pick the name up the next time configureTaskNameTextView runs.
        ObjectMapper om = TASApplication.getObjectMapper();
        
        List<String> cachedTaskNames = new ArrayList<String>();
        List<String> fromCache = getCachedTaskNames();
        // The parsed list is reused and appended to; when nothing could be read, a new list holds
        // just this name.
        if (fromCache != null) cachedTaskNames = fromCache;
        cachedTaskNames.add(string);
        
        try
        {
            String cachedTaskNamesString = om.writeValueAsString(cachedTaskNames);
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(TASApplication.getInstance().getApplicationContext()).edit();
            e.putString("PREF_CACHED_TASK_NAMES", cachedTaskNamesString);
            // commit writes synchronously; on any serialization error the trace is printed and the
            // stored list is left unchanged.
            e.commit();
        }
        catch (JsonGenerationException e)
        {
            e.printStackTrace();
        }
        catch (JsonMappingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    private List<String> getCachedTaskNames()
    {
        // Returns the parsed list, or null when the key is absent or parsing throws; both callers
        // treat null as an empty list.
        String cachedTaskNamesString = PreferenceManager.getDefaultSharedPreferences(TASApplication.getInstance().getApplicationContext()).getString("PREF_CACHED_TASK_NAMES", null);
        if (cachedTaskNamesString != null)
        {
            try
            {
                return TASApplication.getObjectMapper().readValue(cachedTaskNamesString, new TypeReference<List<String>>() {});
            }
            catch (JsonParseException e)
            {
                e.printStackTrace();
            }
            catch (JsonMappingException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }
}
