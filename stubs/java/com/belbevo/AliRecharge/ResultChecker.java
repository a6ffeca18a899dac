// Stand-in for the Alipay secure-payment client: checks the signature part of a pay result.
// A result whose result={...} part lacks a sign with sign_type "RSA" (the type the orders use)
// fails the check.
package com.belbevo.AliRecharge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResultChecker
{
    public static final int RESULT_CHECK_SIGN_FAILED = 1;
    public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

    private String m_sContent;

    public ResultChecker(String sContent)
    {
        m_sContent = sContent;
    }

    public int checkSign()
    {
        Matcher m = Pattern.compile("result=\\{(.*)\\}").matcher(m_sContent == null ? "" : m_sContent);
        if (!m.find())
        {
            return RESULT_CHECK_SIGN_FAILED;
        }
        String sResult = m.group(1);
        Matcher sign = Pattern.compile("(^|&)sign=\"([^\"]+)\"").matcher(sResult);
        if (!sign.find() || !sResult.contains("&sign_type=\"RSA\""))
        {
            return RESULT_CHECK_SIGN_FAILED;
        }
        return RESULT_CHECK_SIGN_SUCCEED;
    }
}
