/*
 * Keeps the right compound drawable in step with the text, the focus and the clear mode, and
 * treats a touch on that drawable as a request to clear the text. setClearMode, onTextChanged and
 * onFocusChanged each recompute isClearButtonShown and then set or remove the icon.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear button at its right end while it holds text; a tap on the button
 * empties it. The clear mode says when the button shows.
 */
public class JSAClearableEditText extends EditText {

    public static final int CLEAR_MODE_NEVER = 0;
    public static final int CLEAR_MODE_WHILE_EDITING = 1;
    public static final int CLEAR_MODE_ALWAYS = 2;

    /**
     * By default the button shows only while the field has both focus and text.
     */
    private int mClearMode = CLEAR_MODE_WHILE_EDITING;

    public JSAClearableEditText(Context context) {
        super(context);
    }

    public JSAClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClearMode(int clearMode) {
        mClearMode = clearMode;
        updateClearButton();
    }

    public boolean isClearButtonShown() {
        return length() != 0 && (mClearMode == CLEAR_MODE_ALWAYS || (mClearMode == CLEAR_MODE_WHILE_EDITING && isFocused()));
    }

    private void updateClearButton() {
        // Resource 0 leaves the right slot empty; the other three slots are always cleared.
        setCompoundDrawablesWithIntrinsicBounds(0, 0,
                isClearButtonShown() ? android.R.drawable.ic_menu_close_clear_cancel : 0, 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearButton();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area runs from the edge of the total right padding, which includes the drawable,
        // to the view's right edge. Every event in it is consumed, so a tap there does not move
        // the cursor.
        if (isClearButtonShown() && event.getX() >= getWidth() - getTotalPaddingRight()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The text is cleared only on ACTION_UP, and the onTextChanged call that follows
                // hides the button.
                setText("");
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
