/*
 * Sends the app to the background and back twice, first on the plain controller screen and then
 * with InputText on top, and expects the GameZone to log status 1 and then status 0 each time.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The phone going to the background and back tells the GameZone (Root, and InputText through BaseActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusTest
{
    @Test
    public void backgroundAndForegroundSendStatus() throws Exception
    {
        try (Pad p = new Pad())
        {
            p.s.exec("home 1000");
            assertEquals("<< PHONE_STATUS_CHANGE status=1", p.next("<< PHONE_STATUS_CHANGE.*", 3000));
            assertEquals("<< PHONE_STATUS_CHANGE status=0", p.next("<< PHONE_STATUS_CHANGE.*", 3000));

            // textinput 1 makes the GameZone send POP_TEXT_INPUT, which opens InputText; the
            // second round checks that this screen reports the same two statuses in the same
            // order.
            p.gz.send("textinput 1");
            p.s.until("== InputText", 5000);
            p.s.exec("home 1000");
            assertEquals("<< PHONE_STATUS_CHANGE status=1", p.next("<< PHONE_STATUS_CHANGE.*", 3000));
            assertEquals("<< PHONE_STATUS_CHANGE status=0", p.next("<< PHONE_STATUS_CHANGE.*", 3000));
        }
    }
}
