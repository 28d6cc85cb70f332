/*
 * Frame layout whose measured size can be capped: onMeasure lowers the size in each incoming
 * measure spec to a stored maximum, then lets the normal frame measuring run. A maximum of zero
 * leaves that side unbounded.
 */
package jalnenia.util.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * View that ensures its always within a limit
 */
public class BoundedFrameLayout extends FrameLayout {

    /**
     * Caps in pixels, as used in measure specs; only values above zero take effect.
     */
    private int    mMaxWidth       = 0;
    private int    mMaxHeight      = 0;


    public BoundedFrameLayout(Context context) {
        super(context);
    }

    public BoundedFrameLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoundedFrameLayout (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BoundedFrameLayout (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Only an offer larger than the cap changes, e.g. a parent offering 1200 with a cap of 800
        // yields 800, while 600 stays 600.
        if ((mMaxWidth > 0) && (width > mMaxWidth)) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            // The original mode is kept, so an exact spec stays exact at the smaller size.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
        }


        int height = MeasureSpec.getSize(heightMeasureSpec);

        if ((mMaxHeight > 0) && (height > mMaxHeight)) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getMaxWidth() { return mMaxWidth; }
    /**
     * Only stores the cap; it is applied on the next measure pass.
     */
    public void setMaxWidth(int mMaxWidth) {
        this.mMaxWidth = mMaxWidth;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public void setMaxHeight(int mMaxHeight) {
        this.mMaxHeight = mMaxHeight;
    }
}
