/*
 * Static helpers shared across the app: endian-aware conversions between byte arrays and numbers,
 * bit sets and IP strings, a private preference store, a character substitution for scanned codes,
 * bitmap scaling and text stamping, view sizing, device and session identifiers, and Wi-Fi,
 * keyboard and touch helpers. Screen-relative sizing runs through getTrueScreenDisplay. Its
 * running maximum screen size and the public STATUS_HEIGHT feed every GetScalePixelSize* call, and
 * through them ScaleView and ScaleViewXY. Session GUIDs are cached in GlobalVar fields and created
 * on first request. openWifi records the Wi-Fi state that restoreWifi later puts back, so the two
 * must be called in that order.
 */
package com.belbevo.Framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belbevo.Layout.ConfigureUI;
import com.belbevo.Layout.LOView;
import com.belbevo.Stage.Root;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. Its static fields are plain mutable values shared by every caller
 * with no locking, so their current values depend on which helpers have already run.
 */
public class Tool {
    /**
     * Subtracted from the stored screen height in getTrueScreenDisplay, so any value written here
     * shrinks the height used by every vertical and uniform scale factor.
     */
    public static int STATUS_HEIGHT = 0;
    public static String TAG_IS_SHOW_GUIDE = "IS_SHOW_GUIDE";
    public static String TAG_IS_CONNECTED = "IS_CONNECTED";
    public static int MENU_DISCONNECT = 7348;
    /**
     * Running maximum screen size kept by getTrueScreenDisplay. The 160 by 240 start is replaced
     * as soon as a display reports a larger width or height.
     */
    private static int SCREEN_WIDTH = 160;
    private static int SCREEN_HEIGHT = 240;

    // 手機熱點功能 的版本號為 1
    public static int VERSION_SUPPORT_HOTSPOT = 1;

    public static int DEVICE_TYPE_STB = 3;
    /**
     * Reference layout size that view dimensions are scaled against. A scale factor is the screen
     * dimension divided by the matching value here, e.g. a 1080-pixel-wide screen gives 1080 / 640
     * = 1.6875.
     */
    private static int LAYOUT_WIDTH = 640;
    private static int LAYOUT_HEIGHT = 960;

    //===for 切換帳號
    public static int ACTIVITY_LOGOUT = 7347;
    //=========
    private static boolean _bWifiDefaltStatus = false;//記錄用戶進入前的wifi live狀態

    //===================================================

    public static BitSet byteArrayToBitSet(byte[] bytes) {
        if (bytes == null) {
            LogManager.ErrorLog("Tool", "bytes == null");
        }
        // Covers the whole array; see the three-argument form for the bit order.
        return byteArrayToBitSet(bytes, 0, bytes.length);
    }

    //===================================================
    public static BitSet byteArrayToBitSet(byte[] bytes, int offset, int length) {
        // Bit i comes from bit i % 8 of the byte counted i / 8 from the end of the range, so the
        // last byte holds bits 0 to 7. Example: bytes {0x01, 0x80} give bit 7 from 0x80 and bit 8
        // from 0x01, i.e. the set {7, 8}. The caller must keep offset + length within the array.
        BitSet bits = new BitSet(length * 8);
        for (int i = 0; i < length * 8; i++) {
            // The byte is sign-extended to int before the mask, but masking with a single bit
            // leaves only that bit, so the greater-than-zero test also works for 0x80.
            if ((bytes[offset + length - i / 8 - 1] & (1 << (i % 8))) > 0) {
                bits.set(i, true);
            } else {
                bits.set(i, false);
            }
        }
        return bits;
    }

    //===================================================
    public static byte[] bitSetToByteArray(BitSet bits, int iLength) {
        // Allocates one byte per started group of eight bits, e.g. iLength 10 gives 2 bytes. Bits
        // at or above iLength are ignored.
        byte[] bytes = new byte[iLength / 8 + ((iLength % 8 > 0) ? 1 : 0)];
        for (int i = 0; i < iLength; i++) {
            if (bits.get(i)) {
                // Mirrors byteArrayToBitSet: bit i goes to bit i % 8 of the byte i / 8 from the
                // end, so the set {7, 8} with iLength 16 becomes {0x01, 0x80}. The array starts
                // zeroed, so only set bits need writing.
                bytes[bytes.length - i / 8 - 1] |= 1 << (i % 8);
            }
        }
        return bytes;
    }

    //===================================================
    public static boolean rectContainPoint(Rect rect, Point point) {
        return (rect != null && point != null)
                && ((point.x >= rect.left && point.x <= rect.right) && (point.y >= rect.top && point.y <= rect.bottom));
    }

    //===================================================
    public static int byteArrayToInt(byte[] byteArray, int offset, int length, boolean isBigEndian) {
        // Up to four bytes are copied into value[0..length-1] and the rest stay zero. The shift
        // loop then reads value as a four-byte little- or big-endian integer. With fewer than four
        // bytes in big-endian order the copied bytes land in the high end: {0x12, 0x34} gives
        // 0x12340000, while little-endian gives 0x3412.
        byte[] value = new byte[4];
        if (length > 4) length = 4;
        for (int i = 0; i < length; i++) {
            value[i] = byteArray[i + offset];
        }
        int num = 0;
        for (int i = 0, k = 4, t = 0; i < k; i++, t = 0) {
            t = (isBigEndian ? k - i - 1 : i) * 8;
            // Masking with 0xff removes the sign extension of negative bytes before the shift, so
            // byte 0xFF contributes 255 and not -1.
            num |= (value[i] & 0x000000ff) << t;
        }
        return num;
    }

    //===================================================
    public static short byteArrayToShort(byte[] byteArray) {
        // Passes the whole array length, but the four-argument form reads at most the first two
        // bytes. This overload is little-endian.
        return byteArrayToShort(byteArray, 0, byteArray.length, false);
    }

    //===================================================
    public static short byteArrayToShort(byte[] byteArray, boolean isBigEndian) {
        return byteArrayToShort(byteArray, 0, byteArray.length, isBigEndian);
    }

    //===================================================
    public static short byteArrayToShort(byte[] byteArray, int offset, int length, boolean isBigEndian) {
        // Reads at most two bytes from offset; with a single byte the second stays zero.
        // Little-endian {0x34, 0x12} and big-endian {0x12, 0x34} both give 0x1234.
        byte[] value = new byte[2];
        for (int i = 0; i < ((length > 2) ? 2 : length); i++) {
            value[i] = byteArray[offset + i];
        }
        // Only the low byte is masked. The high byte's sign extension is dropped by the cast to
        // short, so {0xFF, 0xFF} gives -1 in either order.
        return Short
                .valueOf(isBigEndian ? (short) (value[0] << 8 | (value[1] & 0xff))
                        : (short) (value[1] << 8 | (value[0] & 0xff)));
    }

    //===================================================
    public static double byteArrayToDouble(byte[] byteArray) {
        // Reads the first eight bytes as a little-endian IEEE 754 double; this path offers no
        // byte-order flag.
        return byteArrayToDouble(byteArray, 0, byteArray.length);
    }

