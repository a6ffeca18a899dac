/*
 * Checks Login after connecting to a GameZone and web API StandIn. An empty account is refused by
 * the app itself, and a wrong password shows the web API's 102 message. The right password reaches
 * Root, sends the GameZone a LOGIN line with user id, password, server id and token, and saves the
 * id and password to preferences.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.Framework.HTTPLogin;
import com.belbevo.Framework.Tool;
import com.belbevo.Stage.Root;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Logging in on Login after connecting: the app's checks, the web API's answer, the GameZone told. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest
{
    @Test
    public void logIn() throws Exception
    {
        try (StandIn web = Session.webApi("13800000001:abcd1234"); StandIn gz = Session.gameZone(web))
        {
            Start s = Session.connect();
            s.exec("tap btnLogin");
            assertTrue(s.screen().contains("lblMsg: Please enter your account."));
            s.exec("type txtID 13800000001");
            s.exec("type txtPassword abcd9999");
            s.exec("tap btnLogin");
            assertTrue(s.until("102:", 15000).contains("lblMsg: 102:The password is wrong."));
            // One sign-in request for two taps shows that the empty-account tap never reached the
            // web API.
            assertEquals(1, web.lines.stream().filter(l -> l.contains("phoneSignIn")).count());

            s.logIn("13800000001", "abcd1234");
            assertEquals(Root.class, s.top().getClass());
            // The tab-separated fields must come in this order, and the token must be 32 lowercase
            // hex digits.
            assertNotNull(gz.await("CMD:LOGIN\tUSERID:13800000001\tPASSWD:abcd1234\tUSERSERVERID:10001\tTOKEN:[0-9a-f]{32}", 10000));
            assertEquals("13800000001", Tool.GetStringPreferences(RuntimeEnvironment.getApplication(), HTTPLogin.NAME_ID));
            assertEquals("abcd1234", Tool.GetStringPreferences(RuntimeEnvironment.getApplication(), HTTPLogin.NAME_PWD));
        }
    }
}
