package cz.jalnenia.callinfo;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

/**
 * Default <tt>WindowHandler</tt> that popups call info.
 */
public class CallInfoDefaultWindowHandler implements WindowHandler
{
    /**
     * Bundle keys shared by createCallInfoData and onCreateView; a key renamed on only one side is
     * silently read as its default.
     */
    public static final String CALL_INFO_IMAGE = "CallInfoImage";
    public static final String CALL_INFO_NUMBER = "CallInfoNumber";
    public static final String CALL_INFO_TYPE = "CallInfoType";
    /**
     * This is the only call type compared in showInfo. Any other value, including "incoming" and
     * null, gets the incoming title.
     */
    public static final String CALL_INFO_TYPE_OUTGOING = "outgoing";
    public static final String CALL_INFO_NAME = "CallInfoName";
    public static final String CALL_INFO_TEXT = "CallInfoText";
    public static final String CALL_INFO_RATING_ICON = "CallInfoRatingIcon";
    public static final String CALL_INFO_RATING_BUTTON = "CallInfoRatingButton";

    private ImageView mRatingIcon = null;

    /**
     * Creates call-info data to be passed to {@link #onCreateView}.
     * 
     * @param image image resource identifier for the call-info image.
     * @param phoneNumber phone number for which the call-info are showed.
     * @param outgoing <code>true</code> for an outgoing call, <code>false</code> for an incoming one.
     * @param name name of the call.
     * @param callInfo additional call-info.
     * 
     * @return <tt>Bundle</tt> with that stores specified call-info data.
     */
    public static Bundle createCallInfoData( int image, CharSequence phoneNumber, boolean outgoing, CharSequence name,
            CharSequence callInfo )
    {
        Bundle data = new Bundle();

        data.putInt( CALL_INFO_IMAGE, image );
        data.putCharSequence( CALL_INFO_NUMBER, phoneNumber );
        data.putCharSequence( CALL_INFO_TYPE, outgoing ? CALL_INFO_TYPE_OUTGOING : "incoming" );
        data.putCharSequence( CALL_INFO_NAME, name );
        data.putCharSequence( CALL_INFO_TEXT, callInfo );

        return data;
    }

    /**
     * Creates call-info data to be passed to {@link #onCreateView}. The rating button is shown when
     * {@code ratingIcon} is positive.<br>
     * 
     * See {@link #createCallInfoData(int, CharSequence, boolean, CharSequence, CharSequence)} for more info.
     * 
     * @param ratingIcon rating icon resource identifier for the call-info popup window.
     * 
     * @see #createCallInfoData(int, CharSequence, boolean, CharSequence, CharSequence)
     */
    public static Bundle createCallInfoData( int image, CharSequence phoneNumber, boolean outgoing, CharSequence name,
            CharSequence callInfo, int ratingIcon )
    {
        // A rating icon of 0 (no resource) hides the button, and any positive resource id shows
        // it.
        return createCallInfoData( image, phoneNumber, outgoing, name, callInfo, ratingIcon, ratingIcon > 0 );
    }

    /**
     * Creates call-info data to be passed to {@link #onCreateView}.<br>
     * 
     * See {@link #createCallInfoData(int, CharSequence, boolean, CharSequence, CharSequence)} for more info.
     * 
     * @param ratingIcon rating icon resource identifier for the call-info popup window.
     * @param showRatingButton if <code>true</code>, the rating button will be popuped.
     * 
     * @see #createCallInfoData(int, CharSequence, boolean, CharSequence, CharSequence)
     */
    public static Bundle createCallInfoData( int image, CharSequence phoneNumber, boolean outgoing, CharSequence name,
            CharSequence callInfo, int ratingIcon, boolean showRatingButton )
    {
        Bundle data = createCallInfoData( image, phoneNumber, outgoing, name, callInfo );

        // Stored even when the button is hidden, so the icon view still gets this resource.
        data.putInt( CALL_INFO_RATING_ICON, ratingIcon );
        data.putBoolean( CALL_INFO_RATING_BUTTON, showRatingButton );

        return data;
    }

    @Override
    public void onCreateView( WindowService service, Bundle data )
    {
        // With no data, no view is added and no popup appears.
        if( data == null )
        {
            return;
        }

        // Missing keys fall back to 0, null or false. A Bundle from the five-argument creator
        // therefore hides the rating button and sets icon resource 0, which leaves the icon empty.
        showInfo( service, data.getInt( CALL_INFO_IMAGE, 0 ), data.getCharSequence( CALL_INFO_NUMBER, null ),
                data.getCharSequence( CALL_INFO_TYPE, null ), data.getCharSequence( CALL_INFO_NAME, null ),
                data.getCharSequence( CALL_INFO_TEXT, null ), data.getInt( CALL_INFO_RATING_ICON, 0 ),
                data.getBoolean( CALL_INFO_RATING_BUTTON, false ) );
    }

