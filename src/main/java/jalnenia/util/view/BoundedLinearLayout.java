/*
 * Linear layout with optional width and height caps: before the normal linear measuring, each
 * measure spec whose size exceeds its cap is rebuilt at the cap with the same mode. A cap of zero
 * means no limit on that side.
 */
package jalnenia.util.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * View that ensures its always within a limit
 */
public class BoundedLinearLayout extends LinearLayout {

    /**
     * Pixel caps compared against measure spec sizes; zero or below disables the cap.
     */
    private int    mMaxWidth       = 0;
    private int    mMaxHeight      = 0;


    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // A spec of 900 with a cap of 640 is rebuilt as 640, so children are laid out within 640;
        // smaller offers pass through unchanged.
        if ((mMaxWidth > 0) && (width > mMaxWidth)) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
        }


        int height = MeasureSpec.getSize(heightMeasureSpec);

        if ((mMaxHeight > 0) && (height > mMaxHeight)) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, mode);
        }

        // Children are measured against the clamped specs, not the originals.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getMaxWidth() { return mMaxWidth; }
    /**
     * The new cap is used from the next measure pass onward.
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
