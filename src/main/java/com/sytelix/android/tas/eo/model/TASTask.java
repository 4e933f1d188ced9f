/*
 * Models one task as a serializable row whose annotated public fields map to database columns,
 * with small integer codes for status, impact and alert level. Static lookups turn each code into
 * a display string, a drawable or a preference key, reading the application context. For impact
 * labels they also read the default shared preferences, so the user can rename impact levels.
 * Instance getters hand the task's own fields to those lookups, and getTaskAlarms derives the
 * future reminder times before the deadline that the alert code selects. Identity in equals and
 * hashCode rests on the database id alone.
 */
package com.sytelix.android.tas.eo.model;

import android.preference.PreferenceManager;

import com.sytelix.android.tas.R;
import com.sytelix.android.tas.core.TASApplication;
import com.sytelix.android.tas.util.TASCategoryUtil;
import com.sytelix.android.tas.util.TASTimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase.DatabaseColumn;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Serializable so a task can travel as an Intent extra, as TASAddEditTaskFragmentActivity does
 * with putExtra and getSerializableExtra.
 */
public class TASTask implements Serializable {
    private static final long serialVersionUID = -5756210818834699034L;

    /**
     * Null until assigned; equals and hashCode depend only on this field.
     */
    @DatabaseColumn(isPrimaryKeyAutoIncremented = true)
    public Integer id;

    @DatabaseColumn
    public String taskName;

    @DatabaseColumn(defaultValueMethodName = "getDefaultColumnValueNow")
    public Date creationDate;

    @DatabaseColumn
    public Date closedDate;

    @DatabaseColumn
    public Date deadline;

    /**
     * The code fields start at -1, which matches no constant below, so the lookups give null or 0
     * for them until a real code is set.
     */
    @DatabaseColumn
    public int categoryId = -1;

    @DatabaseColumn
    public int statusId = -1;

    @DatabaseColumn
    public int alertId = -1;

    @DatabaseColumn
    public int impactId = -1;

    @DatabaseColumn
    public String notes;

    @DatabaseColumn
    public int lastListIndex;

    public static final int STATUS_CLOSED_INDEX = 0;
    public static final int STATUS_OPEN_INDEX = 1;

    public static final int IMPACT_NONE_INDEX = 0;
    public static final int IMPACT_LOW_INDEX = 1;
    public static final int IMPACT_MEDIUM_INDEX = 2;
    public static final int IMPACT_HIGH_INDEX = 3;

    /**
     * Alert codes for alertId, naming the hour marks before the deadline at which getTaskAlarms
     * places reminders: 8 and 1 hours, or 24, 8 and 1 hours.
     */
    public static final int ALERT_INDEX_OFF = 0;
    public static final int ALERT_INDEX_8_1 = 1;
    public static final int ALERT_INDEX_24_8_1 = 2;

    /**
     * Only STATUS_OPEN_INDEX counts as open, so the initial -1 is neither open nor closed.
     */
    public boolean isOpen(){
        return statusId == STATUS_OPEN_INDEX;
    }

    public String getCategoryString(){
        return TASCategoryUtil.getCategoryString(categoryId);
    }

    public String getImpactString(){
        return TASTask.getImpactStringForIndex(impactId);
    }

    public int getImpactImage(){
        return TASTask.getImpactImageForImpactIndex(impactId);
    }

    public String getAlertString(){
        return TASTask.getAlertStringForIndex(alertId);
    }

    public String getStatusString() {
        return TASTask.getStatusStringForIndex(statusId);
    }

    /**
     * Two tasks are equal when their ids match, whatever their other fields hold; anything that is
     * not a TASTask is unequal.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (!(o instanceof TASTask)){
            isEqual = false;
        } else {
            TASTask t = (TASTask) o;
            isEqual = JSAObjectUtil.equals(id, t.id);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes only id, in step with equals; a null id hashes to 0.
        int hashCode;
        if (id == null){
            hashCode = 0;
        } else {
            hashCode = id.hashCode();
        }
        return hashCode;
    }

    /** Returns a list of alarms for the task, using its 'deadline' and 'alertId'. */
    public List<TASTaskAlarm> getTaskAlarms(){
        List<TASTaskAlarm> taskAlarms = new ArrayList<TASTaskAlarm>();
        Calendar cal = Calendar.getInstance();
        // deadline must be set: setTime is handed it directly, so a null deadline fails here.
        // Seconds are zeroed so each alarm lands on a whole minute.
        cal.setTime(deadline);
        cal.set(Calendar.SECOND, 0);

        Date now = new Date();
        switch (alertId){
            case TASTask.ALERT_INDEX_8_1:
                // Each step moves back from the previous mark, not from the deadline, so steps of
                // 1 then 7 hours give the 1- and 8-hour marks, and only marks still in the future
                // are kept. Example: a deadline of 18:30 gives 17:30, then 10:30.
                cal.set(Calendar.HOUR, cal.get(Calendar.HOUR)-1);
                if (cal.getTime().after(now)){
                    taskAlarms.add(new TASTaskAlarm(id, cal.getTime()));
                }

                // 8
                cal.set(Calendar.HOUR, cal.get(Calendar.HOUR)-7);
                if (cal.getTime().after(now)){
                    taskAlarms.add(new TASTaskAlarm(id, cal.getTime()));
                }
                break;
            case TASTask.ALERT_INDEX_24_8_1:
                cal.set(Calendar.HOUR, cal.get(Calendar.HOUR)-1);
                if (cal.getTime().after(now)){
                    taskAlarms.add(new TASTaskAlarm(id, cal.getTime()));
                }

                // 8
                cal.set(Calendar.HOUR, cal.get(Calendar.HOUR)-7);
                if (cal.getTime().after(now)){
                    taskAlarms.add(new TASTaskAlarm(id, cal.getTime()));
                }

                // 24
                cal.set(Calendar.HOUR, cal.get(Calendar.HOUR)-16);
                if (cal.getTime().after(now)){
                    taskAlarms.add(new TASTaskAlarm(id, cal.getTime()));
                }
                break;
            case TASTask.ALERT_INDEX_OFF:
                // Any other alert code, including the initial -1, matches no case and yields an
                // empty list.
                break;
        }

        return taskAlarms;
    }

