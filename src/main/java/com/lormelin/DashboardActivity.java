package com.lormelin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lormelin.adapter.DashoboardPagerAdapter;
import com.lormelin.api.UpdateUserTask;
import com.lormelin.api.rating.RatingManager;
import com.lormelin.api.user.UserInfo;
import com.lormelin.api.user.UserManager;
import com.lormelin.fragment.CallHistoryFragment;
import com.lormelin.fragment.SettingsFragment;
import com.lormelin.picker.LormelinCountryPicker;
import com.lormelin.settings.SimSettings;
import com.mukesh.countrypicker.fragments.CountryPicker;
import com.mukesh.countrypicker.interfaces.CountryPickerListener;

import cz.jalnenia.apihandler.AbstractServerTask;
import cz.jalnenia.callinfo.CallWindowManager;

import jalnenia.util.FileLogger;
import jalnenia.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends BaseBarActivity implements UpdateUserTask.TokenCallback {

    private TabLayout mTabBar = null;
    private ViewPager mPager = null;
    private DashoboardPagerAdapter mAdapter = null;
    private MenuItem mRefreshMenuItem = null;
    private AutoCompleteTextView mSearch = null;
    private ArrayAdapter<String> searchAdapter;
    private List<String> optionList;
    private List<String> firmList;

    public String searchText = "";
    private ActionBar actionBar = null;
    private String mSearchCountryCode = "";
    private String mSearchCountryName = "";

    private static boolean permission;

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            final Fragment fragment = mAdapter.getItem(position);
            onPageChanged(position, fragment);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // switch to login activity, if not logged in
        final UserManager userManager = UserManager.getInstance(getApplication());
        // Without a logged-in user the rest of onCreate is skipped, so mPager, mSearch and the
        // adapters stay null; onDestroy and onCreateOptionsMenu check mPager for that reason.
        if (userManager.getUserInfo() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        getSupportFragmentManager();

        // update user info
        userManager.setListener(this);

        // rating topics for the rate and comment screen
        RatingManager.getInstance(getApplication()).loadCallTypeList(userManager.getUserInfo());

        // main UI
        setContentView(R.layout.activity_dashboard);

        // assign UI elements
        mTabBar = findViewById(R.id.tabBar);
        mPager = findViewById(R.id.pager);
        mAdapter = new DashoboardPagerAdapter(this);

        // called update of call window
        CallWindowManager.from(getApplication()).setEnabled(userManager.isCallInfoEnabled());

        // call notifications services starting
        final SharedPreferences pref = userManager.getUserPreferences();
        // Call log services start if logging is enabled on either SIM slot, "0" or "1".
        if (SimSettings.getSettings(pref, "0").isCallLogEnabled() || SimSettings.getSettings(pref, "1").isCallLogEnabled()) {
            SimSettings.callHistoryNotification(getApplicationContext(), true);
            LormelinApplication.enableCallLogSending(getApplication(), true);
        }

        final SharedPreferences appPreferences = LormelinApplication.getPreferences(this, null);
        // The overlay permission is requested only once. The flag defaults to true on first launch
        // and is stored as false afterwards.
        if (appPreferences.getBoolean("systemOverlayPermission", true)) {
            permission = true;
            CallWindowManager.requestWindowOverlayPermission(this, null, null, null, null);
            appPreferences.edit().putBoolean("systemOverlayPermission", false).apply();
        }

        mPager.setAdapter(mAdapter);
        mTabBar.setupWithViewPager(mPager);
        // init pager scroll position
        mPager.addOnPageChangeListener(mPageChangeListener);
        // Restores the page saved in onDestroy; the position outlives this activity instance
        // because it is kept on the application object.
        mPager.setCurrentItem(getLormelinApplication().dashboardPagerPos);

        // action bar custom view
        actionBar = getSupportActionBar();

        final View actionBarLayout = LayoutInflater.from(this).inflate(R.layout.custom_action_bar, null);
        actionBarLayout.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
        actionBar.setCustomView(actionBarLayout);
        actionBar.setDisplayShowCustomEnabled(true);

        // immediate search
        optionList = new ArrayList<>();
        firmList = new ArrayList<>();

        // The search country starts as the user's selected country. Its name is shown in the list
        // header and its code is sent with each search.
        if (mSearchCountryName == "") {
            mSearchCountryName = UserManager.getInstance(getApplicationContext()).getCountrySelected();
        }

        if (mSearchCountryCode == "") {
            mSearchCountryCode = UserManager.getInstance(getApplicationContext()).getCountryIso();
        }

        searchAdapter = new SearchAdapter(this,R.layout.search_item, optionList);

        mSearch = findViewById(R.id.autocompleteView);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mSearch.enoughToFilter()) {
                    mSearch.showDropDown();
                }
            }
        });
        mSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Position 0 is the country header row, so the first firm sits at position 1 and
                // maps to firmList index 0. Resetting the text puts the typed query back after the
                // selection has replaced it.
                if (position == 0)
                    return;
                startActivity(new Intent(getApplicationContext(), FirmDetailActivity.class).putExtra("firmId", firmList.get(position-1)));
                mSearch.setText(searchText);
            }
        });
        mSearch.setAdapter(searchAdapter);
    }

    @Override
    protected void onResume() {
        final UserManager userManager = UserManager.getInstance(getApplication());
        final UserInfo userInfo = userManager.getUserInfo();
        // update user info if needed
        if ((userInfo != null) && userInfo.needUpdate()) {
            // The user info refresh is started before super.onResume.
            userManager.updateUser();
        }
        Log.d("permissionTAG", "onResume: pre permission check");

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (getApplication() != null) {
            final UserManager userManager = UserManager.getInstance(getApplication());
            // The listener is cleared only while it is still this activity, so a newer instance
            // that registered itself keeps its listener.
            if ((userManager.getListener() != null) && userManager.getListener().equals(this)) {
                userManager.setListener(null);
            }
        }

        if (mPager != null) {
            // remember pager scroll position
            getLormelinApplication().dashboardPagerPos = mPager.getCurrentItem();
            mPager.removeOnPageChangeListener(mPageChangeListener);
            mPager.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    protected void createMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_bar, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // super creates the menu and sets the bar background. The refresh item is looked up
        // afterwards, and the current page is applied because onPageSelected does not fire for the
        // initial page.
        final boolean result = super.onCreateOptionsMenu(menu);

        mRefreshMenuItem = menu.findItem(R.id.refresh);

        if (mPager != null) {
            final int pagePosition = mPager.getCurrentItem();
            onPageChanged(pagePosition, mAdapter.getItem(pagePosition));
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.logout:
                logout();
                return true;

            case R.id.refresh:
                onRefreshClick();
                return true;

            case R.id.sendDebugLog:
                final String deviceInfo = Build.MODEL + " (" + Build.MANUFACTURER + "), Android " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")";
                Util.createEmail(this, new String[]{"info@vendor.example"}, "ExampleCall - Debug log", deviceInfo, Uri.fromFile(FileLogger.logFile()), "Odeslat log p\u0159es email ...");
                return true;

            case R.id.privacyPolicy:
                Util.openUrlLink(getApplicationContext(), "http://call.service.example/ochrana-informaci");
                return true;

            case R.id.termsAndConditions:
                Util.openUrlLink(getApplicationContext(), "http://call.service.example/vseobecne-obchodni-podminky/");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTokenUpdate(final UserInfo userInfo) {
        Log.d(getClass().getSimpleName(), "User update: Successfully updated");
    }

    @Override
    public void onTokenError(final Exception err) {
        Log.w(getClass().getSimpleName(), "User update: Failed to update: "+err);
    }

    protected void onPageChanged(final int pagePos, final Fragment pageFragment) {

        if (getCurrentFocus() != null) {
            final View view = getCurrentFocus();
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (mRefreshMenuItem != null) {
            // show refresh button for call log only
            mRefreshMenuItem.setVisible(pageFragment instanceof CallHistoryFragment);
        }

        if (mSearch != null){
            if (pageFragment instanceof CallHistoryFragment) {
                // The search field shows only on the call history page, in place of the title.
                actionBar.setDisplayShowTitleEnabled(false);
                mSearch.setVisibility(View.VISIBLE);
            } else {
                mSearch.setVisibility(View.GONE);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }

        ((SettingsFragment)mAdapter.getItem(1)).checkDemoAvailable();
    }

    public LormelinApplication getLormelinApplication() {
        return (LormelinApplication) getApplication();
    }

    protected void onRefreshClick() {
        if (mPager == null) {
            return;
        }

        // Rating data is cleared first so the reloaded history fetches fresh ratings.
        RatingManager.getInstance(getApplication()).clearNumberRatingData();

        final Fragment fragment = mAdapter.getItem(mPager.getCurrentItem());
        if (fragment instanceof CallHistoryFragment) {
            ((CallHistoryFragment) fragment).reloadHistory();
        }
    }

    protected void logout() {
        final CallWindowManager callWindowManager = CallWindowManager.from(getApplication());
        callWindowManager.setEnabled(false);

        // stop background services
        if (SimSettings.notificationRunning){
            SimSettings.callHistoryNotification(getApplicationContext(), false);
        }
        LormelinApplication.enableCallLogSending(getApplication(), false);

        final UserManager manager = UserManager.getInstance(getApplication());
        manager.logout();

        final Intent intent = new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Runs on the debounce Timer thread, not the UI thread, so the adapter is updated through
     * runOnUiThread. Queries under 3 characters, failed requests and unparsable replies all end
     * with an empty list, which clears the suggestions.
     */
    private void searchFirm() {
        final ArrayList<String> resultList = new ArrayList<>();
        final ArrayList<String> resultNameList = new ArrayList<>();
        JSONArray firmsList = null;
        JSONObject jsonObject = null;
        searchText = mSearch.getText().toString();

        if (searchText.length() >= 3){
            try {
                final JSONObject data = LormelinApplication.getBaseRequestObject(null);
                data.put("search", mSearch.getText().toString());

                if (mSearchCountryCode != null) {
                    data.put("countryCode", mSearchCountryCode);
                }

                jsonObject = AbstractServerTask.exchangeJSONObject("https://crm.service.example/api", "/getFirmFullTextSearchAutocompleteList", data, true);

                Log.w(getClass().getSimpleName(), "search results: " +  jsonObject.toString());
            } catch (Exception e) {
                Log.w(getClass().getSimpleName(), "Failed to get search results" + e);
            }
        }

        if (jsonObject != null) {
            try {
                firmsList = jsonObject.getJSONObject("firmList").getJSONArray("firm");
            } catch (JSONException e){
                e.printStackTrace();
            }
            // a single result comes as an object instead of an array
            if (firmsList == null) {
                try {
                    final JSONObject firmObject = jsonObject.getJSONObject("firmList").getJSONObject("firm");
                    firmsList = new JSONArray().put(firmObject);
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }

            if (firmsList != null) {
                for (int i = 0; i < firmsList.length(); i++) {
                    try {
                        resultList.add(firmsList.getJSONObject(i).getString("id"));
                        resultNameList.add(firmsList.getJSONObject(i).getString("name"));

                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }

        // firmList holds ids in the same order as the names in optionList; item clicks rely on
        // that index match, so both change together on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firmList.clear();
                firmList = resultList;
                optionList.clear();
                if (resultNameList.size() > 0) {
                    optionList.addAll(resultNameList);
                }
                searchAdapter.notifyDataSetChanged();
            }
        });
    }

    public class SearchAdapter extends ArrayAdapter<String> implements Filterable {
        Timer filterTimer = null;
        private ArrayList<String> resultList;

        public SearchAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            // resultList is the same list object as optionList, so changes made by searchFirm show
            // here without copying. The cast requires an ArrayList.
            resultList = (ArrayList<String>)objects;
        }

        // first row is the country selection header
        @Override
        public int getCount() {
            // The header row is always present, so even an empty result shows the country
            // selector.
            return resultList.size() + 1;
        }

        @Override
        public String getItem(int index) {
            // Index 0 is the header and has no item; result i is at index i + 1.
            if (index > 0) {
                return resultList.get(index - 1);
            }
            return null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.search_item, parent, false);
            if (position == 0) {
                view = getLayoutInflater().inflate(R.layout.search_results_header, parent, false);
                ((TextView) view.findViewById(R.id.selected_country)).setText(mSearchCountryName);
                view.findViewById(R.id.select_country).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CountryPicker picker = LormelinCountryPicker.create(getString(R.string.search_header_all_countries));

                        picker.show(getSupportFragmentManager(), "CountryPicker");
                        picker.setListener(new CountryPickerListener() {
                            @Override
                            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                                mSearchCountryCode = code;
                                mSearchCountryName = name;

                                picker.dismiss();

                                mSearch = findViewById(R.id.autocompleteView);
                                mSearch.showDropDown();

                                String sourceText = mSearch.getText().toString();

                                // re-set the text to trigger a new search
                                mSearch.setText("");
                                mSearch.setText(sourceText);
                            }
                        });
                    }
                });
            } else {
                TextView name = view.findViewById(R.id.search_text);
                name.setText(getItem(position));
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new ArrayFilter();
            }
            return mFilter;
        }
        private ArrayFilter mFilter;
        private class ArrayFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {

                // debounce: search only after a second without further input
                if (filterTimer != null) {
                    filterTimer.cancel();
                    filterTimer = null;
                }
                filterTimer = new Timer();

                filterTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        searchFirm();
                    }
                }, 1000);

                final Filter.FilterResults results = new Filter.FilterResults();
                results.count = optionList.size();
                results.values = optionList;

                return results;

            }

            /**
             * Left empty because searchFirm updates the list itself.
             */
            @Override
            protected void publishResults(CharSequence prefix, Filter.FilterResults results) {}

        }

    }

    @Override
    public void onBackPressed() {
        // With no fragment to pop, the task moves to the background instead of finishing, so the
        // dashboard stays alive.
        if (!getSupportFragmentManager().popBackStackImmediate()) {

            moveTaskToBack(true);
        }
    }
}
