package com.belbevo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A GameZone that vanished without a word: connecting to it ends on the app's failure path. */
@RunWith(RobolectricTestRunner.class)
public class UnreachableTest
{
    @Test
    public void unreachableGameZoneFails() throws Exception
    {
        Start s;
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Den"))
        {
            s = Start.toRoot();
            s.until("txtRow: Den", 15000);
            gz.process.destroyForcibly().waitFor();
        }
        s.exec("item mainListView 0");
        String screen = s.until("-- dialog", 60000);
        System.out.println(screen);
        assertTrue(screen, screen.contains("-- dialog") || screen.startsWith("== ErrorPage"));
    }
}
