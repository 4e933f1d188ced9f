package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.widget.Toast;

public class JSAShowToastRunnable implements Runnable {

    private Context mContext;
    private String mText;
    private int mDuration;

    /**
     * Construct a show Toast runnable using the short duration.
     * @param context The context to use to build the text.  Android's getApplicationContext method will be used,
     *                so there is no need for the caller to manage this separately.
     * @param text The text to show.  Can be formatted text.
     */
    public JSAShowToastRunnable(final Context context, final String text) {
        // Only the application context is kept, so a queued runnable does not hold on to an
        // Activity. A null context throws NullPointerException here.
        mContext = context.getApplicationContext();
        mText = text;
        mDuration = Toast.LENGTH_SHORT;
    }

    /**
     * Construct a show Toast runnable using the given duration.
     * @param context The context to use to build the text.  Android's getApplicationContext method will be used,
     *                so there is no need for the caller to manage this separately.
     * @param text The text to show.  Can be formatted text.
     * @param duration How long to display the message.  Either LENGTH_SHORT or LENGTH_LONG.
     */
    public JSAShowToastRunnable(final Context context, final String text, final int duration) {
        mContext = context.getApplicationContext();
        mText = text;
        // duration is stored unchecked and handed straight to Toast.makeText.
        mDuration = duration;
    }

    @Override
    public void run() {
        // Toast.makeText needs a thread with a Looper, so post this runnable to such a thread,
        // usually the main thread.
        Toast.makeText(mContext, mText, mDuration).show();
    }
}
