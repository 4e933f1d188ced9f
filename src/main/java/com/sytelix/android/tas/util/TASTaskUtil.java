package com.sytelix.android.tas.util;

import android.app.Activity;
import android.content.Intent;

import com.sytelix.android.tas.R;

/**
 * Task actions.
 */
public class TASTaskUtil {

    /**
     * Offers the task to other apps as plain text: the name as subject, the notes as text.
     */
    public static void shareTask(Activity activity, String notes, String name) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, notes);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
