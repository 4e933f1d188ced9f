/*
 * Fills task list rows. Open tasks show their current 1-based priority before the name, plus an
 * impact icon and time remaining. Closed tasks show their name struck through, with the icon and
 * time hidden. RowWrapper looks up a row's three child views once, and updateRow reuses them for
 * every task shown in that row. Each row is 0.8 times the platform's preferred list item height,
 * truncated to an int: 48 px becomes 38.
 */
package com.sytelix.android.tas.ui.home;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytelix.android.tas.R;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.eo.model.TASTask;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class TASTaskListAdapter extends JSACustomArrayAdapter<TASTask, TASTaskListAdapter.RowWrapper> {
	/**
	 * Holds the row's name, time and impact views. The adapter creates it from the RowWrapper
	 * class passed to the superclass.
	 */
	public static class RowWrapper extends JSACustomRowWrapper {
		// ------------------------------------------------------------------------------------------------------------
		// Components
		// ------------------------------------------------------------------------------------------------------------
		private final TextView mTaskNameTextView;
		private final TextView mTimeRemainingTextView;
		private final ImageView mImpactImageView;

		// ------------------------------------------------------------------------------------------------------------
		// Constructor
		// ------------------------------------------------------------------------------------------------------------
		public RowWrapper(final View row) {
			super(row);

			// Get components
			mTaskNameTextView = (TextView) getRow().findViewById(R.id.task_name_textview);
			mTimeRemainingTextView = (TextView) getRow().findViewById(R.id.time_remaining_textview);
			mImpactImageView = (ImageView) getRow().findViewById(R.id.impact_imageview);
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------------------------------------------
	private static final float HEIGHT_MULTIPLE = 0.8f;

	// ------------------------------------------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------------------------------------------
	public TASTaskListAdapter(final Context context, final List<? extends TASTask> tasks) {
		super(RowWrapper.class, context, R.layout.task_row, tasks);
	}

	// ------------------------------------------------------------------------------------------------------------
	// Helper Methods
	// ------------------------------------------------------------------------------------------------------------
	@Override
	protected void updateRow(final RowWrapper rowWrapper, final TASTask item) {
		// Size of a list view item
		int height = JSADimensionUtil.getListPreferredItemHeight(getContext());

		// Set the sizes of the cells
		rowWrapper.getRow().getLayoutParams().height = (int) (height * HEIGHT_MULTIPLE);

		// Update text
		if (item.taskName != null) {
			// A priority of 0 shows as "1. Name". No prefix is added when the priority is -1 or
			// the task is not open.
			int taskPriority = TASApplication.getApplicationModel().getCurrentTaskPriority(item);
			// A priority of -1 means no priority is set
			String text = new StringBuilder()
					.append((taskPriority != -1 && item.isOpen()) ? (taskPriority + 1) + ". "
							: "").append(item.taskName).toString();
			rowWrapper.mTaskNameTextView.setText(text);
		} else {
			// A recycled row keeps no earlier task's name.
			rowWrapper.mTaskNameTextView.setText(null);
		}

		// Show or hide strikeout
		if (item.statusId == TASTask.STATUS_CLOSED_INDEX) {
			// OR adds the strikethrough while keeping the text's other paint flags.
			rowWrapper.mTaskNameTextView.setPaintFlags(rowWrapper.mTaskNameTextView.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			rowWrapper.mImpactImageView.setVisibility(View.INVISIBLE);
			rowWrapper.mTimeRemainingTextView.setVisibility(View.INVISIBLE);
		} else {
			// Clearing the flag matters because rows are recycled, and a row that last showed a
			// closed task would otherwise keep its strikethrough.
			rowWrapper.mTaskNameTextView.setPaintFlags(rowWrapper.mTaskNameTextView.getPaintFlags()
					& ~Paint.STRIKE_THRU_TEXT_FLAG);
			// Visibility is set in both branches, so a recycled row shows the icon and time again
			// after displaying a closed task.
			rowWrapper.mImpactImageView.setImageResource(item.getImpactImage());
			rowWrapper.mTimeRemainingTextView.setText(item.getDeadlineInHoursOrMinutes());
			rowWrapper.mImpactImageView.setVisibility(View.VISIBLE);
			rowWrapper.mTimeRemainingTextView.setVisibility(View.VISIBLE);
		}
	}
}
