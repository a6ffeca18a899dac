/*
 * Starts a GameZone StandIn named Den and waits for Root's list to show it. The test then sends
 * quit and waits for an empty list, and starts a zone named Attic while the same Start keeps
 * running, expecting that new row to appear.
 */
package com.belbevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Root's list follows the GameZones that answer: one that stops leaves it, a new name shows. */
@RunWith(RobolectricTestRunner.class)
public class FindTest
{
    @Test
    public void listFollowsGameZones() throws Exception
    {
        Start s;
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Den"))
        {
            s = Start.toRoot();
            assertTrue(s.until("txtRow: Den", 15000).contains("txtRow: Den"));
            gz.send("quit");
            // The text returned from waiting on an empty list must no longer hold the Den row.
            assertFalse(s.until("list mainListView: 0", 15000).contains("txtRow: Den"));
        }
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Attic"))
        {
            assertTrue(s.until("txtRow: Attic", 15000).contains("txtRow: Attic"));
        }
    }
}
