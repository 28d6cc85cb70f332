/*
 * Settings screen that shows stored user preferences as switches and writes each toggle back
 * through UserManager. Toggling the call-info or number-rating switch also shows or hides that
 * feature's sub-settings. A country row opens a picker and stores the chosen country and dial
 * prefix. After phone-state and contacts permissions are granted, one settings row is built per
 * active SIM slot, up to two. On API 22+ these rows are rebuilt when subscriptions change. A
 * shared listener turns the call-log state of all SIM rows into one notification and sending
 * decision. A static demo flag can switch on every built SIM's call log once.
 */
package com.lormelin.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormelin.LormelinApplication;
import com.lormelin.R;
import com.lormelin.api.user.UserManager;
import com.lormelin.holder.SettingsItemViewHolder;
import com.lormelin.settings.SimSettings;
import com.gun0912.tedpermission.PermissionListener;
import com.mukesh.countrypicker.fragments.CountryPicker;
import com.mukesh.countrypicker.interfaces.CountryPickerListener;

import cz.jalnenia.callinfo.CallWindowManager;

import jalnenia.util.Util;
import jalnenia.util.UtilContext;
import jalnenia.util.UtilRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Parent layout that receives one inflated sim_settings row per active SIM slot.
     */
    private ViewGroup mSettingsContainer = null;
    private CompoundButton mCallInfoSwitch = null;
    private CompoundButton mCallInfoShowOutgoingSwitch = null;
    private CompoundButton mCallInfoDeviceContactsSwitch = null;
    private CompoundButton mRatingSwitch = null;
    private CompoundButton mRatingTopicsSwitch = null;
    private CompoundButton mRatingCommentSwitch = null;
    private CompoundButton mCallInfoDeviceContactRatingSwitch = null;
    private CompoundButton mOnBootStartSwitch = null;
    private TextView countryEditText=null;
    private TextView prefixText=null;
    /**
     * Sub-setting blocks whose visibility follows the rating and call-info master switches.
     */
    private View mRatingSettings = null;
    private View mCallInfoSettings = null;

    /**
     * One entry per SIM slot, capped at two; null means the slot has no row (not built yet or
     * inactive). Arrays.asList gives a fixed-size list, so only set() is usable here, and add or
     * remove would throw.
     */
    private final List<SimSettings> mSimSettingsList = Arrays.asList(
            null,
            null
    );

     /**
      * Index-aligned with mSimSettingsList: entry i holds the inflated view for the SimSettings at
      * index i, so both lists are set and cleared together.
      */
     private final List<ViewGroup> mSimSettingsViewList = Arrays.asList(
             null,
             null
    );
    /**
     * Static, so it is shared by every instance; set through setDemoActivate and cleared by the
     * first checkDemoAvailable call, which makes one activation apply only once.
     */
    static boolean DEMO_ENABLED = false;

    /**
     * Shared by every SIM row; on any change it checks all built slots, not just the one that
     * changed. Example: slot 0 off and slot 1 on gives true, the loop stops at slot 1, and
     * call-log sending stays enabled.
     */
    private final SimSettings.StateListener mSimSettingsListener = new SimSettings.StateListener() {
        @Override
        public void onStateChange(SimSettings simSettings) {
            boolean callHistoryEnabled = false;
            for (SimSettings settings : mSimSettingsList) {
                // Null slots are inactive or not yet built and must not count toward the decision.
                if (settings == null)
                    continue;

                if (settings.isCallLogEnabled()) {
                    callHistoryEnabled = true;
                    break;
                }
            }

            SimSettings.callHistoryNotification(getContext(), callHistoryEnabled);
            // fire AFTER notification is updated

            LormelinApplication.enableCallLogSending(getContext(), callHistoryEnabled);
            LormelinApplication.sendCallLogStatus(getContext(), callHistoryEnabled);
        }
    };
    /**
     * Stays null below API 22, so both registration and removal test it first.
     */
    private SubscriptionManager.OnSubscriptionsChangedListener mSubscriptionListener = null;

    public SettingsFragment() {
        // OnSubscriptionsChangedListener exists only from API 22 (LOLLIPOP_MR1), so the anonymous
        // subclass may only be created behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mSubscriptionListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                @Override
                public void onSubscriptionsChanged() {
                    super.onSubscriptionsChanged();
                    // Re-runs the slot scan; rows for still-active slots are left as they are, so
                    // only added or removed SIMs change the screen.
                    updateSimSettingsUi(getArguments());
                }
            };
        }
    }

    public static void setDemoActivate(boolean demo)
    {
        DEMO_ENABLED=demo;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view == null)
            return;

        mSettingsContainer = view.findViewById(R.id.container);

        // Each setChecked in setupSettingsSwitches runs before its listener is attached, so
        // onCheckedChanged never fires during setup. The initial sub-setting visibility is
        // therefore set by hand below, once both blocks have been looked up.
        setupSettingsSwitches(view);
        prepareClickRows(view);

        mRatingSettings = view.findViewById(R.id.ratingSettings);
        mCallInfoSettings = view.findViewById(R.id.callInfoSettings);

        showNumberRatingSettings(mRatingSwitch.isChecked());
        Util.showView(mCallInfoSettings, mCallInfoSwitch.isChecked());

        // SIM rows need READ_PHONE_STATE to read slot and subscription state, so they are built
        // only in the granted callback.
        UtilContext.requestPermissions(getActivity(),
                                       "If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]",
                                       new PermissionListener() {
                                              @Override
                                              public void onPermissionGranted() {
                                                  // the demo turns on the call log of the SIM rows built here
                                                  updateSimSettingsUi(savedInstanceState);
                                                  checkDemoAvailable();

                                                  try {
                                                      if (mSubscriptionListener != null) {
                                                          // Registered only after the first row build, so
                                                          // later subscription changes update rows that
                                                          // already exist. A failure is logged and the screen
                                                          // keeps the rows built so far.
                                                          SubscriptionManager.from(getActivity()).addOnSubscriptionsChangedListener(mSubscriptionListener);
                                                      }
                                                  } catch (Exception e) {
                                                      Log.e(SettingsFragment.this.getClass().getSimpleName(), "Failed to register subscription listener: " + e);
                                                  }
                                              }

                                              @Override
                                              public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                                  // No rows are built on denial, so on a first request
                                                  // this only clears the demo flag.
                                                  checkDemoAvailable();
                                              }
                                          },
                                          Manifest.permission.READ_PHONE_STATE,
                                          Manifest.permission.READ_CONTACTS);
    }

    /**
     * For every built SIM slot, turns the call log on in its settings and ticks the row's switch
     * when a holder exists. The flag is reset afterwards whether or not any slot was present.
     */
    public void checkDemoAvailable()
    {
        if (DEMO_ENABLED)
            for (SimSettings simSettings : mSimSettingsList) {
                if (simSettings == null)
                    continue;
                if(DEMO_ENABLED) {
                    simSettings.setCallLogEnabled(true);
            if (simSettings.getmSettingsHolder() !=null)
                simSettings.getmSettingsHolder().setChecked(true);
                }
            }

        DEMO_ENABLED=false;
    }

    /**
     * Every switch is read from UserManager first and only then given this fragment as its
     * listener, so restoring state writes nothing back. All eight switches share onCheckedChanged,
     * which tells them apart by view id.
     */
    protected void setupSettingsSwitches(final View view) {

        UserManager manager = UserManager.getInstance(getContext());

        mCallInfoSwitch = view.findViewById(R.id.callInfoSwitch);
        mCallInfoSwitch.setChecked(manager.isCallInfoEnabled());
        mCallInfoSwitch.setOnCheckedChangeListener(this);

        mCallInfoShowOutgoingSwitch = view.findViewById(R.id.callInfoShowOutgoingSwitch);
        mCallInfoShowOutgoingSwitch.setChecked(manager.isCallInfoShowOutgoingEnabled());
        mCallInfoShowOutgoingSwitch.setOnCheckedChangeListener(this);

        mCallInfoDeviceContactsSwitch = view.findViewById(R.id.callInfoDeviceContactsSwitch);
        mCallInfoDeviceContactsSwitch.setChecked(manager.isCallInfoDeviceContactsEnabled());
        mCallInfoDeviceContactsSwitch.setOnCheckedChangeListener(this);

        mRatingSwitch = view.findViewById(R.id.numberRatingSwitch);
        mRatingSwitch.setChecked(manager.isRatingEnabled());
        mRatingSwitch.setOnCheckedChangeListener(this);

        mRatingTopicsSwitch = view.findViewById(R.id.ratingTopicsSwitch);
        mRatingTopicsSwitch.setChecked(manager.isRatingTopicEnabled());
        mRatingTopicsSwitch.setOnCheckedChangeListener(this);

        mRatingCommentSwitch = view.findViewById(R.id.ratingCommentSwitch);
        mRatingCommentSwitch.setChecked(manager.isRatingCommentEnabled());
        mRatingCommentSwitch.setOnCheckedChangeListener(this);

        mCallInfoDeviceContactRatingSwitch = view.findViewById(R.id.callInfoDeviceContactRatingSwitch);
        mCallInfoDeviceContactRatingSwitch.setChecked(manager.isDeviceContactRatingEnabled());
        mCallInfoDeviceContactRatingSwitch.setOnCheckedChangeListener(this);

        mOnBootStartSwitch = view.findViewById(R.id.onBootStartSwitch);
        mOnBootStartSwitch.setChecked(manager.isOnBootStartEnabled());
        mOnBootStartSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Fills the country and prefix rows and adds a click listener to the country row.
     */
    protected void prepareClickRows(final View view)
    {
        // Both rows show the stored country name and dial prefix. Only the country row gets a
        // click listener.
        final UserManager userManager = UserManager.getInstance(getContext());
        countryEditText = view.findViewById(R.id.SelectedCountry);
        prefixText= view.findViewById(R.id.Prefix);
        countryEditText.setText(userManager.getCountrySelected());
        prefixText.setText(userManager.getCountryPrefix());

        LinearLayout but1 = view.findViewById(R.id.Country);
        LinearLayout but2 = view.findViewById(R.id.Prefix_tel);

        but1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is created on each click. Its listener is attached after show(),
                // and a selection arrives only through that listener.
                final CountryPicker picker =
                        CountryPicker.newInstance(getString(R.string.register_select_country));
                picker.show(getFragmentManager(), "CountryPicker");
                picker.setListener(new CountryPickerListener() {

                    @Override public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                        Log.d(SettingsFragment.this.getClass().getSimpleName(), "Selected country code (iso): " + code);

                        // Text views are updated before the picker is dismissed. The dial code,
                        // display name and ISO code are then saved together, so the prefix and
                        // country stay in step.
                        prefixText.setText(dialCode);
                        countryEditText.setText(name);
                        picker.dismiss();

                        userManager.setCountry(dialCode, name, code);
                    }
                });
            }
        });
    }

    /**
     * Walks SIM slots up to min(detected slots, 2). An active slot without a row gets new settings
     * and a new view. An active slot with a row is left alone, and an inactive slot loses both.
     * Example: a scan of [true, false] builds slot 0 and clears slot 1. An empty scan, as after a
     * failed lookup, changes nothing.
     */
    protected void updateSimSettingsUi(@Nullable final Bundle savedInstanceState) {
        final SharedPreferences preferences = UserManager.getInstance(getContext()).getUserPreferences();
        final List<Boolean> simActiveList = getActiveSimList();

        for (int simNum = 0; simNum < Math.min(simActiveList.size(), mSimSettingsList.size()); ++simNum) {
            SimSettings simSettings = mSimSettingsList.get(simNum);
            ViewGroup settingsView = mSimSettingsViewList.get(simNum);

            if (simActiveList.get(simNum)) {
                // create only if not created already
                if (simSettings == null) {
                    // Settings are keyed by the zero-based slot index as a string, so slot 0 uses
                    // "0" and slot 1 uses "1".
                    simSettings = SimSettings.getSettings(preferences, "" + simNum);
                    simSettings.setListener(mSimSettingsListener);

                    // Inflated without attaching so item views can be added first; the row is
                    // attached to the container explicitly below.
                    settingsView = (ViewGroup) getLayoutInflater(savedInstanceState).inflate(R.layout.sim_settings, mSettingsContainer, false);
                    for (final SettingsItemViewHolder itemHolder : simSettings.getSettingsHolderList(settingsView)) {
                        // Each item view spans the full width at a fixed 60 dp height, converted
                        // to pixels.
                        final int heightPx = UtilRes.dpToPxInt(60.0F, null);
                        settingsView.addView(itemHolder.getView(), ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
                        // Every SIM row's switch has the same id, so it is filled from the stored
                        // settings only and kept out of the saved view state.
                        itemHolder.getSwitch().setSaveEnabled(false);
                    }

                    mSettingsContainer.addView(settingsView);

                    // The number is added when more than one slot is reported, active or not.
                    // Example: slots [false, true] give slot 1 the title plus " 2".
                    if (simActiveList.size() > 1) {
                        TextView title = settingsView.findViewById(R.id.title);
                        title.setText(title.getText() + " " + (simNum + 1));
                    }

                    // Both lists are filled only after the view is in the container, so a non-null
                    // entry always means a row is on screen.
                    mSimSettingsList.set(simNum, simSettings);
                    mSimSettingsViewList.set(simNum, settingsView);
                }
            } else {
                // view can be in UI
                if (settingsView != null) {
                    mSettingsContainer.removeView(settingsView);
                }

                // Clearing the entry makes the shared state listener ignore this slot from now on.
                mSimSettingsList.set(simNum, null);
                mSimSettingsViewList.set(simNum, null);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        // The call-info and three rating switches lose their listener and reference here before
        // the subscription listener is removed.
        mCallInfoSwitch.setOnCheckedChangeListener(null);
        mCallInfoSwitch = null;

        mRatingSwitch.setOnCheckedChangeListener(null);
        mRatingSwitch = null;

        mRatingTopicsSwitch.setOnCheckedChangeListener(null);
        mRatingTopicsSwitch = null;

        mRatingCommentSwitch.setOnCheckedChangeListener(null);
        mRatingCommentSwitch = null;

        mRatingSettings = null;

        // Any Throwable is caught so a failed unregister cannot stop super.onDestroy from running.
        try {
            if (mSubscriptionListener != null) {
                SubscriptionManager manager = SubscriptionManager.from(getContext());
                manager.removeOnSubscriptionsChangedListener(mSubscriptionListener);
            }
        } catch (Throwable t) {
            Log.w(getClass().getSimpleName(), "Failed to remove subscription listener from manager");
        }

        mSubscriptionListener = null;

        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == null) {
            return;
        }

        UserManager userManager = UserManager.getInstance(getContext());

        // Each case saves the new value through UserManager; ids not listed are ignored.
        switch (buttonView.getId()) {
            case R.id.callInfoSwitch:
                userManager.setCallInfoEnabled(isChecked);

                // Besides the stored flag, the call window is switched on or off at once.
                CallWindowManager.from(getContext()).setEnabled(isChecked);

                // don't allow anything more
                Util.showView(mCallInfoSettings, isChecked);
                break;

            case R.id.callInfoShowOutgoingSwitch:
                userManager.setCallInfoShowOutgoingEnabled(isChecked);
                break;

            case R.id.callInfoDeviceContactsSwitch:
                userManager.setCallInfoDeviceContactsEnabled(isChecked);
                break;

            case R.id.numberRatingSwitch:
                userManager.setRatingEnabled(isChecked);

                // don't allow anything more
                showNumberRatingSettings(isChecked);
                break;

            case R.id.ratingTopicsSwitch:
                userManager.setRatingTopicEnabled(isChecked);
                break;

            case R.id.ratingCommentSwitch:
                userManager.setRatingCommentEnabled(isChecked);
                break;
            case R.id.callInfoDeviceContactRatingSwitch:
                userManager.setDeviceContactRatingEnabled(isChecked);
                break;
            case R.id.onBootStartSwitch:
                userManager.setOnBootStartEnabled(isChecked);
                break;
        }
    }

    /**
     * Returns one Boolean per slot on API 22+, where true means the slot has an active
     * subscription. Example: two slots with only the second in use gives [false, true]. If a
     * lookup throws, the entries collected so far are returned, which can be an empty list.
     */
    protected List<Boolean> getActiveSimList() {
        final List<Boolean> list = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SubscriptionManager manager = SubscriptionManager.from(getActivity());

                // getMaxSimCount is evaluated on each pass of the loop condition.
                for (int simNum = 0; simNum < getMaxSimCount(); ++simNum) {
                    // works on api22+
                    SubscriptionInfo siminfo = manager.getActiveSubscriptionInfoForSimSlotIndex(simNum);
                    list.add((siminfo != null));
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Failed to get active sim list: " + e);
            }
        } else {
            // Below API 22 only one slot is reported: present when the SIM state is not absent and
            // a device id is returned. This needs READ_PHONE_STATE, which the granted callback has
            // already ensured.
            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            list.add(manager.getSimState() != TelephonyManager.SIM_STATE_ABSENT && manager.getDeviceId() != null);
        }
        return list;
    }

    /**
     * On API 22+ the count comes from the subscription manager's maximum. Below that it is one
     * slot with the telephony feature and zero without. getActiveSimList calls this only on API
     * 22+.
     */
    protected int getMaxSimCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return SubscriptionManager.from(getContext()).getActiveSubscriptionInfoCountMax();
        } else if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Shows or hides the rating sub-settings block. It is used both for the initial state and on
     * each rating-switch toggle.
     */
    protected void showNumberRatingSettings(boolean show) {
        Util.showView(mRatingSettings, show);
    }
}
