package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.belbevo.Mobile2.R;
import com.belbevo.Stage.Login;
import com.belbevo.Stage.Root;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Connecting by the GameZone's QR code: Root's QR screen, the scanner, and the app's messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeTest
{
    /** A PNG of the QR code of text, as a user makes one with qrencode; returns its path. */
    static String qrImage(String text) throws Exception
    {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] = m.get(i % m.getWidth(), i / m.getWidth()) ? Color.BLACK : Color.WHITE;
        }
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Points the camera at an image and scans from Root's QR code screen. */
    static void scan(Start s, String image) throws Exception
    {
        s.exec("camera " + image);
        s.exec("tap btnQRCode");
        s.exec("tap ibQRCode");
    }

    @Test
    public void scanConnectsAndOtherImagesGiveTheAppsAnswer() throws Exception
    {
        try (StandIn gz = new StandIn("GameZone.java", "--name", "Living Room"))
        {
            String qr = gz.await("-- QR: (.*)", 30000);
            Start s = Start.toRoot();
            // A frame without a code: the scan is cancelled and Root shows its list again.
            File frame = File.createTempFile("frame", ".png");
            frame.deleteOnExit();
            s.exec("shot " + frame);
            scan(s, frame.getPath());
            assertEquals(CaptureActivity.class, s.opened.get(s.opened.size() - 1));
            assertEquals(Root.class, s.top().getClass());
            assertTrue(s.screen().contains("list mainListView"));
            // A code that is not a GameZone's.
            scan(s, qrImage("not a GameZone code"));
            assertTrue(s.until("-- dialog", 5000).contains(s.app.getString(R.string.root_qrcode_format_error)));
            s.exec("dialog OK");
            // The GameZone's code connects.
            scan(s, qrImage(qr));
            s.until("== Login", 10000);
            assertEquals(Login.class, s.top().getClass());
            assertNotNull(gz.await("<<.*REQUEST_CONNECTION", 2000));
        }
    }
}
