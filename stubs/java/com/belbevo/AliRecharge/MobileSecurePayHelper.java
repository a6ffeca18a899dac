// Stand-in for the Alipay secure-payment client: the helper that checks whether the payment
// component is installed on the phone. The stand-in component is always present.
package com.belbevo.AliRecharge;

import android.app.Activity;

import com.belbevo.Framework.LogManager;

public class MobileSecurePayHelper
{
    public MobileSecurePayHelper(Activity context)
    {
    }

    public boolean detectMobile_sp()
    {
        LogManager.Debug(getClass(), "detectMobile_sp, stand-in payment client present");
        return true;
    }
}
