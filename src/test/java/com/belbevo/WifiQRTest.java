/*
 * Scans a QR code naming the GameZone's Wi-Fi while Wi-Fi is off and waits until the app has
 * joined that network. It then checks the saved configuration and expects Login and a
 * REQUEST_CONNECTION at the GameZone.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import com.belbevo.Stage.Login;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A QR code that names the GameZone's Wi-Fi: the app joins that network, then connects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiQRTest
{
    @Test
    public void joinsTheGameZonesWifiThenConnects() throws Exception
    {
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Living Room", "--wifi", "Living Room WiFi:secret99"))
        {
            String qr = gz.await("-- QR: (.*)", 30000);
            Start s = Start.toRoot();
            s.exec("wifi off");
            WifiManager wifi = (WifiManager) s.app.getSystemService(Context.WIFI_SERVICE);
            QRCodeTest.scan(s, QRCodeTest.qrImage(qr));
            // Polls for up to 60 s in 200 ms steps; if the network is never joined, the asserts
            // below fail.
            for (long end = System.currentTimeMillis() + 60000; !wifi.getConnectionInfo().getSSID().contains("Living Room WiFi")
                    && System.currentTimeMillis() < end; )
            {
                s.waitFor(200);
            }
            assertTrue(wifi.isWifiEnabled());
            int id = wifi.getConnectionInfo().getNetworkId();
            WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(id);
            // WifiConfiguration keeps the SSID and pre-shared key in double quotes, so the plain
            // values from the QR text appear quoted here.
            assertEquals("\"Living Room WiFi\"", config.SSID);
            assertEquals("\"secret99\"", config.preSharedKey);
            s.until("== Login", 20000);
            assertEquals(Login.class, s.top().getClass());
            // The GameZone logs REQUEST_CONNECTION when the app's connection frame arrives over
            // the new link.
            assertNotNull(gz.await("<<.*REQUEST_CONNECTION", 2000));
        }
    }
}
