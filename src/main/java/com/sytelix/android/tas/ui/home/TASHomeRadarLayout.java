/*
 * Draws a radar of tasks as a RelativeLayout: each radar task from the application model becomes a
 * pin on an overlay, placed farther from the centre the more time is left before its deadline and
 * turned by its position in the list. The owning fragment must forward its lifecycle calls here.
 * onActivityCreated binds the views, starts a repeating ticker and registers for model property
 * events. onStart and onResume refresh the view, onPause stops the sweep animation, and
 * onDestroyView unregisters and stops the ticker. The range and category labels and the menu
 * change settings on the model and start the task update service, whose property events then drive
 * updateTasks, updatePins and updateView.
 */
package com.sytelix.android.tas.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sytelix.android.tas.R;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.core.TASApplicationModel;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;
import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.util.TASCategoryUtil;
import com.sytelix.android.tas.util.TASRadarUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;

/**
 * Listens for model property changes, ticker ticks and the sweep animation's start.
 */
public class TASHomeRadarLayout extends RelativeLayout implements JSAOnEventListener<JSAPropertyChangeEvent>,
		JSATickerRunnable.OnTickListener, Animation.AnimationListener {
	/**
	 * Receives the tapped pin's task. While no listener is set through setFragmentListener, pin
	 * taps do nothing.
	 */
	public interface FragmentListener {
		public void navigateToTaskEdit(TASTask task);
	}

	// ------------------------------------------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------------------------------------------
	private static final double TASK_INITIAL_ANGLE_RADIANS = Math.PI / 4;
	/**
	 * Angle added for each further list position, so neighbouring tasks are spread around the
	 * centre rather than stacked on one line.
	 */
	private static final double TASK_SPREAD_RADIANS = 0.9599310885968813;
	/**
	 * Milliseconds between ticker ticks. Each tick repositions the pins, so they creep toward the
	 * centre as deadlines near.
	 */
	private static final long UPDATE_PINS_FREQUENCY = 30000;
	// Time (ms) represented by the distance from the radar centre to its edge
	public static final long TIME_AT_IMAGE_EDGE_HOURS_SCALE = 33984000L;
	/**
	 * updatePin picks the hours or the days constant according to isShowingHours.
	 */
	public static final long TIME_AT_IMAGE_EDGE_DAYS_SCALE = 815616000L;
	/**
	 * Property names that trigger updateView in onEvent.
	 */
	private static final String[] UPDATE_VIEW_EVENTS = { "updating_tasks", "visible_task_count",
			"user_radar_scale_index", "user_category_filter_index" };

	// ------------------------------------------------------------------------------------------------------------
	// Components
	// ------------------------------------------------------------------------------------------------------------
	private TextView mRangeTextView;
	private TextView mCategoryTextView;
	private ImageView mRadarImageView;
	private ImageView mRadarSweepImageView;
	/**
	 * Each child is a pin whose view id equals its task's id. That id is how pins are found,
	 * matched and removed.
	 */
	private ViewGroup mPinOverlay;
	private View mEmptyLayout;
	private TextView mEmptyTextView;

	// ------------------------------------------------------------------------------------------------------------
	// Data
	// ------------------------------------------------------------------------------------------------------------
	private final List<TASTask> mTasks = new ArrayList<TASTask>();
	private TASHomeRadarLayout.FragmentListener mFragmentListener;
	private JSATickerRunnable mTickerRunnable;
	/**
	 * Set at the end of onActivityCreated. The view and pin update methods do nothing until then,
	 * because the component fields are still null.
	 */
	private boolean mViewsInitialised;

	// ------------------------------------------------------------------------------------------------------------
	// Initialisation Methods
	// ------------------------------------------------------------------------------------------------------------
	public TASHomeRadarLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// The layout is inflated with attachToRoot set to true, so its views become children of
		// this layout and findViewById can reach them later.
		initialiseView(context);
	}

	public TASHomeRadarLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		initialiseView(context);
	}

	public TASHomeRadarLayout(final Context context) {
		super(context);

		initialiseView(context);
	}

	private void initialiseView(final Context context) {
		// The lookups in onActivityCreated expect the same ids to exist in whichever of the two
		// layouts is inflated.
		int layoutId = TASApplication.isPaidVersion() ? R.layout.home_radar_fragment : R.layout.home_radar_fragment_free;
		LayoutInflater.from(context).inflate(layoutId, this, true);
	}

	// ------------------------------------------------------------------------------------------------------------
	// Event Handlers
	// ------------------------------------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	public void onActivityCreated(final Bundle savedInstanceState) {
		// Get Layout Components
		mRangeTextView = (TextView) findViewById(R.id.range_textview);
		mCategoryTextView = (TextView) findViewById(R.id.category_textview);
		mRadarImageView = (ImageView) findViewById(R.id.radar_imageview);
		mRadarSweepImageView = (ImageView) findViewById(R.id.radar_sweep_imageview);
		mPinOverlay = (ViewGroup) findViewById(R.id.pin_overlay);
		mEmptyLayout = findViewById(R.id.empty_layout);
		mEmptyTextView = (TextView) findViewById(R.id.empty_textview);
		// Calls onTick every UPDATE_PINS_FREQUENCY ms until onDestroyView stops it.
		mTickerRunnable = new JSATickerRunnable.SimpleTicker(UPDATE_PINS_FREQUENCY, this);
		mTickerRunnable.start();

		// Register Event Listeners
		TASApplication.getApplicationModel().registerListener(this);
		// Layout-change listeners exist only from Honeycomb on. There, pins are repositioned after
		// every layout pass, once the overlay width is known.
		if (JSADeviceUtil.isHoneycomb()) {
			addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(final View v, final int left, final int top, final int right,
						final  int bottom, final  int oldLeft, final int oldTop, final int oldRight,
						final int oldBottom) {
					updatePins();
				}
			});
		}

		// Register click listeners
		mRangeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onRadarRangeLabelClick();
			}
		});
		mCategoryTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onCategoryLabelClick();
			}
		});

		// Set flags
		mViewsInitialised = true;
	}

	/**
	 * Copies the model's radar tasks before positioning pins, because updatePins works only from
	 * mTasks.
	 */
	public void onStart() {
		// Update task list
		updateTasks();

		// Update view and pins
		updateView();
		updatePins();
	}

	/**
	 * Needs onActivityCreated to have run already, since the sweep view is used here without the
	 * mViewsInitialised guard.
	 */
	public void onResume() {
		// Re-start the sweep animation
		Animation sweepAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.radar_sweep);
		sweepAnimation.setAnimationListener(this);
		// The sweep is kept hidden until onAnimationStart shows it after its delay.
		mRadarSweepImageView.setAlpha(0);
		mRadarSweepImageView.setVisibility(View.INVISIBLE);
		mRadarSweepImageView.startAnimation(sweepAnimation);
		// The sound plays only while this window has focus, so a radar resumed behind another
		// window stays silent.
		if (hasWindowFocus()) {
			playSound();
		}

		// Update view
		updateView();
		updatePins();
	}

	/**
	 * Clearing the animation and hiding the sweep leaves nothing drawn until onResume starts a new
	 * animation.
	 */
	public void onPause() {
		// Stop the sweep animation
		mRadarSweepImageView.setAlpha(0);
		mRadarSweepImageView.setVisibility(View.INVISIBLE);
		mRadarSweepImageView.setAnimation(null);
	}

	/**
	 * Stops the ticker created in onActivityCreated, so onActivityCreated must have run first.
	 */
	public void onDestroyView() {
		// Unregister event listeners
		TASApplication.getApplicationModel().unregisterListener(this);

		// Stop the ticker
		mTickerRunnable.stop();
	}

	/**
	 * A range id of 0 selects the hours scale. Any other id selects the days scale.
	 */
	private boolean isShowingHours() {
		return TASApplication.getApplicationModel().getUserRadarRangeId() == 0;
	}

	// ------------------------------------------------------------------------------------------------------------
	// View Update Methods
	// ------------------------------------------------------------------------------------------------------------
	/**
	 * Replaces the local task list with the radar tasks held by the application model
	 */
	private void updateTasks() {
		// The list is cleared first, so a null list from the model leaves no tasks rather than
		// stale ones.
		mTasks.clear();
		List<TASTask> modelTasks = TASApplication.getApplicationModel().getRadarTasks();
		if (modelTasks != null) {
			mTasks.addAll(modelTasks);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateView() {
		// Guarded because property events can arrive before the views are bound.
		if (mViewsInitialised) {
			// Determine visibility of 'Empty List' view
			int applicationVisibleTaskCount = TASApplication.getApplicationModel().getVisibleTaskCount();
			boolean isLoading = TASApplication.getApplicationModel().isUpdatingTasks();
			// The empty view shows only when the radar has no tasks, no update is running and the
			// model still has visible tasks. In other words, the tasks exist but none fall in the
			// current range or category.
			boolean isFilteredEmpty = (mTasks.size() == 0) && !isLoading && (applicationVisibleTaskCount != 0);

			// Update text content
			String radarRange = TASRadarUtil.getRadarRangeString(TASApplication.getApplicationModel()
					.getUserRadarRangeId());
			// Label text is rebuilt from the model on every call, so changes made through the
			// labels or the menu appear once their events arrive.
			mRangeTextView.setText(String.format(getContext().getString(R.string._range_r), radarRange));
			String category = TASCategoryUtil.getCategoryString(TASApplication.getApplicationModel()
					.getUserFilterCategoryId());
			mCategoryTextView.setText(String.format(getContext().getString(R.string._category_c), category));

			// Request relayout
			requestLayout();

			// Width and height of layout
			int displayWidth = JSADimensionUtil.getDefaultDisplayWidth(getContext());

			// Resize width and height of sweep image view
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mRadarSweepImageView
					.getLayoutParams();
			// The sweep image is sized to half the display width and pinned to the radar's left
			// edge and top. With a display 720 px wide, it is 360 by 360 px.
			layoutParams.leftMargin = 0;
			layoutParams.topMargin = mRadarImageView.getTop();
			layoutParams.width = displayWidth / 2;
			layoutParams.height = displayWidth / 2;

			// Update Radar image view
			mRadarImageView.getLayoutParams().height = displayWidth;
			// The radar image is made as tall as the display is wide, giving a square drawing
			// area.
			requestLayout();
			invalidate();

			// Update if displaying the empty view
			mEmptyLayout.setVisibility(isFilteredEmpty ? View.VISIBLE : View.GONE);

			// Set the html of the 'Empty List' text view
			mEmptyTextView.setText(Html.fromHtml(getContext().getString(getEmptyHtmlText())));
		}
	}

	/**
	 * The update is posted to the view's handler so that it runs after the current layout pass,
	 * when child sizes and tops are final.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Handler to delay painting
		Handler handler = getHandler();
		Runnable updatePinsRunnable = new Runnable() {
			@Override
			public void run() {
				updateView();
				updatePins();
			}
		};
		handler.post(updatePinsRunnable);
	}

	/**
	 * Regaining focus, for example when a dialog closes, refreshes the labels and pins.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		// Allow base implementation to process
		super.onWindowFocusChanged(hasWindowFocus);

		// Update view
		if (hasWindowFocus) {
			updateView();
			updatePins();
		}
	}

	/**
	 * Returns a string resource id rather than text. updateView turns it into HTML.
	 */
	private int getEmptyHtmlText() {
		// Get the id of the string to use for the empty task list
		int applicationVisibleTaskCount = TASApplication.getApplicationModel().getVisibleTaskCount();
		// Any category id other than 2 counts as a category filter.
		boolean isCategoryFiltered = TASApplication.getApplicationModel().getUserFilterCategoryId() != 2;

		// The checks run in order. With no visible tasks at all, the plain empty-list text wins.
		// Otherwise the text is picked by hours or days scale, and by whether a category filter is
		// set.
		return applicationVisibleTaskCount == 0 ? R.string._html_empty_task_list :
				isCategoryFiltered && isShowingHours() ? R.string._html_empty_radar_view_hours_category :
				isShowingHours() ? R.string._html_empty_radar_view_hours :
				isCategoryFiltered ? R.string._html_empty_radar_view_days_category :
				R.string._html_empty_radar_view_days;
	}

	// ------------------------------------------------------------------------------------------------------------
	// Overlay Methods
	// ------------------------------------------------------------------------------------------------------------
	private void updatePins() {
		if (mViewsInitialised) {
			// Remove pins for deleted tasks
			List<View> abandonedPins = getAbandonedPins();
			// Abandoned pins are collected first and removed afterwards. Removing them inside the
			// index loop of getAbandonedPins would shift the remaining children and skip some.
			for (View abandonedPin : abandonedPins) {
				mPinOverlay.removeView(abandonedPin);
			}

			// A task's list index sets its pin angle, so pins can turn when tasks are added or
			// removed.
			for (int pos = 0; pos < mTasks.size(); pos++) {
				updatePin(mTasks.get(pos), pos);
			}

			requestLayout();
			invalidate();
		}
	}

	/**
	 * Returns the overlay children whose id matches no task in mTasks.
	 */
	private List<View> getAbandonedPins() {
		List<View> abandonedPins = new ArrayList<View>();

		// Get the number of child views
		int pinCount = mPinOverlay.getChildCount();

		for (int pos = 0; pos < pinCount; pos++) {
			final View pin = mPinOverlay.getChildAt(pos);
			// Pins store their task id as the view id, set in addPin.
			final int taskId = pin.getId();
			final TASTask task = JSAArrayUtil.find(mTasks, new JSAArrayUtil.FindFunction<TASTask>() {
				@Override
				public boolean matches(TASTask item) {
					return item.id == taskId;
				}
			});

			// Add the pin if a task wasn't found
			if (task == null) {
				abandonedPins.add(pin);
			}
		}

		return abandonedPins;
	}

	/**
	 * Reuses the task's existing pin when there is one, so each task has one pin and its listeners
	 * are attached only once.
	 */
	private void updatePin(final TASTask task, final int taskPosition) {
		if (mViewsInitialised) {
			// Get the pin view for the task
			View pin = mPinOverlay.findViewById(task.id);
			if (pin == null) {
				// Add a pin for the specified task
				pin = addPin(task);
			}

			// Update the pin
			updatePin(pin, task, taskPosition);
		}
	}

	/**
	 * Returns null when the views are not yet bound. Callers reach this only through the guarded
	 * updatePin.
	 */
	private View addPin(final TASTask task) {
		View pin = null;

		if (mViewsInitialised) {
			pin = LayoutInflater.from(getContext()).inflate(R.layout.home_radar_pin, mPinOverlay, false);
			pin.setLongClickable(true);
			mPinOverlay.addView(pin);
			// The id makes the pin findable by findViewById and matchable in getAbandonedPins.
			pin.setId(task.id);
			pin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The click looks the task up again by id, so a task removed from mTasks after
					// this pin was made does nothing when tapped.
					onPinClick(task.id);
				}
			});
			pin.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					return onPinLongClick(task.id);
				}
			});
		}

		return pin;
	}

	private void updatePin(final View pin, final TASTask task, final int taskPosition) {
		if (mViewsInitialised) {
			// Details about the view
			int overlayWidth = mPinOverlay.getWidth();
			// Before the first layout the width is 0. The pin keeps its old place until a later
			// size change, layout change or tick repositions it.
			if (overlayWidth != 0) {
				ImageView imageView = (ImageView) pin.findViewById(R.id.imageview);
				imageView.setImageResource(getPinDrawableId(task));

				// Set size of the pin
				pin.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED));
				int pinWidth = pin.getMeasuredWidth();
				int pinHeight = pin.getMeasuredHeight();

				// Determine where the pin should be placed according to the details of the object
				long currentTime = new Date().getTime();
				// Deadlines already passed clamp to 0, so overdue pins sit at the centre.
				long timeLeft = Math.max(0, task.deadline.getTime() - currentTime);
				long timeAtImageEdge = isShowingHours() ? TIME_AT_IMAGE_EDGE_HOURS_SCALE : TIME_AT_IMAGE_EDGE_DAYS_SCALE;
				// The fraction of the radar radius to use. A timeLeft equal to the edge constant
				// reaches the edge, and larger values fall outside it.
				double distanceFromOrigin = (double) timeLeft / timeAtImageEdge;
				// Half the overlay width is the radius. With width 400 and a fraction of 0.5, the
				// distance is 100 px.
				double distance = (overlayWidth * distanceFromOrigin / 2);

				// Get the angle at which to show the pin
				double angle = TASK_INITIAL_ANGLE_RADIANS + (taskPosition * TASK_SPREAD_RADIANS);

				// Determine margins
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) pin.getLayoutParams();
				// The angle is measured clockwise from straight up: sine moves right and cosine
				// moves up. For position 0 (π/4), distance 100, width 400 and a 20 by 20 pin,
				// leftMargin is 200 + 70 - 10 = 260 and topMargin is radarTop + 200 - 70 - 10 =
				// radarTop + 120.
				layoutParams.leftMargin = (overlayWidth / 2) + (int) (distance * Math.sin(angle)) - (pinWidth / 2);
				layoutParams.topMargin = mRadarImageView.getTop() + (overlayWidth / 2) - (int) (distance * Math.cos(angle))
						- (pinHeight / 2);

				// Force request layout
				pin.requestLayout();
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	// Click Listeners
	// ------------------------------------------------------------------------------------------------------------
	private TASTask getTaskWithId(final int taskId) {
		// Returns null when no task in mTasks has the id.
		return JSAArrayUtil.find(mTasks, new JSAArrayUtil.FindFunction<TASTask>() {
			@Override
			public boolean matches(TASTask item) {
				return item.id == taskId;
			}
		});
	}

	private void onPinClick(final int taskId) {
		// Get task
		TASTask task = getTaskWithId(taskId);

		// Execute listener if applicable
		if (mFragmentListener != null && task != null) {
			mFragmentListener.navigateToTaskEdit(task);
		}
	}

	/**
	 * Always returns true to consume the long press, so Android does not also deliver a click that
	 * would open the edit screen.
	 */
	protected boolean onPinLongClick(final int taskId) {
		// Get task
		TASTask task = getTaskWithId(taskId);

		// Show title and deadline
		if (task != null) {
			String text = task.taskName + " : " + task.getDeadlineInHoursOrMinutes();
			Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
			toast.show();
		}

		return true;
	}

	protected void onCategoryLabelClick() {
		TASApplicationModel applicationModel = TASApplication.getApplicationModel();
		// The category id cycles 0, 1, 2, then back to 0. The update service reloads the tasks,
		// and its events then refresh this view.
		int newCategoryId = (applicationModel.getUserFilterCategoryId() + 1) % 3;
		applicationModel.setUserFilterCategoryId(newCategoryId);
		TASDatabaseUtil.TASUpdateTasksIntentService.startService(getContext().getApplicationContext(), false);
	}

	protected void onRadarRangeLabelClick() {
		TASApplicationModel applicationModel = TASApplication.getApplicationModel();
		// The range toggles between 0 (hours) and 1 (days).
		int newRadarRangeId = (applicationModel.getUserRadarRangeId() + 1) % 2;
		applicationModel.setUserRadarRangeId(newRadarRangeId);
		TASDatabaseUtil.TASUpdateTasksIntentService.startService(getContext().getApplicationContext(), false);
	}

	// ------------------------------------------------------------------------------------------------------------
	// Menu Methods
	// ------------------------------------------------------------------------------------------------------------
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.radar_menu, menu);
	}

	/**
	 * Returns true only for the range item. Other items are left to the caller.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_range:
				onRadarRangeOptionsClick();
				return true;
		}

		return false;
	}

	private void onRadarRangeOptionsClick() {
		// Determine which value is selected
		int selectedIndex = isShowingHours() ? 0 : 1;

		// The options array
		String[] rangeOptions = { TASRadarUtil.getRadarRangeString(0), TASRadarUtil.getRadarRangeString(1) };

		// Show dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(R.string.select_scale)
				.setSingleChoiceItems(rangeOptions, selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The option index is used as the range id directly, because the options
						// array lists range 0 before range 1.
						TASApplication.getApplicationModel().setUserRadarRangeId(which);
						TASDatabaseUtil.TASUpdateTasksIntentService.startService(getContext()
								.getApplicationContext(), false);
						dialog.cancel();
					}
				});
		builder.show();
	}

	// ------------------------------------------------------------------------------------------------------------
	// Helper Methods
	// ------------------------------------------------------------------------------------------------------------
	private static int getPinDrawableId(final TASTask task) {
		int drawableId;

		// Any impact id other than none, low or medium, including unknown ones, gets the
		// high-impact drawable.
		switch (task.impactId) {
			case TASTask.IMPACT_NONE_INDEX:
				drawableId = R.drawable.radar_impact_none;
				break;
			case TASTask.IMPACT_LOW_INDEX:
				drawableId = R.drawable.radar_impact_low;
				break;
			case TASTask.IMPACT_MEDIUM_INDEX:
				drawableId = R.drawable.radar_impact_medium;
				break;
			default:
				drawableId = R.drawable.radar_impact_high;
				break;
		}

		return drawableId;
	}

	// ------------------------------------------------------------------------------------------------------------
	// Sound Methods
	// ------------------------------------------------------------------------------------------------------------
	private void playSound() {
		// Nothing plays while the screen is off, the sound is muted or tasks are still updating,
		// since the counts might not be final yet.
		if (TASApplication.getApplicationModel().isScreenOn() && !TASApplication.getApplicationModel().isSoundMuted()) {
			if (!TASApplication.getApplicationModel().isUpdatingTasks()) {
				// No radar tasks plays the all-clear sound. Tasks that are all before their
				// deadline play the incoming alert. At least one overdue task plays the deadline
				// sound.
				if (TASApplication.getApplicationModel().getRadarTaskCount() == 0) {
					TASApplication.playSound(R.raw.alert_all_clear);
				} else if (TASApplication.getApplicationModel().getRadarTaskDeadlineExceededCount() == 0) {
					TASApplication.playSound(R.raw.alert_incoming_alert);
				} else {
					TASApplication.playSound(R.raw.alert_deadline_reached);
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	// Event Listener Stuff
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public void onEvent(final JSAPropertyChangeEvent event) {
		// updateView runs when the event's property name is one of UPDATE_VIEW_EVENTS.
		boolean updateTasks = event.equals("visible_task_updated") || event.equals("radar_tasks");
		boolean updateView = JSAArrayUtil.contains(UPDATE_VIEW_EVENTS, event.getPropertyName());

		// When tasks are refreshed, the list is reloaded before the pins are rebuilt, so the pins
		// match the current tasks.
		if (updateTasks) {
			updateTasks();
		}
		if (updateTasks) {
			updatePins();
		}
		if (updateView) {
			updateView();
		}
	}

	/**
	 * Pins are recomputed on every tick because their distance depends on the current time.
	 */
	@Override
	public void onTick() {
		updatePins();
	}

	public void setFragmentListener(final FragmentListener listener) {
		mFragmentListener = listener;
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		// No action taken
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
		// No action taken
	}

	@Override
	public void onAnimationStart(final Animation animation) {
		// Show the sweep image with a delay
		Runnable showSweepRunnable = new Runnable() {
			@Override
			public void run() {
				if (mRadarSweepImageView != null) {
					mRadarSweepImageView.setVisibility(View.VISIBLE);
					mRadarSweepImageView.setAlpha(255);
				}
			}
		};
		// The sweep appears 250 ms after the animation starts. The null check covers a sweep view
		// that was never bound.
		postDelayed(showSweepRunnable, 250);
	}
}
