package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Loading the GameZone's module and showing its view, through Root with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleTest
{
    @Test
    public void moduleArrivesUnpacksAndShows() throws Exception
    {
        try (Pad p = new Pad())
        {
            p.gz.send("module stubs/module 7 1 0");
            assertEquals("<< REQUEST_MODULE_FILE module=7 version=1 lang=0", p.next("<< REQUEST_MODULE_FILE.*", 10000));
            assertEquals("<< LOAD_MODULE_RESULT result=0 module=7 version=1 lang=0", p.next("<< LOAD_MODULE_RESULT.*", 10000));
            assertTrue(new File(p.s.app.getFilesDir(), "7_0_1/knob_p.png").isFile());
            p.gz.send("view 1 1");
            assertEquals("<< SET_VIEW_RESULT result=0 module=7 scene=1 view=1", p.next("<< SET_VIEW_RESULT.*", 5000));

            // The 640x960 layout fills the 320x470 screen: its pictures, scaled, at their places.
            File shot = File.createTempFile("module", ".png");
            p.s.exec("shot " + shot);
            BufferedImage screen = ImageIO.read(shot);
            assertEquals(0xF2D600, screen.getRGB(160, 83) & 0xFFFFFF);    // the image
            assertEquals(0xE03030, screen.getRGB(60, 166) & 0xFFFFFF);    // button A
            assertEquals(0x3060E0, screen.getRGB(160, 166) & 0xFFFFFF);   // button B
            assertEquals(0x9040C0, screen.getRGB(160, 264) & 0xFFFFFF);   // the keyboard button
            assertEquals(0xF0F0F0, screen.getRGB(45, 357) & 0xFFFFFF);    // the slide unlock's knob
            assertEquals(0xE0C020, screen.getRGB(160, 465) & 0xFFFFFF);   // the closed sub view's bar
            assertEquals(0x2B3A4A, screen.getRGB(300, 120) & 0xFFFFFF);   // the background

            // The second load takes the copy already unpacked.
            p.gz.send("module stubs/module 7 1 0");
            assertEquals("<< LOAD_MODULE_RESULT result=0 module=7 version=1 lang=0",
                    p.next("<< (REQUEST_MODULE_FILE|LOAD_MODULE_RESULT).*", 10000));
        }
    }
}
