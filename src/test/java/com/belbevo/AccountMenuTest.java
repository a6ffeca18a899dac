package com.belbevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The account menu, opened by the layout's slide unlock: verify, change the password, disconnect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountMenuTest
{
    @Test
    public void accountMenu() throws Exception
    {
        try (StandIn web = Session.webApi(); StandIn gz = Session.gameZone(web))
        {
            // registered hands back the verify code that is typed into txtVerifyCode later.
            String code = Session.registered(web, "13800000007", "abcd1234");
            Start s = Session.connect();
            s.logIn("13800000007", "abcd1234");
            Session.lobby(s, gz);
            s.exec(Session.SLIDE_TO_ACCOUNT);
            assertTrue(s.screen().contains("button btnVerify"));
            s.exec("tap btnVerify");
            s.exec("type txtVerifyCode " + code);
            s.exec("tap btnSure");
            String menu = s.until("== AccountMenu", 15000);
            assertTrue(menu.contains("toast: Your account is verified."));
            assertFalse(menu.contains("btnVerify"));

            s.exec("tap btnModifyPassword");
            // A wrong old password must be rejected with a dialog. The form keeps its fields, so
            // after OK only the wrong ones are retyped and txtPwd1 stays wxyz5678.
            s.exec("type txtOldPwd abcd0000");
            s.exec("type txtPwd1 wxyz5678");
            s.exec("type txtPwd2 wxyz5678");
            s.exec("tap btnSure");
            assertTrue(s.screen().contains("text: The old password is wrong."));
            s.exec("dialog OK");
            s.exec("type txtOldPwd abcd1234");
            s.exec("type txtPwd2 wxyz8765");
            s.exec("tap btnSure");
            assertTrue(s.screen().contains("text: The two passwords do not match."));
            s.exec("dialog OK");
            s.exec("type txtPwd2 wxyz5678");
            s.exec("tap btnSure");
            assertTrue(s.until("== AccountMenu", 15000).contains("toast: Your password has been changed."));
            // The web call is checked with no wait, while the GameZone must get CHANGE_PWD with
            // the new password within 10 s.
            assertNotNull(web.await("accountChangePassword", 0));
            assertNotNull(gz.await("CMD:CHANGE_PWD\tUSERID:13800000007\tPASSWD:wxyz5678\t", 10000));

            s.exec("tap btnDisConnect");
            assertTrue(s.until("list mainListView", 10000).startsWith("== Root"));
        }
    }
}
