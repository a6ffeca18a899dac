package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The module's buttons, slide unlocks and sub view, through Root with the stand-ins. (The exit
 * button ends the app's process, so a test cannot press it.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButtonsTest
{
    @Test
    public void buttonsSendKeysAndChangeScenes() throws Exception
    {
        try (Pad p = new Pad())
        {
            p.show();
            p.s.exec("touch 60 166");
            assertEquals("<< SEND_KEY module=7 scene=1 view=1 pressed=[1]", p.next("<< SEND_KEY.*", 3000));
            assertEquals("<< SEND_KEY module=7 scene=1 view=1 pressed=[]", p.next("<< SEND_KEY.*", 3000));

            // The slide unlock, dragged to its end, sends its key.
            slide(p);
            assertEquals("<< SEND_KEY module=7 scene=1 view=1 pressed=[8]", p.next("<< SEND_KEY.*", 3000));
            assertEquals("<< SEND_KEY module=7 scene=1 view=1 pressed=[]", p.next("<< SEND_KEY.*", 3000));

            // Let go just past its start, the knob goes back and shows as before.
            p.s.exec("down 45 357");
            p.s.exec("move 66 357");
            p.s.exec("up 66 357");
            p.s.exec("wait 500");
            File shot = File.createTempFile("slide", ".png");
            p.s.exec("shot " + shot);
            assertEquals(0xF0F0F0, ImageIO.read(shot).getRGB(45, 357) & 0xFFFFFF);
            // Let go short of the end, then slid again at once and held at the end a moment.
            p.s.exec("down 45 357");
            p.s.exec("move 200 357");
            p.s.exec("up 200 357");
            p.s.exec("down 45 357");
            p.s.exec("move 280 357");
            p.s.exec("wait 250");
            p.s.exec("up 280 357");
            assertEquals("<< SEND_KEY module=7 scene=1 view=1 pressed=[8]", p.next("<< SEND_KEY.*", 3000));
            assertEquals("<< SEND_KEY module=7 scene=1 view=1 pressed=[]", p.next("<< SEND_KEY.*", 3000));

            // The sub view's bar, dragged up, opens it; its buttons then send keys for the sub view.
            drag(p, 465, 100);
            assertEquals("<< LAYOUT_CHANGED module=7 scene=1 view=8194", p.next("<< LAYOUT_CHANGED.*", 3000));
            p.s.exec("touch 160 190");
            assertEquals("<< SEND_KEY module=7 scene=1 view=8194 pressed=[9]", p.next("<< SEND_KEY.*", 3000));
            drag(p, 5, 420);
            assertEquals("<< LAYOUT_CHANGED module=7 scene=1 view=1", p.next("<< LAYOUT_CHANGED.*", 3000));

            // Next shows scene 2, whose slide unlock opens the account menu.
            p.s.exec("touch 60 264");
            assertEquals("<< LAYOUT_CHANGED module=7 scene=2 view=3", p.next("<< (SEND_KEY|LAYOUT_CHANGED).*", 3000));
            slide(p);
            p.s.until("== AccountMenu", 3000);
            p.s.exec("back");
            p.s.until("== Root", 3000);
            p.s.exec("touch 160 235");
            assertEquals("<< LAYOUT_CHANGED module=7 scene=1 view=1", p.next("<< LAYOUT_CHANGED.*", 3000));

            // Disconnect closes the session and shows the list again.
            p.s.exec("touch 260 264");
            p.next("<< PHONE_CLOSE", 3000);
            assertTrue(p.s.until("list mainListView", 3000).contains("txtRow: Living Room"));
        }
    }

    private static void slide(Pad p) throws Exception
    {
        p.s.exec("down 45 357");
        p.s.exec("move 150 357");
        p.s.exec("move 280 357");
        p.s.exec("up 280 357");
    }

    private static void drag(Pad p, int from, int to) throws Exception
    {
        p.s.exec("down 160 " + from);
        p.s.exec("move 160 " + (from + to) / 2);
        p.s.exec("move 160 " + to);
        p.s.exec("up 160 " + to);
    }
}
