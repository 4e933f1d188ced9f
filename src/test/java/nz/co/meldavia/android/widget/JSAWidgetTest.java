/*
 * Robolectric tests for custom widgets. JSAAnimatingFrameLayout shows one child at a time.
 * JSAClearableEditText has a clear button governed by a clear mode. JSACustomArrayAdapter pairs
 * each row view with a JSACustomRowWrapper subclass built from the class it is given. Each test
 * constructs its widget on the application context, calls it directly and checks the visible
 * state.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

@RunWith(RobolectricTestRunner.class)
public class JSAWidgetTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void animatingFrameShowsOnlyTheChildAtItsIndexAndMovesToTheNext() {
        JSAAnimatingFrameLayout frame = new JSAAnimatingFrameLayout(mContext);
        for (int i = 0; i < 3; i++) {
            frame.addView(new View(mContext));
        }
        // setIndex(1) must make child 1 VISIBLE and every other child GONE.
        frame.setIndex(1);
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), visibilities(frame));
        frame.animateToNext();
        assertEquals(2, frame.getIndex());
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE), visibilities(frame));
        // Moving past the last child wraps back to index 0.
        frame.animateToNext();
        assertEquals(0, frame.getIndex());
    }

    /**
     * Collects the children's visibilities in child order so they can be compared with a list.
     */
    private static java.util.List<Integer> visibilities(FrameLayout frame) {
        Integer[] visibilities = new Integer[frame.getChildCount()];
        for (int i = 0; i < visibilities.length; i++) {
            visibilities[i] = frame.getChildAt(i).getVisibility();
        }
        return Arrays.asList(visibilities);
    }

    @Test
    public void clearableEditTextShowsItsClearButtonByModeAndATapOnItClears() {
        JSAClearableEditText editText = new JSAClearableEditText(mContext);
        // Laying out at 300 px wide places the clear button at the right end, where the tap at x
        // 295 lands.
        editText.layout(0, 0, 300, 50);
        editText.setText("Milk");
        // In the default mode the button stays hidden even with text set, and CLEAR_MODE_ALWAYS
        // makes it show.
        assertEquals(false, editText.isClearButtonShown());
        editText.setClearMode(JSAClearableEditText.CLEAR_MODE_ALWAYS);
        assertEquals(true, editText.isClearButtonShown());
        // An ACTION_UP over the button must empty the text, after which the button hides again.
        editText.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 295, 25, 0));
        assertEquals("", editText.getText().toString());
        assertEquals(false, editText.isClearButtonShown());
    }

    /**
     * Public with a single View constructor so the adapter can build it from Wrapper.class.
     * sCreated counts instances to show reuse.
     */
    public static class Wrapper extends JSACustomRowWrapper {
        static int sCreated;
        final TextView mText;

        public Wrapper(View row) {
            super(row);
            sCreated++;
            mText = (TextView) row.findViewById(android.R.id.text1);
        }
    }

    @Test
    public void customAdapterBuildsOneWrapperPerRowViewAndReusesIt() {
        // The anonymous subclass fills a row with the upper-cased item, so the text shows which
        // item was bound last.
        JSACustomArrayAdapter<String, Wrapper> adapter = new JSACustomArrayAdapter<String, Wrapper>(Wrapper.class, mContext,
                android.R.layout.simple_list_item_1, Arrays.asList("a", "b")) {
            @Override
            protected void updateRow(Wrapper rowWrapper, String item) {
                rowWrapper.mText.setText(item.toUpperCase());
            }
        };
        // With no view to convert, the adapter inflates a row and stores a new wrapper as its tag.
        View row = adapter.getView(0, null, new FrameLayout(mContext));
        Wrapper wrapper = (Wrapper) row.getTag();
        assertEquals("A", wrapper.mText.getText().toString());
        // Passing the row back as the convert view must return the same view and wrapper and only
        // rebind it to "B", so the wrapper count stays at 1.
        assertSame(row, adapter.getView(1, row, new FrameLayout(mContext)));
        assertSame(wrapper, row.getTag());
        assertEquals("B", wrapper.mText.getText().toString());
        assertEquals(1, Wrapper.sCreated);
    }
}
