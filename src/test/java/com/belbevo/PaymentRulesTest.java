/*
 * Tests the Recharge page in isolation, opened directly with a CMD:CHARGE or CMD:TV_CHARGE line in
 * its intent rather than through a GameZone. It covers how Tool.getMobileCompany maps IMSI
 * prefixes to names, the amount limits, how the page's handler judges pay results, and the order
 * text built from a web API StandIn's answer. The helpers open the page, type an amount, feed the
 * handler and read the latest alert dialog. They idle the main looper first so that posted work
 * has already shown its dialog.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import com.belbevo.AliRecharge.Recharge;
import com.belbevo.Framework.Config;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the payment jobs rest on, on the Recharge page alone: operator, amount limits, pay result, order text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentRulesTest
{
    /**
     * A tab-separated charge for account 10001 with prices 1, 5 and 10 and a rate of 100; the
     * order test expects 500 coins for the 5 RMB price, which is 5 × 100.
     */
    static final String CHARGE = "CMD:CHARGE\tUSERID:tester@mail.example\tUSER_SERVER_ID:10001\tPRICE_LIST:1,5,10\tRATE:100";

    @Test
    public void imsiPrefixNamesTheOperator()
    {
        for (String imsi : new String[] {"460001234567890", "46002", "46007"})
        {
            // A full 15-digit IMSI starting 46000 maps the same way as the bare five-digit
            // prefixes 46002 and 46007.
            assertEquals("中国移动", Tool.getMobileCompany(imsi));
        }
        assertEquals("中国联通", Tool.getMobileCompany("46001"));
        assertEquals("中国联通", Tool.getMobileCompany("46006"));
        assertEquals("中国电信", Tool.getMobileCompany("46003"));
        assertEquals("中国电信", Tool.getMobileCompany("46005"));
        // An unlisted prefix, an IMSI with another prefix, a string shorter than five digits and
        // null all give an empty string rather than failing.
        for (String imsi : new String[] {"46004", "310260000000000", "4600", null})
        {
            assertEquals("", Tool.getMobileCompany(imsi));
        }
    }

    @Test
    public void amountsOutsideTheLimitsAreRefused()
    {
        // The TV page caps the amount at 9999 RMB, and an accepted amount there only tells the
        // user to finish on the TV.
        Recharge tv = open(CHARGE.replace("CMD:CHARGE", "CMD:TV_CHARGE"));
        assertEquals("The amount must be from 1 to 9999 RMB.", pay(tv, "10000"));
        assertEquals("Finish the payment on the TV screen.", pay(tv, "9999"));
        // Set before the second page opens; no server is started at this address, so the request
        // begun by the accepted amount has no web API to reach.
        Config.ROOT_OLD_API_URL = "http://127.0.0.1:1/";
        Recharge alipay = open(CHARGE);
        assertEquals("Please choose an amount.", pay(alipay, ""));
        // Amounts outside 1 to 10000000 get the range message.
        assertEquals("The amount must be from 1 to 10000000 RMB.", pay(alipay, "0"));
        // A fraction such as 1.5 gets the same range message, even though it falls inside the
        // range.
        assertEquals("The amount must be from 1 to 10000000 RMB.", pay(alipay, "1.5"));
        assertEquals("The amount must be from 1 to 10000000 RMB.", pay(alipay, "10000001"));
        // The top of the range passes the checks, so the page moves on to its waiting dialog.
        assertEquals("Please wait…", pay(alipay, "10000000"));
    }

    @Test
    public void onlyASignedPaidResultIsPaid() throws Exception
    {
        Recharge r = open(CHARGE);
        Handler handler = (Handler) handlerField().get(r);
        String signed = ";memo={};result={partner=\"2088\"&sign=\"c2ln\"&sign_type=\"RSA\"}";
        // Status 6001 fails with its code even though the result part is signed.
        assertEquals("Payment failed: 6001", result(handler, "resultStatus={6001}" + signed));
        // Status 9000 without sign fields is refused and leaves the page open.
        assertEquals("The payment data failed its signature check.",
                result(handler, "resultStatus={9000};memo={};result={partner=\"2088\"}"));
        assertFalse(r.isFinishing());
        // Only status 9000 together with the signed result part counts as paid and finishes the
        // page.
        assertEquals("Payment done.", result(handler, "resultStatus={9000}" + signed));
        assertTrue(r.isFinishing());
    }

    @Test
    public void orderTextIsTheServerAnswerWithItsSign() throws Exception
    {
        try (StandIn web = new StandIn("WebApi.java", "--port", "0", "--account", "tester@mail.example:abcd1234"))
        {
            Config.ROOT_OLD_API_URL = "http://127.0.0.1:" + web.await("stand-in on http://127.0.0.1:(\\d+)/", 30000) + "/api/api/";
            Recharge r = open(CHARGE);
            List<String> results = new ArrayList<>();
            // Replaces the page's private mHandler, so the pay result the page posts is collected
            // instead of handled.
            handlerField().set(r, new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    results.add((String) msg.obj);
                }
            });
            // ivTwo picks the second price, 5 RMB, and btnA requests the order from the web API.
            r.findViewById(R.id.ivTwo).performClick();
            r.findViewById(R.id.btnA).performClick();
            // Polls for up to 20 s, idling the main looper every 50 ms so that messages posted to
            // the collecting handler are delivered.
            for (long end = System.currentTimeMillis() + 20000; results.isEmpty() && System.currentTimeMillis() < end; )
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The StandIn logs its answer after ANS, and the status-100 JSON gives the fields the
            // order text must echo.
            JSONObject answer = new JSONObject(web.await("ANS (\\{\"status\":100,\"partner\".*)", 1000));
            // The order text carries the answer's partner, seller, trade number, notify URL and
            // sign, in this order. Subject, body and total_fee come from the chosen 5 RMB and 500
            // coins, and sign_type is RSA.
            assertEquals("partner=\"" + answer.getString("partner") + "\"&seller=\"" + answer.getString("seller")
                    + "\"&out_trade_no=\"" + answer.getString("out_trade_no") + "\"&subject=\"Coins: 500\""
                    + "&body=\"GameZone recharge, Coins: 500\"&total_fee=\"5\"&notify_url=\"" + answer.getString("notify_url")
                    + "\"&sign=\"" + answer.getString("sign") + "\"&sign_type=\"RSA\"",
                    results.get(0).replaceFirst("^.*;result=\\{(.*)\\}$", "$1"));
        }
    }

    /**
     * Runs Recharge through setup with the command stored under Config.NAME_MSG_NOTIFY_BUNDLE and
     * returns the activity.
     */
    private static Recharge open(String cmd)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Recharge.class).putExtra(Config.NAME_MSG_NOTIFY_BUNDLE, cmd);
        return Robolectric.buildActivity(Recharge.class, intent).setup().get();
    }

    /** Types an own amount, taps OK and gives the message of the dialog that shows then. */
    private static String pay(Recharge r, String amount)
    {
        r.findViewById(R.id.ivFour).performClick();
        ((EditText) r.findViewById(R.id.editText1)).setText(amount);
        r.findViewById(R.id.btnA).performClick();
        return message();
    }

    private static String result(Handler handler, String payResult)
    {
        // The message carries the result string as its object; message() idles the looper so that
        // the handler runs before the dialog is read.
        handler.obtainMessage(1, payResult).sendToTarget();
        return message();
    }

    private static String message()
    {
        // Running queued main-looper work first makes the dialog posted by the tap or the handler
        // the latest one shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private static Field handlerField() throws Exception
    {
        // The page keeps its handler in a private field, so reflection is the only way in.
        Field field = Recharge.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        return field;
    }
}
