package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
    /** Starts the app and goes through the guide to Root's list. */
    static Start toRoot() throws Exception
    {
        Start s = new Start();
        s.launch();
        s.waitFor(1500);
        s.exec("page guidePages 2");
        assertEquals(Root.class, s.top().getClass());
        return s;
    }

    /** Waits until the screen shows text, up to ms; returns the screen. */
    static String until(Start s, String text, long ms) throws Exception
    {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; )
        {
            s.waitFor(100);
            if (s.screen().contains(text))
            {
                break;
            }
        }
        return s.screen();
    }

    @Test
    public void findAndConnectOpensLogin() throws Exception
    {
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Living Room"))
        {
            Start s = toRoot();
            assertTrue(until(s, "Living Room", 8000).contains("txtRow: Living Room"));
            s.exec("item mainListView 0");
            until(s, "== Login", 10000);
            assertEquals(Login.class, s.top().getClass());
            assertNotNull(gz.await("<<.*REQUEST_CONNECTION", 2000));
            System.out.println(s.screen());
        }
    }
}
