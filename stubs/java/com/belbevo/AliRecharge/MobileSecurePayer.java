// Stand-in for the Alipay secure-payment client: takes the signed order and answers on the
// caller's handler. It never reports a payment (resultStatus 9000): a well-formed order ends as
// 6001 (the user left the pay screen), a malformed one as 4000 (order refused).
package com.belbevo.AliRecharge;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.belbevo.Framework.LogManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileSecurePayer
{
    private static final String[] ORDER_FIELDS =
    {
        "partner", "seller", "out_trade_no", "subject", "body", "total_fee", "notify_url", "sign", "sign_type"
    };

    public boolean pay(String orderInfo, Handler callback, int what, Activity context)
    {
        String sMissing = findMissingField(orderInfo);
        String sResult;
        if (sMissing != null)
        {
            LogManager.ErrorLog(getClass(), "pay, order refused, missing field: " + sMissing);
            sResult = "resultStatus={4000};memo={order refused: missing " + sMissing + "};result={}";
        }
        else
        {
            sResult = "resultStatus={6001};memo={user left the pay screen};result={" + orderInfo + "}";
        }

        Message msg = callback.obtainMessage(what, sResult);
        return callback.sendMessage(msg);
    }

    // The first field the callers put that is absent or empty, or null when all are there.
    private static String findMissingField(String orderInfo)
    {
        if (orderInfo == null)
        {
            return ORDER_FIELDS[0];
        }
        for (String sField : ORDER_FIELDS)
        {
            Matcher m = Pattern.compile("(^|&)" + sField + "=\"([^\"]*)\"").matcher(orderInfo);
            if (!m.find() || m.group(2).length() == 0)
            {
                return sField;
            }
        }
        return null;
    }
}
