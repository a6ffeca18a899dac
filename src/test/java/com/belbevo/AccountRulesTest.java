package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.Tool;
import com.belbevo.Framework.WebAPI;
import com.belbevo.Framework.WebAPI.API_RESULT;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the account screens rest on: field patterns, signs, status codes and the API root. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest
{
    @Test
    public void passwordAndCodePatterns()
    {
        // The cases fix the bounds: 4 and 12 letters or digits pass, while 3 or 13 characters fail
        // and so does an underscore.
        assertTrue(Config.PWD_PATTERN.matcher("abcd").matches());
        assertTrue(Config.PWD_PATTERN.matcher("Abcd12345678").matches());
        assertFalse(Config.PWD_PATTERN.matcher("abc").matches());
        assertFalse(Config.PWD_PATTERN.matcher("abcd123456789").matches());
        assertFalse(Config.PWD_PATTERN.matcher("abcd_123").matches());
        // A verify code is exactly six digits, and a leading zero counts.
        assertTrue(Config.VERIFY_CODE_PATTERN.matcher("012345").matches());
        assertFalse(Config.VERIFY_CODE_PATTERN.matcher("12345").matches());
        assertFalse(Config.VERIFY_CODE_PATTERN.matcher("1234567").matches());
        assertFalse(Config.VERIFY_CODE_PATTERN.matcher("12a456").matches());
    }

    @Test
    public void idIsMobileNumberOrMailAddress()
    {
        // An ID is an 11-digit mobile number or an address with a name, an @ and a dotted domain.
        // Empty and null both return false instead of throwing.
        assertTrue(Tool.isIDFormatOK("13800000000"));
        assertFalse(Tool.isIDFormatOK("1380000000"));
        assertFalse(Tool.isIDFormatOK("138000000000"));
        assertTrue(Tool.isIDFormatOK("some.one@mail.example"));
        assertFalse(Tool.isIDFormatOK("someone@mail"));
        assertFalse(Tool.isIDFormatOK("@mail.example"));
        assertFalse(Tool.isIDFormatOK(""));
        assertFalse(Tool.isIDFormatOK(null));
    }

    @Test
    public void signIsLowercaseHexMd5()
    {
        // These are the known digests of abc and a, so the test fixes both the algorithm and the
        // lowercase hex form.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Tool.md5("abc"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Tool.md5("a"));
    }

    @Test
    public void statusCodesMapToResults()
    {
        assertEquals(API_RESULT.SUCCESS, WebAPI.getErrorCodeByStatus(100));
        assertEquals(API_RESULT.ID_INVALID, WebAPI.getErrorCodeByStatus(101));
        assertEquals(API_RESULT.PASSWORD_INVALID, WebAPI.getErrorCodeByStatus(102));
        assertEquals(API_RESULT.VERIFY_CODE_INVALID, WebAPI.getErrorCodeByStatus(103));
        assertEquals(API_RESULT.ID_EXIST, WebAPI.getErrorCodeByStatus(104));
        assertEquals(API_RESULT.SIGN_ERROR, WebAPI.getErrorCodeByStatus(107));
        assertEquals(API_RESULT.ORDER_IS_DONE, WebAPI.getErrorCodeByStatus(114));
        assertEquals(API_RESULT.TCL_ID_VERIFY_FAILED, WebAPI.getErrorCodeByStatus(115));
        assertEquals(API_RESULT.TOKEN_INVALID, WebAPI.getErrorCodeByStatus(118));
        // 114 and 134 both map to ORDER_IS_DONE, and unlisted codes such as 0 or 143 fall to
        // UNKNOW.
        assertEquals(API_RESULT.ORDER_IS_DONE, WebAPI.getErrorCodeByStatus(134));
        assertEquals(API_RESULT.OLD_PWD_NOT_SAME_WITH_DB, WebAPI.getErrorCodeByStatus(142));
        assertEquals(API_RESULT.CALL_API_ERROR, WebAPI.getErrorCodeByStatus(-1000));
        assertEquals(API_RESULT.HTTP_404, WebAPI.getErrorCodeByStatus(-1404));
        assertEquals(API_RESULT.UNKNOW, WebAPI.getErrorCodeByStatus(0));
        assertEquals(API_RESULT.UNKNOW, WebAPI.getErrorCodeByStatus(143));
        // The description joins code and text with a colon, and success gives an empty text.
        assertEquals("102:The password is wrong.",
                WebAPI.getDescByErrorCode(102, API_RESULT.PASSWORD_INVALID, RuntimeEnvironment.getApplication()));
        assertEquals("", WebAPI.getDescByErrorCode(100, API_RESULT.SUCCESS, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void statusIsReadFromTheAnswer()
    {
        // status is read whether it comes as text or as a number. A missing field or a body that
        // is not JSON gives UNKNOW's ordinal.
        assertEquals(103, Tool.getJsonStatusCode("{\"status\":\"103\"}"));
        assertEquals(100, Tool.getJsonStatusCode("{\"status\":100,\"dyid\":\"10001\"}"));
        assertEquals(API_RESULT.UNKNOW.ordinal(), Tool.getJsonStatusCode("{}"));
        assertEquals(API_RESULT.UNKNOW.ordinal(), Tool.getJsonStatusCode("not found"));
    }

    @Test
    public void announcedRootDropsTheLastPart()
    {
        // The last path segment is dropped and the slash before it kept, so both api/ and api/api
        // lose exactly one api.
        assertEquals("http://127.0.0.1:8090/", Tool.getRootURL("http://127.0.0.1:8090/api/"));
        assertEquals("http://127.0.0.1:8090/api/", Tool.getRootURL("http://127.0.0.1:8090/api/api"));
    }
}
