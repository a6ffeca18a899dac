/*
 * Starts WebApi.java on port 8090 with one account, and a GameZone named Den pointed at it. It
 * logs the phone into Den from Root, has the GameZone send close, and waits up to 15 s for Root's
 * list. The screen text doubles as the assertion's failure message.
 */
package com.belbevo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GameZone closes its console: the phone lets the connection go and shows Root's list again. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleCloseTest
{
    @Test
    public void consoleCloseShowsTheList() throws Exception
    {
        try (StandIn web = new StandIn("WebApi.java", "--port", "8090", "--account", "13800000000:pass1234");
             StandIn gz = new StandIn("GameZone.java", "--name", "Den", "--webapi", "http://127.0.0.1:8090/api/"))
        {
            Start s = Start.toRoot();
            s.connectAndLogIn("Den", "13800000000", "pass1234");
            gz.send("close");
            String screen = s.until("list mainListView", 15000);
            assertTrue(screen, screen.startsWith("== Root") && screen.contains("list mainListView"));
        }
    }
}
