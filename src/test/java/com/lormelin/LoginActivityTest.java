/*
 * Drives the sign-in screen through its form and checks what happens after the click. The signIn
 * helper launches LoginActivity, fills both fields and presses the login button, and each test
 * then waits on the outcome. A correct password must finish the screen, start the dashboard, and
 * store the token crm issued both in UserManager and in the "user" preference JSON. A wrong
 * password must leave an error on the password field and no stored user, and an empty email is
 * refused before any request is made.
 */
package com.lormelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lormelin.api.user.UserInfo;
import com.lormelin.api.user.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class LoginActivityTest extends AppTestBase {

    /**
     * Returns straight after the click without waiting, because the click only starts the attempt;
     * callers must wait on isFinishing or on a field error themselves.
     */
    private LoginActivity signIn(String email, String password) {
        LoginActivity login = launch(LoginActivity.class);
        fill(login, R.id.inputEmail, email);
        fill(login, R.id.inputPassword, password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    @Test
    public void rightPasswordStoresUserAndOpensDashboard() throws Exception {
        LoginActivity login = signIn(EMAIL, PASSWORD);
        waitFor("dashboard", login::isFinishing);

        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        UserInfo userInfo = UserManager.getInstance(app).getUserInfo();
        assertEquals(EMAIL, userInfo.getName());
        assertEquals(crm.user(EMAIL).token, userInfo.getToken());
        assertFalse(userInfo.callMonitoring());
        JSONObject stored = new JSONObject(LormelinApplication.getPreferences(app, null).getString("user", null));
        assertEquals(crm.user(EMAIL).token, stored.getString("token"));
        // Every captured log line is checked, so the plain password must not appear in any message
        // logged during the sign-in.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(PASSWORD));
        }
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() {
        LoginActivity login = signIn(EMAIL, "wrong-password");
        waitFor("error", () -> error(login, R.id.inputPassword) != null);

        assertEquals("Invalid login", error(login, R.id.inputPassword).toString());
        assertFalse(login.isFinishing());
        assertNull(UserManager.getInstance(app).getUserInfo());
    }

    @Test
    public void errorReachingTheScreenInBackgroundClosesItsLoadingDialog() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        fill(login, R.id.inputEmail, EMAIL);
        fill(login, R.id.inputPassword, "wrong-password");
        login.findViewById(R.id.buttonLogin).performClick();
        // Pausing and stopping before the answer arrives makes the error come back while the
        // activity is in the background; restarting it afterwards checks that the "loadingDialog"
        // fragment was removed rather than left behind.
        controller.pause().stop();
        waitFor("error", () -> error(login, R.id.inputPassword) != null);

        controller.start().resume();
        assertNull(login.getSupportFragmentManager().findFragmentByTag("loadingDialog"));
        controller.pause().stop().destroy();
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        LoginActivity login = signIn("", PASSWORD);

        // The empty email is caught by the form itself: only the email field gets an error, and
        // crm has recorded no request.
        assertNotNull(error(login, R.id.inputEmail));
        assertNull(error(login, R.id.inputPassword));
        assertTrue(crm.requests().isEmpty());

        // The register button needs no sign-in state and opens RegisterActivity directly.
        login.findViewById(R.id.buttonRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
