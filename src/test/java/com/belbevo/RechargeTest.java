package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.AliRecharge.RechargeMain;
import com.belbevo.Stage.Root;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: a charge from the GameZone paid with Alipay, which the Alipay stand-in leaves unpaid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RechargeTest
{
    @Test
    public void alipayChargeStaysUnpaidAndIsCancelled() throws Exception
    {
        try (LoggedIn run = new LoggedIn())
        {
            Start s = run.s;
            run.gz.send("charge");
            s.until("== RechargeMain", 10000);
            s.exec("tap ivTwo");
            s.exec("tap btnA");
            assertTrue(s.until("== Recharge\n", 10000).contains("secbtnnum: 5"));
            // ivFour followed by btnA leaves no amount chosen, so a prompt appears instead of a
            // payment.
            s.exec("tap ivFour");
            s.exec("tap btnA");
            assertTrue(s.screen().contains("Please choose an amount."));
            s.exec("dialog OK");
            s.exec("tap ivTwo");
            s.exec("tap btnA");
            // until returns the screen once the text shows, within 15 s. The web log must record
            // the same amount, 5, as unpaid.
            assertTrue(s.until("Payment failed: 6001", 15000).contains("Payment failed: 6001"));
            assertNotNull(run.await(run.web, "ORDER ZFB\\d+ dyid=10001 amount=5 unpaid", 1000));
            s.exec("dialog OK");
            s.exec("back");
            assertEquals(RechargeMain.class, s.top().getClass());
            s.exec("back");
            assertEquals(Root.class, s.top().getClass());
            // Leaving the screens without paying sends the GameZone a failed result.
            assertNotNull(run.await(run.gz, "CMD:CHARGE_RESULT\tSTATUS:-1", 5000));
        }
    }
}
