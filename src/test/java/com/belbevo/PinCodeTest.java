/*
 * Connects to a GameZone StandIn that asks for PIN 4321. Choosing it opens PinCodeError, a wrong
 * PIN opens that screen again, and Cancel returns to Root with the zone still listed. Choosing the
 * zone again with the right PIN reaches Login.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbevo.Stage.Login;
import com.belbevo.Stage.PinCodeError;
import com.belbevo.Stage.Root;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A GameZone that asks for a PIN: the PIN screen, a wrong PIN, Cancel, then the right PIN. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinCodeTest
{
    @Test
    public void pinScreenRefusesWrongPinAndConnectsWithRightOne() throws Exception
    {
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Living Room", "--pin", "4321"))
        {
            Start s = Start.toRoot();
            s.until("txtRow: Living Room", 8000);
            s.exec("item mainListView 0");
            s.until("== PinCodeError", 10000);
            s.exec("type txtPinCode 1234");
            s.exec("tap btnOK");
            s.until("== PinCodeError", 10000);
            // s.opened records each screen opened, so two PinCodeError entries show that the wrong
            // PIN opened a fresh screen.
            assertEquals(2, Collections.frequency(s.opened, PinCodeError.class));
            s.exec("tap btnCancel");
            assertEquals(Root.class, s.top().getClass());
            assertTrue(s.until("txtRow: Living Room", 5000).contains("list mainListView: 1 items"));
            s.exec("item mainListView 0");
            s.until("== PinCodeError", 10000);
            s.exec("type txtPinCode 4321");
            s.exec("tap btnOK");
            s.until("== Login", 10000);
            assertEquals(Login.class, s.top().getClass());
            // The third entry is the screen opened for the second attempt; the right PIN opens no
            // further one.
            assertEquals(3, Collections.frequency(s.opened, PinCodeError.class));
        }
    }
}
