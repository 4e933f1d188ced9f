package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shows only the child at its index, and fades from one child to the next.
 */
public class JSAAnimatingFrameLayout extends FrameLayout {

    private int mIndex;

    public JSAAnimatingFrameLayout(Context context) {
        super(context);
    }

    public JSAAnimatingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Shows the child at the index, without animation, and hides the others.
     */
    public void setIndex(int index) {
        mIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fades out the child shown and fades in the next one, wrapping to the first after the last.
     */
    public void animateToNext() {
        getChildAt(mIndex).startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
        setIndex((mIndex + 1) % getChildCount());
        getChildAt(mIndex).startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
    }
}
