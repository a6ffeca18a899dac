/*
 * Registers an account, enters a wrong code, asks for a new one and verifies with it, reading each
 * code from what the web API prints. Then it checks that the app is verified, back on Root, and
 * logged in to the GameZone.
 */
package com.belbevo;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.Framework.GlobalVar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Verifying a new account with the code the web API sends (VerifyAccount, opened after registering). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerifyTest
{
    @Test
    public void verify() throws Exception
    {
        try (StandIn web = Session.webApi(); StandIn gz = Session.gameZone(web))
        {
            Start s = Session.connect();
            s.exec("tap btnReg");
            s.exec("type txtID someone@mail.example");
            s.exec("type txtPwd1 abcd1234");
            s.exec("type txtPwd2 abcd1234");
            s.exec("tap btnSure");
            s.until("Verify it now?", 15000);
            // The capture group yields the six digits of the register code, as printed by the web
            // API.
            String first = web.await("CODE someone@mail.example ACM_Register (\\d{6})", 0);
            s.exec("dialog Verify now");
            assertTrue(s.screen().startsWith("== VerifyAccount"));

            // Picks a code that surely differs from the real one: 000001 when the real one is
            // 000000, otherwise 000000, so error 103 is certain.
            s.exec("type txtVerifyCode " + (first.equals("000000") ? "000001" : "000000"));
            s.exec("tap btnSure");
            assertTrue(s.until("103:", 15000).contains("lblMsg: 103:The verification code is wrong."));

            // Asking for a new code needs a confirm dialog; the web API prints the new code under
            // ACM_Verify, not ACM_Register.
            s.exec("tap btnReGenVerifyCode");
            s.exec("dialog OK");
            assertTrue(s.until("toast: A new verification code", 15000).contains("toast: A new verification code has been sent."));
            String second = web.await("CODE someone@mail.example ACM_Verify (\\d{6})", 0);
            assertNotNull(second);
            s.exec("type txtVerifyCode " + second);
            s.exec("tap btnSure");
            assertTrue(s.until("toast: Your account is verified.", 15000).contains("toast: Your account is verified."));
            assertNotNull(web.await("VERIFIED someone@mail.example", 0));
            assertTrue(GlobalVar.isVerified);
            // Registering logged the phone in: Login, below, closes as it gets the register result.
            assertTrue(s.until("== Root", 5000).startsWith("== Root"));
            // The login notify text separates its fields with tabs, so the pattern contains tabs.
            assertNotNull(gz.await("CMD:LOGIN\tUSERID:someone@mail.example\t", 10000));
        }
    }
}
