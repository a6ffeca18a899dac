/*
 * Builds Pad with the accelerometer removed and sends a sensor command. For up to 5 s it polls the
 * shown dialogs until one is showing the root_no_gsensor text, and then expects the phone to log
 * no SEND_SENSOR within a second.
 */
package com.belbevo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import com.belbevo.Mobile2.R;
import org.robolectric.shadows.ShadowDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A phone without motion sensors answers SET_SENSOR with the app's notice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoSensorTest
{
    @Test
    public void phoneWithoutSensorsShowsNotice() throws Exception
    {
        try (Pad p = new Pad(false))
        {
            p.gz.send("sensor 10");
            String notice = p.s.app.getString(R.string.root_no_gsensor);
            boolean shown = false;
            for (long end = System.currentTimeMillis() + 5000; !shown && System.currentTimeMillis() < end; p.s.waitFor(100))
            {
                for (Dialog d : ShadowDialog.getShownDialogs())
                {
                    // The |= keeps a match from any dialog in the pass; String.valueOf turns a
                    // missing message into "null", which never equals the notice.
                    shown |= d.isShowing() && notice.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
                }
            }
            assertTrue(shown);
            assertNull(p.next("<< SEND_SENSOR", 1000));
        }
    }
}
