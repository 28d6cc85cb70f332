/*
 * Frame layout that forces itself square: it measures as a normal frame layout, then replaces its
 * measured width and height with a single side length chosen from the two measured sides by a
 * flag.
 */
package jalnenia.util.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout {

    private boolean mBiggerSide = false;

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup.LayoutParams params = this.getLayoutParams();

        // Without layout params the measured size from the super pass is kept as is.
        if (null == params)
            return;

        int logicalWidth = this.getMeasuredWidth();
        int logicalHeight = this.getMeasuredHeight();

        // Measured 300 by 500 gives 300 by default, or 500 when the bigger-side flag is set.
        int size = biggerSide() ? Math.max(logicalWidth, logicalHeight) : Math.min(logicalWidth, logicalHeight);

        // Only this view's size changes; children keep the sizes from the super pass.
        this.setMeasuredDimension(size, size);
    }

    public boolean biggerSide() {
        return mBiggerSide;
    }

    public void setBiggerSide(boolean mBiggerSide) {
        this.mBiggerSide = mBiggerSide;
    }
}
