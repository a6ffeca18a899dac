/*
 * Checks whether the server offers a newer APK than the installed one and builds the text for an
 * update dialog. IsHasNewVersion reads the installed versionName, asks the version endpoint for
 * this OEM, and on status 100 stores the server version and description. GetUpdateDlgDesc formats
 * the three stored fields, so it belongs after the check; before it, the fields are still empty
 * strings. The decision rests on compareVersion's numeric comparison.
 */
package com.belbevo.Updater;

import android.app.Activity;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.ResultWebAPI;
import com.belbevo.Framework.WebAPI;
import com.belbevo.Mobile2.R;

import org.json.JSONObject;

/**
 * Asks the web API for the newest APK version of this OEM and compares it with the installed one.
 */
public class APKUpdater
{
    private Activity m_clsActivity = null;
    private String m_sCurVersion = "";
    private String m_sNewVersion = "";
    private String m_sDesc = "";

    public APKUpdater(Activity clsActivity)
    {
        m_clsActivity = clsActivity;
    }

    //=============================================================
    // Blocking web request: call it off the UI thread. Any failure counts as no new version.
    public boolean IsHasNewVersion()
    {
        try
        {
            m_sCurVersion = m_clsActivity.getPackageManager().getPackageInfo(m_clsActivity.getPackageName(), 0).versionName;

            String sApi = Config.ROOT_NEW_API_URL + "v001/getApkVersion?oem=" + Config.OEM;
            ResultWebAPI clsResultWebAPI = new ResultWebAPI();
            // A nonzero return from requestWebServer2 means the request failed, so the body is
            // never parsed.
            if (WebAPI.getInstance().requestWebServer2(sApi, clsResultWebAPI) != 0)
            {
                LogManager.ErrorLog(getClass(), "IsHasNewVersion, request failed, StatusCode=" + clsResultWebAPI.StatusCode);
                return false;
            }

            JSONObject json = new JSONObject(clsResultWebAPI.Result);
            if (json.getInt("status") != 100)
            {
                LogManager.ErrorLog(getClass(), "IsHasNewVersion, status=" + json.getInt("status"));
                return false;
            }
            m_sNewVersion = json.getString("version");
            // desc is optional and falls back to empty, while a missing version throws and ends in
            // the catch as no update.
            m_sDesc = json.optString("desc", "");
            LogManager.Debug(getClass(), "IsHasNewVersion, current=" + m_sCurVersion + " , server=" + m_sNewVersion);
            return compareVersion(m_sNewVersion, m_sCurVersion) > 0;
        }
        catch (Exception e)
        {
            LogManager.ErrorLog(getClass(), "IsHasNewVersion, " + e.toString());
            return false;
        }
    }

    public String GetUpdateDlgDesc()
    {
        return m_clsActivity.getString(R.string.apkupdater_cur_version, m_sCurVersion) + "\n"
                + m_clsActivity.getString(R.string.apkupdater_new_version, m_sNewVersion) + "\n"
                + m_clsActivity.getString(R.string.apkupdater_desc, m_sDesc);
    }

    // Compares dotted versions part by part as numbers; a missing part counts as 0.
    private static int compareVersion(String sA, String sB)
    {
        // Example: 1.10 against 1.9 splits to [1,10] and [1,9], and the second part gives 10 > 9,
        // so 1 is returned. A non-numeric part throws NumberFormatException, which IsHasNewVersion
        // treats as no update.
        String[] a = sA.trim().split("\\.");
        String[] b = sB.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++)
        {
            int iA = i < a.length ? Integer.parseInt(a[i]) : 0;
            int iB = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (iA != iB)
            {
                return iA < iB ? -1 : 1;
            }
        }
        return 0;
    }
}
