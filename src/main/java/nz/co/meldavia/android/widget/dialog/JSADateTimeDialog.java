package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A JSADialog with OK and Cancel buttons that picks a date, and optionally a time of day.
 */
public class JSADateTimeDialog extends JSADialog {

    protected final DatePicker mDatePicker;
    protected final TimePicker mTimePicker;

    /**
     * @param pickTime whether the time of day is picked too; otherwise the date's time is kept
     */
    protected JSADateTimeDialog(Context context, Date date, boolean pickTime) {
        super(context, true, null, new DecisionDialogConfigurator());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        mDatePicker = new DatePicker(context);
        mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        mTimePicker = new TimePicker(context);
        mTimePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setMinute(calendar.get(Calendar.MINUTE));
        mTimePicker.setVisibility(pickTime ? View.VISIBLE : View.GONE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mDatePicker);
        layout.addView(mTimePicker);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        setView(scrollView);
    }

    public static JSADateTimeDialog create(Context context, String title, Date date, boolean pickTime) {
        JSADateTimeDialog dialog = new JSADateTimeDialog(context, date, pickTime);
        dialog.setTitle(title);
        return dialog;
    }

    /**
     * @return the date picked, at the time picked, to the minute
     */
    public Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mTimePicker.getHour(),
                mTimePicker.getMinute());
        return calendar.getTime();
    }
}
