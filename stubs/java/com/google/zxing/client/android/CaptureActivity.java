package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.FileInputStream;

/**
 * Stand-in for the QR code scanner, the camera screen that Root starts with the action
 * com.google.zxing.client.android.SCAN2 and whose SCAN_RESULT and SCAN_RESULT_FORMAT it reads.
 * The camera is a device this project does not have: an image file stands for the camera's frame
 * (the host names it, e.g. the start's "camera <file.png>" line). This activity decodes the QR code
 * in that image with zxing's core library and returns what it read, or cancels when the image
 * holds no code, as a user gives up a scan that finds nothing.
 */
public class CaptureActivity extends Activity
{
    /** The image file that stands for what the camera sees; set by the host. */
    public static String m_sFrameFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bitmap bitmap = null;
        try (FileInputStream frame = new FileInputStream(m_sFrameFile))
        {
            bitmap = BitmapFactory.decodeStream(frame);
        }
        catch (Exception e)
        {
        }
        if (bitmap == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int iWidth = bitmap.getWidth();
        int iHeight = bitmap.getHeight();
        int[] pixels = new int[iWidth * iHeight];
        bitmap.getPixels(pixels, 0, iWidth, 0, 0, iWidth, iHeight);
        try
        {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(iWidth, iHeight, pixels))));
            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", result.getText());
            intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
            setResult(RESULT_OK, intent);
        }
        catch (ReaderException e)
        {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
