/*
 * Runs two purchases of a 5 RMB Shield that the GameZone starts with "buy 5 Shield" on a logged-in
 * phone. The first is confirmed on screen, fails with 6001, and reaches the GameZone as STATUS:-1
 * for trade 1. The second also fails on screen; the test then answers in the payment client's
 * place. The web side's notice and a STATUS:0 result for trade 2, carrying server trade
 * ZFC00000002, show that the paid path ran.
 */
package com.belbevo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import com.belbevo.AliRecharge.BuyItem;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: buying an item from the GameZone; unpaid it fails, and paid (set by this test) the lobby is told. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyItemTest
{
    @Test
    public void buyItemUnpaidFailsPaidIsNoticed() throws Exception
    {
        try (LoggedIn run = new LoggedIn())
        {
            Start s = run.s;
            run.gz.send("buy 5 Shield");
            String screen = s.until("== BuyItem", 10000);
            assertTrue(screen.contains("text lblItemName: Item: Shield\ntext lblTotalFee: Price: 5 RMB\n"));
            assertTrue(screen.contains("text lblGameName: Game: Game 1\ntext lblGameProvider: Provider: GameZone\n"));
            s.exec("tap btnSure");
            assertTrue(s.until("Payment failed: 6001", 15000).contains("Payment failed: 6001"));
            s.exec("dialog OK");
            s.exec("tap btnBack");
            assertNotNull(run.await(run.gz, "CMD:BUY_ITEM_RMB_RESULT\tSTATUS:-1\tTRADE_ID:1$", 5000));

            // The Alipay client's answer for a paid order, given by this test alone.
            run.gz.send("buy 5 Shield");
            s.until("== BuyItem", 10000);
            s.exec("tap btnSure");
            s.until("Payment failed: 6001", 15000);
            s.exec("dialog OK");
            // The sign is read back from what run.web reports for order ZFC00000002, so the faked
            // answer carries the order's own sign.
            String sign = run.await(run.web, "\"out_trade_no\":\"(?:ZFC00000002)\".*\"sign\":\"(\\w+)\"", 1000);
            // _handlerAliPay is private, so reflection reaches the instance held by the object
            // s.top() returns.
            Field field = BuyItem.class.getDeclaredField("_handlerAliPay");
            field.setAccessible(true);
            ((Handler) field.get(s.top())).obtainMessage(1, "resultStatus={9000};memo={};result={out_trade_no=\"ZFC00000002\""
                    + "&sign=\"" + sign + "\"&sign_type=\"RSA\"}").sendToTarget();
            assertTrue(s.until("Payment done.", 15000).contains("Payment done."));
            assertNotNull(run.await(run.web, "NOTICE trade ZFC00000002 of game 1:", 1000));
            s.exec("dialog OK");
            assertNotNull(run.await(run.gz, "CMD:BUY_ITEM_RMB_RESULT\tSTATUS:0\tTRADE_ID:2\tSERVER_TRADE_ID:ZFC00000002\t", 5000));
        }
    }
}
