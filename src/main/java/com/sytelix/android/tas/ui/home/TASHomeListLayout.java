/*
 * Shows the application model's visible tasks in a list view and hands a clicked task to the
 * fragment listener. The host must call onActivityCreated before onStart, because updateTasks
 * needs the adapter, and must call onDestroyView to unregister from the model. The layout keeps
 * its own copy of the tasks, refilled from the model on start and whenever the model dispatches
 * VISIBLE_TASK_UPDATED.
 */
package com.sytelix.android.tas.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sytelix.android.tas.R;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.core.TASApplicationModel;
import com.sytelix.android.tas.eo.model.TASTask;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Lists the application model's list tasks, in list order; a row click opens the task.
 */
public class TASHomeListLayout extends FrameLayout implements JSAOnEventListener<JSAPropertyChangeEvent> {
	public interface FragmentListener {
		public void navigateToTaskEdit(TASTask task);
	}

	/**
	 * The adapter reads this list; it is cleared and refilled in place, so the adapter keeps the
	 * same list object.
	 */
	private final List<TASTask> mTasks = new ArrayList<TASTask>();
	private TASTaskListAdapter mAdapter;
	private FragmentListener mFragmentListener;

	public TASHomeListLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.home_list_fragment, this, true);
	}

	public void onActivityCreated(final Bundle savedInstanceState) {
		ListView listView = (ListView) findViewById(R.id.task_listview);
		listView.setEmptyView(findViewById(R.id.empty_list_textview));
		mAdapter = new TASTaskListAdapter(getContext(), mTasks);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Clicks before a listener is set are ignored.
				if (mFragmentListener != null) {
					// The position indexes mTasks, which is the list the adapter shows.
					mFragmentListener.navigateToTaskEdit(mTasks.get(position));
				}
			}
		});

		// Registration comes last, after the adapter exists, because an event calls updateTasks,
		// which uses the adapter.
		TASApplication.getApplicationModel().registerListener(this);
	}

	public void onStart() {
		updateTasks();
	}

	public void onDestroyView() {
		TASApplication.getApplicationModel().unregisterListener(this);
	}

	private void updateTasks() {
		mTasks.clear();
		mTasks.addAll(TASApplication.getApplicationModel().getVisibleTasks());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onEvent(final JSAPropertyChangeEvent event) {
		// Other model properties, such as the radar tasks, are ignored here.
		if (event.equals(TASApplicationModel.VISIBLE_TASK_UPDATED)) {
			updateTasks();
		}
	}

	public void setFragmentListener(final FragmentListener listener) {
		mFragmentListener = listener;
	}
}
