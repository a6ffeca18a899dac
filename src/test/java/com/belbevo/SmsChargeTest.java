package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import com.belbevo.AliRecharge.RechargeMain;
import com.belbevo.AliRecharge.RechargeSMS;
import com.belbevo.Framework.Config;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2: a charge by SMS, refused without a SIM, sent with one, and polled for a result that never
 * comes; the SMS screen fails when the SIM is gone, and quietly once the user has left it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsChargeTest
{
    @Test
    public void smsChargeNeedsSimThenSendsAndPolls() throws Exception
    {
        try (LoggedIn run = new LoggedIn())
        {
            Start s = run.s;
            run.gz.send("charge");
            s.until("== RechargeMain", 10000);
            s.exec("tap ivOne");
            s.exec("tap btnA");
            assertEquals("SMS payment is not available for this SIM card.", ShadowToast.getTextOfLatestToast());
            s.exec("back");

            s.exec("sim 460001234567890");
            run.gz.send("charge");
            s.until("== RechargeMain", 10000);
            // The SIM is taken out before the SMS screen opens: it says it failed and closes.
            s.exec("sim");
            s.exec("tap btnA");
            assertTrue(s.until("Could not get the payment options", 5000).contains("Could not get the payment options"));
            s.exec("dialog OK");
            assertEquals(RechargeMain.class, s.top().getClass());
            s.exec("sim 460001234567890");
            s.exec("tap btnA");
            String screen = s.until("txtRow: 30 RMB", 15000);
            assertTrue(screen.contains("btnBuyTitle: 中国移动\n"));
            assertTrue(screen.contains("list lstSMSPrice: 6 items"));
            s.exec("item lstSMSPrice 1");
            s.exec("tap btnA");
            screen = s.until("Tap OK to pay by SMS", 15000);
            assertTrue(screen.contains("lblItemName: Item: Coins: 500\n"));
            assertTrue(screen.contains("lblGameName: Game: \n"));
            s.exec("tap btnSure");
            String text = run.await(run.web, "the phone sends \"(.*)\" to 10658000", 15000);
            ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
            for (int i = 0; i < 50 && radio.getLastSentTextMessageParams() == null; i++)
            {
                s.waitFor(100);
            }
            assertEquals("10658000", radio.getLastSentTextMessageParams().getDestinationAddress());
            assertEquals(text, radio.getLastSentTextMessageParams().getText());

            // The radio reports the message sent; the app then polls the web API, where no SMS arrives.
            assertNotNull(run.await(run.web, "REQ GET \\S+/getSMSRechargeResult", 15000));
            assertNotNull(run.await(run.web, "ANS \\{\"status\":116\\}", 5000));
            assertTrue(s.until("Paying…", 2000).contains("Paying…"));
            s.exec("back");
            assertEquals(RechargeSMS.class, s.top().getClass());

            // Back while the options load; the web API then drops the request: the closed screen shows no dialog.
            s.exec("back");
            try (ServerSocket api = new ServerSocket(0))
            {
                api.setSoTimeout(15000);
                Config.ROOT_NEW_API_URL = "http://127.0.0.1:" + api.getLocalPort() + "/";
                s.exec("tap btnA");
                Socket request = api.accept();
                s.exec("back");
                request.close();
            }
            s.waitFor(1000);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
