/*
 * Checks how a GameZone's semicolon-separated QR text is parsed, and which scanned forms Root
 * turns into that text. text fills only the field indexes the parse reads, so each assertion in
 * parseReadsTheFields maps to one field. wanted reaches Root's getWantedQRCode by reflection.
 * encoded inverts Tool.decodeQRCode one char at a time, so the encoded forms are built from the
 * plain one. A 35-field text parses in full and a 33-field text is refused; every form Root
 * accepts comes back as the plain text plus ";a".
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belbevo.Connection.ConnectionQRCode;
import com.belbevo.Framework.Tool;
import com.belbevo.Stage.Root;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a QR connection rests on: ConnectionQRCode.parse and the forms Root accepts from a scanner. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeRulesTest
{
    /** A GameZone's QR text of n fields: port 11747, PIN 12345, two IPs, Wi-Fi, main version 2.1. */
    static String text(int n)
    {
        String[] f = new String[n];
        // Every field starts as an empty string rather than null, so String.join writes n - 1
        // separators and each unset field is empty between them.
        Arrays.fill(f, "");
        f[0] = "1";
        f[1] = "3";
        f[2] = "11747";
        f[3] = "12345";
        f[8] = "1";
        f[9] = "Living Room WiFi";
        f[10] = "secret99";
        f[11] = "2";
        f[23] = "127.0.0.1|127.0.0.2";
        f[24] = "1";
        // Index 34 exists only when there are 35 or more fields, so text(33) has no main version
        // field.
        if (n > 34)
        {
            f[34] = "2.1";
        }
        // For example, text(33) joins to 33 fields with 32 semicolons, and text(35) ends with
        // "2.1".
        return String.join(";", f);
    }

    /** What Root makes of a scanned text before it parses it. */
    static String wanted(String scanned) throws Exception
    {
        Method m = Root.class.getDeclaredMethod("getWantedQRCode", String.class);
        // setAccessible lets the test call the method whatever its declared access.
        m.setAccessible(true);
        return (String) m.invoke(new Root(), scanned);
    }

    /** The text that Tool.decodeQRCode turns into plain, found char by char from that method. */
    static String encoded(String plain)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : plain.toCharArray())
        {
            char e = 0;
            // Tries each char from 0 upward. When none of 0..127 decodes to c, the loop stops at
            // 128 and that value is appended as it is.
            while (e < 128 && !Tool.decodeQRCode(String.valueOf(e)).equals(String.valueOf(c)))
            {
                e++;
            }
            sb.append(e);
        }
        return sb.toString();
    }

    @Test
    public void parseReadsTheFields() throws Exception
    {
        ConnectionQRCode code = new ConnectionQRCode();
        // text(35) is the smallest text that carries field 34, the main version.
        code.parse(text(35));
        assertEquals(11747, code.connectionPort);
        assertEquals("12345", code.connectionPincode);
        assertEquals(5, code.PlayerIndex);
        assertEquals("belbevo_1174724", code.hotSpot_SSID);
        assertEquals("12345", code.hotSpot_password);
        assertTrue(code.isWifiConnected);
        assertEquals("Living Room WiFi", code.wifiSSID);
        assertEquals("secret99", code.wifiPassword);
        assertEquals(2, code.wifiEncryptionType);
        assertEquals(2, code.iplist.size());
        // The IP field holds two addresses separated by "|", kept in order, so index 1 is the
        // second.
        assertEquals("127.0.0.2", code.iplist.get(1).getHostAddress());
        assertTrue(code.isCanUseLocalLan);
        assertFalse(code.isCanUseBluetooth);
        assertEquals(2, code.MainVersion);
        assertFalse(code.BroadcastConnect);
    }

    @Test
    public void parseRefusesShortOrMissingText()
    {
        // Thirty-three fields are refused, while the 34 that Root produces by appending ";a"
        // parse.
        assertThrows(Exception.class, () -> new ConnectionQRCode().parse(text(33)));
        // Only the Exception type is checked, not which exception each case throws.
        assertThrows(Exception.class, () -> new ConnectionQRCode().parse("3;3;11747"));
        assertThrows(Exception.class, () -> new ConnectionQRCode().parse(null));
    }

    @Test
    public void rootAcceptsPlainPrefixedAndEncodedTexts() throws Exception
    {
        // plain has no field 34, so every accepted form must come back with ";a" appended.
        String plain = text(33);
        assertEquals(plain + ";a", wanted(plain));
        assertEquals(plain + ";a", wanted("BELBEVO:" + plain));
        // The prefix is found even after a URL, and everything before it is dropped.
        assertEquals(plain + ";a", wanted("http://example.org/get?BELBEVO:" + plain));
        // "@;" marks an encoded body, which Root decodes back to the plain text.
        assertEquals(plain + ";a", wanted("@;" + encoded(plain)));
        assertEquals(plain + ";a", wanted("BELBEVO:@;" + encoded(plain)));
        // The ";a" Root adds makes a 33-field text whole: it parses, without a main version.
        ConnectionQRCode code = new ConnectionQRCode();
        code.parse(wanted("@;" + encoded(plain)));
        assertEquals(11747, code.connectionPort);
        assertEquals(-2, code.MainVersion);
    }
}
