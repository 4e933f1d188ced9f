package com.sytelix.android.tas.eo.model;

import java.util.Date;

/**
 * One deadline alert of a task, due at its date.
 */
public class TASTaskAlarm {

    public final Integer taskId;
    public final Date date;

    public TASTaskAlarm(Integer taskId, Date date) {
        this.taskId = taskId;
        this.date = date;
    }
}
