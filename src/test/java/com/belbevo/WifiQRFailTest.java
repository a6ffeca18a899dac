/*
 * Scans a QR code that names the GameZone's Wi-Fi while Robolectric's Wi-Fi manager refuses to add
 * networks. It checks that the app ends on ErrorPage with its connect-failed text and never
 * reaches the GameZone.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import com.belbevo.Mobile2.R;
import com.belbevo.Stage.ErrorPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A QR code that names the GameZone's Wi-Fi, and a phone that cannot join it: the app's message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiQRFailTest
{
    @Test
    public void wifiThatCannotBeJoinedGivesTheAppsMessage() throws Exception
    {
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Living Room", "--wifi", "Living Room WiFi:secret99"))
        {
            // The GameZone prints its QR text at start; with --wifi it carries the SSID and
            // password, split at the first colon.
            String qr = gz.await("-- QR: (.*)", 30000);
            Start s = Start.toRoot();
            // Wi-Fi starts off, so the later isWifiEnabled check shows the app turned it on before
            // trying to join.
            s.exec("wifi off");
            WifiManager wifi = (WifiManager) s.app.getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setAddNetworkFailure();
            QRCodeTest.scan(s, QRCodeTest.qrImage(qr));
            s.until("== ErrorPage", 60000);
            assertEquals(ErrorPage.class, s.top().getClass());
            assertTrue(s.screen().contains(s.app.getString(R.string.belbevo_connect_failed)));
            assertTrue(wifi.isWifiEnabled());
            // Network id -1 means no network was joined.
            assertEquals(-1, wifi.getConnectionInfo().getNetworkId());
            assertNull(gz.await("<<.*REQUEST_CONNECTION", 0));
        }
    }
}
