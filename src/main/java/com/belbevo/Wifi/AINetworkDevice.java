package com.belbevo.Wifi;

/**
 * A Wi-Fi network to join: SSID, password and the encryption type code carried by the QR code
 * (1 = WEP, 2 = WPA, 3 = no encryption, 0 = not set).
 */
public class AINetworkDevice
{
    private String m_sSSID = null;
    private String m_sPassword = null;
    private int m_iEncryptionType = 0;

    public void setSSID(String sSSID)
    {
        m_sSSID = sSSID;
    }

    public String getSSID()
    {
        return m_sSSID;
    }

    public void setPassword(String sPassword)
    {
        m_sPassword = sPassword;
    }

    public String getPassword()
    {
        return m_sPassword;
    }

    public void setEncryptionType(int iEncryptionType)
    {
        m_iEncryptionType = iEncryptionType;
    }

    public int getEncryptionType()
    {
        return m_iEncryptionType;
    }

    public void release()
    {
        m_sSSID = null;
        m_sPassword = null;
        m_iEncryptionType = 0;
    }
}
