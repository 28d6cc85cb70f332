/*
 * Shows a sign-up form, checks its fields, posts them to a remote registration endpoint on a
 * background task, and on success opens the login screen pre-filled with the entered credentials
 * and chosen country. onCreate binds the views and wires listeners, and clicks come back through
 * onClick. There they open a country picker, start register(), or open the terms link. register()
 * runs validateInputs() first, builds a JSON body from the fields plus the country values stored
 * by the picker callback, shows a loading dialog and starts RegisterTask. The task's result goes
 * to onRegisterFinish or onRegisterError, and both dismiss the loading dialog before moving on.
 */
package com.lormelin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lormelin.item.TarifType;
import com.mukesh.countrypicker.fragments.CountryPicker;
import com.mukesh.countrypicker.interfaces.CountryPickerListener;

import cz.jalnenia.apihandler.AbstractServerTask;
import cz.jalnenia.apihandler.ServerException;

import jalnenia.util.Util;
import jalnenia.util.UtilJson;
import jalnenia.util.dialog.LoadingDialog;

import org.json.JSONObject;

public class RegisterActivity extends BaseBarActivity {

    //Controls
    private RadioGroup mRegisterType = null;
    /**
     * Each input layout shows its own validation error; the validators call setErrorEnabled with
     * the negated result, so an error is cleared again once the field passes.
     */
    private TextInputLayout mInputEmail = null;
    private TextInputLayout mInputPassword = null;
    private TextInputLayout mInputRepeatPassword = null;
    private TextInputLayout mInputName = null;
    private TextInputLayout mInputSurname = null;
    /**
     * Only mirrors the spinner selection as readable text; register() takes the tariff id from the
     * spinner position, not from this field.
     */
    private TextInputLayout mInputTarif = null;
    private TextInputLayout mInputCountry = null;
    private TextInputLayout mInputCompanyId = null;
    private TextInputLayout mInputCompanyName = null;
    private Spinner mSelectorTarif = null;
    private CompoundButton mCheckTermsAndConditions = null;

    /**
     * Holds the four fixed tariff choices in spinner order, so a spinner position maps straight
     * back to the TarifType whose id is sent.
     */
    private ArrayAdapter<TarifType> mTarifAdapter = null;

