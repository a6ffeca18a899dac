/*
 * Turns touch reporting on and off from the GameZone. It checks that a down, move, up gesture
 * arrives as three SEND_TOUCH entries in layout units, and that nothing arrives once reporting is
 * off.
 */
package com.belbevo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Touches on the controller's view reach the GameZone after SET_TOUCH, in the layout's units. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest
{
    @Test
    public void touchesReachTheGameZoneInLayoutUnits() throws Exception
    {
        try (Pad p = new Pad())
        {
            p.show();
            p.gz.send("touch on");
            // Gives the SET_TOUCH frame time to reach the app before the first touch.
            p.s.waitFor(500);
            // (160, 120) of the 320x470 screen is (320, 245) of the 640x960 layout.
            p.s.exec("down 160 120");
            // x scales by 640/320 = 2 and y by 960/470, rounded down: 130 gives 265.5, so 265, and
            // 200 gives 400.
            p.s.exec("move 200 130");
            p.s.exec("up 200 130");
            assertNotNull(p.next("<< SEND_TOUCH module=7 scene=1 view=1 .* x=320 y=245 taps=1 BEGIN", 3000));
            assertNotNull(p.next("<< SEND_TOUCH module=7 scene=1 view=1 .* x=400 y=265 taps=1 MOVE", 3000));
            assertNotNull(p.next("<< SEND_TOUCH module=7 scene=1 view=1 .* x=400 y=265 taps=0 ENDED", 3000));

            p.gz.send("touch off");
            p.s.waitFor(500);
            p.s.exec("down 160 120");
            p.s.exec("up 160 120");
            assertNull(p.next("<< SEND_TOUCH", 1500));
        }
    }
}