    //======================================================
    public static double byteArrayToDouble(byte[] byteArray, int offset, int length) {
        // Byte order is always little-endian here. With fewer than eight bytes, the missing high
        // bytes are zero.
        byte[] value = new byte[8];
        for (int i = 0; i < ((length > 8) ? 8 : length); i++) {
            value[i] = byteArray[offset + i];
        }
        // Each step ORs in the next byte and then masks to the bytes collected so far. The mask
        // clears the upper bits that sign extension of a negative byte spread into. The last byte
        // needs no mask because its sign bits shift past bit 63.
        long lBits = value[0] & (long) 0xff;
        lBits = (lBits | ((long) value[1] << 8)) & (long) 0xffff;
        lBits = (lBits | ((long) value[2] << 16)) & (long) 0xffffff;
        lBits = (lBits | ((long) value[3] << 24)) & 0xffffffffL;
        lBits = (lBits | ((long) value[4] << 32)) & 0xffffffffffL;
        lBits = (lBits | ((long) value[5] << 40)) & 0xffffffffffffL;
        lBits = (lBits | ((long) value[6] << 48)) & 0xffffffffffffffL;
        lBits = lBits | ((long) value[7] << 56);
        // Reinterprets the 64 bits, so the eight bytes written by doubleToByteArray(value, false)
        // read back as the same value.
        return Double.longBitsToDouble(lBits);
    }

    //===================================================
    public static byte[] intToByteArray(int value, boolean isBigEndian) {
        // Byte k is taken from bit 8*k (little-endian) or 8*(3-k) (big-endian). The unsigned shift
        // plus the byte cast keeps exactly eight bits. Example: 0x01020304 gives {1, 2, 3, 4}
        // big-endian and {4, 3, 2, 1} little-endian.
        byte[] data = new byte[4];
        for (int offset = 0; offset < data.length; offset++) {
            data[offset] = (byte) (value >>> ((isBigEndian ? data.length - offset - 1 : offset) * 8));
        }
        return data;
    }

    //===================================================
    public static byte[] shortToByteArray(short value, boolean isBigEndian) {
        // Example: 0x1234 gives {0x12, 0x34} big-endian and {0x34, 0x12} little-endian;
        // byteArrayToShort with the same flag reverses it.
        byte[] result = new byte[2];
        if (isBigEndian) {
            result[1] = (byte) (value & 0xFF);
            result[0] = (byte) ((value >> 8) & 0xFF);
        } else {
            result[0] = (byte) (value & 0xFF);
            result[1] = (byte) ((value >> 8) & 0xFF);
        }
        return result;
    }

    //====================================================
    public static byte[] doubleToByteArray(double value, boolean isBigEndian) {
        byte[] result = new byte[8];
        // Works on the raw IEEE 754 bit pattern. The little-endian branch produces the layout
        // byteArrayToDouble reads.
        long lBits = Double.doubleToLongBits(value);
        if (isBigEndian) {
            result[7] = (byte) ((lBits) & 0xFF);
            result[6] = (byte) ((lBits >> 8) & 0xFF);
            result[5] = (byte) ((lBits >> 16) & 0xFF);
            result[4] = (byte) ((lBits >> 24) & 0xFF);
            result[3] = (byte) ((lBits >> 32) & 0xFF);
            result[2] = (byte) ((lBits >> 40) & 0xFF);
            result[1] = (byte) ((lBits >> 48) & 0xFF);
            result[0] = (byte) ((lBits >> 56) & 0xFF);
        } else {
            result[0] = (byte) ((lBits) & 0xFF);
            result[1] = (byte) ((lBits >> 8) & 0xFF);
            result[2] = (byte) ((lBits >> 16) & 0xFF);
            result[3] = (byte) ((lBits >> 24) & 0xFF);
            result[4] = (byte) ((lBits >> 32) & 0xFF);
            result[5] = (byte) ((lBits >> 40) & 0xFF);
            result[6] = (byte) ((lBits >> 48) & 0xFF);
            result[7] = (byte) ((lBits >> 56) & 0xFF);
        }
        return result;
    }

    //====================================================
    public static String intToIp(int i, boolean isBigEndian) {
        // With isBigEndian true the lowest byte is printed first, so 0x0100A8C0 gives 192.168.0.1.
        // With false the highest byte comes first, and the same int gives 1.0.168.192. Each byte
        // is masked, so negative ints still print parts from 0 to 255.
        if (isBigEndian) {
            return String.format("%d.%d.%d.%d", (i & 0xff), (i >> 8 & 0xff), (i >> 16 & 0xff), (i >> 24 & 0xff));
        } else {
            return String.format("%d.%d.%d.%d", (i >> 24 & 0xff), (i >> 16 & 0xff), (i >> 8 & 0xff), (i & 0xff));
        }
    }

    //======================================================
    public static int calculateCircleOffset(int srcValue, int compareValue, int circleStart, int circleEnd) {
        // Returns the signed shortest distance from srcValue to compareValue on a counter that
        // wraps after circleEnd - circleStart steps. The result is positive when compareValue is
        // ahead by at most half the span, and negative otherwise.
        boolean bBiggerSN = false;//compareValue >= srcValue
        int iMaxSN = circleEnd - circleStart;
        int iOffset = 0;
        // compareValue counts as ahead when it is larger by at most half the span, or smaller by
        // more than half because it has wrapped. Example with span 256: src 250 and compare 5
        // differ by 245, which is more than 128, so compare is ahead.
        bBiggerSN = (
                (compareValue > srcValue && (compareValue - srcValue) <= (iMaxSN / 2))
                        ||
                        (compareValue < srcValue && (srcValue - compareValue) > (iMaxSN / 2))
        );
        if (bBiggerSN) {
            if (compareValue >= srcValue) {
                iOffset = compareValue - srcValue;
            } else {
                // Wrapped forward case: 256 - 250 + 5 = 11 for the example above.
                iOffset = iMaxSN - srcValue + compareValue;
            }
        } else {
            if (srcValue >= compareValue) {
                iOffset = srcValue - compareValue;
            } else {
                // Wrapped backward case: src 5 and compare 250 give 256 - 250 + 5 = 11, negated
                // below to -11.
                iOffset = iMaxSN - compareValue + srcValue;
            }
            // Equal values reach this branch with an offset of 0, so the result is 0.
            iOffset = -iOffset;
        }
        return iOffset;
    }

    //===================================================
    public static String removeFileExtention(String filename) {
        // A null name is logged and returned as the empty string.
        if (filename == null) {
            LogManager.ErrorLog("Tool", "removeFileExtention , filename is null");
            filename = "";
        } else {
            int lastPeriodPos = filename.lastIndexOf('.');
            // Only a period after the first character counts, so ".profile" stays whole.
            // "a.tar.gz" becomes "a.tar" because only the last extension is cut.
            if (lastPeriodPos > 0) {
                filename = filename.substring(0, lastPeriodPos);
            }
        }
        return filename;
    }

