/*
 * Has the GameZone send two TV charge requests to a logged-in app: one is answered with the third
 * price and the other is cancelled, and each ends back on Root.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.Stage.Root;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 4: a TV charge sends the chosen price to the GameZone, and 0 when cancelled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvChargeTest
{
    @Test
    public void tvChargeSendsPriceOrZero() throws Exception
    {
        try (LoggedIn run = new LoggedIn())
        {
            Start s = run.s;
            // Prices 6, 30 and 98 at 10 coins per RMB; the third button shows 98, which ivThree
            // picks.
            run.gz.send("tvcharge 6,30,98 10");
            assertTrue(s.until("== Recharge\n", 10000).contains("thirdbtnnum: 98"));
            s.exec("tap ivThree");
            s.exec("tap btnA");
            assertTrue(s.screen().contains("Finish the payment on the TV screen."));
            s.exec("dialog OK");
            assertNotNull(run.await(run.gz, "CMD:TV_CHARGE_SELECT\tPRICE:98", 5000));
            assertEquals(Root.class, s.top().getClass());

            // With no arguments the GameZone falls back to prices 1,5,10 and rate 100; btnB leaves
            // without choosing, so the price sent is 0.
            run.gz.send("tvcharge");
            s.until("== Recharge\n", 10000);
            s.exec("tap btnB");
            assertNotNull(run.await(run.gz, "CMD:TV_CHARGE_SELECT\tPRICE:0", 5000));
            assertEquals(Root.class, s.top().getClass());
        }
    }
}
