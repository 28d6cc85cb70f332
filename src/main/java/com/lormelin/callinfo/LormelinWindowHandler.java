/*
 * Extends the default call info window so that its rating icon and info line follow a NumberRating
 * that may finish loading after the window appears. When showInfo builds the view with showRating
 * set, it looks up the number's rating, subscribes one listener and redraws once at once. Each
 * later rating event redraws through update, and onDestroyView unsubscribes. getCallInfoText
 * builds the same line for callers outside the window.
 */
package com.lormelin.callinfo;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormelin.R;
import com.lormelin.RateActivity;
import com.lormelin.api.rating.NumberRating;
import com.lormelin.api.rating.RatingManager;

import cz.jalnenia.callinfo.CallInfoDefaultWindowHandler;
import cz.jalnenia.callinfo.WindowService;

import org.json.JSONObject;

/**
 * Call info pop-up of the app: it follows the rating of the number while it loads, and its rating
 * button opens the number's rating.
 */
public class LormelinWindowHandler extends CallInfoDefaultWindowHandler {

    private NumberRating mRating = null;
    private TextView mInfo = null;

    /**
     * All four events redraw the same way, because update reads the rating's current state rather
     * than the event.
     */
    private final NumberRating.ApiListener mRatingListener = new NumberRating.ApiListener() {
        @Override
        public void onStart(NumberRating sender) {
            update(sender);
        }

        @Override
        public void onCancel(NumberRating sender) {
            update(sender);
        }

        @Override
        public void onFinish(NumberRating sender, JSONObject json) {
            update(sender);
        }

        @Override
        public void onError(NumberRating sender, Exception error) {
            update(sender);
        }
    };

    /**
     * The line under the name: the firms of the number, or the loading or error text.
     */
    public static String getCallInfoText(Context context, NumberRating rating) {
        // Loading is checked first, then a load error, and only when neither applies are the firm
        // names shown.
        if (rating.isLoading()) {
            return context.getString(R.string.rating_loading);
        }
        if (rating.getLoadError() != null) {
            return context.getString(R.string.load_error);
        }
        return rating.getFirmNames(2, null);
    }

    @Override
    protected View showInfo(WindowService service, int imageRes, CharSequence phoneNumber, CharSequence callType,
                            CharSequence name, CharSequence callInfo, int ratingIcon, boolean showRating) {
        View root = super.showInfo(service, imageRes, phoneNumber, callType, name, callInfo, ratingIcon, showRating);
        // Kept for update, which writes the info line without looking the view up again.
        mInfo = root.findViewById(R.id.callInfo);
        if (showRating) {
            // The displayed number is turned into a String to find the rating stored for it.
            mRating = RatingManager.getInstance(service).getNumberRating(String.valueOf(phoneNumber));
            mRating.addListener(mRatingListener);
            // the rating may have loaded since the window was asked for
            update(mRating);
        }
        return root;
    }

    @Override
    public void onDestroyView(WindowService service) {
        // After this, rating events no longer reach update for a view that is gone.
        if (mRating != null) {
            mRating.removeListener(mRatingListener);
            mRating = null;
        }
        super.onDestroyView(service);
    }

    @Override
    protected void onRatingButtonClick(WindowService service, CharSequence phoneNumber) {
        // Opens the rating screen for the number before the default button handling runs.
        RateActivity.open(service, phoneNumber);
        super.onRatingButtonClick(service, phoneNumber);
    }

    private void update(NumberRating rating) {
        ImageView ratingIcon = getRatingIcon();
        // Without a rating icon there is nothing to redraw, so mInfo is left alone.
        if (ratingIcon == null) {
            return;
        }
        ratingIcon.setImageResource(rating.getRatingIcon());
        mInfo.setText(getCallInfoText(ratingIcon.getContext(), rating));
    }
}
