/*
 * Collects an e-mail and password, checks that both are filled, shows a loading dialog and passes
 * them to UserManager.login. The activity registers itself as the UserManager listener in
 * onCreate, and the result comes back through onTokenUpdate or onTokenError. On success the
 * country from the starting intent is stored, the dashboard opens and this screen closes. On
 * failure the message appears under the password field.
 */
package com.lormelin;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;

import com.lormelin.api.UpdateUserTask;
import com.lormelin.api.user.UserInfo;
import com.lormelin.api.user.UserManager;

import cz.jalnenia.apihandler.ServerException;

import jalnenia.util.dialog.LoadingDialog;

/**
 * Sign-in screen. A registration hands over the new e-mail, password and country, and with the
 * "login" extra the user is signed in at once.
 */
public class LoginActivity extends BaseBarActivity implements UpdateUserTask.TokenCallback {

    private TextInputLayout mInputEmail = null;
    private TextInputLayout mInputPassword = null;

    private String mCountryName = null;
    private String mCountryPrefix = null;
    private String mCountryIso = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mInputEmail = findViewById(R.id.inputEmail);
        mInputPassword = findViewById(R.id.inputPassword);
        registerViewClick(findViewById(R.id.buttonLogin));
        registerViewClick(findViewById(R.id.buttonRegister));

        // Registered before the possible automatic login further down, so the token result of that
        // login reaches this activity.
        UserManager.getInstance(getApplication()).setListener(this);

        Intent intent = getIntent();
        if (intent.hasExtra("email")) {
            // Fills both fields only when an e-mail was handed over; a missing password extra
            // gives null, which the EditText shows as empty text.
            mInputEmail.getEditText().setText(intent.getCharSequenceExtra("email"));
            mInputPassword.getEditText().setText(intent.getCharSequenceExtra("password"));
        }
        mCountryName = intent.getStringExtra("country name");
        mCountryPrefix = intent.getStringExtra("country prefix");
        // onTokenUpdate stores the country only when this ISO value is non-null.
        mCountryIso = intent.getStringExtra("country region");
        // Runs after the fields are filled, so login() validates and sends the handed-over values.
        if (intent.getBooleanExtra("login", false)) {
            login();
        }
    }

    @Override
    protected void onDestroy() {
        UserManager userManager = UserManager.getInstance(getApplication());
        // Clears the listener only while it is still this activity, so a newer LoginActivity that
        // registered meanwhile keeps getting results.
        if (this.equals(userManager.getListener())) {
            userManager.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onClick(View view, int id) {
        super.onClick(view, id);
        switch (id) {
            case R.id.buttonLogin:
                login();
                break;
            case R.id.buttonRegister:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }

    /**
     * Both fields must be filled; each empty one shows its error and nothing is sent.
     */
    public void login() {
        boolean valid = validateFilled(mInputEmail);
        // Uses &= rather than && so the password is still checked, and its error shown, when the
        // e-mail is already empty.
        valid &= validateFilled(mInputPassword);
        if (!valid) {
            return;
        }

        // Closed again by LoadingDialog.dismissDefault in onTokenUpdate or onTokenError.
        new LoadingDialog().setTitle(R.string.login_title).show(getSupportFragmentManager());
        UserManager.getInstance(getApplication()).login(mInputEmail.getEditText().getText().toString(),
                mInputPassword.getEditText().getText().toString());
    }

    private boolean validateFilled(TextInputLayout input) {
        boolean filled = !TextUtils.isEmpty(input.getEditText().getText());
        if (!filled) {
            input.setError(getString(R.string.input_error_empty));
        }
        // Turning the error off for a filled field also removes a message left by an earlier
        // attempt, including one set by onTokenError.
        input.setErrorEnabled(!filled);
        return filled;
    }

    @Override
    public void onTokenUpdate(UserInfo userInfo) {
        LoadingDialog.dismissDefault(this);
        if (mCountryIso != null) {
            UserManager.getInstance(getApplication()).setCountry(mCountryPrefix, mCountryName, mCountryIso);
        }
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }

    @Override
    public void onTokenError(Exception error) {
        LoadingDialog.dismissDefault(this);
        String message = getString(R.string.login_error);
        // A ServerException with a message shows that message; any other error, or one without a
        // message, shows R.string.login_error.
        if (error instanceof ServerException && ((ServerException) error).servererrorMessage != null) {
            message = ((ServerException) error).servererrorMessage;
        }
        mInputPassword.setError(message);
        mInputPassword.setErrorEnabled(true);
    }
}
