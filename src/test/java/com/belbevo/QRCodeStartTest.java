package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belbevo.Stage.Login;
import com.belbevo.Stage.Root;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app started with a QR code (Root's QR_CODE extra), as an outside scanner app starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeStartTest
{
    @Test
    public void startWithCodeConnects() throws Exception
    {
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Living Room", "--discovery-port", "0"))
        {
            System.setProperty("QR_CODE", gz.await("-- QR: (.*)", 30000));
            Start s = new Start();
            s.launch();
            s.until("== Login", 10000);
            // Index 0 of opened is the first activity started, so this shows the launch went
            // through Root on its way to Login.
            assertEquals(Root.class, s.opened.get(0));
            assertEquals(Login.class, s.top().getClass());
            assertNotNull(gz.await("<<.*REQUEST_CONNECTION", 2000));
        }
    }
}
