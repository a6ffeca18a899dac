package com.belbevo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A new account from Login's "New account" (NewAccount). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest
{
    @Test
    public void register() throws Exception
    {
        try (StandIn web = Session.webApi("13800000003:abcd1234"); StandIn gz = Session.gameZone(web))
        {
            Start s = Session.connect();
            s.exec("tap btnReg");
            s.exec("type txtID 13800000003");
            s.exec("type txtPwd1 abcd1234");
            s.exec("type txtPwd2 abcd1234");
            s.exec("tap btnSure");
            assertTrue(s.until("104:", 15000).contains("lblMsg: 104:This account already exists."));

            s.exec("type txtID 13800000004");
            // Only txtID and txtPwd2 are retyped. txtPwd1 keeps abcd1234, so the two passwords
            // differ.
            s.exec("type txtPwd2 abcd4321");
            s.exec("tap btnSure");
            // The mismatch shows at once as a dialog, with no wait for the web API.
            assertTrue(s.screen().contains("text: The two passwords do not match."));
            s.exec("dialog OK");

            s.exec("type txtPwd2 abcd1234");
            s.exec("tap btnSure");
            assertTrue(s.until("Verify it now?", 15000).contains("button: Verify now"));
            assertNotNull(web.await("CODE 13800000004 ACM_Register \\d{6}", 0));
            s.exec("dialog Later");
            assertTrue(s.until("== Root", 5000).startsWith("== Root"));
            assertNotNull(gz.await("CMD:LOGIN\tUSERID:13800000004\tPASSWD:abcd1234\tUSERSERVERID:10002\t", 10000));
        }
    }
}
