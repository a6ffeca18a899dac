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
    public void findAndConnectOpensLogin() throws Exception
    {
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Living Room"))
        {
            Start s = Start.toRoot();
            assertTrue(s.until("Living Room", 8000).contains("txtRow: Living Room"));
            s.exec("item mainListView 0");
            s.until("== Login", 10000);
            assertEquals(Login.class, s.top().getClass());
            assertNotNull(gz.await("<< REQUEST_CONNECTION .*NAME=", 2000));
            assertNotNull(gz.await("<< REPLY_PHONE_INFO", 2000));
            assertEquals("Living Room", Tool.GetStringPreferences(s.top(), Config.NAME_CONNECTED_TV));
        }
    }
}
