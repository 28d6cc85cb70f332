/*
 * Calls UpdateUserTask's static helpers directly, against crm, without going through any screen.
 * updateToken first checks the token the user holds and keeps it if crm accepts it; otherwise it
 * signs in again and writes the new token into the UserInfo. It throws UserAuthenticationException
 * when the sign-in cannot succeed. checkInvalidTokenResponse and parseCallMonitoring are fed
 * hand-written JSON answers.
 */
package com.lormelin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lormelin.AppTestBase;
import com.lormelin.api.user.UserInfo;

import cz.jalnenia.apihandler.UserAuthenticationException;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The token renewal and the checks of the CRM's answers that every signed-in job rests on.
 */
public class UpdateUserTaskTest extends AppTestBase {

    @Test
    public void validTokenIsKeptAndWrongOneRenewed() throws Exception {
        storeSignedInUser(System.currentTimeMillis());
        UserInfo userInfo = new UserInfo(EMAIL, PASSWORD);
        userInfo.setToken("token-1");

        // A token that crm accepts costs exactly one request, "/checkToken", and is returned
        // unchanged.
        assertEquals("token-1", UpdateUserTask.updateToken(userInfo, null));
        assertEquals(List.of("/checkToken"), crm.requests());

        userInfo.setToken("token-of-another-session");
        // A token crm does not accept is replaced: the returned token is the one crm now holds,
        // and it is also written back into userInfo.
        String renewed = UpdateUserTask.updateToken(userInfo, null);
        assertNotEquals("token-1", renewed);
        assertEquals(crm.user(EMAIL).token, renewed);
        assertEquals(renewed, userInfo.getToken());
    }

    @Test
    public void userWithoutRightPasswordIsRefused() {
        UserAuthenticationException wrong = assertThrows(UserAuthenticationException.class,
                () -> UpdateUserTask.updateToken(new UserInfo(EMAIL, "wrong-password"), null));
        assertEquals("Invalid login", wrong.servererrorMessage);
        assertThrows(UserAuthenticationException.class, () -> UpdateUserTask.updateToken(new UserInfo(EMAIL, null), null));
        assertThrows(UserAuthenticationException.class, () -> UpdateUserTask.updateToken(null, null));
        assertEquals(null, crm.user(EMAIL).token);
    }

    @Test
    public void onlyTokenAndLoginErrorsAskForNewToken() throws Exception {
        assertTrue(UpdateUserTask.checkInvalidTokenResponse(new JSONObject("{\"error\":\"Wrong token\"}")));
        // A plain error string and a nested error message both count as an invalid token when they
        // speak of a wrong token or an invalid login. Other error texts, an error object without a
        // message, a success answer and null all give false.
        assertTrue(UpdateUserTask.checkInvalidTokenResponse(new JSONObject("{\"error\":{\"message\":\"Invalid login for user\"}}")));
        assertFalse(UpdateUserTask.checkInvalidTokenResponse(new JSONObject("{\"error\":\"Server busy\"}")));
        assertFalse(UpdateUserTask.checkInvalidTokenResponse(new JSONObject("{\"error\":{\"code\":1}}")));
        assertFalse(UpdateUserTask.checkInvalidTokenResponse(new JSONObject("{\"save\":\"ok\"}")));
        assertFalse(UpdateUserTask.checkInvalidTokenResponse(null));
    }

    @Test
    public void callMonitoringOnlyWhenOne() throws Exception {
        // Only a monitoring value of 1 turns monitoring on; 0, or an answer with no such field,
        // gives false.
        assertTrue(UpdateUserTask.parseCallMonitoring(new JSONObject("{\"monitoring\":1}")));
        assertFalse(UpdateUserTask.parseCallMonitoring(new JSONObject("{\"monitoring\":0}")));
        assertFalse(UpdateUserTask.parseCallMonitoring(new JSONObject("{\"error\":\"Wrong token\"}")));
    }
}
