/*
 * Binds TASTask to a typed database table through JSATypedDbBase, passing the schema version on.
 */
package com.sytelix.android.tas.eo.database.table;

import com.sytelix.android.tas.eo.model.TASTask;

import java.util.Date;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.database.JSATypedDbHelper;

public class TASDbTask extends JSATypedDbBase<TASTask> {

    public TASDbTask(JSATypedDbHelper databaseHelper, int currentVersion) {
        super(databaseHelper, TASTask.class, currentVersion);
    }

    /**
     * Named by TASTask.creationDate's defaultValueMethodName; each call returns a fresh current
     * time.
     */
    public Date getDefaultColumnValueNow(TASTask instance) {
        return new Date();
    }

}
