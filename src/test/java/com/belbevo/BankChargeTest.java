package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.AliRecharge.Recharge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 3: a charge by bank card opens the bank page; leaving it unpaid returns to Recharge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BankChargeTest
{
    @Test
    public void bankPageOpensAndLeavesUnpaid() throws Exception
    {
        try (LoggedIn run = new LoggedIn())
        {
            Start s = run.s;
            run.gz.send("charge");
            s.until("== RechargeMain", 10000);
            s.exec("tap ivBank");
            s.exec("tap btnA");
            // The newline stops the RechargeMain heading, which starts the same way, from
            // matching.
            s.until("== Recharge\n", 10000);
            s.exec("tap ivTwo");
            s.exec("tap btnA");
            String screen = s.until("== BankWebView", 15000);
            assertTrue(screen.contains("web wvPay: http://127.0.0.1:" + run.port + "/bank/pay?merchantaccount="));
            assertNotNull(run.await(run.web, "ORDER YB\\d+ dyid=10001 amount=500 unpaid", 1000));
            s.exec("back");
            assertEquals(Recharge.class, s.top().getClass());
        }
    }
}
