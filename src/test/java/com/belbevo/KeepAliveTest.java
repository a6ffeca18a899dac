/*
 * Checks that a verification done outside the app reaches it through Root's periodic keep-alive.
 * After registering and logging in, the account menu still offers btnVerify. The test then
 * verifies the account with a direct web API call that carries this session's token. It waits for
 * the app to fetch a snapshot with flags=1 and for GlobalVar.isVerified to be set, then expects
 * the account menu without the button.
 */
package com.belbevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.GlobalVar;
import com.belbevo.Framework.Tool;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Root's keep-alive while logged in brings back a verified flag changed elsewhere. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeepAliveTest
{
    @Test
    public void verifiedElsewhereReachesAccountMenu() throws Exception
    {
        // Set before connecting, so the first keep-alive arrives within the 10 s wait below.
        Config.KEEP_TIME_PERIOD = 2000;   // a minute on a phone
        try (StandIn web = Session.webApi(); StandIn gz = Session.gameZone(web))
        {
            String code = Session.registered(web, "13800000008", "abcd1234");
            Start s = Session.connect();
            s.logIn("13800000008", "abcd1234");
            assertNotNull(web.await("phoneKeepAlive \\{userdyid=10001,", 10000));
            Session.lobby(s, gz);
            s.exec(Session.SLIDE_TO_ACCOUNT);
            assertTrue(s.screen().contains("button btnVerify"));
            s.exec("back");

            // the account is verified on another device, with this session's token
            String token = GlobalVar.Token;
            // The sign is the md5 of username, code, token and action, joined in query order and
            // followed by Config.MD5_SIGN_KEY.
            Session.get(web, "v002/accountVerifyUser?username=13800000008&verifycode=" + code + "&token=" + token
                    + "&action=ACM_Verify&sign=" + Tool.md5("13800000008" + code + token + "ACM_Verify" + Config.MD5_SIGN_KEY));
            assertNotNull(web.await("phoneGetUserCommSnapshot \\{userdyid=10001, token=\\w+, flags=1,", 15000));
            // Polls in 100 ms steps for up to 5 s; waitFor lets the app run so that the snapshot's
            // result can set the flag.
            for (long end = System.currentTimeMillis() + 5000; !GlobalVar.isVerified && System.currentTimeMillis() < end; )
            {
                s.waitFor(100);
            }
            s.exec(Session.SLIDE_TO_ACCOUNT);
            assertTrue(s.screen().startsWith("== AccountMenu"));
            assertFalse(s.screen().contains("btnVerify"));
        }
    }
}
