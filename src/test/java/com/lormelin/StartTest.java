/*
 * Checks that the package's launcher intent targets DashboardActivity and that, with no stored
 * user, the dashboard finishes and hands over to LoginActivity, whose login button is then shown.
 */
package com.lormelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherWithoutUserOpensSignIn() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DashboardActivity.class.getName(), launch.getComponent().getClassName());

        DashboardActivity dashboard = launch(DashboardActivity.class, launch);

        // The dashboard is already finishing right after launch, before any user input.
        assertTrue(dashboard.isFinishing());
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = launch(LoginActivity.class, next);
        assertTrue(login.findViewById(R.id.buttonLogin).isShown());
    }
}
