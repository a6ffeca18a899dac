package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbevo.Stage.Root;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A GameZone that refuses the connection: Root says so with the code, and shows the list again. */
@RunWith(RobolectricTestRunner.class)
public class RefuseTest
{
    @Test
    public void refusedConnectionShowsCodeAndList() throws Exception
    {
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Den", "--refuse", "3"))
        {
            Start s = Start.toRoot();
            s.until("txtRow: Den", 10000);
            s.exec("item mainListView 0");
            // Waits for the code text, then checks that this same screen holds both the dialog and
            // the list.
            String screen = s.until("code=3", 10000);
            assertTrue(screen, screen.contains("-- dialog") && screen.contains("code=3"));
            assertTrue(screen.contains("list mainListView"));
            s.exec("dialog OK");
            assertEquals(Root.class, s.top().getClass());
        }
    }
}
