package com.belbevo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A new password with a reset code (ForgetPasswordNew), then a login with it; the old one fails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForgotPasswordTest
{
    @Test
    public void resetPassword() throws Exception
    {
        try (StandIn web = Session.webApi("13800000005:abcd1234"); StandIn gz = Session.gameZone(web))
        {
            Start s = Session.connect();
            s.exec("tap btnForget");
            s.exec("type txtID 13800000005");
            s.exec("tap btnGetVerifyCode");
            s.exec("dialog OK");
            assertTrue(s.until("toast: A new verification code", 15000).contains("toast: A new verification code has been sent."));
            String code = web.await("CODE 13800000005 ACM_ResetPwd (\\d{6})", 15000);
            assertNotNull(code);
            s.exec("type txtVerify " + code);
            s.exec("type txtPwd1 wxyz5678");
            s.exec("type txtPwd2 wxyz5678");
            s.exec("tap btnSure");
            assertTrue(s.until("toast: Your password has been reset.", 15000).contains("toast: Your password has been reset."));
            // Login logs in with the new password by itself.
            assertTrue(s.until("== Root", 15000).startsWith("== Root"));
            assertNotNull(gz.await("CMD:LOGIN\tUSERID:13800000005\tPASSWD:wxyz5678\t", 10000));

            // The GameZone logs the phone out: the app signs out with the web API, tells the GameZone, shows Login.
            gz.send("notify CMD:LOGOUT");
            assertTrue(s.until("== Login", 15000).startsWith("== Login"));
            assertNotNull(web.await("phoneSignOut \\{userdyid=10001,", 10000));
            assertNotNull(gz.await("<< MSG_NOTIFY v1.0 CMD:LOGOUT$", 10000));
            s.exec("type txtID 13800000005");
            s.exec("type txtPassword abcd1234");
            s.exec("tap btnLogin");
            assertTrue(s.until("102:", 15000).contains("lblMsg: 102:The password is wrong."));
        }
    }
}
