/*
 * Checks the sign-up form and what follows it. fillForm launches RegisterActivity and enters a
 * valid form: email, matching passwords, the country picked by its "(+420)" entry, and the terms
 * box. The tests check that field errors and the unticked terms keep the form from being sent. A
 * valid form must create the user and hand over to LoginActivity with the "login" flag, ending on
 * the dashboard with the country stored. A taken e-mail must show the server's message in a dialog
 * and keep the form open.
 */
package com.lormelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormelin.api.user.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTestBase {

    private RegisterActivity fillForm(String email) {
        RegisterActivity register = launch(RegisterActivity.class);
        fill(register, R.id.inputEmail, email);
        fill(register, R.id.inputPassword, "secret123");
        fill(register, R.id.inputPasswordRepeat, "secret123");
        ((TextInputLayout) register.findViewById(R.id.inputCountry)).getEditText().performClick();
        pickCountry(register, "(+420)");
        ((CompoundButton) register.findViewById(R.id.checkTermsAndConditions)).setChecked(true);
        return register;
    }

    @Test
    public void formErrorsKeepTheFormFromBeingSent() {
        RegisterActivity register = launch(RegisterActivity.class);
        register.findViewById(R.id.buttonRegister).performClick();

        assertNotNull(error(register, R.id.inputEmail));
        assertNotNull(error(register, R.id.inputPassword));
        // With every field empty, a single click puts errors on email, password and country at the
        // same time.
        assertNotNull(error(register, R.id.inputCountry));

        fill(register, R.id.inputEmail, "new@lormelin.example");
        fill(register, R.id.inputPassword, "secret123");
        fill(register, R.id.inputPasswordRepeat, "secret124");
        // Choosing the company radio shows the company id field, which then becomes required
        // together with the company name.
        register.findViewById(R.id.radioCompany).performClick();
        assertEquals(View.VISIBLE, register.findViewById(R.id.inputCompanyId).getVisibility());
        register.findViewById(R.id.buttonRegister).performClick();

        // Valid email and password clear their earlier errors; the repeat differs in one
        // character, so only it and the two company fields fail.
        assertNull(error(register, R.id.inputEmail));
        assertNull(error(register, R.id.inputPassword));
        assertNotNull(error(register, R.id.inputPasswordRepeat));
        assertNotNull(error(register, R.id.inputCompanyId));
        assertNotNull(error(register, R.id.inputCompanyName));

        // Back to a person, with the repeat matching, the only check still failing is the terms
        // box, which is reported as a toast rather than as a field error.
        register.findViewById(R.id.radioPerson).performClick();
        fill(register, R.id.inputPasswordRepeat, "secret123");
        ((TextInputLayout) register.findViewById(R.id.inputCountry)).getEditText().performClick();
        pickCountry(register, "(+420)");
        register.findViewById(R.id.buttonRegister).performClick();

        assertEquals(register.getString(R.string.register_error_terms_and_conditions_agree), ShadowToast.getTextOfLatestToast());
        // None of the three clicks sent a request.
        assertTrue(crm.requests().isEmpty());
    }

    @Test
    public void validFormCreatesUserAndSignsIn() {
        RegisterActivity register = fillForm("new@lormelin.example");
        register.findViewById(R.id.buttonRegister).performClick();

        waitFor("sign-in screen", () -> shadowOf(register).peekNextStartedActivity() != null);
        // Picking the "(+420)" entry is sent in the registration as countryIso "CZ".
        assertEquals("CZ", crm.user("new@lormelin.example").registration.optString("countryIso"));
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // With the "login" extra set to true, LoginActivity signs in on its own: launching it with
        // this intent reaches the dashboard without the form being touched.
        assertTrue(next.getBooleanExtra("login", false));

        LoginActivity login = launch(LoginActivity.class, next);
        waitFor("dashboard", login::isFinishing);
        UserManager userManager = UserManager.getInstance(app);
        assertEquals("new@lormelin.example", userManager.getUserInfo().getName());
        // The country iso and prefix chosen at registration are kept by UserManager after the
        // sign-in.
        assertEquals("CZ", userManager.getCountryIso());
        assertEquals("+420", userManager.getCountryPrefix());
    }

    @Test
    public void takenEmailShowsTheServerMessage() {
        RegisterActivity register = fillForm(EMAIL);
        register.findViewById(R.id.buttonRegister).performClick();

        // crm already knows EMAIL, so the registration is refused and the server's text appears in
        // a dialog rather than as a field error.
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The e-mail " + EMAIL + " is already registered",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No activity is started, and the form stays open so the user can correct it.
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }
}
