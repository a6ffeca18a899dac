package com.belbevo;

import static org.junit.Assert.assertEquals;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.Tool;
import com.belbevo.Stage.Login;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A start after a session with a GameZone connects to it again by itself. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest
{
    @Test
    public void savedGameZoneConnectsByItself() throws Exception
    {
        // What the connection of an earlier run saved.
        Tool.SaveStringPreferences(RuntimeEnvironment.getApplication(), Config.NAME_CONNECTED_TV, "Den");
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Den"))
        {
            Start s = Start.toRoot();
            s.until("== Login", 15000);
            assertEquals(Login.class, s.top().getClass());
        }
    }
}
