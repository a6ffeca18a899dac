/*
 * Drives both ways the phone sends typed text. The module's keyboard button sends SEND_TEXT for
 * module 7, scene 1, view 1 with key 5. InputText, opened by the GameZone's POP_TEXT_INPUT, sends
 * replies that carry the input id, a result code and the typed text.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbevo.Stage.Root;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Text from the phone: the module's keyboard button and the GameZone's text input (InputText). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest
{
    @Test
    public void keyboardAndTextInputSendText() throws Exception
    {
        try (Pad p = new Pad())
        {
            p.show();
            // The keyboard button opens the app's keyboard; Send sends what was typed, even nothing.
            p.s.exec("touch 160 264");
            assertTrue(p.s.screen().contains("button: Send"));
            p.s.exec("keys hello");
            p.s.exec("touch 270 300");
            assertEquals("<< SEND_TEXT module=7 scene=1 view=1 key=5 text=hello", p.next("<< SEND_TEXT.*", 3000));
            p.s.exec("touch 270 300");
            assertEquals("<< SEND_TEXT module=7 scene=1 view=1 key=5 text=", p.next("<< SEND_TEXT.*", 3000));
            p.s.exec("touch 253 21");
            assertFalse(p.s.screen().contains("button: Send"));

            // POP_TEXT_INPUT opens InputText: its field at (159, 83), Last text at (110, 122),
            // Send at (206, 122).
            p.gz.send("textinput 1");
            p.s.until("== InputText", 5000);
            p.s.exec("touch 159 83");
            p.s.exec("keys abc");
            p.s.exec("touch 206 122");
            // The GameZone numbers input ids from 1, so this first textinput is id 1; result 0
            // comes from Send, and the logged text is already unmasked from the reply's 0xA3 mask.
            assertEquals("<< REPLY_TEXT_INPUT id=1 result=0 text=abc", p.next("<< REPLY_TEXT_INPUT.*", 3000));
            p.s.exec("touch 206 122");
            // A second Send for the same request brings no further reply within a second.
            assertNull(p.next("<< REPLY_TEXT_INPUT", 1000));
            // Last text puts the earlier sent abc back into the field.
            p.s.exec("touch 110 122");
            assertTrue(p.s.screen().contains("edit: abc"));
            p.s.exec("back");
            // Back cancels the request: result 1 with empty text, and the app returns to Root.
            assertEquals("<< REPLY_TEXT_INPUT id=1 result=1 text=", p.next("<< REPLY_TEXT_INPUT.*", 3000));
            p.s.until("== Root", 3000);

            // CLOSE_TEXT_INPUT closes it without a reply.
            p.gz.send("textinput 2");
            p.s.until("== InputText", 5000);
            // closetext sends CLOSE_TEXT_INPUT with the latest id, here 2, so it names the open
            // request.
            p.gz.send("closetext");
            p.s.until("== Root", 5000);
            assertEquals(Root.class, p.s.top().getClass());
            assertNull(p.next("<< REPLY_TEXT_INPUT", 1000));
        }
    }
}
