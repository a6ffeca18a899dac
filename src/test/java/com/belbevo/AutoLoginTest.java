package com.belbevo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.Framework.HTTPLogin;
import com.belbevo.Framework.Tool;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A start after a login saved the ID and password: Login logs in by itself. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoLoginTest
{
    @Test
    public void savedLoginLogsInByItself() throws Exception
    {
        // what a login on an earlier start left in the preferences (HTTPLogin saves them)
        Tool.SaveStringPreferences(RuntimeEnvironment.getApplication(), HTTPLogin.NAME_ID, "13800000002");
        Tool.SaveStringPreferences(RuntimeEnvironment.getApplication(), HTTPLogin.NAME_PWD, "abcd1234");
        try (StandIn web = Session.webApi("13800000002:abcd1234"); StandIn gz = Session.gameZone(web))
        {
            Start s = Session.connect();
            assertTrue(s.until("== Root", 20000).startsWith("== Root"));
            assertNotNull(web.await("phoneSignIn \\{username=13800000002,", 0));
            assertNotNull(gz.await("CMD:LOGIN\tUSERID:13800000002\tPASSWD:abcd1234\t", 10000));
        }
    }
}
