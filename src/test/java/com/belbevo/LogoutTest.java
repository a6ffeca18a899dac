/*
 * Logs in, reaches the lobby and slides to the account menu, whose title shows the account.
 * Tapping btnLogout asks for confirmation, and OK returns to Login, signs out with the web API,
 * sends the GameZone CMD:LOGOUT and clears the saved account id.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.Framework.HTTPLogin;
import com.belbevo.Framework.Tool;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Logging out from the account menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutTest
{
    @Test
    public void logOutFromAccountMenu() throws Exception
    {
        try (StandIn web = Session.webApi("13800000006:abcd1234"); StandIn gz = Session.gameZone(web))
        {
            Start s = Session.connect();
            s.logIn("13800000006", "abcd1234");
            Session.lobby(s, gz);
            s.exec(Session.SLIDE_TO_ACCOUNT);
            assertTrue(s.screen().contains("button btnAccMainTitle: 13800000006"));
            s.exec("tap btnLogout");
            assertTrue(s.screen().contains("Do you want to log out?"));
            s.exec("dialog OK");
            assertTrue(s.until("== Login", 10000).startsWith("== Login"));
            assertNotNull(web.await("phoneSignOut \\{userdyid=10001,", 10000));
            // The trailing $ requires the notify line to end right after CMD:LOGOUT, so a line
            // with extra fields fails.
            assertNotNull(gz.await("<< MSG_NOTIFY v1.0 CMD:LOGOUT$", 10000));
            assertEquals("", Tool.GetStringPreferences(RuntimeEnvironment.getApplication(), HTTPLogin.NAME_ID));
        }
    }
}
