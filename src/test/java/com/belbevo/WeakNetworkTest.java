/*
 * Connects and logs in, then mutes the GameZone so it neither answers nor sends, and expects the
 * weak-network dialog and, after OK, Root's list.
 */
package com.belbevo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A GameZone that stops answering: the keep-alive counts lead to the weak-network notice, then the list. */
@RunWith(RobolectricTestRunner.class)
public class WeakNetworkTest
{
    @Test
    public void silentGameZoneEndsInTheList() throws Exception
    {
        // The web API port is fixed at 8090 because the GameZone takes the API URL when it starts.
        try (StandIn web = new StandIn("WebApi.java", "--port", "8090", "--account", "13800000000:pass1234");
             StandIn gz = new StandIn("GameZone.java", "--name", "Den", "--webapi", "http://127.0.0.1:8090/api/"))
        {
            Start s = Start.toRoot();
            s.connectAndLogIn("Den", "13800000000", "pass1234");
            // While muted, the GameZone also skips its own silence check, so it never drops the
            // phone itself.
            gz.send("mute");
            String screen = s.until("network is weak", 30000);
            assertTrue(screen, screen.contains("network is weak"));
            s.exec("dialog OK");
            screen = s.until("list mainListView", 10000);
            assertTrue(screen, screen.startsWith("== Root") && screen.contains("list mainListView"));
        }
    }
}