    public String getDeadlineInHoursOrMinutes() {
        return TASTimeUtil.getTimeDescriptionCurrentToGiven(
                TASApplication.getInstance().getApplicationContext(), deadline);
    }

    /**
     * Impact labels can be renamed by the user: each level reads its key from the default shared
     * preferences and falls back to the built-in resource string. An unknown code returns null.
     */
    public static String getImpactStringForIndex(int impactId) {
        String impactString = null;
        if (impactId == TASTask.IMPACT_NONE_INDEX){
            impactString = PreferenceManager.getDefaultSharedPreferences(
                    TASApplication.getInstance().getApplicationContext())
                    .getString("pref_impact_none",
                            TASApplication.getInstance().getApplicationContext().getString(R.string.none));
        } else if (impactId == TASTask.IMPACT_LOW_INDEX){
            impactString = PreferenceManager.getDefaultSharedPreferences(
                    TASApplication.getInstance().getApplicationContext())
                    .getString("pref_impact_low",
                            TASApplication.getInstance().getApplicationContext().getString(R.string.low));
        } else if (impactId == TASTask.IMPACT_MEDIUM_INDEX){
            impactString = PreferenceManager.getDefaultSharedPreferences(
                    TASApplication.getInstance().getApplicationContext())
                    .getString("pref_impact_medium",
                            TASApplication.getInstance().getApplicationContext().getString(R.string.medium));
        } else if (impactId == TASTask.IMPACT_HIGH_INDEX){
            impactString = PreferenceManager.getDefaultSharedPreferences(
                    TASApplication.getInstance().getApplicationContext())
                    .getString("pref_impact_high",
                            TASApplication.getInstance().getApplicationContext().getString(R.string.high));
        }
        return impactString;
    }

    /**
     * Unknown codes return 0, not a drawable id.
     */
    public static int getImpactImageForImpactIndex(int impactId) {
        int impactImage = 0;
        if (impactId == TASTask.IMPACT_NONE_INDEX){
            impactImage = R.drawable.impact_none;
        } else if (impactId == TASTask.IMPACT_LOW_INDEX){
            impactImage = R.drawable.impact_low;
        } else if (impactId == TASTask.IMPACT_MEDIUM_INDEX){
            impactImage = R.drawable.impact_medium;
        } else if (impactId == TASTask.IMPACT_HIGH_INDEX){
            impactImage = R.drawable.impact_high;
        }
        return impactImage;
    }

    /**
     * An unknown code returns null.
     */
    public static String getAlertStringForIndex(int alertId) {
        String alertString = null;
        if (alertId == TASTask.ALERT_INDEX_8_1){
            alertString = TASApplication.getInstance().getApplicationContext().getString(R.string._8_1_hour_mark);
        } else if (alertId == TASTask.ALERT_INDEX_24_8_1){
            alertString = TASApplication.getInstance().getApplicationContext().getString(R.string._24_8_1_hour_marks);
        } else if (alertId == TASTask.ALERT_INDEX_OFF){
            alertString = TASApplication.getInstance().getApplicationContext().getString(R.string.off);
        }
        return alertString;
    }

    /**
     * An unknown code, such as the initial -1, returns null.
     */
    public static String getStatusStringForIndex(int statusId) {
        String statusString = null;
        if (statusId == TASTask.STATUS_OPEN_INDEX){
            statusString = TASApplication.getInstance().getApplicationContext().getString(R.string.open);
        } else if (statusId == TASTask.STATUS_CLOSED_INDEX){
            statusString = TASApplication.getInstance().getApplicationContext().getString(R.string.closed);
        }
        return statusString;
    }

    /**
     * Returns the same preference keys that getImpactStringForIndex reads, so the two must be kept
     * in step when a level is added; unknown codes give null.
     */
    public static String getImpactPreferenceStringForIndex(int index) {
        String impactPrefkey = null;
        if (index == TASTask.IMPACT_NONE_INDEX){
            impactPrefkey = "pref_impact_none";
        } else if (index == TASTask.IMPACT_LOW_INDEX){
            impactPrefkey = "pref_impact_low";
        } else if (index == TASTask.IMPACT_MEDIUM_INDEX){
            impactPrefkey = "pref_impact_medium";
        } else if (index == TASTask.IMPACT_HIGH_INDEX){
            impactPrefkey = "pref_impact_high";
        }
        return impactPrefkey;
    }

    @Override
    public String toString(){
        // Falls back to the class name when unnamed; a task named Report at list index 2 reads as
        // Report, its impact label in parentheses, then [2], and an unknown impact shows as null.
        String taskName = this.taskName;
        if (taskName == null){
            taskName = this.getClass().getSimpleName();
        }
        return taskName + " (" + getImpactString() + ") [" + lastListIndex + "]";
    }

}
