/*
 * Drives the app from Root to a GameZone and back. Choosing the first listed zone opens Login, the
 * GameZone logs a connection request with a name and the phone's info, and the zone's name is
 * saved to preferences under NAME_CONNECTED_TV. After logging in, the first options-menu item
 * makes the phone send PHONE_CLOSE, keeps Root and its list on top, and empties the saved name.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.Tool;
import com.belbevo.Stage.Login;
import com.belbevo.Stage.Root;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Finding, joining and leaving a GameZone, through Root with the GameZone stand-in as the peer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameZoneTest
{
    @Test
    public void findConnectAndCancelConnection() throws Exception
    {
        try (StandIn web = Session.webApi("13800000000:pass1234"); StandIn gz = Session.gameZone(web))
        {
            Start s = Start.toRoot();
            assertTrue(s.until("Living Room", 8000).contains("txtRow: Living Room"));
            s.exec("item mainListView 0");
            s.until("== Login", 10000);
            assertEquals(Login.class, s.top().getClass());
            assertNotNull(gz.await("<< REQUEST_CONNECTION .*NAME=", 2000));
            assertNotNull(gz.await("<< REPLY_PHONE_INFO", 2000));
            assertEquals("Living Room", Tool.GetStringPreferences(s.top(), Config.NAME_CONNECTED_TV));

            // The options menu's cancel-connection item only disconnects: Root stays, with its list.
            s.logIn("13800000000", "pass1234");
            s.exec("menu 0");
            s.waitFor(3000);
            // A wait of zero only checks lines already logged, so the waitFor before it is what
            // gives the phone time to send PHONE_CLOSE.
            assertNotNull(gz.await("<< PHONE_CLOSE", 0));
            String screen = s.screen();
            assertTrue(screen, screen.startsWith("== Root") && screen.contains("list mainListView"));
            assertEquals("", Tool.GetStringPreferences(s.top(), Config.NAME_CONNECTED_TV));
        }
    }
}
