/*
 * Shows one firm's detail screen. onCreate keeps the launching intent and starts GetFirmInfoTask,
 * which sends the intent's firmId extra to the backend's getFirmDetail call. onPostExecute parses
 * the reply into the activity's fields (the info and other maps, headquarters, the branch, web,
 * phone and email lists, revenue and workerCount) and then fills each screen section from them.
 * The setText helper and the two addView overloads hide any section whose data is absent, so after
 * a failed request or a partial parse the screen shows only what was read. Contact and address
 * rows are inflated one per entry: the first three go into one container and the rest into an
 * overflow container that an arrow reveals. Tapping a row hands its value to another app through
 * an intent.
 */
package com.lormelin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.jalnenia.apihandler.AbstractServerTask;

import jalnenia.util.UtilJson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmDetailActivity extends BaseBarActivity{

    /**
     * Keys firm_name, ico, description and economicActivity, filled only from the reply's name,
     * idNumber, description and economicActivity. onPostExecute shows or hides one row per key.
     */
    private Map info;
    /**
     * The last address of type "register" in the reply. It stays null when there is none, and null
     * hides the headquarters title and panel.
     */
    private JSONObject headquarters;
    /**
     * Keys existence, date_firm_created, dic and legalForm. If this map is empty and both revenue
     * and workerCount are null, the whole remaining-info section is hidden.
     */
    private Map other;
    /**
     * Addresses of type "facility", in reply order. These become the branch rows.
     */
    private ArrayList<JSONObject> branches;
    /**
     * The webs, phones and emails lists hold contact objects sorted by their type field ("www",
     * "phone", "email"). Each object's "value" string is what gets shown.
     */
    private ArrayList<JSONObject> webs;
    private ArrayList<JSONObject> phones;
    private ArrayList<JSONObject> emails;
    /**
     * The revenue and workerCount values come from the entry with the highest year in their lists.
     * Null hides the matching row.
     */
    private String revenue;
    private String workerCount;
    /**
     * Assigned in onCreate before the task starts, because doInBackground reads the firmId extra
     * from it.
     */
    private Intent intent;

    /**
     * Every collection starts empty and the single values start null. Null and empty are what
     * onPostExecute reads as "absent", so a failed load hides sections instead of crashing on
     * nulls.
     */
    public FirmDetailActivity(){
        super();
        info = new HashMap();
        headquarters = null;
        other = new HashMap();
        branches = new ArrayList<JSONObject>();
        webs = new ArrayList<JSONObject>();
        phones = new ArrayList<JSONObject>();
        emails = new ArrayList<JSONObject>();
        revenue = null;
        workerCount = null;
        intent = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firm_detail);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Stored before the task starts so the background request can read the firm id.
        intent = getIntent();

        new GetFirmInfoTask().start();

    }

    /**
     * Fetches the firm detail, then drives all parsing and view filling. mError, set only when the
     * request throws, decides whether onPostExecute parses at all.
     */
    protected class GetFirmInfoTask extends AbstractServerTask<JSONObject>{

        private Exception mError;

        public GetFirmInfoTask(){
            super();
            mError = null;
        }

        @Override
        protected JSONObject doInBackground() {
            // The request is the application's base request object plus an "id" field taken from
            // the firmId extra. Any exception from building or sending it lands in the catch
            // below.
            try {
                JSONObject requestData = LormelinApplication.getBaseRequestObject(null);
                requestData.put("id", intent.getStringExtra("firmId"));
                JSONObject result = exchangeJSONObject(
                        "https://crm.backend.example/api",
                        "getFirmDetail",
                        requestData, true);
                // Logs the whole reply at warning level under the task's class name.
                Log.w(getClass().getSimpleName(), "search results: " + result.toString());
                return result;
            } catch(Exception e){
                Log.w(getClass().getSimpleName(), "Failed to get data from server: " + e);
                // Recorded so onPostExecute skips parsing. The exception text is also written into
                // the firm name view.
                this.mError = e;
                // Views belong to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)findViewById(R.id.firm_detail_firm_name)).setText(e.toString());
                    }
                });
                // Null stands for "no data". onPostExecute does not read it, because mError is
                // already set.
                return null;
            }
        }


        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // After the base call, every section is processed in both outcomes. On error the
            // collections are still empty, so each section hides itself.
            super.onPostExecute(jsonObject);

            if (mError == null){
                // The detail layout is made visible only when the request succeeded.
                findViewById(R.id.firm_detail_layout).setVisibility(View.VISIBLE);

                try {
                    if (stringFrom(jsonObject, "name") != null){
                        info.put("firm_name", stringFrom(jsonObject, "name"));
                    }

                    if (stringFrom(jsonObject, "idNumber") != null){
                        info.put("ico", stringFrom(jsonObject, "idNumber"));
                    }

                    if (stringFrom(jsonObject, "description") != null){
                        info.put("description", stringFrom(jsonObject, "description"));
                    }

                    // Uses has plus getString rather than stringFrom. Any present value is stored
                    // in its string form.
                    if (jsonObject.has("economicActivity")){
                        info.put("economicActivity", jsonObject.getString("economicActivity"));
                    }

                    // Starts empty, so if neither lookup below works there are no addresses:
                    // headquarters stays null and branches stays empty.
                    JSONArray addressList = new JSONArray();

                    // "address" may come either as an array or as a single object
                    try {
                        addressList = jsonObject.getJSONObject("addressList").getJSONArray("address");
                    } catch (JSONException e) {
                        try{
                            JSONObject temp = jsonObject.getJSONObject("addressList").getJSONObject("address");
                            addressList = new JSONArray().put(temp);

                        } catch (JSONException f){
                            f.printStackTrace();
                        }
                    }

                    // Each address needs a "type" string. If one lacks it, getString throws and
                    // parsing jumps to the outer catch, which keeps whatever was already stored.
                    // When several register addresses exist, the last one wins.
                    for (int i = 0; i < addressList.length(); i++) {
                        if (addressList.getJSONObject(i).getString("type").equals("register")){
                            headquarters = addressList.getJSONObject(i);
                        }

                        if (addressList.getJSONObject(i).getString("type").equals("facility")){
                            branches.add(addressList.getJSONObject(i));
                        }
                    }

                    // Today's date is formatted as yyyy-MM-dd and split into parts. Those parts
                    // are compared with the founding date to get the firm's age and a display
                    // date.
                    if (stringFrom(jsonObject, "dateFirmCreated") != null){
                        String dateOfCreation = stringFrom(jsonObject, "dateFirmCreated");
                        SimpleDateFormat daform = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        String curdate = daform.format(new Date());
                        String[] currentDateParts = curdate.split("-");

                        String year = currentDateParts[0];
                        String month = currentDateParts[1];
                        String day = currentDateParts[2];

                        // The value must split on dashes into at least three numeric parts, year
                        // first. Fewer parts or non-numeric parts (such as a time after the day)
                        // end parsing like a JSONException.
                        String dateOfCreationParts[] = dateOfCreation.split("-");
                        String dateOfCreation_year = dateOfCreationParts[0];
                        String dateOfCreation_month = dateOfCreationParts[1];
                        String dateOfCreation_day = dateOfCreationParts[2];
                        String years = null;
                        String firmWasCreated = null;
                        String date = null;

                        // Age in whole years; one less if this year's anniversary hasn't come yet
                        int yearsCreated = (Integer.valueOf(year)) - (Integer.valueOf(dateOfCreation_year));
                        years = String.valueOf(yearsCreated);
                        // The age drops by one if this year's month is earlier than the founding
                        // month, or if it is the same month and the day is earlier. Example: the
                        // year difference is 14, the current month is 3 and the founding month is
                        // 5, so years becomes 13 and the text is "13 let".
                        if (((Integer.valueOf(month)) == (Integer.valueOf(dateOfCreation_month)) && ((Integer.valueOf(day)) < (Integer.valueOf(dateOfCreation_day))))
                                || ((Integer.valueOf(month)) < (Integer.valueOf(dateOfCreation_month)))) {
                            years = String.valueOf(Integer.valueOf(years) - 1);
                            firmWasCreated = years + " let";
                        } else {
                            firmWasCreated = years + " let";
                        }

                        // Day and month go through Integer.valueOf, which drops leading zeros, and
                        // the year stays as text. Example: parts Y, "05", "07" give "7. 5. Y".
                        date = Integer.valueOf(dateOfCreationParts[2]) + ". " + Integer.valueOf(dateOfCreationParts[1]) + ". " + dateOfCreationParts[0];

                        other.put("existence", firmWasCreated);
                        other.put("date_firm_created", date);
                    }

                    if (stringFrom(jsonObject, "taxNumber") != null){
                        other.put("dic", stringFrom(jsonObject, "taxNumber"));
                    }

                    // legalForm is read with getString, so a missing key throws here. Contacts,
                    // revenue and worker count are then never read.
                    other.put("legalForm", jsonObject.getString("legalForm"));

                    // contactList must exist, because getJSONObject throws if it is missing. Its
                    // "contact" must be an array. Types other than www, phone and email are
                    // ignored.
                    if (jsonObject.getJSONObject("contactList").has("contact")){
                        for (int i = 0; i < jsonObject.getJSONObject("contactList").getJSONArray("contact").length(); i++) {
                            String type = jsonObject.getJSONObject("contactList").getJSONArray("contact").getJSONObject(i).getString("type");
                            if (type.equals("www")){
                                webs.add(jsonObject.getJSONObject("contactList").getJSONArray("contact").getJSONObject(i));
                            }

                            if (type.equals("phone")){
                                phones.add(jsonObject.getJSONObject("contactList").getJSONArray("contact").getJSONObject(i));
                            }

                            if (type.equals("email")){
                                emails.add(jsonObject.getJSONObject("contactList").getJSONArray("contact").getJSONObject(i));
                            }
                        }
                    }

                    // revenueList and workerCountList must both be present. A missing list throws
                    // to the outer catch, which leaves revenue and workerCount at their earlier
                    // values.
                    revenue = findLatestValue(jsonObject.getJSONObject("revenueList").getJSONArray("revenue"), "year", "revenue");
                    workerCount = findLatestValue(jsonObject.getJSONObject("workerCountList").getJSONArray("workerCount"), "year", "workerCount");

                    // If the worker-count lookup throws, the addressList's single "address" object
                    // is wrapped in an array and searched for year and workerCount instead. That
                    // fallback throws in turn when "address" is an array.
                    try {
                        workerCount = findLatestValue(jsonObject.getJSONObject("workerCountList").getJSONArray("workerCount"), "year", "workerCount");
                    } catch (JSONException e){
                        JSONObject phantomObject = jsonObject.getJSONObject("addressList").getJSONObject("address");
                        JSONArray phantom = new JSONArray().put(phantomObject);

                        workerCount = findLatestValue(phantom, "year", "workerCount");
                    }

                } catch (JSONException | NumberFormatException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "chyba načítání", Toast.LENGTH_LONG).show();
                }

                // The name view is passed as both the text view and the parent. The text is never
                // null here because the key is only stored when a value exists.
                if (info.containsKey("firm_name")){
                    setText(getResources().getIdentifier("firm_detail_firm_name", "id", getPackageName()),
                            getResources().getIdentifier("firm_detail_firm_name", "id", getPackageName()),
                            info.get("firm_name").toString());
                }
            }
            else {
                // Hides the name view, which the failed request had filled with the exception
                // text.
                findViewById(R.id.firm_detail_firm_name).setVisibility(View.GONE);
            }

            if (info.containsKey("ico")){
                setText(getResources().getIdentifier("firm_detail_ico", "id", getPackageName()),
                        getResources().getIdentifier("firm_detail_ico_parent", "id", getPackageName()),
                        info.get("ico").toString());
            } else{
                findViewById(R.id.firm_detail_ico_parent).setVisibility(View.GONE);
            }

            if (info.containsKey("description")){
                setText(getResources().getIdentifier("firm_detail_description", "id", getPackageName()),
                        getResources().getIdentifier("firm_detail_description_parent", "id", getPackageName()),
                        info.get("description").toString());
            } else{
                findViewById(R.id.firm_detail_description_parent).setVisibility(View.GONE);
            }

            if (info.containsKey("economicActivity")){
                setText(getResources().getIdentifier("firm_detail_main_activity", "id", getPackageName()),
                        getResources().getIdentifier("firm_detail_main_activity_parent", "id", getPackageName()), info.get("economicActivity").toString());
            } else{
                findViewById(R.id.firm_detail_main_activity_parent).setVisibility(View.GONE);
            }

            // Each contact panel is resolved by resource name. The panel id is also what addView
            // compares against to pick the tap action, so these names must match the ones inside
            // addView.
            addView(getResources().getIdentifier("firm_detail_web_panel", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_web_title", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_web_more_links", "id", getPackageName()),
                    webs,
                    getResources().getIdentifier("firm_detail_web_first_three_links", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_web_more_links_button", "id", getPackageName()));

            addView(getResources().getIdentifier("firm_detail_telephone_panel", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_telephone_title", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_telephone_more_links", "id", getPackageName()),
                    phones,
                    getResources().getIdentifier("firm_detail_telephone_first_three_links", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_telephone_more_links_button", "id", getPackageName()));

            addView(getResources().getIdentifier("firm_detail_email_panel", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_email_title", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_email_more_links", "id", getPackageName()),
                    emails,
                    getResources().getIdentifier("firm_detail_email_first_three_links", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_email_more_links_button", "id", getPackageName()));

            // Selects the address overload by its argument types. Headquarters comes from the
            // field, and only the branch list is passed in.
            addView(getResources().getIdentifier("firm_detail_address_headquarters_title", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_address_headquarters_panel", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_address_branches_title", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_address_branches_panel", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_address_first_three", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_address_more_links", "id", getPackageName()),
                    getResources().getIdentifier("firm_detail_branches_more_links_button", "id", getPackageName()),
                    branches);

            // The section is shown if at least one of its rows has data. Inside it, each row still
            // hides itself when its own value is missing. For example, a null revenue hides only
            // the revenue row.
            if (other.containsKey("existence") || other.containsKey("date_firm_created") || other.containsKey("dic") ||
                    other.containsKey("legalForm") || (revenue != null) || (workerCount != null)){
                setText(getResources().getIdentifier("firm_detail_revenue", "id", getPackageName()),
                        getResources().getIdentifier("firm_detail_revenue_parent", "id", getPackageName()),
                        revenue);

                setText(getResources().getIdentifier("firm_detail_worker_count", "id", getPackageName()),
                        getResources().getIdentifier("firm_detail_worker_count_parent", "id", getPackageName()),
                        workerCount);

                if (other.containsKey("existence")){
                    setText(getResources().getIdentifier("firm_detail_existence", "id", getPackageName()),
                            getResources().getIdentifier("firm_detail_existence_parent", "id", getPackageName()), other.get("existence").toString());
                } else {
                    findViewById(R.id.firm_detail_existence_parent).setVisibility(View.GONE);
                }

                if (other.containsKey("date_firm_created")){
                    setText(getResources().getIdentifier("firm_detail_date_of_creation", "id", getPackageName()),
                            getResources().getIdentifier("firm_detail_date_of_creation_parent", "id", getPackageName()), other.get("date_firm_created").toString());
                } else{
                    findViewById(R.id.firm_detail_date_of_creation_parent).setVisibility(View.GONE);
                }

                if (other.containsKey("dic")){
                    setText(getResources().getIdentifier("firm_detail_dic", "id", getPackageName()),
                            getResources().getIdentifier("firm_detail_dic_parent", "id", getPackageName()), other.get("dic").toString());
                } else{
                    findViewById(R.id.firm_detail_dic_parent).setVisibility(View.GONE);
                }

                if (other.containsKey("legalForm")){
                    setText(getResources().getIdentifier("firm_detail_legal_form", "id", getPackageName()),
                            getResources().getIdentifier("firm_detail_legal_form_parent", "id", getPackageName()), other.get("legalForm").toString());
                } else{
                    findViewById(R.id.firm_detail_legal_form_parent).setVisibility(View.GONE);
                }
            } else{
                findViewById(R.id.firm_detail_remaining_info_title).setVisibility(View.GONE);
                findViewById(R.id.firm_detail_remaining_info_panel).setVisibility(View.GONE);
            }

            // Runs after every addView call and so after their bringToFront calls.
            findViewById(R.id.llCompanyDetail).bringToFront();
        }
    }

    /**
     * Null text hides the view with parentViewId instead of touching the text view, so callers
     * pass the row container as parentViewId.
     */
    private void setText(int textViewId, int parentViewId, String text){
        final TextView textView = findViewById(textViewId);
        if (text != null){
            textView.setText(text);
        } else {
            findViewById(parentViewId).setVisibility(View.GONE);
        }
    }

    /**
     * Fills one contact panel from a list of objects that carry a "value" string. Entries 0 to 2
     * go into layoutOfFirst3Links and the rest into moreLinksLayout. The tap action (open URL,
     * dial, or mail) is chosen by comparing layout with the web, telephone and email panel ids. An
     * empty list hides both the panel and its title.
     */
    private void addView(int layout, int title, int moreLinksLayout, final ArrayList<JSONObject> listOfJSONobjects, int layoutOfFirst3Links, int buttonDown){
        if (listOfJSONobjects.size() > 0){

            findViewById(layout).bringToFront();
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup parentLayout1 = findViewById(layoutOfFirst3Links);
            final ViewGroup parentLayout2 = findViewById(moreLinksLayout);

            // At most three rows in the always-visible container. Example: with five phones, rows
            // 0 to 2 are placed here and rows 3 and 4 go to the overflow loop below.
            for (int i = 0; ((i < listOfJSONobjects.size()) && (i < 3)); i++){
                final View subview = inflater.inflate(R.layout.firm_detail_contact_layout, null);
                final TextView text = subview.findViewById(R.id.firm_detail_contact_layout_text);

                // A contact without "value" still gets a row, with the layout's default text. The
                // click handlers read that text, not the JSON.
                try {
                    text.setText(listOfJSONobjects.get(i).getString("value"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (layout == getResources().getIdentifier("firm_detail_web_panel", "id", getPackageName())){
                    subview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = text.getText().toString();
                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://" + url;

                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(openUrlIntent);
                        }
                    });
                }  else if (layout == getResources().getIdentifier("firm_detail_telephone_panel", "id", getPackageName())){
                    subview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL only opens the dialer with the number filled in. It does
                            // not place the call.
                            Intent i = new Intent(Intent.ACTION_DIAL);
                            i.setData(Uri.parse("tel:" + text.getText().toString()));
                            startActivity(i);

                        }
                    });
                } else if (layout == getResources().getIdentifier("firm_detail_email_panel", "id", getPackageName())){
                    subview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The mailto URI opens a mail app with the address as recipient.
                            intent.setData(Uri.parse("mailto:" + text.getText().toString()));
                            startActivity(intent);

                        }
                    });
                }

                parentLayout1.addView(subview);

            }

            // Overflow rows get the same text and tap handling as the first three. They differ
            // only in the container they go into.
            if (listOfJSONobjects.size() > 3){
                for (int i = 3; (i < listOfJSONobjects.size()); i++){
                    final View subview = inflater.inflate(R.layout.firm_detail_contact_layout, null);
                    final TextView text = subview.findViewById(R.id.firm_detail_contact_layout_text);

                    try {
                        text.setText(listOfJSONobjects.get(i).getString("value"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (layout == getResources().getIdentifier("firm_detail_web_panel", "id", getPackageName())){
                        subview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = text.getText().toString();
                                if (!url.startsWith("http://") && !url.startsWith("https://"))
                                    url = "http://" + url;

                                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(openUrlIntent);
                            }
                        });
                    } else if (layout == getResources().getIdentifier("firm_detail_telephone_panel", "id", getPackageName())){
                        subview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(Intent.ACTION_DIAL);
                                i.setData(Uri.parse("tel:" + text.getText().toString()));
                                startActivity(i);

                            }
                        });
                    } else if (layout == getResources().getIdentifier("firm_detail_email_panel", "id", getPackageName())){
                        subview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("mailto:" + text.getText().toString()));
                                startActivity(intent);

                            }
                        });
                    }

                    parentLayout2.addView(subview);

                }

                // The arrow is wired only when overflow rows exist. Otherwise it is hidden below.
                final ImageView arrowDown = findViewById(buttonDown);

                arrowDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the arrow reveals the overflow list and hides the arrow; the list
                        // can't be collapsed again.
                        parentLayout2.setVisibility(View.VISIBLE);
                        arrowDown.setVisibility(View.GONE);
                    }
                });
            } else{
                findViewById(buttonDown).setVisibility(View.GONE);
            }

        } else {
            if (listOfJSONobjects.size() == 0){
                findViewById(layout).setVisibility(View.GONE);
                findViewById(title).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the headquarters panel from the headquarters field and the branch panel from
     * listOfJSONobjects. Each address row shows "value" and "country", hiding whichever is
     * missing. It has two map icons: with coordinates, navigate starts Google Maps navigation and
     * the globe shows a pin; without them, both use the address text. A missing headquarters or an
     * empty branch list hides that title and panel.
     */
    private void addView(int title1, int parentLayout1, final int title2, final int parentLayout2, int layoutOfFirst3Links, int moreLinksLayout,
                         int buttonDown, final ArrayList<JSONObject> listOfJSONobjects){

        if (headquarters != null){
            final ViewGroup headquartersLayout = findViewById(parentLayout1);

            Uri actualLocation = null;
            try {
                // getString throws if any of gpsLat, gpsLong or value is missing, which leaves
                // actualLocation null. The globe listener that uses it is only set when stringFrom
                // finds both coordinates.
                actualLocation = makeUri(headquarters.getString("gpsLat"), headquarters.getString("gpsLong"), headquarters.getString("value"), 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            headquartersLayout.bringToFront();

            LayoutInflater inflater = LayoutInflater.from(this);
            final View subView = inflater.inflate(R.layout.firm_detail_address_layout, null);
            final TextView street = subView.findViewById(R.id.firm_detail_address_address);

            // The address layout is inflated without a parent and added to headquartersLayout only
            // at the end, after every view inside it is set.
            if (stringFrom(headquarters, "value") != null){
                street.setText(stringFrom(headquarters, "value"));
            } else {
                street.setVisibility(View.GONE);
            }

            TextView country = subView.findViewById(R.id.firm_detail_address_country);
            if (stringFrom(headquarters, "country") != null){
                country.setText(stringFrom(headquarters, "country"));
            } else {
                country.setVisibility(View.GONE);
            }

            final ImageView navigationImage = subView.findViewById(R.id.firm_detail_address_navigate_image);
            navigationImage.setImageResource(R.mipmap.directions_signs_outlines);

            final ImageView globeImage = subView.findViewById(R.id.firm_detail_address_globe_image);
            globeImage.setImageResource(R.mipmap.earth);

            final String lat;
            final String lon;
            lat = stringFrom(headquarters, "gpsLat");
            lon = stringFrom(headquarters, "gpsLong");
            final Uri uri = actualLocation;

            if ((lat != null) && (lon != null)){
                navigationImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, makeUri(lat, lon, null, 1));
                        // setPackage limits the intent to the Google Maps app. If no app matches,
                        // startActivity throws ActivityNotFoundException.
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                    }
                });

                globeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                    }
                });

            } else {
                // Without coordinates fall back to a search by the address text
                if (stringFrom(headquarters, "value") != null){
                    final String value = stringFrom(headquarters, "value");
                    navigationImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The geo URI with 0,0 and a q parameter asks a maps app to search for
                            // the address text. Uri.encode escapes spaces and commas in it.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(value)));
                            startActivity(i);
                        }
                    });

                    globeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Here the globe starts navigation to the address text. This is the
                            // reverse of the coordinate case, where navigation comes from the
                            // navigation icon.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(value)));
                            startActivity(i);
                        }
                    });
                } else{
                    // With neither coordinates nor an address text, a row has nothing to open, so
                    // both icons are hidden.
                    navigationImage.setVisibility(View.GONE);
                    globeImage.setVisibility(View.GONE);
                }
            }

            headquartersLayout.addView(subView);

        } else{
            findViewById(title1).setVisibility(View.GONE);
            findViewById(parentLayout1).setVisibility(View.GONE);
        }


        // Every branch is handled in one loop, and the index picks the container. Unlike the
        // contact overload, this one also adds separator lines.
        if (listOfJSONobjects.size() > 0){
            findViewById(parentLayout2).bringToFront();
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup parent1 = findViewById(layoutOfFirst3Links);
            final ViewGroup parent2 = findViewById(moreLinksLayout);

            for (int i = 0; i < listOfJSONobjects.size(); i++){
                Uri actualLocation = null;
                try {
                    actualLocation = makeUri(listOfJSONobjects.get(i).getString("gpsLat"), listOfJSONobjects.get(i).getString("gpsLong"),
                            listOfJSONobjects.get(i).getString("value"), 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A separator goes before every row except the first. Example with five branches:
                // the first container gets B0, line, B1, line, B2, and the overflow container gets
                // line, B3, line, B4. The overflow therefore starts with a line.
                if (i != 0){
                    if (i < 3){
                        View line = inflater.inflate(R.layout.separating_line, null, false);
                        parent1.addView(line);
                    } else{
                        View line = inflater.inflate(R.layout.separating_line, null, false);
                        parent2.addView(line);
                    }
                }

                View subView = inflater.inflate(R.layout.firm_detail_address_layout, null, false);

                TextView street = subView.findViewById(R.id.firm_detail_address_address);
                if (stringFrom(listOfJSONobjects.get(i), "value") != null){
                    street.setText(stringFrom(listOfJSONobjects.get(i), "value"));
                } else {
                    street.setVisibility(View.GONE);
                }

                TextView country = subView.findViewById(R.id.firm_detail_address_country);
                if (stringFrom(listOfJSONobjects.get(i), "country") != null){
                    country.setText(stringFrom(listOfJSONobjects.get(i), "country"));
                } else {
                    country.setVisibility(View.GONE);
                }

                final ImageView navigationImage = subView.findViewById(R.id.firm_detail_address_navigate_image);
                navigationImage.setImageResource(R.mipmap.directions_signs_outlines);

                final ImageView globeImage = subView.findViewById(R.id.firm_detail_address_globe_image);
                globeImage.setImageResource(R.mipmap.earth);

                final String lat;
                final String lon;
                // Captured per iteration, so each row's globe opens its own pin. As with
                // headquarters, it is null when any key was missing, but it is used only when both
                // coordinates exist.
                final Uri uri = actualLocation;

                if ((stringFrom(listOfJSONobjects.get(i), "gpsLat") != null) && (stringFrom(listOfJSONobjects.get(i), "gpsLong") != null)){
                    lat = stringFrom(listOfJSONobjects.get(i), "gpsLat");
                    lon = stringFrom(listOfJSONobjects.get(i), "gpsLong");

                    navigationImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, makeUri(lat, lon, null, 1));
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity(intent);
                        }
                    });

                    globeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity(intent);
                        }
                    });
                } else {
                    if (stringFrom(listOfJSONobjects.get(i), "value") != null){
                        final String value = stringFrom(listOfJSONobjects.get(i), "value");

                        navigationImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(value)));
                                startActivity(i);
                            }
                        });

                        globeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(value)));
                                startActivity(i);
                            }
                        });
                    } else{
                        navigationImage.setVisibility(View.GONE);
                        globeImage.setVisibility(View.GONE);
                    }
                }

                if (i < 3){
                    parent1.addView(subView);
                } else {
                    parent2.addView(subView);
                }
            }

            // The same reveal-once arrow as the contact panels. The overflow container gets rows
            // only past index 2.
            if (listOfJSONobjects.size() > 3){
                final ImageView arrowDown = findViewById(buttonDown);

                arrowDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parent2.setVisibility(View.VISIBLE);
                        arrowDown.setVisibility(View.GONE);
                    }
                });
            } else{
                findViewById(buttonDown).setVisibility(View.GONE);
            }
        } else{
            // An empty branch list hides the branch title and panel. The headquarters part above
            // is unaffected.
            findViewById(title2).setVisibility(View.GONE);
            findViewById(parentLayout2).setVisibility(View.GONE);
        }
    }

    /**
     * Mode 0 builds a geo URI with a pin at the coordinates labelled by label. Mode 1 builds a
     * Google Maps navigation URI and ignores label. Any other mode gives Uri.EMPTY. The parts are
     * concatenated without encoding. For "1.5", "2.5" and "X", mode 0 gives
     * "geo:1.5,2.5?q=1.5,2.5(X)" and mode 1 gives "google.navigation:q=1.5,2.5".
     */
    private Uri makeUri(String lat, String lon, String label, int mode){
        if (mode == 0){
            return Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(" + label + ")");
        } else if (mode == 1){
            return Uri.parse("google.navigation:q=" + lat + "," + lon);
        } else {
            return Uri.EMPTY;
        }
    }

    /**
     * Returns the whatToReturn string of the element whose toCompare value is numerically largest.
     * Ties keep the earlier element. An empty array gives null. Example: years 1, 3, 2 return the
     * value paired with 3.
     */
    private String findLatestValue(JSONArray jsonArray, String toCompare, String whatToReturn){
        String latestYearInString = null;
        String latestValue = null;

        if (jsonArray.length() > 0){
            try {
                // Element 0 is the baseline. If it lacks either key, the catch leaves one or both
                // of them null.
                latestYearInString = jsonArray.getJSONObject(0).getString(toCompare);
                latestValue = jsonArray.getJSONObject(0).getString(whatToReturn);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonArray.length() > 1){
                for (int i = 1; i < jsonArray.length(); i++){
                    try {
                        // Integer.valueOf errors are not caught here. A null baseline year or a
                        // non-numeric year throws NumberFormatException to the caller. A
                        // JSONException only skips that element.
                        if (Integer.valueOf(latestYearInString) < Integer.valueOf(jsonArray.getJSONObject(i).getString(toCompare))){
                            latestYearInString = jsonArray.getJSONObject(i).getString(toCompare);
                            latestValue = jsonArray.getJSONObject(i).getString(whatToReturn);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return latestValue;
    }

    // Missing keys and the literal "null" are both treated as absent
    private String stringFrom(JSONObject json, String key){
        final String nullValue = "null";
        // The default is the same string that is then mapped to null, so a missing key and a
        // stored "null" both give null.
        String result = UtilJson.getString(json, key, nullValue);
        return nullValue.equals(result) ? null : result;
    }

}
