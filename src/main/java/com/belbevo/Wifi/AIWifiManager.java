/*
 * Prepares the phone's Wi-Fi for joining the network an AINetworkDevice describes. setWifiEnabled
 * brings the radio to the wanted state and polls until it gets there. connectNetwork builds a
 * WifiConfiguration for the device's encryption code, adds it and enables it while disabling the
 * others. enableAllNetwork afterwards enables the saved networks again. After release the
 * WifiManager is gone, and any further call throws NullPointerException.
 */
package com.belbevo.Wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.belbevo.Framework.LogManager;

import java.util.List;

/**
 * Turns Wi-Fi on and joins the network described by an AINetworkDevice.
 */
public class AIWifiManager
{
    public static final int ENCRYPTION_WEP = 1;
    public static final int ENCRYPTION_WPA = 2;
    public static final int ENCRYPTION_NONE = 3;

    private WifiManager m_clsWifiManager = null;

    public AIWifiManager(WifiManager clsWifiManager, Context clsContext)
    {
        m_clsWifiManager = clsWifiManager;
    }

    //=============================================================
    // Sets the Wi-Fi state and waits until it is reached or lTimeoutMs has passed.
    public boolean setWifiEnabled(boolean bEnabled, long lTimeoutMs)
    {
        // If the state already matches, the method returns true at once. Otherwise it polls every
        // 100 ms, so the call blocks for up to lTimeoutMs and must not run on the UI thread.
        // Intermediate states such as enabling keep it waiting, and an interrupt ends the wait
        // with false.
        int iWanted = bEnabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
        if (m_clsWifiManager.getWifiState() == iWanted)
        {
            return true;
        }

        if (!m_clsWifiManager.setWifiEnabled(bEnabled))
        {
            LogManager.ErrorLog(getClass(), "setWifiEnabled(" + bEnabled + ") refused");
            return false;
        }

        long lEnd = System.currentTimeMillis() + lTimeoutMs;
        while (m_clsWifiManager.getWifiState() != iWanted)
        {
            if (System.currentTimeMillis() >= lEnd)
            {
                LogManager.ErrorLog(getClass(), "setWifiEnabled(" + bEnabled + ") timeout");
                return false;
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        return true;
    }

    //=============================================================
    // Adds the network and enables it. Returns the network ID, or -1.
    public int connectNetwork(AINetworkDevice clsDevice)
    {
        // Without this, a null password would be joined in as the text null between the quotes.
        String sPassword = clsDevice.getPassword() == null ? "" : clsDevice.getPassword();
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration reads a quoted SSID as plain text; without the quotes it is taken as
        // hex.
        config.SSID = "\"" + clsDevice.getSSID() + "\"";

        switch (clsDevice.getEncryptionType())
        {
            case ENCRYPTION_WEP:
                // WEP uses no key management and allows open or shared-key authentication. The
                // quoted password is key 0, and key 0 is used for sending.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.wepKeys[0] = "\"" + sPassword + "\"";
                config.wepTxKeyIndex = 0;
                break;
            case ENCRYPTION_WPA:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = "\"" + sPassword + "\"";
                break;
            case ENCRYPTION_NONE:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            default:
                LogManager.ErrorLog(getClass(), "connectNetwork, unknown encryption type " + clsDevice.getEncryptionType());
                return -1;
        }

        // -1 is the platform's failure value for addNetwork, so it is passed on unchanged.
        int iNetworkID = m_clsWifiManager.addNetwork(config);
        if (iNetworkID == -1)
        {
            LogManager.ErrorLog(getClass(), "connectNetwork, addNetwork failed: " + config.SSID);
            return -1;
        }
        if (!m_clsWifiManager.enableNetwork(iNetworkID, true))
        {
            LogManager.ErrorLog(getClass(), "connectNetwork, enableNetwork failed: " + iNetworkID);
            return -1;
        }
        LogManager.Debug(getClass(), "connectNetwork, " + config.SSID + " networkId=" + iNetworkID);
        return iNetworkID;
    }

    //=============================================================
    // Enables again every configured network (connectNetwork disables the others).
    public void enableAllNetwork()
    {
        List<WifiConfiguration> list = m_clsWifiManager.getConfiguredNetworks();
        if (list == null)
        {
            return;
        }
        for (WifiConfiguration config : list)
        {
            // false enables the entry without asking to connect to it, so the current connection
            // stays as it is.
            m_clsWifiManager.enableNetwork(config.networkId, false);
        }
    }

    public void release()
    {
        m_clsWifiManager = null;
    }
}