    /**
     * Set only by the country picker callback and null until a country is chosen, which
     * validateCountry treats as a failure; name and prefix are used only as extras for the login
     * screen.
     */
    private String mCountryIso = null;
    private String mCountryName = null;
    private String mCountryPrefix = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Company fields are shown or hidden by the checked radio button; validateInputs and
        // register later use that visibility to decide whether the company fields are checked and
        // sent.
        mRegisterType = findViewById(R.id.registerType);
        mRegisterType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateRegisterType(i);
            }
        });

        //init controls
        mInputEmail = findViewById(R.id.inputEmail);
        mInputPassword = findViewById(R.id.inputPassword);
        mInputRepeatPassword = findViewById(R.id.inputPasswordRepeat);
        mInputName = findViewById(R.id.inputName);
        mInputSurname = findViewById(R.id.inputSurname);
        mInputTarif = findViewById(R.id.inputTarif);
        mInputCountry = findViewById(R.id.inputCountry);
        mInputCompanyId = findViewById(R.id.inputCompanyId);
        mInputCompanyName = findViewById(R.id.inputCompanyName);
        mSelectorTarif = findViewById(R.id.selectorTarif);
        // The first argument of each TarifType is the id later sent as "tarif"; the label comes
        // from string resources.
        mTarifAdapter = new ArrayAdapter<TarifType>(this, R.layout.tarif_type_item, new TarifType[] {
                new TarifType("excall_free", getString(R.string.tarif_free)),
                new TarifType("excall_basic", getString(R.string.tarif_basic)),
                new TarifType("excall_standard", getString(R.string.tarif_standart)),
                new TarifType("excall_vip", getString(R.string.tarif_vip))
        });
        // Copies the label of the selected tariff into the read-only tariff text field, so the
        // text always follows the spinner.
        mSelectorTarif.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mInputTarif.getEditText().setText(mTarifAdapter.getItem(i).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mSelectorTarif.setAdapter(mTarifAdapter);
        mCheckTermsAndConditions = findViewById(R.id.checkTermsAndConditions);

        TextView checkTermsText = findViewById(R.id.checkTermsAndConditionsText);
        // The terms text, the country field and the register button registered here are the views
        // that onClick reacts to.
        registerViewClick(checkTermsText);
        //set underline to terms and conditions text
        checkTermsText.setPaintFlags(checkTermsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        registerViewClick(mInputCountry.getEditText());
        registerViewClick(findViewById(R.id.buttonRegister));
    }

    /**
     * type is the id of the checked radio button; any other id leaves the company fields as they
     * are.
     */
    protected void updateRegisterType(int type) {
        switch(type) {
            //Show company inputs
            case R.id.radioCompany:
                Util.showView(mInputCompanyId, true);
                Util.showView(mInputCompanyName, true);
                break;

            //Hide company inputs
            case R.id.radioPerson:
                Util.showView(mInputCompanyId, false);
                Util.showView(mInputCompanyName, false);
                break;
        }
    }

    public boolean validateEmail() {
        // Empty text does not match the address pattern, so a blank field fails here.
        boolean success = Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches();
        if(!success) {
            mInputEmail.setError(getString(R.string.input_error_email));
        }
        mInputEmail.setErrorEnabled(!success);
        return success;
    }

    public boolean validatePassword(int len) {
        // len is an inclusive minimum; with the 8 passed by validateInputs, "abcdefgh" passes and
        // "abcdefg" fails, and the error text is formatted with len.
        boolean success = getPassword().length() >= len;
        if(!success) {
            mInputPassword.setError(getString(R.string.input_error_password, len));
        }
        mInputPassword.setErrorEnabled(!success);
        return success;
    }

    public boolean validateRepeatPassword() {
        Editable repeatPassword = mInputRepeatPassword.getEditText().getText();
        Editable pass = getPassword();
        // Compares the text contents through toString; two empty fields count as a match, leaving
        // the emptiness case to validatePassword.
        boolean success = pass.toString().equals(repeatPassword.toString());

        Log.d(getClass().getSimpleName(), "Repeat password matches = " + success);
        if(!success) {
            mInputRepeatPassword.setError(getString(R.string.input_error_repeat_password));
        }
        mInputRepeatPassword.setErrorEnabled(!success);
        return success;
    }

    public boolean validateCountry() {
        boolean success = mCountryIso != null;
        if(!success) {
            mInputCountry.setError(getString(R.string.register_select_country));
        }
        mInputCountry.setErrorEnabled(!success);
        return success;
    }

    public boolean validateCompnayId() {
        // Only checks for at least one character, so a value made of spaces passes.
        boolean success = mInputCompanyId.getEditText().length() > 0;
        if(!success) {
            mInputCompanyId.setError(getString(R.string.input_error_empty));
        }
        mInputCompanyId.setErrorEnabled(!success);
        return success;
    }

    public boolean validateCompanyName() {
        boolean success = mInputCompanyName.getEditText().length() > 0;
        if(!success) {
            mInputCompanyName.setError(getString(R.string.input_error_empty));
        }
        mInputCompanyName.setErrorEnabled(!success);
        return success;
    }

    /**
     * Uses &= instead of && so every validator runs and every failing field shows its error at
     * once, for example a bad email and a short password both get marked in one tap.
     */
    public boolean validateInputs() {
        boolean success = true;
        success &= validateEmail();
        success &= validatePassword(8);
        success &= validateRepeatPassword();
        success &= validateCountry();

        if(mInputCompanyId.getVisibility() == View.VISIBLE) {
            success &= validateCompnayId();
        }

        if(mInputCompanyName.getVisibility() == View.VISIBLE) {
            success &= validateCompanyName();
        }

        // The terms checkbox is only checked once all fields pass, so its toast never appears
        // together with field errors.
        if(!success) return false;

        if(!mCheckTermsAndConditions.isChecked()) {
            Toast.makeText(this, R.string.register_error_terms_and_conditions_agree, Toast.LENGTH_LONG).show();
            success = false;
        }

        return success;
    }

    @Override
    protected void setupActionBar(@NonNull ActionBar bar) {
        super.setupActionBar(bar);
        bar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Handle onClick event
     * @param view Clicked view
     * @param id Clicked view id
     */
    @Override
    protected void onClick(View view, int id) {
        super.onClick(view, id);

        final TextView countryEditText = mInputCountry.getEditText();
        // The country field is matched by view identity before the id switch; the picker's
        // listener stores the ISO code, name and dial code, shows the name in the field and closes
        // the picker.
        if(countryEditText.equals(view)) {
            final CountryPicker picker = CountryPicker.newInstance(getString(R.string.register_select_country));
            picker.show(getSupportFragmentManager(), "CountryPicker");
            picker.setListener(new CountryPickerListener() {
                @Override
                public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                    Log.d(RegisterActivity.this.getClass().getSimpleName(), "Selected country code (iso): " + code);
                    mCountryIso = code;
                    mCountryName = name;
                    mCountryPrefix = dialCode;
                    countryEditText.setText(name);
                    picker.dismiss();
                }
            });
        }
        else switch(id) {
            case R.id.buttonRegister:
                register();
                break;
            case R.id.checkTermsAndConditionsText:
                Util.openUrlLink(this, "http://call.vendor.example/vseobecne-obchodni-podminky/");
                break;
        }
    }

    public void register() {
        // Nothing is sent unless every visible field passes and the terms are accepted.
        if(!validateInputs()) return;

        JSONObject regData = new JSONObject();
        UtilJson.put(regData, "email", getEmail());
        UtilJson.put(regData, "password", getPassword());

        Editable name = mInputName.getEditText().getText();
        // First and last name are optional and only added when non-empty.
        if(!TextUtils.isEmpty(name)) {
            UtilJson.put(regData, "firstName", name);
        }

        Editable surname = mInputSurname.getEditText().getText();
        if(!TextUtils.isEmpty(surname)) {
            UtilJson.put(regData, "lastName", surname);
        }

        UtilJson.put(regData, "countryIso", mCountryIso);

        UtilJson.put(regData, "tarif", mTarifAdapter.getItem(mSelectorTarif.getSelectedItemPosition()).getId());

        // The newsletter flag is always sent as true; the form has no control for it.
        UtilJson.put(regData, "news", true);

        // Company fields are sent only when visible, matching the checks in validateInputs.
        if(mInputCompanyId.getVisibility() == View.VISIBLE) {
            UtilJson.put(regData, "companyId", mInputCompanyId.getEditText().getText());
        }

        if(mInputCompanyName.getVisibility() == View.VISIBLE) {
            UtilJson.put(regData, "companyName", mInputCompanyName.getEditText().getText());
        }

        //show loading dialog and execute register task
        new LoadingDialog().setTitle(R.string.register_title).show(getSupportFragmentManager());
        new RegisterTask(regData).start();
    }

    /**
     * Passes the credentials and a true "login" flag to LoginActivity together with the country
     * extras; FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing LoginActivity,
     * including this one.
     */
    public void onRegisterFinish(JSONObject result) {
        Log.d(getClass().getSimpleName(), "Registration success");
        LoadingDialog.dismissDefault(this);
        startActivity(new Intent(this, LoginActivity.class)
                        .putExtra("email", getEmail())
                        .putExtra("password", getPassword())
                        .putExtra("login", true)
                        .putExtra("country name", mCountryName)
                        .putExtra("country prefix", mCountryPrefix)
                        .putExtra("country region", mCountryIso)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
    }

    public void onRegisterError(Exception error) {
        Log.w(getClass().getSimpleName(), "Registration failure: " + error);
        LoadingDialog.dismissDefault(this);

        // The dialog is built on the application's current activity rather than on this one.
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(LormelinApplication.getCurrentAcivity());
        // A generic message is the default; only a ServerException replaces it with the server's
        // own text, with single quotes removed.
        String errMessage = getResources().getString(R.string.register_error);

        if((error != null) && (error instanceof ServerException)) { //processing server error message
            errMessage = ((ServerException)error).servererrorMessage;
            if(errMessage != null) {
                errMessage = errMessage.replace("'", "");
            }
        }

        alertDialog.setMessage(errMessage);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog dialogPanel =  alertDialog.create();
        dialogPanel.show();
    }

    public Editable getEmail() {
        EditText editText = mInputEmail.getEditText();
        // Returns null only when the layout has no EditText.
        if(editText == null) return null;
        return editText.getText();
    }

    public Editable getPassword() {
        EditText editText = mInputPassword.getEditText();
        if(editText == null) return null;
        return editText.getText();
    }

    /**
     * Run register task
     */
    protected class RegisterTask extends AbstractServerTask<JSONObject> {

        /**
         * Written in doInBackground when an exception is caught and read in onPostExecute to
         * report the failure.
         */
        private Exception mError = null;
        private JSONObject mRegisterData = null;

        public RegisterTask(JSONObject data) {
            mRegisterData = data;
        }

        @Override
        protected JSONObject doInBackground() {
            try {
                //Create register data post request
                JSONObject postData = UtilJson.copy(mRegisterData, LormelinApplication.getBaseRequestObject(null));
                Log.d(getClass().getSimpleName(), "Sending registration request");

                //Exchange JSON data via post
                JSONObject result = exchangeJSONObject("https://crm.vendor.example/api/registrationAppCall", postData, true);
                Log.d(getClass().getSimpleName(), "Registration response:\n" + result);

                //Check last error
                if(result.has("error")) {
                    throw new ServerException(0, result.getString("error"));
                }

                //Get registration result status and check it
                JSONObject registration = result.getJSONObject("registration");
                JSONObject status = registration.getJSONObject("@attributes");
                if(!"ok".equals(status.get("status"))) {
                    throw new ServerException(status.getInt("code"), status.getString("message"));
                }

                return result;
            } catch(Exception e) {
                Log.e(getClass().getSimpleName(), "Update token error: " + e);
                mError = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A null result means doInBackground caught an exception, because every non-null
            // return has passed the status checks above.
            if(jsonObject != null) {
                onRegisterFinish(jsonObject);
            } else {
                onRegisterError(mError);
            }
        }
    }
}
