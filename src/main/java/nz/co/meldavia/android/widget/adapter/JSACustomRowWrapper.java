package nz.co.meldavia.android.widget.adapter;

import android.view.View;

/**
 * Holds one row view of a JSACustomArrayAdapter and the views found in it.
 */
public class JSACustomRowWrapper {

    private final View mRow;

    public JSACustomRowWrapper(View row) {
        mRow = row;
    }

    public View getRow() {
        return mRow;
    }
}
