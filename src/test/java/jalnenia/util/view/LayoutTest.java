/*
 * Measures SquareLayout and the bounded layouts inside a FrameLayout given exact sizes. The tests
 * check that a square takes its smaller side, or the bigger one on request, and that a max width
 * or height caps only that dimension.
 */
package jalnenia.util.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lormelin.AppTestBase;

import org.junit.Test;

/**
 * The layouts measured in a real parent, as a screen measures them.
 */
public class LayoutTest extends AppTestBase {

    /**
     * The child fills its parent, so measuring the parent exactly with width × height hands the
     * child the same exact sizes. The parent is only a measuring frame.
     */
    private static void measure(View child, int width, int height) {
        FrameLayout parent = new FrameLayout(child.getContext());
        parent.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void squareTakesItsSmallerOrBiggerSide() {
        SquareLayout square = new SquareLayout(app);
        // From 300 × 200 the square takes the smaller side, giving 200 × 200.
        measure(square, 300, 200);
        assertEquals(200, square.getMeasuredWidth());
        assertEquals(200, square.getMeasuredHeight());

        SquareLayout bigger = new SquareLayout(app);
        bigger.setBiggerSide(true);
        measure(bigger, 300, 200);
        // With the bigger side chosen, the height follows the 300-pixel width.
        assertEquals(300, bigger.getMeasuredHeight());
    }

    @Test
    public void boundedLayoutsStayWithinTheirLimits() {
        BoundedFrameLayout frame = new BoundedFrameLayout(app);
        frame.setMaxWidth(600);
        measure(frame, 1080, 500);
        // A 1080-pixel width is capped at the 600 maximum, while the height stays at the 500
        // given.
        assertEquals(600, frame.getMeasuredWidth());
        assertEquals(500, frame.getMeasuredHeight());

        BoundedLinearLayout linear = new BoundedLinearLayout(app);
        linear.setMaxHeight(400);
        measure(linear, 300, 900);
        assertEquals(300, linear.getMeasuredWidth());
        // A 900-pixel height is capped at 400, while the width keeps the 300 given.
        assertEquals(400, linear.getMeasuredHeight());
    }
}