    @Override
    public void onDestroyView( WindowService service )
    {
        // Cleared first so that getRatingIcon returns null once the popup is gone, even when no
        // view was added.
        mRatingIcon = null;

        List<View> viewArray = service.getViewArray();
        if( viewArray.isEmpty() )
        {
            return;
        }

        // Save the window parameters of the popup
        WindowManager.LayoutParams params = WindowService.getWindowParams( viewArray.get( 0 ).getLayoutParams() );
        // Only the first view's parameters are saved, under the same "callInfo" key that showInfo
        // passes to loadParams.
        service.saveParams( "callInfo", params );
    }

    /**
     * Method that is called when the <tt>WindowService</tt> is about to to show call info.
     * 
     * @param service reference to the <tt>WindowService</tt>.
     * @param imageRes image resource identifier for the call-info image.
     * @param phoneNumber phone number for which the call-info are showed.
     * @param callType call-type for which the info are showed (incoming or outgoing).
     * @param name name of the call.
     * @param callInfo additional call-info.
     * 
     * @return Root view object of the <tt>WindowService</tt> popup window.
     */
    protected View showInfo( WindowService service, int imageRes, CharSequence phoneNumber, CharSequence callType,
            CharSequence name, CharSequence callInfo, int ratingIcon, boolean showRating )
    {
        // Create views from the layout
        View root = LayoutInflater.from( service ).inflate( R.layout.call_info_popup, null );
        // Only the close button is null-checked. The other views must exist in the layout, or the
        // calls below throw NullPointerException.
        View closeButton = root.findViewById( R.id.buttonClose );
        View ratingButton = root.findViewById( R.id.buttonRating );
        ImageView image = root.findViewById( R.id.image );
        TextView title = root.findViewById( R.id.title );
        TextView nameView = root.findViewById( R.id.name );
        TextView info = root.findViewById( R.id.callInfo );
        mRatingIcon = root.findViewById( R.id.ratingIcon );

        // Set window to be top-left aligned
        WindowManager.LayoutParams params = WindowService.getWindowParams( root.getLayoutParams() );
        // This is the default position, given to loadParams together with the "callInfo" key.
        params.gravity = Gravity.TOP | Gravity.LEFT;

        // Add the view
        service.addView( root, service.loadParams( "callInfo", params ) );

        // Handle click events
        ClickListener listener = new ClickListener( service, phoneNumber );

        if( closeButton != null )
        {
            closeButton.setOnClickListener( listener );
        }

        // Set fields
        image.setImageResource( imageRes );

        int title_text_id = R.string.call_info_popup_incoming;
        if( CALL_INFO_TYPE_OUTGOING.equals( callType ) )
        {
            title_text_id = R.string.call_info_popup_outgoing;
        }
        // The phone number fills the format argument of the title string; the name goes in the
        // view with id name.
        title.setText( service.getString( title_text_id, phoneNumber ) );
        nameView.setText( name );
        info.setText( callInfo );

        mRatingIcon.setImageResource( ratingIcon );

        if( showRating )
        {
            // The rating button gets a listener only when it is shown.
            ratingButton.setOnClickListener( listener );
        }
        else
        {
            ratingButton.setVisibility( View.GONE );
        }

        return root;
    }

    /**
     * Returns reference to rating icon in the popup window.
     * 
     * @return <tt>ImageView</tt> object that points to rating icon in popup window.
     */
    public ImageView getRatingIcon()
    {
        return mRatingIcon;
    }

    /**
     * Method that is called when the popup window's close button is clicked.
     * 
     * @param service reference to the <tt>WindowService</tt>.
     * @param phoneNumber phone number for which the call-info are showed.
     */
    protected void onCloseButtonClick( WindowService service, CharSequence phoneNumber )
    {
        if( service != null )
        {
            // Closing the popup stops the whole service.
            service.stopSelf();
        }
    }

    /**
     * Method that is called when the popup window's rating button is clicked.
     * 
     * @param service reference to the <tt>WindowService</tt>.
     * @param phoneNumber phone number for which the call-info are showed.
     */
    protected void onRatingButtonClick( WindowService service, CharSequence phoneNumber )
    {
        // By default, rating only closes the popup; subclasses override this to react to a rating.
        onCloseButtonClick( service, phoneNumber );
    }

    /**
     * Listener for click events of this <tt>WindowHandler</tt> root view.
     */
    protected class ClickListener implements View.OnClickListener
    {
        private WindowService mService = null;
        private CharSequence mNumber = null;

        /**
         * Constructor.
         * 
         * @param service reference to the <tt>WindowService</tt>.
         * @param number phone number for which the call-info are showed.
         */
        public ClickListener( WindowService service, CharSequence number )
        {
            mService = service;
            mNumber = number;
        }

        @Override
        public void onClick( View view )
        {
            if( view == null )
            {
                return;
            }

            // Clicks on any other view are ignored.
            final int viewId = view.getId();

            if( viewId == R.id.buttonClose )
            {
                onCloseButtonClick( mService, mNumber );
            }
            else if( viewId == R.id.buttonRating )
            {
                onRatingButtonClick( mService, mNumber );
            }
        }
    }

    @Override
    public void requestAppPermision(Context context, PermissionListener listener, String... permissions) {
        CallWindowManager.requestPermissions(context, listener, permissions);
    }


}
