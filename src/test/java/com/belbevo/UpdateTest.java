package com.belbevo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.Framework.Config;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Root's update check at start: a newer version on the web API brings the update dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest
{
    @Test
    public void newerVersionAsksToUpdate() throws Exception
    {
        try (StandIn web = new StandIn("WebApi.java", "--port", "0", "--apk-version", "1.0.1"))
        {
            web.await("WebApi stand-in on", 60000);
            // Root checks before any GameZone announces a root, so the root is set as a setting here.
            Config.ROOT_NEW_API_URL = Session.base(web) + "api/";
            Start s = Start.toRoot();
            String screen = s.until("Update available", 15000);
            assertTrue(screen.contains("Current version: 1.0\nNew version: 1.0.1\nWhat is new: Version 1.0.1 for OEM 000"));
            assertTrue(screen.contains("button: Update"));
            assertNotNull(web.await("getApkVersion \\{oem=000\\}", 0));
        }
    }
}