    //===================================================
    public static void SaveBooleanPreferences(Context context, String sTagName, boolean bValue) {
        if (context != null) {
            // Every preference helper here uses the same private file named Preference. commit
            // writes synchronously before returning. A null context silently skips the write.
            SharedPreferences settings = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
            settings.edit().putBoolean(sTagName, bValue).commit();
        }
    }

    //===================================================
    public static boolean GetBooleanPreferences(Context context, String sTagName, boolean bDefault) {
        // A null context gives false, not bDefault.
        boolean bResult = false;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
            if (settings.contains(sTagName)) {
                // Reached only when the key exists, so the fallback true is not used; an absent
                // key returns bDefault instead.
                bResult = settings.getBoolean(sTagName, true);
            } else {
                bResult = bDefault;
            }

        }
        return bResult;
    }

    //===================================================
    public static void SaveStringPreferences(Context context, String sTagName, String sValue) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
            // Same file and synchronous commit as SaveBooleanPreferences; a null context skips the
            // write.
            settings.edit().putString(sTagName, sValue).commit();
        }
    }

    //=================================================================
    public static String GetStringPreferences(Context context, String sTagName) {
        // A null context and an absent key both give the empty string.
        String sResult = "";
        if (context == null) {
            sResult = "";
        } else {
            SharedPreferences settings = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
            if (settings.contains(sTagName)) {
                sResult = settings.getString(sTagName, "");
            } else {
                sResult = "";
            }

        }

        return sResult;
    }

    //===================================================
    private static char[] decodeMap = new char[128];

    static {
        //===不動的
        decodeMap[0] = '\0';

        // Substitution table for decodeQRCode. Codes 0 to 47 and 127 map to themselves, and the
        // entries from 48 up hold a fixed substitution. Changing any entry changes how every code
        // passed to decodeQRCode is translated.
        decodeMap[1] = 1;
        decodeMap[2] = 2;
        decodeMap[3] = 3;
        decodeMap[4] = 4;
        decodeMap[5] = 5;
        decodeMap[6] = 6;
        decodeMap[7] = 7;
        decodeMap[8] = 8;
        decodeMap[9] = 9;
        decodeMap[10] = 10;
        decodeMap[11] = 11;
        decodeMap[12] = 12;
        decodeMap[13] = 13;
        decodeMap[14] = 14;
        decodeMap[15] = 15;

        decodeMap[16] = 16;
        decodeMap[17] = 17;
        decodeMap[18] = 18;
        decodeMap[19] = 19;
        decodeMap[20] = 20;
        decodeMap[21] = 21;
        decodeMap[22] = 22;
        decodeMap[23] = 23;
        decodeMap[24] = 24;
        decodeMap[25] = 25;
        decodeMap[26] = 26;
        decodeMap[27] = 27;
        decodeMap[28] = 28;
        decodeMap[29] = 29;
        decodeMap[30] = 30;
        decodeMap[31] = 31;

        decodeMap[32] = 32;
        decodeMap[33] = 33;
        decodeMap[34] = 34;
        decodeMap[35] = 35;
        decodeMap[36] = 36;
        decodeMap[37] = 37;
        decodeMap[38] = 38;
        decodeMap[39] = 39;
        decodeMap[40] = 40;
        decodeMap[41] = 41;
        decodeMap[42] = 42;
        decodeMap[43] = 43;
        decodeMap[44] = 44;
        decodeMap[45] = 45;
        decodeMap[46] = 46;
        decodeMap[47] = 47;

        // From here on, entries are applied one character at a time with no regard to neighbouring
        // characters.
        decodeMap[48] = 'Q';
        decodeMap[49] = '5';
        decodeMap[50] = 'I';
        decodeMap[51] = 'g';
        decodeMap[52] = 'z';
        decodeMap[53] = 's';
        decodeMap[54] = 'C';
        decodeMap[55] = 'F';
        decodeMap[56] = 'j';
        decodeMap[57] = 'X';
        decodeMap[58] = ':';
        decodeMap[59] = 'l';
        decodeMap[60] = '<';
        decodeMap[61] = '=';
        decodeMap[62] = '>';
        decodeMap[63] = '?';

        decodeMap[64] = '@';
        decodeMap[65] = 'L';
        decodeMap[66] = 'w';
        decodeMap[67] = 'q';
        decodeMap[68] = 'd';
        decodeMap[69] = 'T';
        decodeMap[70] = 'k';
        decodeMap[71] = 'y';
        decodeMap[72] = 'E';
        decodeMap[73] = 'G';
        decodeMap[74] = '3';
        decodeMap[75] = 'N';
        decodeMap[76] = 'r';
        decodeMap[77] = '7';
        decodeMap[78] = 'R';
        decodeMap[79] = 'B';

        decodeMap[80] = 'v';
        decodeMap[81] = 'o';
        decodeMap[82] = '6';
        decodeMap[83] = 'i';
        decodeMap[84] = 'Y';
        decodeMap[85] = ';';
        decodeMap[86] = 'K';
        decodeMap[87] = 'V';
        decodeMap[88] = 'c';
        decodeMap[89] = '2';
        decodeMap[90] = '9';
        decodeMap[91] = '[';
        decodeMap[92] = '\\';
        decodeMap[93] = ']';
        decodeMap[94] = '^';
        decodeMap[95] = '_';

        decodeMap[96] = '`';
        decodeMap[97] = 'p';
        decodeMap[98] = '4';
        decodeMap[99] = 'x';
        decodeMap[100] = 'P';
        decodeMap[101] = 'H';
        decodeMap[102] = 'b';
        decodeMap[103] = 't';
        decodeMap[104] = '1';
        decodeMap[105] = 'U';
        decodeMap[106] = 'h';
        decodeMap[107] = 'Z';
        decodeMap[108] = 'A';
        decodeMap[109] = 'e';
        decodeMap[110] = 'M';
        decodeMap[111] = 'n';

        decodeMap[112] = 'a';
        decodeMap[113] = 'S';
        decodeMap[114] = 'u';
        decodeMap[115] = 'J';
        decodeMap[116] = 'f';
        decodeMap[117] = '8';
        decodeMap[118] = 'm';
        decodeMap[119] = '0';
        decodeMap[120] = 'O';
        decodeMap[121] = 'W';
        decodeMap[122] = 'D';
        decodeMap[123] = '{';
        decodeMap[124] = '|';
        decodeMap[125] = '}';
        decodeMap[126] = '~';
        decodeMap[127] = (char) 127;
    }

    //===================================================
    public static String decodeQRCode(String sQRCode) {
        // Null or empty input gives the empty string. Otherwise each character from 0 to 127 is
        // replaced through decodeMap and any other character is kept, so the output has the same
        // length as the input.
        String sResult = "";
        if (sQRCode == null) {
            sResult = "";
        } else if (sQRCode.length() == 0) {
            sResult = "";
        } else {
            char[] aryQRCode = sQRCode.toCharArray();
            if (aryQRCode != null) {
                for (int i = 0; i < aryQRCode.length; i++) {
                    if (aryQRCode[i] >= 0 && aryQRCode[i] <= 127) {
                        // The index stays inside the 128-entry table because the check above
                        // admits only values up to 127.
                        aryQRCode[i] = decodeMap[(int) aryQRCode[i]];
                    }
                }
                sResult = new String(aryQRCode);
            } else {
                sResult = "";
            }
        }

        return sResult;
    }

    //===================================================
    public static int getStatusTitleHeight(Activity act) {
        // Returns status bar height plus title bar height in pixels. If any step throws, whatever
        // was measured before the failure is returned, down to 0.
        int StatusBarHeight = 0;
        int TitleBarHeight = 0;

        //取得狀態列高度
        Rect rectgle = new Rect();
        try {
            Window window = act.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
            // The top of the visible display frame is taken as the status bar height and clamped
            // to 0 below.
            StatusBarHeight = rectgle.top;

            if (StatusBarHeight < 0) StatusBarHeight = 0;

            //取得標題列高度
            View contentView = window.findViewById(Window.ID_ANDROID_CONTENT);
            // The content view's top plus its top padding marks where content begins. Subtracting
            // the status bar leaves the title bar height, clamped to 0 below.
            int contentViewTop = contentView.getTop() + contentView.getPaddingTop();
            TitleBarHeight = contentViewTop - StatusBarHeight;

            if (TitleBarHeight < 0) TitleBarHeight = 0;
            // Logs under the Root class tag.
            LogManager.Debug(Root.class,
                    "StatusBarHeight=" + StatusBarHeight + " , TitleBarHeight=" + TitleBarHeight);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return StatusBarHeight + TitleBarHeight;
    }

    //===================================================
    public static DisplayMetrics getTrueScreenDisplay(Context c) {
        // Width and height are replaced together only when either one exceeds the stored value.
        // For example, after a 1080 by 1920 reading, a 1920 by 1080 reading replaces both. The
        // stored pair therefore follows the last reading that set a new maximum, not each
        // dimension's own maximum.
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        int iWidth = displayMetrics.widthPixels;
        int iHeight = displayMetrics.heightPixels;

        if (iWidth > SCREEN_WIDTH || iHeight > SCREEN_HEIGHT) {
            SCREEN_WIDTH = iWidth;
            SCREEN_HEIGHT = iHeight;
        }
        // Only the height is rewritten, to the stored height minus STATUS_HEIGHT. widthPixels
        // keeps the current reading, which can differ from the stored width.
        displayMetrics.heightPixels = SCREEN_HEIGHT - STATUS_HEIGHT;
        return displayMetrics;
    }

    //===================================================
    public static int getQRCodeMainVersion(String sValue) {
        // Returns the integer before the first period: "3.2.1" gives 3 and "7" gives 7. Null gives
        // -1 and empty gives -2. Text that does not parse also leaves -1, and so does ".5",
        // because a period at index 0 is not treated as a separator.
        int i = -1;
        if (sValue == null) {
            i = -1;
        } else if (sValue.length() <= 0) {
            i = -2;
        } else {
            //找出拿第一碼
            String sVersion = sValue;

            String sMainVer = "";
            int iPos = sVersion.indexOf(".");
            if (iPos > 0) {
                sMainVer = sVersion.substring(0, iPos);
            } else {
                sMainVer = sVersion;
            }

            try {
                i = Integer.valueOf(sMainVer);
            } catch (Exception nfe) {
            }
        }

        return i;
    }

    //===================================================
    public static void setViewWidthHeight(ConfigureUI uiConfig, String sViewId) {
        // Copies the named view's size into Config.VIEW_WIDTH and VIEW_HEIGHT only when both are
        // at least 100. A missing view or a smaller size is logged and leaves the old values.
        LOView loView = uiConfig.mainViewDict.get(sViewId);
        if (loView == null) {
            LogManager.Debug("setViewWidthHeight",
                    "[WARNING]uiConfig.mainViewDict.get(viewId) == null,sViewId=" + sViewId);
        } else if (loView.width < 100 || loView.height < 100) {
            LogManager.Debug("setViewWidthHeight",
                    "[WARNING]loView.width <100 || loView.height < 100 , sViewId=" + sViewId);
        } else {
            Config.VIEW_WIDTH = loView.width;
            Config.VIEW_HEIGHT = loView.height;
            LogManager.Debug("setViewWidthHeight",
                    "[CHANGE]ViewWidth=" + Config.VIEW_WIDTH + " , ViewHeight=" + Config.VIEW_HEIGHT);
        }
    }

    //ENUM===================================================
    public enum ScalingLogic {
        /**
         * CROP fills the requested size and trims the source. FIT keeps the whole source and
         * shrinks the output to preserve its aspect ratio.
         */
        CROP, FIT
    }

    //===================================================
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
                                            ScalingLogic scalingLogic) {
        // A null source gives null.
        Bitmap scaledBitmap = null;
        if (unscaledBitmap == null) {
            scaledBitmap = null;
        } else {
            // The two rectangles decide the result together. CROP draws a centred part of the
            // source into the full target, and FIT draws all of the source into a shrunken target.
            // Example: a 400 by 200 source into 100 by 100 with CROP draws source 100,0 to 300,200
            // into 100 by 100; with FIT the whole source goes into 100 by 50.
            Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight,
                    scalingLogic);
            Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight,
                    scalingLogic);

            // The output bitmap is sized to dstRect, so a FIT result can be smaller than dstWidth
            // by dstHeight in one dimension. The filter flag smooths the resampling.
            scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        return scaledBitmap;
    }

    //===================================================
    public static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                        ScalingLogic scalingLogic) {
        Rect rect = null;
        // A source wider than the target ratio keeps full height and loses equal strips from left
        // and right. Otherwise it keeps full width and loses equal strips from top and bottom.
        // Integer division puts any odd leftover pixel on the right or bottom.
        if (scalingLogic == ScalingLogic.CROP) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                rect = new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                final int srcRectHeight = (int) (srcWidth / dstAspect);
                final int scrRectTop = (srcHeight - srcRectHeight) / 2;
                rect = new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
            }
        } else {
            // FIT and any other value use the whole source.
            rect = new Rect(0, 0, srcWidth, srcHeight);
        }
        return rect;
    }

    //===================================================
    public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                        ScalingLogic scalingLogic) {
        Rect rect = null;
        // FIT keeps the source aspect inside the target: a wider source uses the full target width
        // and a reduced height, otherwise full height and a reduced width. The rectangle always
        // starts at 0,0, and for CROP it is the full requested size.
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                rect = new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
            } else {
                rect = new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
            }
        } else {
            rect = new Rect(0, 0, dstWidth, dstHeight);
        }
        return rect;
    }

    //===================================================
    public static String GetLocalMacAddress(Context context) {
        // A null context and a null address both give the empty string. Otherwise the result is
        // whatever the platform Wi-Fi service reports.
        String sMacAddress = "";
        if (context == null) {
            LogManager.ErrorLog("Tool", "GetLocalMacAddress, context == null, return empty");
            sMacAddress = "";
        } else {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            sMacAddress = info.getMacAddress();
            if (sMacAddress == null) {
                sMacAddress = "";
            }
        }

        return sMacAddress;
    }

    //===================================================
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF makes the byte unsigned, and the loop pads single digits, so
                // 0x0A becomes "0a" and every byte takes exactly two characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    //===================================================
    public static Bitmap drawText2Bitmap(Context c, int iSrcId, int x, int y, String sText, float fTextSize,
                                         int iTextColor) {
        // Returns a new bitmap the size of the resource image, with sText drawn over it in bold. A
        // null context, an undecodable resource or any drawing error gives null.
        Bitmap bitmap = null;
        if (c == null) {
            LogManager.ErrorLog("Tool", "drawText2Bitmap, c is null , return null");
            bitmap = null;
        } else {
            Bitmap bmSrcPic = BitmapFactory.decodeResource(c.getResources(), iSrcId);
            if (bmSrcPic == null) {
                LogManager.ErrorLog("Tool", "drawText2Bitmap, bmSrcPic is null , return null");
                bitmap = null;
            } else {
                try {
                    float fSrcWidth = bmSrcPic.getWidth();
                    float fSrcHeight = bmSrcPic.getHeight();

                    bitmap = Bitmap.createBitmap((int) fSrcWidth, (int) fSrcHeight, Bitmap.Config.ARGB_8888);
                    Canvas comboImage = new Canvas(bitmap);
                    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setTextSize(fTextSize);
                    textPaint.setFakeBoldText(true);
                    textPaint.setColor(iTextColor);

                    //=====底圖
                    Bitmap bmScaledBG =
                            Bitmap.createScaledBitmap(bmSrcPic, (int) fSrcWidth, (int) fSrcHeight, false);
                    // The background is a same-size copy drawn at the origin.
                    comboImage.drawBitmap(bmScaledBG, 0, 0, null);

                    //======
                    String[] sAryLine = sText.split("\n", -1);
                    // split with limit -1 keeps trailing empty strings, so text ending in a
                    // newline still advances for the empty last line. Each line after the first
                    // moves down by the text size plus 30 percent of it: at size 20 the positions
                    // are y, y + 26 and y + 52.
                    int iDrawYPos = 0;
                    int iFontDist = (int) (fTextSize * 0.3);
                    for (int i = 0; i < sAryLine.length; i++) {
                        if (i == 0) {
                            iDrawYPos = y + (int) fTextSize * i;
                        } else {
                            iDrawYPos = (int) fTextSize + iDrawYPos + iFontDist;
                        }
                        // getFontHeight adds one full font height to the position, so y marks
                        // roughly the top of the first line rather than its baseline.
                        comboImage.drawText(sAryLine[i], x, getFontHeight(fTextSize, iDrawYPos), textPaint);
                    }


                    // The decoded resource is freed once copied; the returned bitmap belongs to
                    // the caller.
                    bmSrcPic.recycle();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    bitmap = null;
                }
            }
        }

        return bitmap;
    }

    //===================================================
    public static int getFontHeight(Float textSize, int iHeight) {
        // A null size keeps the default Paint text size.
        Paint paint = new Paint();
        if (textSize != null) {
            paint.setTextSize(textSize);
        }

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height, which is then added
        // to iHeight.
        return (int) (fm.descent - fm.ascent + iHeight);
    }

    //===================================================
    public static boolean TryFocusOnThisView(View view) {
        // Makes the view focusable first, because requestFocus fails on a view that is not
        // focusable. It then reports whether focus actually arrived; null gives false.
        boolean bResult = false;
        if (view == null) {
            bResult = false;
        } else {
            view.setFocusable(true);
            view.requestFocus();
            bResult = view.isFocused();
        }
        return bResult;
    }

    //===================================================
    public static float GetScalePixelSize(Context c, float fInput, int iUnit) {
        // A null context returns 10 without any scaling.
        float fRtnSize = 10;
        if (c == null) {
            LogManager.ErrorLog("Tool", "GetScalePixelSize , c == null return 10");
        } else {
            // getTrueScreenDisplay also updates the stored screen size as a side effect.
            DisplayMetrics displayMetrics = getTrueScreenDisplay(c);

            float scaleX = (float) displayMetrics.widthPixels / LAYOUT_WIDTH;
            float scaleY = (float) displayMetrics.heightPixels / LAYOUT_HEIGHT;
            float scale = 0.0f;
            // The smaller of the two ratios is used. Example: a 1080 by 1920 screen with
            // STATUS_HEIGHT 0 gives ratios 1.6875 and 2.0, so 1.6875 is used and 100 px becomes
            // 168.
            if (scaleX < scaleY) {
                scale = scaleX;
            } else {
                scale = scaleY;
            }
            // The unit converts fInput to pixels first; COMPLEX_UNIT_PX leaves it unchanged. The
            // product is truncated to a whole number even though a float is returned.
            fRtnSize = (int) (TypedValue.applyDimension(iUnit, fInput, displayMetrics) * scale);
        }
        return fRtnSize;
    }

    //===================================================
    public static float GetScalePixelSizeX(Context c, float fInput, int iUnit) {
        // Like GetScalePixelSize, but only the width ratio is applied, for horizontal sizes.
        float fRtnSize = 10;
        if (c == null) {
            LogManager.ErrorLog("Tool", "GetScalePixelSizeX , c == null return 10");
        } else {
            DisplayMetrics displayMetrics = getTrueScreenDisplay(c);

            float scaleX = (float) displayMetrics.widthPixels / LAYOUT_WIDTH;
            fRtnSize = (int) (TypedValue.applyDimension(iUnit, fInput, displayMetrics) * scaleX);
        }
        return fRtnSize;
    }

    //=================================================================
    public static float GetScalePixelSizeY(Context c, float fInput, int iUnit) {
        // Only the height ratio is applied, measured on the height left after STATUS_HEIGHT is
        // subtracted.
        float fRtnSize = 10;
        if (c == null) {
            LogManager.ErrorLog("Tool", "GetScalePixelSizeY , c == null return 10");
        } else {
            DisplayMetrics displayMetrics = getTrueScreenDisplay(c);

            float scaleY = (float) displayMetrics.heightPixels / LAYOUT_HEIGHT;
            fRtnSize = (int) (TypedValue.applyDimension(iUnit, fInput, displayMetrics) * scaleY);
        }
        return fRtnSize;
    }

    //=================================================================
    public static void ScaleView(Context c, View vThis) {
        // Scales a view in place: size, text size and padding by the uniform factor, left and
        // right margins by the width factor, and top and bottom margins by the height factor. Each
        // call multiplies the current values again, so a view should be scaled once.
        if (c == null) {
            LogManager.ErrorLog("Tool", "ScaleView , c == null, no scale");
        } else if (vThis == null) {
            LogManager.ErrorLog("Tool", "ScaleView , vThis == null, no scale");
        } else {
            try {
                // Layout params that are not MarginLayoutParams throw here. The catch below only
                // prints, so the view is left unchanged.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vThis.getLayoutParams();

                float fWidth = params.width;
                float fHeight = params.height;

                // Only positive values are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and
                // zero stay as they are.
                if (fWidth > 0) {
                    fWidth = GetScalePixelSize(c, fWidth, TypedValue.COMPLEX_UNIT_PX);
                    params.width = (int) fWidth;
                }
                if (fHeight > 0) {
                    params.height = (int) GetScalePixelSize(c, fHeight, TypedValue.COMPLEX_UNIT_PX);
                }
                float fLeftMargin = params.leftMargin;
                float fRightMargin = params.rightMargin;

                float fTopMargin = params.topMargin;
                float fBottomMargin = params.bottomMargin;

                if (fLeftMargin > 0) {
                    fLeftMargin = GetScalePixelSizeX(c, fLeftMargin, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fRightMargin > 0) {
                    fRightMargin = GetScalePixelSizeX(c, fRightMargin, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fTopMargin > 0) {
                    fTopMargin = GetScalePixelSizeY(c, fTopMargin, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fBottomMargin > 0) {
                    fBottomMargin = GetScalePixelSizeY(c, fBottomMargin, TypedValue.COMPLEX_UNIT_PX);
                }

                // Margins that were zero or negative are written back unchanged.
                params.setMargins((int) fLeftMargin, (int) fTopMargin, (int) fRightMargin, (int) fBottomMargin);

                // getTextSize already returns pixels, so the size is scaled as px and set back as
                // px.
                if (vThis instanceof TextView) {
                    float fTextSize = ((TextView) vThis).getTextSize();
                    fTextSize = GetScalePixelSize(c, fTextSize, TypedValue.COMPLEX_UNIT_PX);
                    ((TextView) vThis).setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
                }

                //==========
                float fPaddingLeft = vThis.getPaddingLeft();
                float fPaddingRight = vThis.getPaddingRight();
                float fPaddingTop = vThis.getPaddingTop();
                float fPaddingBottom = vThis.getPaddingBottom();
                if (fPaddingLeft > 0) {
                    fPaddingLeft = GetScalePixelSize(c, fPaddingLeft, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fPaddingRight > 0) {
                    fPaddingRight = GetScalePixelSize(c, fPaddingRight, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fPaddingTop > 0) {
                    fPaddingTop = GetScalePixelSize(c, fPaddingTop, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fPaddingBottom > 0) {
                    fPaddingBottom = GetScalePixelSize(c, fPaddingBottom, TypedValue.COMPLEX_UNIT_PX);
                }
                // Padding goes straight to the view. Size and margins take effect only through the
                // setLayoutParams call below, which also requests a new layout.
                vThis.setPadding((int) fPaddingLeft, (int) fPaddingTop, (int) fPaddingRight, (int) fPaddingBottom);

                //=========
                vThis.setLayoutParams(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //=================================================================
    public static void ScaleViewXY(Context c, View vThis) {
        // Same as ScaleView, except that width and horizontal margins and padding use the width
        // ratio, and height and vertical margins and padding use the height ratio, so the view can
        // change shape. Text still uses the uniform factor.
        if (c == null) {
            LogManager.ErrorLog("Tool", "ScaleView , c == null, no scale");
        } else if (vThis == null) {
            LogManager.ErrorLog("Tool", "ScaleView , vThis == null, no scale");
        } else {
            try {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vThis.getLayoutParams();

                float fWidth = params.width;
                float fHeight = params.height;

                if (fWidth > 0) {
                    fWidth = GetScalePixelSizeX(c, fWidth, TypedValue.COMPLEX_UNIT_PX);
                    params.width = (int) fWidth;
                }
                if (fHeight > 0) {
                    params.height = (int) GetScalePixelSizeY(c, fHeight, TypedValue.COMPLEX_UNIT_PX);
                }
                float fLeftMargin = params.leftMargin;
                float fRightMargin = params.rightMargin;

                float fTopMargin = params.topMargin;
                float fBottomMargin = params.bottomMargin;

                if (fLeftMargin > 0) {
                    fLeftMargin = GetScalePixelSizeX(c, fLeftMargin, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fRightMargin > 0) {
                    fRightMargin = GetScalePixelSizeX(c, fRightMargin, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fTopMargin > 0) {
                    fTopMargin = GetScalePixelSizeY(c, fTopMargin, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fBottomMargin > 0) {
                    fBottomMargin = GetScalePixelSizeY(c, fBottomMargin, TypedValue.COMPLEX_UNIT_PX);
                }

                params.setMargins((int) fLeftMargin, (int) fTopMargin, (int) fRightMargin, (int) fBottomMargin);

                if (vThis instanceof TextView) {
                    float fTextSize = ((TextView) vThis).getTextSize();
                    // Text size uses the smaller uniform ratio even in this per-axis variant.
                    fTextSize = GetScalePixelSize(c, fTextSize, TypedValue.COMPLEX_UNIT_PX);
                    ((TextView) vThis).setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
                }

                //==========
                float fPaddingLeft = vThis.getPaddingLeft();
                float fPaddingRight = vThis.getPaddingRight();
                float fPaddingTop = vThis.getPaddingTop();
                float fPaddingBottom = vThis.getPaddingBottom();
                if (fPaddingLeft > 0) {
                    fPaddingLeft = GetScalePixelSizeX(c, fPaddingLeft, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fPaddingRight > 0) {
                    fPaddingRight = GetScalePixelSizeX(c, fPaddingRight, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fPaddingTop > 0) {
                    fPaddingTop = GetScalePixelSizeY(c, fPaddingTop, TypedValue.COMPLEX_UNIT_PX);
                }
                if (fPaddingBottom > 0) {
                    fPaddingBottom = GetScalePixelSizeY(c, fPaddingBottom, TypedValue.COMPLEX_UNIT_PX);
                }
                vThis.setPadding((int) fPaddingLeft, (int) fPaddingTop, (int) fPaddingRight, (int) fPaddingBottom);

                //=========
                vThis.setLayoutParams(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //===================================================
    public static void unbindDrawables(View view) {
        // Clears each background drawable's callback so the drawable no longer points back at its
        // view, then recurses into the children before removing them. Each recursive call has its
        // own try, so a failure in one subtree does not stop its siblings.
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                // Children are visited before removeAllViews runs, because the loop reads them
                // through getChildAt; removing them first would leave nothing to visit.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===================================================
    public static void unbindWindowDrawables(Window w) {
        // Starts from the content view, so the window decor itself is not cleared. A null window,
        // decor or content view does nothing.
        if (w != null) {
            View vDecor = w.getDecorView();
            if (vDecor != null) {
                View root = vDecor.findViewById(android.R.id.content);

                if (root != null) {
                    Tool.unbindDrawables(root);
                }
            }
        }
    }

    //=================================================================
    public static String convert2IntGameID(String sGameID) {
        // Parses the whole string as an int. If that fails or yields 0, it tries again without the
        // first character. Examples: "123" gives "123", "G123" gives "123", and both "abc" and "0"
        // give "0". Null stays null.
        String sResult = null;
        if (sGameID == null) {
            sResult = null;
        } else {
            int iGameID = 0;
            try {
                iGameID = Integer.valueOf(sGameID);
            } catch (Exception ex) {
            }

            if (iGameID == 0) {
                try {
                    iGameID = Integer.valueOf(sGameID.substring(1));
                } catch (Exception ex) {
                }
            }
            sResult = String.valueOf(iGameID);
        }
        return sResult;
    }

    //=================================================================
    public static String encodeURL(String sParam) {
        // Encodes twice as UTF-8 form data: "a b/c" becomes "a+b%2Fc" and then "a%2Bb%252Fc", so
        // two decodes restore the input.
        String sRtn = "";

        //double encode
        try {
            sRtn = URLEncoder.encode(sParam, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            // UTF-8 is a required charset, so these fallbacks are not reached in practice; they
            // would return the raw input.
            sRtn = sParam;
            e1.printStackTrace();
        }
        try {
            sRtn = URLEncoder.encode(sRtn, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            sRtn = sParam;
            e.printStackTrace();
        }

        return sRtn;
    }

    //=============================================================
    public static String encodeValue(String sValue) {
        String sRtn = "";
        try {
            // Single UTF-8 form encoding, e.g. "a b" gives "a+b".
            sRtn = URLEncoder.encode(sValue, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            sRtn = sValue;
            e1.printStackTrace();
        }
        return sRtn;
    }

    //=============================================================
    public static String getMobileCompany(String sIMSI) {
        // Maps an IMSI to one of three fixed carrier labels by its first five digits. Null or any
        // other prefix gives the empty string.
        String sResult = "";
        if (sIMSI == null) {
            sResult = "";
        } else {
            sResult = "";
            if (sIMSI.startsWith("46000") || sIMSI.startsWith("46002") || sIMSI.startsWith("46007")) {
                sResult = "中国移动";
            } else if (sIMSI.startsWith("46001") || sIMSI.startsWith("46006")) {
                sResult = "中国联通";
            } else if (sIMSI.startsWith("46003") || sIMSI.startsWith("46005")) {
                sResult = "中国电信";
            } else {
                sResult = "";
            }
        }
        return sResult;
    }

    //=============================================================
    public static void closeProgress(ProgressDialog pg) {
        // Null is ignored and a failing dismiss is only printed, so this can be called on a dialog
        // in any state.
        if (pg != null) {
            try {
                pg.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //=============================================================
    public static boolean isIDFormatOK(String sID)
        {
            // Non-empty text with @ after the first character is checked against the email
            // pattern. Everything else, including text that starts with @, is checked against the
            // mobile number pattern.
            boolean bResult = false;
            bResult = (
                    (sID != null && sID.length() > 0)
                            &&
                            (
                                    (sID.indexOf("@") > 0 ? Config.EMAIL_ADDRESS_PATTERN.matcher(sID).matches()
                                            : Config.MOBILE_NUM_PATTERN.matcher(sID).matches()
                                    )
                            )
            );
            return bResult;
        }

    //=============================================================
    public static String getUniqueID(Context c) {
        // Tries each source in turn: the Android ID, the Wi-Fi MAC unless it contains _ADDRESS,
        // the telephony device ID, the build model, the build maker, and finally the fixed
        // default. Any exception, such as a missing phone-state permission, skips straight to the
        // default.
        String sValue = "BelbevoLobby";

        try {
            String sAndroidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (sAndroidId != null && sAndroidId.length() > 0) {
                return sAndroidId;
            }

            String sMacAddress = GetLocalMacAddress(c);
            if (!sMacAddress.contains("_ADDRESS")) {
                return sMacAddress;
            }

            TelephonyManager telManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            String sIMEI = telManager.getDeviceId();
            if (sIMEI != null && sIMEI.length() > 0) {
                return sIMEI;
            }

            if (Build.MODEL != null && Build.MODEL.length() > 0) {
                return Build.MODEL;
            }
            if (Build.MANUFACTURER != null && Build.MANUFACTURER.length() > 0) {
                return Build.MANUFACTURER;
            }
        } catch (Exception ex) {
        }

        return sValue;
    }

    //=============================================================
    public static boolean isProgressRunning(ProgressDialog pb) {
        return (
                pb != null && pb.isShowing()
        );
    }

    //=============================================================
    public static boolean isStringEmpty(String sThis) {
        return (
                sThis == null || sThis.length() <= 0
        );
    }

    //=============================================================
    public static int getJsonStatusCode(String sContent) {
        // Returns the status field as an int. It gives UNKNOW's ordinal when the text is not JSON,
        // has no status field, or has a status that is not an integer. getString also accepts a
        // numeric status, so 200 and "200" both give 200.
        int iStatusCode = WebAPI.API_RESULT.UNKNOW.ordinal();
        JSONObject json = null;
        try {
            json = new JSONObject(sContent);
            try {
                iStatusCode = Integer.parseInt(json.getString("status"));
                LogManager.Debug("Tool", "parseLoginJsonResult, iRtnCode=" + iStatusCode);
            } catch (Exception e1) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return iStatusCode;
    }

    //=============================================================
    public static int parseToUserID(long DyID){
        // The narrowing cast keeps the low 32 bits: 5 stays 5, but 4294967297 becomes 1.
        return (int)DyID;
    }

    //=============================================================
    public static String getRootURL(String sURL) {
        String sRootURL = "";
        String s = sURL.replace("\\", "/");
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        int iPos = s.lastIndexOf("/");
        if (iPos > 0) {
            sRootURL = s.substring(0, iPos);
        }
        if (sRootURL.endsWith("/") == false) {
            sRootURL += "/";
        }
        return sRootURL;
    }

    //=================================================================
    public static void SaveIDPasswordPreferences(Context context) {
        // Stores the current GlobalVar ID and password under the login key names in the shared
        // preference file.
        SaveStringPreferences(context, HTTPLogin.NAME_ID, GlobalVar.ID);
        SaveStringPreferences(context, HTTPLogin.NAME_PWD, GlobalVar.Password);
    }

    //=============================================================
    public static void openWifi(Context c) {
        WifiManager clsWifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        if (clsWifiManager == null) {
            LogManager.ErrorLog("Tool", "openWifi , clsWifiManager == null");
        } else {
            // Records the state before any change. A second call overwrites it with the state at
            // that moment, so the first recorded state is lost.
            _bWifiDefaltStatus = clsWifiManager.isWifiEnabled();
            if (clsWifiManager.isWifiEnabled() == false) {
                clsWifiManager.setWifiEnabled(true);
            }
        }
    }

    //=============================================================
    public static void restoreWifi(Context c) {
        WifiManager clsWifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        if (clsWifiManager != null) {
            // Puts Wi-Fi back to the state openWifi recorded. Without an earlier openWifi the
            // field is still false, so Wi-Fi would be switched off.
            if (clsWifiManager.isWifiEnabled() != _bWifiDefaltStatus) {
                clsWifiManager.setWifiEnabled(_bWifiDefaltStatus);
            }
        }
    }

    //=============================================================
    public static void setTextContent(Context c, TextView txtThis, String sText, int iImageID) {
        if (txtThis != null) {
            // Text without # is set as plain text, and c is not used. Otherwise only the first #
            // is replaced by the drawable, a square 1.5 times the text size (30 by 30 px at 20 px
            // text); any later # stays as text.
            if (sText.contains("#") == false) {
                txtThis.setText(sText);
            } else {
                Drawable draw = c.getResources().getDrawable(iImageID);
                draw.setBounds(0, 0, (int) (txtThis.getTextSize() * 1.5), (int) (txtThis.getTextSize() * 1.5));
                ImageSpan span = new ImageSpan(draw);
                SpannableString spanStr = new SpannableString(sText);

                String sSpecialChar = "#";
                int iPos = sText.indexOf(sSpecialChar);
                spanStr.setSpan(span, iPos, iPos + sSpecialChar.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                txtThis.setText(spanStr);
            }
        }
    }

    //=============================================================
    public static String getDeviceID(Context c) {
        // Format is phone@model@maker@uniqueID with every space removed, so a model "X 1" appears
        // as X1.
        String sDeviceID = (
                "phone@" + Build.MODEL + "@" + Build.MANUFACTURER
                        + "@" + getUniqueID(c)).replace(" ", "");
        LogManager.Debug("Tool", "getDeviceID=" + sDeviceID);
        return sDeviceID;
    }

    //===================================================
    public static String getInitGUID() {
        String sResult = "";

        // Created once and cached in GlobalVar, so later calls return the same value.
        // GlobalVar.GUIDInit must not be null, because its length is read.
        if (GlobalVar.GUIDInit.length() > 0) {
            sResult = GlobalVar.GUIDInit;
        } else {
            GlobalVar.GUIDInit = UUID.randomUUID().toString();
            sResult = GlobalVar.GUIDInit;
        }

        return sResult;
    }

    //===================================================
    public static String getRegGUID(boolean bForceNew) {
        // Reuses the cached registration GUID unless bForceNew is set or none exists yet; in
        // either of those cases a fresh one is stored and returned.
        if (bForceNew == false) {
            if (GlobalVar.GUIDReg.length() > 0) {
                return GlobalVar.GUIDReg;
            }//else log warning
            else LogManager.Debug("WARNING", "getRegGUID,bForceNew == false, but no GUIDReg --> create new ...");
        }

        GlobalVar.GUIDReg = UUID.randomUUID().toString();
        return GlobalVar.GUIDReg;
    }

    //===================================================
    public static String getForgotGUID() {
        String sResult = "";

        // Same lazy caching as getInitGUID, in its own field.
        if (GlobalVar.GUIDForgotPwd.length() > 0) {
            sResult = GlobalVar.GUIDForgotPwd;
        } else {
            GlobalVar.GUIDForgotPwd = UUID.randomUUID().toString();
            sResult = GlobalVar.GUIDForgotPwd;
        }

        return sResult;
    }

    //===================================================
    public static String getChangeGUID() {
        String sResult = "";

        // Same lazy caching as getInitGUID, in its own field.
        if (GlobalVar.GUIDChangePwd.length() > 0) {
            sResult = GlobalVar.GUIDChangePwd;
        } else {
            GlobalVar.GUIDChangePwd = UUID.randomUUID().toString();
            sResult = GlobalVar.GUIDChangePwd;
        }

        return sResult;
    }

    //===================================================
    public static String getTVDeviceID() {
        // Same format as getDeviceID with the tv prefix, built from stored GlobalVar values
        // without looking up any device ID.
        String sTVDeviceID = (
                "tv@" + GlobalVar.TV_Model + "@" + GlobalVar.TV_Manufacturer
                        + "@" + GlobalVar.TV_UDID).replace(" ", "");
        LogManager.Debug("Tool", "sTVDeviceID=" + sTVDeviceID);
        return sTVDeviceID;
    }

    //===================================================
    public static String getIntOEM(String sOEM) {
        // Numeric text is normalized through int, so "007" gives "7". Text that does not parse is
        // returned unchanged, and null or empty gives the empty string.
        String sResult = "";
        if (Tool.isStringEmpty(sOEM)) {
            sResult = "";
        } else {
            int i = 0;
            try {
                i = Integer.parseInt(sOEM);

            } catch (Exception ex) {
                return sOEM;
            }
            sResult = String.valueOf(i);
        }

        return sResult;
    }

    //===================================================
    public static void showVirtualKeyboard(Context c, EditText editText) {
        if (editText != null) {
            // Asks for the keyboard on the given field and then toggles forced input. A null field
            // does nothing.
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    //===================================================
    public static void hideVirtualKeyboard(Context c, EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Works through the field's window token, so it hides the keyboard whichever field
                // in that window holds focus.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }


    //===================================================
    public static boolean isTouchDown(int iAction) {
        // Works with the masked action, where every pointer down reads as ACTION_POINTER_DOWN. It
        // also works with the raw action for pointer indices 0 to 2; a raw value for a higher
        // pointer index is not matched.
        return (iAction == MotionEvent.ACTION_DOWN
                || iAction == MotionEvent.ACTION_POINTER_DOWN
                || iAction == MotionEvent.ACTION_POINTER_2_DOWN
                || iAction == MotionEvent.ACTION_POINTER_3_DOWN
        );
    }

    //===================================================
    public static boolean isTouchMove(int iAction) {
        return (iAction == MotionEvent.ACTION_MOVE);
    }

    //===================================================
    public static boolean isTouchUp(int iAction) {
        // Same matching rules as isTouchDown, for up actions.
        return (iAction == MotionEvent.ACTION_UP
                || iAction == MotionEvent.ACTION_POINTER_UP
                || iAction == MotionEvent.ACTION_POINTER_2_UP
                || iAction == MotionEvent.ACTION_POINTER_3_UP
        );
    }

    //=============================================================
    public static void GoDownloadURL(Context c, String sURL) {
        if (c == null) {
            LogManager.ErrorLog("Tool", "GoDownloadURL, c == null");
        } else {
            // Opens the URL with whichever app handles ACTION_VIEW. With no handler, startActivity
            // throws, and the exception is not caught here.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
            c.startActivity(browse);
        }
    }

    //===================================================
    public static boolean isExistIPAddress() {
        // Returns true at the first non-loopback four-byte (IPv4) address on any interface. No
        // interfaces, only loopback or IPv6 addresses, or an exception give false.
        boolean bExist = false;

        try
        {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                String name = intf.getName().toLowerCase();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    // first non-loopback IPv4 address is enough
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4)
                    {
                        String sIP = inetAddress.getHostAddress();
                        LogManager.Debug("Tool", "get ip :" + sIP);
                        return true;
                    }
                }
            }


        } catch (Exception ex) {
            LogManager.Debug("Tool", ex.toString());
        }
        return bExist;
    }

    //=============================================================
    public static void showDialog(Context c, String sMessage, String sOKText, boolean bCancelable) {
        // The single button has an empty listener; an AlertDialog button dismisses the dialog by
        // itself after its listener runs. bCancelable decides whether the back key also closes it.
        AlertDialog dialog = new AlertDialog.Builder(c).create();
        dialog.setMessage(sMessage);
        dialog.setButton(sOKText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCancelable(bCancelable);
        dialog.show();
    }
}
