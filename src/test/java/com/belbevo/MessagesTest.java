/*
 * Sends GameZone commands after Pad has connected, logged in and shown module 7's scene 1, then
 * checks each effect on the phone. The vibrator runs for 300 ms, and one media player starts
 * click.wav from the module's folder. The layout query is answered with module, scene and view,
 * TV_INFO fills GlobalVar's TV fields, and CMD:LOGOUT echoes a notify and brings back Login. The
 * effects come through the app's looper, so each check polls with waitFor.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import com.belbevo.Framework.GlobalVar;
import com.belbevo.Stage.Login;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The GameZone's messages: vibration, a sound, the layout query, TV_INFO and a msg-notify command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest
{
    @Test
    public void gameZoneMessagesReachTheirHandlers() throws Exception
    {
        try (Pad p = new Pad())
        {
            p.show();
            Vibrator vibrator = (Vibrator) p.s.app.getSystemService(Context.VIBRATOR_SERVICE);
            p.gz.send("vibrate 300");
            for (long end = System.currentTimeMillis() + 3000; shadowOf(vibrator).getMilliseconds() != 300 && System.currentTimeMillis() < end; )
            {
                p.s.waitFor(100);
            }
            assertEquals(300, shadowOf(vibrator).getMilliseconds());

            // The module's sound plays from the module's folder on the phone.
            List<ShadowMediaPlayer> played = new CopyOnWriteArrayList<>();
            // Set before the sound command is sent, so that the player the app creates for it is
            // recorded.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
            p.gz.send("sound click.wav");
            for (long end = System.currentTimeMillis() + 3000; (played.isEmpty() || played.get(0).getState() != ShadowMediaPlayer.State.STARTED)
                    && System.currentTimeMillis() < end; )
            {
                p.s.waitFor(100);
            }
            assertEquals(1, played.size());
            // Pad.show loads module 7, version 1, lang 0, and the folder 7_0_1 follows module,
            // lang, version in that order.
            assertEquals(DataSource.toDataSource(p.s.app.getFilesDir() + "/7_0_1/click.wav"), played.get(0).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
            p.gz.send("layout");
            assertEquals("<< SEND_CURRENT_LAYOUT module=7 scene=1 view=1", p.next("<< SEND_CURRENT_LAYOUT.*", 3000));

            p.gz.send("notify TV_INFO\\tManufacturer:Acme\\tModel:T1\\tOEM:5\\tUDID:u-1");
            // Waits on the UDID, the last field, then checks all four fields joined with spaces.
            for (long end = System.currentTimeMillis() + 3000; !"u-1".equals(GlobalVar.TV_UDID) && System.currentTimeMillis() < end; )
            {
                p.s.waitFor(100);
            }
            assertEquals("Acme T1 5 u-1", GlobalVar.TV_Manufacturer + " " + GlobalVar.TV_Model + " " + GlobalVar.TV_OEM + " " + GlobalVar.TV_UDID);

            // CMD:LOGOUT logs the user out: the GameZone is told, and Login shows again.
            p.gz.send("notify CMD:LOGOUT");
            // p.next only reads lines after the last one taken, so this must be the first
            // MSG_NOTIFY logged since the layout answer.
            assertEquals("<< MSG_NOTIFY v1.0 CMD:LOGOUT", p.next("<< MSG_NOTIFY.*", 3000));
            p.s.until("== Login", 5000);
            assertEquals(Login.class, p.s.top().getClass());
        }
    }
}
